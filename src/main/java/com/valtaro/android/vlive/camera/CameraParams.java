/*
 * Mutable camera settings: which camera to use and beauty filter strengths, defaulting to the
 * front camera, beauty on, and 0.8 for each strength.
 */
package com.valtaro.android.vlive.camera;

public class CameraParams {
    /**
     * true = 前置摄像头
     * false = 后置摄像头
     */
    private boolean mFrontCamera = true;
    public boolean mBeauty = true;
    public float mSkinBuffing = 0.8f;
    public float mSkinWhitening = 0.8f;
    public float mSharpen = 0.8f;

    public boolean isCameraFront() {
        return mFrontCamera;
    }

    public void setCameraFront(boolean front) {
        mFrontCamera = front;
    }
}
