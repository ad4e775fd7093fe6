/*
 * Shows the live-stream status bar: a status label plus close, settings and done buttons. The
 * panel reacts only after setCameraView registers its listener on the CameraView. A successful
 * stream calls show(), which marks it Live. Finish or failure calls hide(), which tells
 * LiveMainActivity the live has ended, and failure also replaces any open exit dialog with an
 * abort notice. The settings and done buttons toggle an edit mode held in mEditMode, which show()
 * reads and hide() resets.
 */
package com.valtaro.android.vlive.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.activity.LiveMainActivity;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.DialogUtils;
import com.valtaro.android.vlive.utils.UIThread;
import com.valtaro.android.vlive.utils.UIUtils;

public class LiveTopPanel extends FrameLayout implements
        View.OnClickListener {

    private ImageView mBtnClose;

    private ImageView mBtnSetting;
    private ImageView mBtnDone;
    private CameraView              mCameraView;
    /**
     * Exit dialog returned by DialogUtils, kept so a stream failure can dismiss it before the
     * abort dialog appears; it stays null until the close button is first clicked.
     */
    private AlertDialog                mDialog;

    private TextView                   mTvStatus;
    private LiveMainActivity           mActivity;
    /**
     * True between a settings click and a done click; show() reads it to decide whether close is
     * visible, and hide() clears it.
     */
    private boolean              mEditMode         = false;

    /**
     * Reacts to CameraView stream events; every view change is posted through UIThread.post rather
     * than applied in the callback itself, while the tracking reports and the visibility check in
     * onFailure run directly.
     */
    private CameraView.LiveStreamListener mLiveStreamListener   = new CameraView.LiveStreamListener() {

                                                                    @Override
                                                                    public void onStart() {
                                                                        UIThread.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                mTvStatus.setCompoundDrawablesWithIntrinsicBounds(
                                                                                        mActivity.getResources()
                                                                                                .getDrawable(R.drawable.live_status_icon_error),
                                                                                        null,
                                                                                        null,
                                                                                        null);
                                                                                mTvStatus.setText("Network error");
                                                                            }
                                                                        });

                                                                    }

                                                                    @Override
                                                                    public void onSuccess() {
                                                                        UIThread.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                show();
                                                                            }
                                                                        });

                                                                    }

                                                                    @Override
                                                                    public void onFinish() {
                                                                        TrackingEventReport.getInstance(
                                                                                getContext())
                                                                                .exitLive(true);
                                                                        UIThread.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                hide();
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int errorCode) {
                                                                        TrackingEventReport.getInstance(
                                                                                getContext())
                                                                                .exitLive(false);
                                                                        if (getVisibility() != View.VISIBLE) {
                                                                            return;
                                                                        }
                                                                        UIThread.post(new Runnable() {

                                                                            @Override
                                                                            public void run() {
                                                                                hide();
                                                                                // An exit dialog opened from the close button would
                                                                                // otherwise stay open beneath the abort dialog, so
                                                                                // it is dismissed first.
                                                                                if (mDialog != null
                                                                                        && mDialog.isShowing()) {
                                                                                    mDialog.dismiss();
                                                                                }
                                                                                showAbortDialog();
                                                                            }
                                                                        });

                                                                    }
                                                                };

    public LiveTopPanel(Context context) {
        this(context, null);
    }

    public LiveTopPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is cast to LiveMainActivity, so this view can only be created with that activity
     * as its context; any other context throws ClassCastException. Buttons start in the non-edit
     * layout: settings shown, done gone.
     */
    public LiveTopPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mActivity = (LiveMainActivity) context;
        LayoutInflater.from(context).inflate(R.layout.top_live_status_layout, this);
        mBtnClose = findViewById(R.id.top_live_close_btn);
        mBtnSetting = findViewById(R.id.top_live_settings_btn);
        mBtnDone = findViewById(R.id.top_live_done_btn);
        mTvStatus = findViewById(R.id.top_live_status_tv);
        mBtnClose.setOnClickListener(this);
        mBtnSetting.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);
        mBtnSetting.setVisibility(View.VISIBLE);
        mBtnDone.setVisibility(View.GONE);
    }

    /**
     * Notifies the activity, hides the whole panel and puts the buttons back to the non-edit
     * layout, so the next show() starts outside edit mode.
     */
    private void hide() {
        mActivity.onLiveEnd();
        setVisibility(View.GONE);
        mBtnSetting.setVisibility(View.VISIBLE);
        mBtnDone.setVisibility(View.GONE);
        mEditMode = false;
    }

    private void show() {
        mTvStatus.setCompoundDrawablesWithIntrinsicBounds(
                mActivity.getResources().getDrawable(R.drawable.live_status_icon_normal), null,
                null, null);
        mTvStatus.setText("Live");
        setVisibility(View.VISIBLE);
        // In edit mode close is made INVISIBLE, keeping its space in the layout, and onDoneClick
        // is not called, so the settings stay open; outside edit mode close is shown and
        // onDoneClick runs as if done had been pressed.
        if (!mEditMode) {
            mBtnClose.setVisibility(View.VISIBLE);
            mActivity.onDoneClick();
        } else {
            mBtnClose.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the abort notice as non-cancelable, so back or an outside touch do not close it; only
     * the "Got it" button does, with an empty handler that relies on AlertDialog dismissing on a
     * button click.
     */
    private void showAbortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                R.style.Theme_AppCompat_Dialog_Alert);
        builder.setMessage("Live stream abort, please check your network.")
                .setPositiveButton("Got it",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });
        Dialog d = builder.create();
        d.setCancelable(false);
        d.getWindow().setBackgroundDrawableResource(
                R.drawable.live_exit_confirm_dlg_bg);
        // Keep the dialog unfocusable while showing so the system bars stay hidden
        d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Window size and flags are applied after show(), once the dialog window is set up.
        d.show();
        // Width is 80% of the screen in integer math: a 1080 px screen gives 1080 * 8 / 10 = 864
        // px. Multiplying first keeps the fraction from being lost to truncation.
        int dialogWidth = UIUtils.getScreenWidth() * 8 / 10;
        d.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusability is restored once the dialog is showing, and fullScreen is then applied to
        // its window.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        UIUtils.fullScreen(d.getWindow());
    }

    /**
     * Keeps the returned dialog in mDialog so onFailure can close it.
     */
    private void showExitDlg() {
        mDialog = DialogUtils
                .showExitDlg(getContext(), mCameraView);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id among the three buttons; each branch reports a click event under
        // live_stream_page.
        int id = v.getId();
        if (id == R.id.top_live_close_btn) {
            showExitDlg();
            TrackingEventReport.reportClickEvent("live_stream_page", "exit_live_btn");
        } else if (id == R.id.top_live_settings_btn) {
            TrackingEventReport.reportClickEvent("live_stream_page", "live_setting_btn");
            // Done replaces settings and close becomes GONE, so the exit dialog cannot be opened
            // while settings are open.
            mBtnSetting.setVisibility(View.GONE);
            mBtnDone.setVisibility(View.VISIBLE);
            mBtnClose.setVisibility(View.GONE);
            mActivity.onSettingClick();
            mEditMode = true;
        } else if (id == R.id.top_live_done_btn) {
            TrackingEventReport.reportClickEvent("live_stream_page", "confirm_setting_btn");
            // Restores the constructor's button layout plus a visible close button, mirroring the
            // settings branch.
            mBtnSetting.setVisibility(View.VISIBLE);
            mBtnDone.setVisibility(View.GONE);
            mBtnClose.setVisibility(View.VISIBLE);
            mActivity.onDoneClick();
            mEditMode = false;
        }

    }

    /**
     * The panel gets no stream events until this runs, and mCameraView is what the exit dialog is
     * given; a null cameraView throws when the listener is added.
     */
    public void setCameraView(CameraView cameraView) {
        mCameraView = cameraView;
        mCameraView.addLivestreamListener(mLiveStreamListener);
    }
}
