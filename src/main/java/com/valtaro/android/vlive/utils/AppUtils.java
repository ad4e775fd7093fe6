/*
 * Finds the running process's Application once, when the class is first loaded, by reflection on
 * the framework's ActivityThread, and hands it out through a static getter. The debuggable check
 * reads the flag from that Application's base context, so it relies on the lookup having
 * succeeded.
 */
package com.valtaro.android.vlive.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class AppUtils {

    /**
     * Stays null if the reflective lookup in the static block throws.
     */
    private static Application sApplication;

    private AppUtils() {

    }

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * 判断APP是否是DEBUG状态
     */
    private static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断APP是否处于DEBUG状态
     */
    public static boolean isDebuggable() {
        Context context = getApplication().getBaseContext();
        return isApkInDebug(context);
    }

    static {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");//在这个类中获取到这个Application。
            Method currentActivityThread = activityThread.getDeclaredMethod("currentActivityThread");
            Field mInitialApplication = activityThread.getDeclaredField("mInitialApplication");
            mInitialApplication.setAccessible(true);
            // Calls the static currentActivityThread with a null receiver, then reads its private
            // mInitialApplication field, which setAccessible makes readable.
            sApplication = (Application) mInitialApplication.get(currentActivityThread.invoke(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
