/*
 * Outcome record handed to CameraListener: an integer status code taken from the constants below,
 * plus a Camera reference.
 */
package com.valtaro.android.vlive.camera;

import android.hardware.Camera;

public class CameraRsp {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERR_MIC_UNKNOWN_ERROR = 1;
    public static final int CODE_ERR_MIC_PERMISSION_DENIED = 2;
    public static final int CODE_ERR_MIC_INVALID_OPERATION = 3;
    /**
     * Camera-open failure sits at 100, apart from the microphone codes 1 to 3.
     */
    public static final int CODE_ERR_CAMERA_OPEN = 100;

    public static final int CODE_ERR_UNKNOWN =9;

    /**
     * 返回码，初始为 -1
     *
     * CODE_SUCCESS
     * CODE_ERR_MIC_UNKNOWN_ERROR
     * CODE_ERR_MIC_PERMISSION_DENIED
     * CODE_ERR_MIC_INVALID_OPERATION
     * CODE_ERR_CAMERA_OPEN
     * CODE_ERR_UNKNOWN
     */
    public int mRspCode = -1;
    public Camera mCamera;
}
