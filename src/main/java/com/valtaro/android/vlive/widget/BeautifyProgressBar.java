/*
 * Builds one horizontal row: a title label, a SeekBar that takes all the width the two labels
 * leave, and a value label. The value label is kept in step by the bar's own change callback, and
 * is also set directly in setProgress.
 */
package com.valtaro.android.vlive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valtaro.android.vlive.utils.UIUtils;

/**
 * A titled slider from 0 to 100 with its value beside it. The title is android:text in a layout
 * or setTitle. Only changes made by the user reach the listener.
 */
public class BeautifyProgressBar extends LinearLayout {

    private TextView mTitleView;
    private SeekBar mSeekBar;
    private TextView mValueView;
    private OnBeautyChangeListener mListener;

    public interface OnBeautyChangeListener {
        void onProgressChanged(int beauty);
    }

    public BeautifyProgressBar(Context context) {
        this(context, null);
    }

    public BeautifyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        // An 80 dp minimum width means bars stacked with titles shorter than that start their
        // sliders at the same x.
        mTitleView.setMinWidth(UIUtils.dpToPx(80));
        addView(mTitleView);

        mSeekBar = new SeekBar(context);
        mSeekBar.setMax(100);
        // A width of 0 with weight 1 gives the slider whatever width remains after both labels
        // have been measured.
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mValueView = new TextView(context);
        mValueView.setTextColor(Color.WHITE);
        mValueView.setMinWidth(UIUtils.dpToPx(32));
        mValueView.setGravity(Gravity.END);
        addView(mValueView);

        // Reads android:text from the layout. The one-argument constructor passes null attrs, so
        // getText gives null and the title stays empty until setTitle.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mTitleView.setText(a.getText(0));
        a.recycle();
        // The bar already sits at 0, so no change callback fires here; setProgress writes the "0"
        // into the value label itself.
        setProgress(0);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mValueView.setText(String.valueOf(progress));
                // Changes made by setProgress arrive with fromUser false, so they update only the
                // label and never call back into the listener.
                if (fromUser && mListener != null) {
                    mListener.onProgressChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
        // Reads the value back from the bar, which clamps to 0..100, so setProgress(150) shows
        // 100. Writing the label here also covers a value equal to the current one, for which the
        // bar fires no callback.
        mValueView.setText(String.valueOf(mSeekBar.getProgress()));
    }

    public void setListener(OnBeautyChangeListener listener) {
        // Holds a single listener; a later call replaces it, and null stops delivery.
        mListener = listener;
    }
}
