/*
 * Builds and shows the recording screen's exit confirmation dialog with a custom layout.
 * Confirming dismisses it and calls stopRecord(1) on the given CameraView, while declining only
 * dismisses it. The dialog is already showing when it is returned.
 */
package com.valtaro.android.vlive.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.widget.CameraView;

/**
 * 描述: 录制界面各种Dialog
 */
public class DialogUtils {
    /**1.弹出exit录制dialog
     * @param context
     * @return
     */
    public static AlertDialog showExitDlg(final Context context, final CameraView cameraView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View exitView = inflater.inflate(R.layout.live_exit_dialog_layout, null);

        final TextView showDlgText = exitView.findViewById(R.id.live_exit_dlg_msg);
        final Button yesBtn = exitView.findViewById(R.id.live_exit_yes_btn);
        final Button noBtn = exitView.findViewById(R.id.live_exit_no_btn);

        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // FLAG_NOT_FOCUSABLE is set only around show() and the full-screen call, then cleared so
        // the buttons take input. The width, 80% of the screen, is set after show, so a 1080-pixel
        // screen gives 864.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
        int screenWidth = UIUtils.getScreenWidth();
        alertDialog.getWindow().setLayout(screenWidth*8/10, WindowManager.LayoutParams.WRAP_CONTENT);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        UIUtils.fullScreen(alertDialog.getWindow());
        // The layout goes into the window after show rather than into the builder, so the views
        // found above are the ones displayed.
        alertDialog.getWindow().setContentView(exitView);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                // The dialog is closed before recording is stopped; the argument 1 is passed
                // through unchanged.
                cameraView.stopRecord(1);

            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        return alertDialog;
    }

}
