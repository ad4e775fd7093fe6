/*
 * Entry screen that checks a five-character invitation code against a server. verifyCode validates
 * the code locally, builds a GET URL from the server domain and path in AppCloudConfig plus the
 * code, device id and language, and reads the reply as a jsoup Document whose text is parsed as
 * JSON into AuthCodeModel; on success it saves the code and opens LiveMainActivity. tryAutoVerify
 * re-sends a saved code with the input UI hidden, and runs once the permission request with code
 * 16 comes back fully granted. As onCreate stands, the screen opens LiveMainActivity and finishes
 * right after setting its layout.
 */
package com.valtaro.android.vlive.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.cloud.AppCloudConfig;
import com.valtaro.android.vlive.rpc.AuthCodeModel;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.NetworkUtils;
import com.valtaro.android.vlive.utils.PreferenceUtils;
import com.valtaro.android.vlive.utils.ToastUtils;
import com.valtaro.android.vlive.utils.UIUtils;
import com.zanjou.http.request.Request;
import com.zanjou.http.request.RequestListener;
import com.zanjou.http.response.XmlResponseListener;

import org.jsoup.nodes.Document;

public class LauncherActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "LauncherActivity";
    /**
     * Shared by the request callbacks; onStart reuses a dialog that is already showing, so
     * repeated requests do not stack dialogs.
     */
    private ProgressDialog progressDialog;
    private Button mLoginBtn;
    private PinEntryEditText mPinEntry;
    private TextView mErrorTip;
    private TextView mPinTitle;

    /**
     * Pads full_screen_root by the system window insets and consumes them so child views do not
     * pad again; requires API 20.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    private View.OnApplyWindowInsetsListener onApplyWindowInsetsListener = new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            //handle paddings
            View v = LauncherActivity.this.findViewById(R.id.full_screen_root);
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            insets = insets.consumeSystemWindowInsets();
            return insets;
        }
    };

    private boolean isLetterDigit(String str)
    {
        // Only ASCII letters and digits pass, and the plus makes the empty string fail: "ab12Z"
        // passes, "ab-12" fails.
        return str.matches("^[a-z0-9A-Z]+$");
    }

    private void tryAutoVerify() {
        // Does nothing offline or when no code is saved; otherwise the pin input, button, title
        // and error tip are hidden so the saved code is checked with no user input.
        if(!NetworkUtils.isNetworkConnected(this)) {
            return;
        }
        String code = PreferenceUtils.getString("auth_code");
        if(!code.isEmpty()) {
            mPinEntry.setVisibility(View.GONE);
            mLoginBtn.setVisibility(View.GONE);
            mPinTitle.setVisibility(View.GONE);
            mErrorTip.setVisibility(View.GONE);

            verifyCode(code);
        }
    }

    private void verifyCode(String code ) {
        if(!NetworkUtils.isNetworkConnected(this)) {
            return;
        }
        // Bad codes are rejected before any request: for example "AB12" has length 4 and shows
        // Invalid code.
        if (code.isEmpty() || code.length() != 5 || !isLetterDigit(code)) {
            mErrorTip.setText("Invalid code");
            mErrorTip.setVisibility(View.VISIBLE);
            return;
        }
        // With domain D and path P, code AB12C gives D + P +
        // "?code=AB12C&device_id=<id>&locale=en"; the code is appended unencoded, which the
        // alphanumeric check makes workable.
        String url = AppCloudConfig.getInstance().getConfig().getServerDomain()
                + AppCloudConfig.getInstance().getConfig().getServerPath()
                + "?" + "code=" + code + "&device_id=" + TrackingEventReport.getDeviceId(this)
                + "&locale=" + getResources().getConfiguration().locale.getLanguage();
        Request.create(url).setMethod("GET").setTimeout(120).addHeader("x-api-key", "YOUR_API_KEY")
                .setRequestListener(new RequestListener() {
                    @Override
                    public void onConnectionError(Exception ex) {
                        String msg = ex.getMessage();
                        UIUtils.dismissProgressDlg(progressDialog);
                        ex.printStackTrace();
                        // Only this callback posts its view update to the main thread; the others
                        // change views directly.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mErrorTip.setVisibility(View.VISIBLE);
                                mErrorTip.setText("Network failure!");
                            }
                        });
                    }

                    @Override
                    public void onStart() {
                        mErrorTip.setVisibility(View.GONE);
                        if(null == progressDialog || !progressDialog.isShowing()) {
                            progressDialog = UIUtils.showProgressDlg(LauncherActivity.this);
                        }
                    }

                    @Override
                    public void onFinish() {
                        UIUtils.dismissProgressDlg(progressDialog);
                    }

                    @Override
                    public void onUploadProgress(float progress) {

                    }
                })
                .setResponseListener(new XmlResponseListener() {
                    @Override
                    public void onErrorResponse(Document errorBody) {
                        String error_msg = "Server error, please try again later";
                        // Keeps the generic message when the error body's text does not parse as
                        // an AuthCodeModel.
                        try {
                            AuthCodeModel codeModel = JSON.parseObject(errorBody.text(), AuthCodeModel.class);
                            error_msg = codeModel.getMessage();
                        }
                        catch (Exception e) {
                        }
                        mErrorTip.setVisibility(View.VISIBLE);
                        mErrorTip.setText(error_msg);
                        UIUtils.dismissProgressDlg(progressDialog);
                    }

                    @Override
                    public void onOkResponse(Document response) {
                        String body = response.text();
                        ToastUtils.debug("auth_code:" + code + "\n" + response.text());
                        // Made visible first so either failure message below is shown; the success
                        // branch hides it again.
                        mErrorTip.setVisibility(View.VISIBLE);
                        UIUtils.dismissProgressDlg(progressDialog);
                        AuthCodeModel codeModel = JSON.parseObject(response.text(), AuthCodeModel.class);
                        // Success needs two checks: the reply code must be 200 and the data's
                        // code_status must be 1; otherwise the server's message or show_message is
                        // shown.
                        if(codeModel.getCode() != 200) {
                            mErrorTip.setText(codeModel.getMessage());
                        } else {
                            if(codeModel.getData().getCode_status() != 1) {
                                mErrorTip.setText(codeModel.getData().getShow_message());
                            } else {
                                //to main activity
                                mErrorTip.setVisibility(View.GONE);
                                String authCode = PreferenceUtils.getString("auth_code");
                                // Stores the typed pin only when nothing is saved yet, so a code
                                // verified through tryAutoVerify is not overwritten by the hidden,
                                // empty pin field.
                                if(authCode.isEmpty()) {
                                    PreferenceUtils.putString("auth_code", mPinEntry.getText().toString());
                                }
                                startActivity(new Intent(LauncherActivity.this, LiveMainActivity.class));
                                finish();
                            }
                        }

                    }

                    @Override
                    public void onParseError(Exception ex) {
                        UIUtils.dismissProgressDlg(progressDialog);
                    }
                }).execute();
    }

    @Override
    public void onClick(View v) {
        String input_code = mPinEntry.getText().toString();
        verifyCode(input_code);
        TrackingEventReport.reportClickEvent("invitation_code_page", "login_btn");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //handle Display cutouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(R.layout.launcher_activity_layout);

        // Opens LiveMainActivity and finishes right after setting the layout, so onCreate itself
        // never starts the code entry flow.
        startActivity(new Intent(LauncherActivity.this, LiveMainActivity.class));
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the page event on every pause, including the one when this activity finishes.
        TrackingEventReport.reportPageEvent("invitation_code_page", null, null, null, null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied each time the window regains focus.
        if(hasFocus) {
            //set full screen
            UIUtils.fullScreen(getWindow());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // allGranted starts at 1 and is ANDed with 1 or 0 per result, so any denial makes it 0:
        // results [GRANTED, DENIED] give 1 & 1 & 0 = 0 and the activity finishes. An empty results
        // array leaves it at 1 and counts as granted.
        if(requestCode == 16) {
            int allGranted = 1;
            for(int i = 0; i < grantResults.length; i++) {
                allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : 0;
            }

            if(allGranted == 0) {
                finish();
            } else {
                // Tracking is started here as well as in MyAmplifyApp.onCreate, so it also starts
                // once the permissions are granted at runtime.
                TrackingEventReport.getInstance(this);
                tryAutoVerify();
            }
        }

    }
}
