/*
 * Callback pair for a camera operation's outcome, each receiving a CameraRsp.
 */
package com.valtaro.android.vlive.camera;

public interface CameraListener {
    public void onSuccess(CameraRsp result);
    public void onError(CameraRsp result);
}
