/*
 * Shows a popup with a radio group of quality choices and stores the checked one through
 * UserSettings.setVideoQuality. Quality is counted from the end of the group, so the first button
 * stands for the highest value. The checked button gets the selected background and pink text, and
 * every other button gets the unselected style. After dismiss() the popup reference is null and
 * show() does nothing.
 */
package com.valtaro.android.vlive.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.config.UserSettings;
import com.valtaro.android.vlive.utils.BasePopupWindow;

/**
 * 清晰度选择弹窗
 */
public class ClarifyWindow {

    private BasePopupWindow mPopWindow;
    private final Context mContext;

    public ClarifyWindow(Context context) {
        this.mContext = context;
        initPop();
    }

    private void initPop() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.clarify_window_layout, null);
        mPopWindow = BasePopupWindow.create((Activity)mContext)
                .withHideClose(false)
                .withCustomContentView(view);
        mPopWindow.setDismiss(true);

        RadioGroup group = view.findViewById(R.id.clarify_radioGroup);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                RadioButton btn = view.findViewById(id);
                btn.setBackgroundResource(R.drawable.clarify_selected_btn_bg);
                btn.setTextColor(0xFFFF0566);
                // With three buttons, index 0 gives 3 - 1 - 0 = 2 and index 2 gives 0.
                int quality = radioGroup.getChildCount() - 1 - radioGroup.indexOfChild(btn);
                UserSettings.setVideoQuality(quality);

                // The group changes only checked states, so backgrounds and colors of the other
                // buttons are reset by hand here.
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton btnChild = (RadioButton) radioGroup.getChildAt(i);
                    if (btnChild.getId() != id) {
                        btnChild.setBackgroundResource(R.drawable.clarify_unselected_btn_bg);
                        btnChild.setTextColor(0xFFFFFFFF); //白色
                    }
                }
            }
        });

        // The listener is set first, so checking the saved button here fires it, which styles the
        // button and writes the same quality back. With three children, quality 2 checks index 0,
        // matching the listener's mapping.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (i == 2 - UserSettings.getVideoQuality()) {
                RadioButton b = (RadioButton) group.getChildAt(i);
                b.setChecked(true);
            }
        }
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
}
