/*
 * Builds a popup from the same layout as StreamUrlDialog and sends the start button's clicks to
 * this object's onClick. It can be shown normally or with showFullScreen. Once dismiss() has run,
 * the popup reference is null and both show methods do nothing.
 */
package com.valtaro.android.vlive.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.utils.BasePopupWindow;

/**
 * 实时取流地址设置窗口，添加url地址，key以后，开始推流
 */
public class StreamUrlWindow implements View.OnClickListener {
    private BasePopupWindow mPopWindow;
    private EditText mEditTextUrl;
    private EditText mEditTextKey;
    private Button mBtnStart;

    private final Context mContext;

    public StreamUrlWindow(Context context) {
        this.mContext = context;
        initPop();
    }

    private void initPop() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.stream_url_window_layout, null);
        mPopWindow = BasePopupWindow.create((Activity)mContext)
                .withHideClose(true)
                .withCustomContentView(view)
                .withCallback(new BasePopupWindow.Callback() {
                    @Override
                    public boolean onCloseClick() {
                        return false;
                    }

                    @Override
                    public void onDismiss(boolean fromCancel) {

                    }
                });
        mPopWindow.setDismiss(true);

        // 实例化EditText
        mEditTextUrl = view.findViewById(R.id.input_url_edittext);
        mEditTextKey = view.findViewById(R.id.input_key_edittext);
        mBtnStart = view.findViewById(R.id.btn_live_start);
        // 给按钮添加点击事件回调
        mBtnStart.setOnClickListener(this);

    }


    public void dismiss() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
    }

    public void show() {
        if (mPopWindow != null && !mPopWindow.isShowing()) {
            mPopWindow.show();
        }
    }

    /**
     * Same guard as show(), but it asks the popup for its full-screen form.
     */
    public void showFullScreen() {
        if (mPopWindow != null && !mPopWindow.isShowing()) {
            mPopWindow.showFullScreen();
        }
    }

    /**
     * Receives clicks from mBtnStart, the only view registered with this listener.
     */
    @Override
    public void onClick(View view) {
    }
}
