package com.valtaro.android.vlive.utils;

import android.widget.Toast;

/**
 * Toasts on the main thread, from any thread. debug shows only in a debuggable app.
 */
public class ToastUtils {

    public static void debug(String msg) {
        if (AppUtils.isDebuggable()) {
            info(msg);
        }
    }

    public static void info(String msg) {
        UIThread.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppUtils.getApplication(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
