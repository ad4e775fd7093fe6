/*
 * Gathers facts about one live streaming session in a lazily created singleton and sends them as
 * one "live_session_info" custom event, with the stream key as arg2 and the retry count as arg3.
 * Callers record the start, key, profile, retries and exit reason as they occur.
 * TrackingEventReport.enterLive resets the retries and records the start, and exitLive records the
 * exit reason.
 */
package com.valtaro.android.vlive.tracking;

import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.valtaro.android.vlive.tracking.constant.TrackingConst;

import java.util.HashMap;

public class LiveInfoTracker {
    private static LiveInfoTracker mInstance;

    private long mStartTs;
    private int mRetryCount;
    private String mProfile;
    private String mStreamKey;
    private boolean mExitByUser;
    /**
     * Both availability flags are read once, when the singleton is built, and every report reuses
     * them.
     */
    private boolean noiseSuppressorAvailable = NoiseSuppressor.isAvailable();
    private boolean agcAvailable = AutomaticGainControl.isAvailable();

    public static LiveInfoTracker getInstance() {
        if (mInstance == null) {
            synchronized (LiveInfoTracker.class) {
                if (mInstance == null) {
                    mInstance = new LiveInfoTracker();
                }
            }
        }
        return mInstance;
    }

    public void recordExit(boolean exitByUser) {
        mExitByUser = exitByUser;
    }

    public void recordKey(String key) {
        mStreamKey = key;
    }

    public void recordProfile(String profile) {
        // A profile of 17 or more characters is stored as its first 16 characters; a shorter one
        // leaves the earlier value in place.
        if (profile.length() >= 17) {
            mProfile = profile.substring(0, 16);
        }
    }

    public void recordRetry() {
        mRetryCount += 1;
    }

    public void recordStart() {
        mStartTs = System.currentTimeMillis();
    }

    public void report(int sticker, int quality) {
        HashMap<String, String> args = new HashMap<>();

        args.put("user_exit", mExitByUser ? "1" : "0");
        args.put("profile", mProfile);
        // Milliseconds elapsed since recordStart; if recordStart was never called, mStartTs is 0
        // and the value is the whole current epoch time.
        args.put("duration", String.valueOf(System.currentTimeMillis() - mStartTs));
        args.put("sticker", String.valueOf(sticker));
        args.put("quality", String.valueOf(quality));
        args.put("ns", noiseSuppressorAvailable ? "1" : "0");
        args.put("agc", agcAvailable ? "1" : "0");
        TrackingEventReport.reportCustomEvent(
                TrackingConst.LivePageName,
                "live_session_info",
                mStreamKey,
                mRetryCount + "",
                args
        );
    }

    public void reset() {
        mRetryCount = 0;
    }
}
