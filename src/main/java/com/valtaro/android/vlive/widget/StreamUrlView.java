/*
 * Lets the user enter a stream URL and key, prefilled from preferences, and starts a live stream
 * through the activity's camera view when the start button is clicked. The click writes the
 * trimmed values into UserSettings, registers mLiveStreamListener on the camera view and calls
 * startRecord. The listener then drives the screen: a failure shows an error tip, a start hides
 * it, and a success removes this view from the root layout and saves the values. The context must
 * be an Activity, since both the click and the success path cast it to one, and the listener is
 * removed again on detach.
 */
package com.valtaro.android.vlive.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.config.UserSettings;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.PreferenceUtils;
import com.valtaro.android.vlive.utils.UIThread;

public class StreamUrlView extends FrameLayout implements View.OnFocusChangeListener {
    private static final String TAG = "StreamUrlView";
    private EditText mEditTextUrl, mEditTextKey;
    private Button mBtnStart;
    private ProgressDialog mProgressDlg;
    private TextView mErrorTip;
    private CameraView mCameraView;

    public StreamUrlView(Context context) {
        super(context);
        init();
    }

    public StreamUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StreamUrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.stream_url_window_layout, this);
        // Consume all touches so they don't reach the views underneath
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        initView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Both fields report focus changes to this view's onFocusChange, so one method handles
     * tracking for both.
     */
    private void initView() {
        mEditTextUrl = findViewById(R.id.input_url_edittext);
        mEditTextUrl.setText(PreferenceUtils.getString("stream_url"));
        mEditTextUrl.setOnFocusChangeListener(this);
        mEditTextKey = findViewById(R.id.input_key_edittext);
        mEditTextKey.setText(PreferenceUtils.getString("stream_key"));
        mEditTextKey.setOnFocusChangeListener(this);
        mBtnStart = findViewById(R.id.btn_live_start);
        mErrorTip = findViewById(R.id.tv_stream_dlg_error_tip);
        mBtnStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingEventReport.reportClickEvent("live_stream_page", "start_live_btn");
                // The camera view is looked up only at click time, so until the first click
                // mCameraView stays null.
                mCameraView = ((Activity) getContext()).findViewById(R.id.camera_view);
                // The trimmed values are stored in UserSettings before startRecord is called.
                UserSettings.setStreamUrl(mEditTextUrl.getText().toString().trim());
                UserSettings.setStreamKey(mEditTextKey.getText().toString().trim());
                mCameraView.addLivestreamListener(mLiveStreamListener);
                mCameraView.startRecord();
            }
        });
    }

    /**
     * Held in a field so that the same instance passed to addLivestreamListener can be handed to
     * removeLivestreamListener in onDetachedFromWindow.
     */
    private CameraView.LiveStreamListener mLiveStreamListener = new CameraView.LiveStreamListener() {
        @Override
        public void onFailure(final int errorCode) {
            // tip is assigned exactly once on each branch, so it is effectively final and the
            // Runnable below can capture it; for example, -23 gives "Invalid URL", while -1 falls
            // to the default message.
            String tip;
            // -22, -23 and -24 are reported for an invalid stream URL
            switch (errorCode) {
                case -22:
                case -23:
                case -24:
                    tip = "Invalid URL";
                    break;
                default:
                    tip = "Connect to server failure, please try again.";
            }
            // The view change is made inside a Runnable handed to UIThread.post rather than
            // directly in the callback.
            UIThread.post(new Runnable() {
                @Override
                public void run() {
                    mErrorTip.setVisibility(View.VISIBLE);
                    mErrorTip.setText(tip);
                }
            });
        }

        @Override
        public void onStart() {
            UIThread.post(new Runnable() {
                @Override
                public void run() {
                    mErrorTip.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onSuccess() {
            TrackingEventReport.getInstance(getContext()).enterLive();
            UIThread.post(new Runnable() {
                @Override
                public void run() {
                    // Scans the root layout for the first child that is a StreamUrlView and
                    // removes it by index after the loop; if no such child exists, nothing is
                    // removed.
                    ViewGroup mainLayout = ((Activity) getContext()).findViewById(R.id.live_root_layout);
                    boolean removed = false;
                    int removeIndex = 0;
                    for (int i = 0; i < mainLayout.getChildCount(); i++) {
                        View view = mainLayout.getChildAt(i);
                        if (view instanceof StreamUrlView) {
                            removeIndex = i;
                            removed = true;
                            break;
                        }
                    }
                    if (removed) mainLayout.removeViewAt(removeIndex);
                }
            });
            // The values are saved only on success, so the next time this view is inflated the
            // fields are prefilled with the last URL and key that connected.
            PreferenceUtils.putString("stream_url", mEditTextUrl.getText().toString().trim());
            PreferenceUtils.putString("stream_key", mEditTextKey.getText().toString().trim());
        }

        @Override
        public void onFinish() {
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TrackingEventReport.reportPageEvent("tt_stream_setting_page",
                "tt_stream_setting_page", null, null, null);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check covers the case where the start button was never clicked.
        if (mCameraView != null) {
            mCameraView.removeLivestreamListener(mLiveStreamListener);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus is reported; losing focus on either field is ignored.
        if (v.getId() == R.id.input_url_edittext) {
            if (hasFocus) {
                TrackingEventReport.reportCustomEvent("tt_stream_setting_page", "stream_url_input", "text_entry", null, null);
            }
        } else if (v.getId() == R.id.input_key_edittext) {
            if (hasFocus) {
                TrackingEventReport.reportCustomEvent("tt_stream_setting_page", "stream_key_input", "text_entry", null, null);
            }
        }
    }
}
