package com.valtaro.android.vlive.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Permission checks and requests. The results come back to the activity, which hands them to
 * CameraView.onRequestPermissionsResult.
 */
public class PermissionHelper {

    // CameraView opens the camera only for this request code.
    public static final int REQUEST_CODE_CAMERA = 2;
    public static final int REQUEST_CODE_RECORD = 3;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    /**
     * Asks through an Activity or a Fragment; any other object asks nothing.
     */
    public static void requireCameraPermission(Context context, Object activityOrFragment) {
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (activityOrFragment instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) activityOrFragment, permissions, REQUEST_CODE_CAMERA);
        } else if (activityOrFragment instanceof Fragment) {
            ((Fragment) activityOrFragment).requestPermissions(permissions, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * External storage is needed only before Q, where scoped storage came in; the microphone is
     * checked when withAudio is true.
     */
    public static boolean checkRecordPermission(Context context, boolean withAudio) {
        boolean storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return storage && (!withAudio || hasPermission(context, Manifest.permission.RECORD_AUDIO));
    }

    /**
     * The request goes through activity, which must be an Activity.
     */
    public static void requireRecordPermission(Context context, Context activity, String[] permissions) {
        if (activity instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) activity, permissions, REQUEST_CODE_RECORD);
        }
    }
}
