/*
 * Foreground variant of GLVideoView that sends its drawing, attaching and playing to the shared
 * FrameRenderer, tagged ACTION_RENDER_FG.
 */
package com.valtaro.android.vlive.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.valtaro.android.vlive.render.FrameRenderer;

/**
 * Description: 前景GLVideoView
 */

public class FgGLVideoView extends GLVideoView {

    public FgGLVideoView(Context context) {
        super(context);
    }

    public FgGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void drawBitmap(Bitmap bitmap) {
        // Every call here passes the same ACTION_RENDER_FG to FrameRenderer; keep them matching.
        FrameRenderer.getInstance().drawBitmap(bitmap, FrameRenderer.ACTION_RENDER_FG);
    }

    @Override
    public void drawBitmap(String filePath) {
        // decodeFile returns null for a missing or undecodable file, and that null is passed on
        // unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        FrameRenderer.getInstance().drawBitmap(bitmap, FrameRenderer.ACTION_RENDER_FG);
    }

    @Override
    public void attachView(GLVideoView view) {
        // The argument is ignored; this view itself is attached.
        FrameRenderer.getInstance().attachFgView(this);
    }

    @Override
    public void play() {
        FrameRenderer.getInstance().startPlay(FrameRenderer.ACTION_RENDER_FG);
    }
}
