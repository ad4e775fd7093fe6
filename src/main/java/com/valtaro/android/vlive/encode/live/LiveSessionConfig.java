/*
 * Sets up a live publishing session: the constructor stores the URL and builds a LiveMuxer of the
 * given size, and initRtmp starts that muxer's connection with the listener.
 */
package com.valtaro.android.vlive.encode.live;

import com.valtaro.android.vlive.encode.OnRecordListener;
import com.valtaro.android.vlive.encode.SessionConfig;

public class LiveSessionConfig extends SessionConfig {

    public LiveSessionConfig(String url, int w, int h) {
        mPublishUrl = url;
        mMuxer = new LiveMuxer(url, w, h);
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public void initRtmp(OnRecordListener listener) {
        ((LiveMuxer) mMuxer).start(listener);
    }
}
