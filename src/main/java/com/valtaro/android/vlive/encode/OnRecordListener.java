/*
 * Callbacks for recording progress: start, connection start, failure and success, cancel, and
 * finish or error.
 */
package com.valtaro.android.vlive.encode;

public interface OnRecordListener {
    void onStart();
    void onConnectStart();
    void onConnectFail(int errorCode);
    void onConnectSucc();

    void onCancel();
    void onFinish(APVideoRecordRsp recordRsp);
    void onError(APVideoRecordRsp recordRsp);
}
