/*
 * Sticker that shows a bitmap stretched with FIT_XY and registers that image view with the
 * FrameRenderer singleton while attached to a window. getMainView creates the ImageView lazily and
 * reuses it afterwards. setImage and the attach and detach hooks use that same field, so they act
 * on null until getMainView has run.
 */
package com.valtaro.android.vlive.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valtaro.android.vlive.render.FrameRenderer;

public class StickerImageView extends MyStickerView {

	private ImageView iv_main;
	
	/**
	 * Owner tag, stored and returned unchanged.
	 */
	private String owner_id;
	
	public StickerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StickerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerImageView(Context context) {
		super(context);
	}

	@Override
	public View getMainView() {
		if(iv_main == null){
			iv_main = new ImageView(getContext());
			iv_main.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		return iv_main;
	}

    public String getOwnerId() {
        return owner_id;
    }
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		FrameRenderer.getInstance().addSticker(iv_main);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		FrameRenderer.getInstance().removeSticker(iv_main);
	}

	public void setImage(Bitmap bitmap) {
		iv_main.setImageBitmap(bitmap);
	}

    public void setOwnerId(String owner_id) {
        this.owner_id = owner_id;
    }

}
