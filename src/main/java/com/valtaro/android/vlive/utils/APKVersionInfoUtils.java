package com.valtaro.android.vlive.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class APKVersionInfoUtils {

    /**
     * The versionName of the installed package, or "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
