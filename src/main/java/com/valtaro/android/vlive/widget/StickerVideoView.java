/*
 * Sticker that plays a video in an FgGLVideoView, held as a GLVideoView, which getMainView creates
 * lazily and returns again on later calls. setVideo passes the given string to that view's start
 * method, and an owner id string is stored alongside.
 */
package com.valtaro.android.vlive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StickerVideoView extends MyStickerView {

	private GLVideoView vv_main;
	
	private String owner_id;
	
	public StickerVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StickerVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerVideoView(Context context) {
		super(context);
	}

	@Override
	public View getMainView() {
		if(vv_main == null){
			vv_main = new FgGLVideoView(getContext());
		}
		return vv_main;
	}

    public String getOwnerId() {
        return owner_id;
    }
	
	public void setVideo(String video) {
		// Requires getMainView() to have run first, since vv_main is null until then.
		vv_main.start(video);
	}

    public void setOwnerId(String owner_id) {
        this.owner_id = owner_id;
    }

}
