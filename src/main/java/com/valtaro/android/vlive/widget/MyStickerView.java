package com.valtaro.android.vlive.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valtaro.android.vlive.render.FrameRenderer;
import com.valtaro.android.vlive.utils.UIUtils;

/**
 * Base of the stickers over the camera picture. It holds getMainView(), follows a drag and tells
 * its VideoStickerContainer when touched. While focused it shows a border and a remove control at
 * its top-right corner. A locked sticker ignores touches.
 */
public abstract class MyStickerView extends FrameLayout {

    private ImageView mRemoveView;
    private GradientDrawable mBorder;
    private boolean mLocked;
    private float mLastRawX;
    private float mLastRawY;

    public MyStickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyStickerView(Context context) {
        super(context);
        init();
    }

    public abstract View getMainView();

    private void init() {
        // The main view is inset so the border and the remove control sit around it.
        int inset = UIUtils.dpToPx(12);
        LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainParams.setMargins(inset, inset, inset, inset);
        addView(getMainView(), mainParams);

        mBorder = new GradientDrawable();
        mBorder.setColor(Color.TRANSPARENT);
        mBorder.setStroke(UIUtils.dpToPx(1), Color.WHITE);

        mRemoveView = new ImageView(getContext());
        mRemoveView.setImageResource(android.R.drawable.ic_delete);
        mRemoveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A removed video sticker stops being drawn into the stream.
                if (getMainView() instanceof GLVideoView) {
                    FrameRenderer.getInstance().detachFgView((GLVideoView) getMainView());
                }
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(MyStickerView.this);
                }
            }
        });
        addView(mRemoveView, new LayoutParams(inset * 2, inset * 2, Gravity.TOP | Gravity.END));
        setFocus(false);
    }

    public void setFocus(boolean focus) {
        setBackground(focus ? mBorder : null);
        mRemoveView.setVisibility(focus ? VISIBLE : GONE);
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLocked) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() instanceof VideoStickerContainer) {
                    ((VideoStickerContainer) getParent()).setFocus(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates, because the view's own ones move with it.
                setTranslationX(getTranslationX() + event.getRawX() - mLastRawX);
                setTranslationY(getTranslationY() + event.getRawY() - mLastRawY);
                break;
            default:
                break;
        }
        mLastRawX = event.getRawX();
        mLastRawY = event.getRawY();
        return true;
    }
}
