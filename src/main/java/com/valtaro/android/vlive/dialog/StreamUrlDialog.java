/*
 * Shows a full-screen dialog where the user enters a stream URL and key. Pressing start saves both
 * to UserSettings and makes the activity's CameraView start recording, with a listener attached.
 * The listener shows a progress dialog while connecting, closes everything on success, and shows
 * an error line on failure. Dismissing the dialog passes null to the camera view's listener
 * setter.
 */
package com.valtaro.android.vlive.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.config.UserSettings;
import com.valtaro.android.vlive.utils.UIThread;
import com.valtaro.android.vlive.utils.UIUtils;
import com.valtaro.android.vlive.widget.CameraView;

/**
 * 实时取流地址设置对话框，添加url地址，key以后，开始推流
 */
public class StreamUrlDialog extends DialogFragment {

    private static final String TAG = "StreamUrlDialog";
    private EditText mEditTextUrl;
    private EditText mEditTextKey;
    private Button mBtnStart;
    private TextView mErrorTip;
    private ProgressDialog mProgressDlg;

    private CameraView mCameraView;

    private Context mContext;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Kept so the listener callbacks can open the progress dialog.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must run before the dialog's content is set, which happens after onCreateView
        // returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.stream_url_window_layout, container);
        // The window stays non-focusable until it is shown. onShow then makes it focusable and
        // applies UIUtils.fullScreen, in that order.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                UIUtils.fullScreen(getDialog().getWindow());
            }
        });

        mEditTextUrl = view.findViewById(R.id.input_url_edittext);
        // Prefilled text that the user can edit before pressing start.
        mEditTextUrl.setText("rtmps://push-rtmp-f5-sg01.tiktokcdn.com:443/game/");
        mEditTextKey = view.findViewById(R.id.input_key_edittext);
        mEditTextKey.setText("stream-YOUR_STREAM_KEY");
        mBtnStart = view.findViewById(R.id.btn_live_start);
        mErrorTip = view.findViewById(R.id.tv_stream_dlg_error_tip);

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up in the host activity at click time. This field is set only here, so
                // onDismiss skips the detach if start was never pressed.
                mCameraView = getActivity().findViewById(R.id.camera_view);
                // Both values are stored before recording starts.
                UserSettings.setStreamUrl(mEditTextUrl.getText().toString());
                UserSettings.setStreamKey(mEditTextKey.getText().toString());
                mCameraView.addLivestreamListener(new CameraView.LiveStreamListener() {
                    @Override
                    public void onStart() {
                        // Posted through UIThread so the view is changed on the UI thread,
                        // whatever thread runs onStart. The progress dialog below is opened
                        // directly.
                        UIThread.post(new Runnable() {
                            @Override
                            public void run() {
                                mErrorTip.setVisibility(View.GONE);
                            }
                        });
                        mProgressDlg = UIUtils.showProgressDlg(mContext);
                    }

                    @Override
                    public void onSuccess() {
                        UIUtils.dismissProgressDlg(mProgressDlg);
                        // Closes this dialog, which triggers onDismiss and the listener detach.
                        dismiss();
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        UIUtils.dismissProgressDlg(mProgressDlg);
                        String error = "Cann't connect to the server.";
                        // Codes -22, -23 and -24 show Invalid URL. Any other code, for example -1,
                        // keeps the server message.
                        switch(errorCode){
                            case -22:
                            case -23:
                            case -24:
                                error = "Invalid URL";
                                break;
                            default:
                                break;
                        }

                        // An effectively final copy for the Runnable, since error is reassigned
                        // above.
                        String finalError = error;
                        UIThread.post(new Runnable() {
                            @Override
                            public void run() {
                                mErrorTip.setVisibility(View.VISIBLE);
                                mErrorTip.setText(finalError);
                            }
                        });
                    }

                    @Override
                    public void onFinish() {

                    }
                });
                mCameraView.startRecord();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCameraView != null) {
            // Clears the listener on the camera view once the dialog is closed.
            mCameraView.addLivestreamListener(null);
        }
    }
}
