/*
 * Holds sticker views and keeps one of them focused and on top, and locks or unlocks every sticker
 * at once.
 */
package com.valtaro.android.vlive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class VideoStickerContainer extends FrameLayout {

    public VideoStickerContainer(Context context) {
        super(context);
        init();
    }

    public VideoStickerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoStickerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    public void setFocus(View view) {
        if (view == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is cast to MyStickerView, so any other child type throws
            // ClassCastException.
            MyStickerView stickerView = (MyStickerView) getChildAt(i);
            if (view != stickerView) {
                stickerView.setFocus(false);
            } else {
                stickerView.setFocus(true);
            }
        }
        // bringToFront moves the view to the end of the child list, which changes which child
        // later sits at index 0.
        view.bringToFront();
    }

    public void setLock(boolean lock) {
        for (int i = 0; i < getChildCount(); i++) {
            MyStickerView stickerView = (MyStickerView) getChildAt(i);
            stickerView.setLocked(lock);
        }
        if (!lock) {
            // On unlock, the child at index 0 gets focus; when the container is empty, getChildAt
            // returns null and setFocus returns at once.
            setFocus(getChildAt(0));
        }
    }
}
