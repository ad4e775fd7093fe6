package com.valtaro.android.vlive.encode;

import android.util.Log;

/**
 * Base of the microphone encoders: a capture thread that is readied, started and stopped.
 */
public abstract class BaseMicEncoder {
    private static final String TAG = "BaseMicEncoder";

    protected volatile boolean mIsRecording;

    /**
     * Blocks until the capture thread is prepared; throws when it failed.
     */
    public abstract boolean audioThreadReady();

    public abstract boolean isRecording();

    public abstract void startRecording();

    public abstract void stopRecording();

    /**
     * Called by the capture thread when it stops on an error code of its own.
     */
    protected void notifyError(int errorCode) {
        Log.e(TAG, "audio capture stopped with error " + errorCode);
    }
}
