/*
 * Sends app analytics through Amplify Analytics. Each public report method builds an event of its
 * kind (click, custom, exposure or page) from the page, arg1 to arg3, a fixed event_id and the
 * args map as JSON, using empty strings for nulls. reportEvent then adds the time, date and ip and
 * records the event. The singleton's constructor registers device and app details as global
 * properties once. The instance also holds the live flag, and enterLive and exitLive drive
 * LiveInfoTracker's session state.
 */
package com.valtaro.android.vlive.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.amplifyframework.analytics.AnalyticsEvent;
import com.amplifyframework.analytics.AnalyticsProperties;
import com.amplifyframework.core.Amplify;
import com.valtaro.android.vlive.tracking.constant.TrackingConst;
import com.valtaro.android.vlive.utils.APKVersionInfoUtils;
import com.valtaro.android.vlive.utils.NetworkUtils;
import com.valtaro.android.vlive.utils.PermissionHelper;
import com.valtaro.android.vlive.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TrackingEventReport {
    private static String mDeviceId;
    private static TrackingEventReport mInstance;
    /**
     * Set by enterLive and cleared by exitLive; the two-argument reportClickEvent sends it as
     * live_status.
     */
    private boolean mIsLive;

    /**
     * Stays empty until the thread started by resolveIp stores its result, so events sent before
     * then carry an empty ip.
     */
    private static String mIp = "";
    public long mLivePageEnterTs;

    public static TrackingEventReport getInstance(Context context) {
        if (mInstance == null) {
            synchronized (TrackingEventReport.class) {
                if (mInstance == null) {
                    mInstance = new TrackingEventReport(context);
                }
            }
        }

        return mInstance;
    }

    /**
     * Runs once, through getInstance, and registers these values as Amplify global properties, so
     * values such as auth_code are read only at this moment.
     */
    private TrackingEventReport(Context context) {

        AnalyticsProperties properties = AnalyticsProperties.builder()
                .add("device_id", getDeviceId(context))
                .add("model", Build.MODEL)
                .add("brand", Build.MANUFACTURER)
                .add("os","android")
                .add("os_version", String.valueOf(Build.VERSION.RELEASE))
                .add("app_version", APKVersionInfoUtils.getVersionName(context))
                .add("country", context.getResources().getConfiguration().locale.getCountry())
                .add("channel", "obs4phone")
                .add("auth_code",PreferenceUtils.getString("auth_code"))
                .add("user_id","")
                .build();
        Amplify.Analytics.registerGlobalProperties(properties);
    }

    private static String getDate() {
        Date currentTime = new Date();
        // Gives the local day in yyyyMMdd form for the ds property.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        return formatter.format(currentTime);
    }


    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        // The identifier is cached in a static field and looked up again only while that field is
        // null or empty.
        if (mDeviceId == null || mDeviceId.isEmpty()) {
            // From Android 10 (Q) on, only ANDROID_ID is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                boolean hasPermission = PermissionHelper.hasPermission(context, "android.permission.READ_PHONE_STATE");
                if (!hasPermission) {
                    // Without READ_PHONE_STATE, ANDROID_ID is stored and returned at once, which
                    // skips the final fallback.
                    return mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                if (tm != null) {
                    if (tm.getDeviceId() != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On Android 8 (O) and later, the IMEI is read through getImei instead
                            // of getDeviceId.
                            mDeviceId = tm.getImei();
                        } else {
                            mDeviceId = tm.getDeviceId();
                        }
                    } else {
                        mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                } else {
                    // Returned without caching, so the next call tries the lookup again.
                    return "error";
                }
            }
            // Fall back to ANDROID_ID when no usable identifier was obtained
            if (mDeviceId == null || mDeviceId.isEmpty()) {
                mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        return mDeviceId;
    }

    public static String getIp() {
        return mIp;
    }

    public static void reportClickEvent(String page, String arg1) {
        // Reads mInstance directly, so getInstance must have been called before this overload.
        boolean isLive =  mInstance.mIsLive;
        HashMap<String, String> defaultParams = new HashMap<>();
        defaultParams.put("live_status", isLive ? "1" : "0");
        reportClickEvent(page, arg1, null, null, defaultParams);
    }

    public static void reportClickEvent(String page, String arg1, String arg2, String arg3, Map<String, String> args) {
        AnalyticsEvent.Builder builder = AnalyticsEvent.builder().name("click");
        builder.addProperty("page", page);
        builder.addProperty("arg1", arg1 == null ? "" : arg1);
        builder.addProperty("arg2", arg2 == null ? "" : arg2);
        builder.addProperty("arg3", arg3 == null ? "" : arg3);
        builder.addProperty("event_id", "2101");
        builder.addProperty("args", args == null ? "" : JSON.toJSONString(args));
        reportEvent(builder);
    }

    public static void reportCustomEvent(String page, String arg1, String arg2, String arg3, Map<String, String> args) {
        AnalyticsEvent.Builder builder = AnalyticsEvent.builder().name("custom");
        // Values over 200 characters are cut to their first 199: a 250-character arg2 is sent as
        // 199 characters, and one of exactly 200 is kept whole.
        if (arg2 != null && arg2.length() > 200) {
            arg2 = arg2.substring(0, 199);
        }

        if (arg3 != null && arg3.length() > 200) {
            arg3 = arg3.substring(0, 199);
        }
        builder.addProperty("page", page);
        builder.addProperty("arg1", arg1 == null ? "" : arg1);
        builder.addProperty("arg2", arg2 == null ? "" : arg2);
        builder.addProperty("arg3", arg3 == null ? "" : arg3);
        builder.addProperty("event_id", "19999");
        String argString = args == null ? "" : JSON.toJSONString(args);
        // The serialized args map gets the same 200/199 cut, so a long map arrives as cut-off JSON
        // text.
        builder.addProperty("args", argString.length() > 200 ? argString.substring(0, 199) : argString);
        reportEvent(builder);
    }

    private static void reportEvent(AnalyticsEvent.Builder builder) {
        // Adds the fields shared by every event kind: the send time in epoch milliseconds, the
        // local yyyyMMdd date and the last resolved ip.
        builder.addProperty("local_time", String.valueOf(System.currentTimeMillis()));
        builder.addProperty("ds", getDate());
        builder.addProperty("ip", getIp());
        AnalyticsEvent  event = builder.build();
        Amplify.Analytics.recordEvent(event);
    }

    public static void reportExposureEvent(String page, String arg1, String arg2, String arg3, Map<String, String> args) {
        AnalyticsEvent.Builder builder = AnalyticsEvent.builder().name("exposure");
        builder.addProperty("page", page);
        builder.addProperty("arg1", arg1 == null ? "" : arg1);
        builder.addProperty("arg2", arg2 == null ? "" : arg2);
        builder.addProperty("arg3", arg3 == null ? "" : arg3);
        builder.addProperty("event_id", "2201");
        builder.addProperty("args", args == null ? "" : JSON.toJSONString(args));
        reportEvent(builder);
    }

    public static void reportPageEvent(String page, String arg1, String arg2, String arg3, Map<String, String> args) {
        AnalyticsEvent.Builder builder = AnalyticsEvent.builder().name("page");
        builder.addProperty("page", page);
        builder.addProperty("arg1", arg1 == null ? "" : arg1);
        builder.addProperty("arg2", arg2 == null ? "" : arg2);
        builder.addProperty("arg3", arg3 == null ? "" : arg3);
        builder.addProperty("event_id", "2001");
        builder.addProperty("args", args == null ? "" : JSON.toJSONString(args));
        reportEvent(builder);
    }

    public static void resolveIp(Context context) {
        // Each call looks the address up on a new thread; whenever the lookup finishes, the result
        // replaces mIp, and nothing waits for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mIp = NetworkUtils.getPublicIPAddress(context);
            }
        }).start();
    }

    public void enterLive() {
        mIsLive = true;

        // Reports the time spent on the setting page before going live, measured from
        // mLivePageEnterTs; if that field was never set, it is 0 and the value is the whole epoch
        // time.
        TrackingEventReport.reportCustomEvent(
                TrackingConst.LivePageName,
                "live_setting_page",
                "page_duration",
                (System.currentTimeMillis() - mInstance.mLivePageEnterTs) + "",
                null
        );

        HashMap<String, String> params = new HashMap<>();
        params.put("live_status", "1");
        reportPageEvent(
                TrackingConst.LivePageName,
                TrackingConst.LivePageName,
                null,
                null,
                params
        );

        // Starts a new session in LiveInfoTracker: the retry count goes back to 0 and the start
        // time is set to now, so its later report measures from this point.
        LiveInfoTracker.getInstance().reset();
        LiveInfoTracker.getInstance().recordStart();
    }

    public void exitLive(boolean exitByUser) {
        mIsLive = false;
        // Only stores the exit reason; the session summary is sent only when
        // LiveInfoTracker.report is called.
        LiveInfoTracker.getInstance().recordExit(exitByUser);
    }

    public boolean isLiveRunning() {
        return mIsLive;
    }
}
