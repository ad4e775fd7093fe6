/*
 * Shows a popup with two sliders that edit a BeautyParam taken from UserSettings, and writes both
 * values to the default SharedPreferences when the popup closes. The constructor builds
 * everything, so show() can be called right away. After dismiss() the popup reference is null, so
 * show() does nothing and a new instance is needed. The whitening slider uses a doubled scale: its
 * progress is the stored intensity times 2 times 100.
 */
package com.valtaro.android.vlive.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.config.UserSettings;
import com.valtaro.android.vlive.utils.BasePopupWindow;
import com.valtaro.android.vlive.widget.BeautifyProgressBar;
import com.yulf.beautylib.bean.BeautyParam;

/**
 * 美颜弹窗
 */
public class BeautifyWindow {

    private BasePopupWindow mPopWindow;
    private BeautifyProgressBar mWhitenBar;
    private BeautifyProgressBar mSmoothBar;
    private final Context mContext;

    /**
     * The slider listeners write straight into this object, and its two fields are the values
     * saved on dismiss.
     */
    private BeautyParam mBeautyParam = UserSettings.getBeautyParam();

    public BeautifyWindow(Context context) {
        this.mContext = context;
        initPop();
    }

    private void initPop() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.beautify_window_layout, null);
        mPopWindow = BasePopupWindow.create((Activity)mContext)
                .withHideClose(false)
                .withCustomContentView(contentView)
                .withCallback(new BasePopupWindow.Callback() {
                    @Override
                    public boolean onCloseClick() {
                        return false;
                    }

                    @Override
                    public void onDismiss(boolean fromCancel) {
                        // Runs on every close, whether or not a slider moved, under the keys
                        // whitening and smoothness.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        preferences.edit().putFloat("whitening", mBeautyParam.complexionIntensity).apply();
                        preferences.edit().putFloat("smoothness", mBeautyParam.beautyIntensity).apply();
                    }
                });
        mPopWindow.setDismiss(true);

        mWhitenBar = contentView.findViewById(R.id.beautify_progressbar_whitening);
        mSmoothBar = contentView.findViewById(R.id.beautify_progressbar_smoothness);
        mWhitenBar.setTitle("Whitening");
        mWhitenBar.setListener(new BeautifyProgressBar.OnBeautyChangeListener() {
            @Override
            public void onProgressChanged(int beauty) {
                // Bar 60 gives 60 / 2 / 100 = 0.3, half of what the same progress gives for
                // smoothness.
                mBeautyParam.complexionIntensity = (float)beauty / 2 / 100.0F;
            }
        });
        mSmoothBar.setListener(new BeautifyProgressBar.OnBeautyChangeListener() {
            @Override
            public void onProgressChanged(int beauty) {
                mBeautyParam.beautyIntensity = (float)beauty / 100.0F;
            }
        });

        // This reverses the listener formula: an intensity of 0.3 gives 0.3 * 2 * 100 = 60. The
        // int cast drops any fraction.
        mWhitenBar.setProgress((int)(mBeautyParam.complexionIntensity * 2 * 100));
        mSmoothBar.setProgress((int)(mBeautyParam.beautyIntensity * 100));
    }

    public void dismiss() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            // Nulling the reference makes later show() and dismiss() calls do nothing.
            mPopWindow = null;
        }
    }

    public void show() {
        if (mPopWindow != null && !mPopWindow.isShowing()) {
            mPopWindow.show();
        }
    }
}
