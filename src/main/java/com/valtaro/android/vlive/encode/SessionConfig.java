package com.valtaro.android.vlive.encode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sizes, bitrates and the muxer of one recording or live session. Subclasses set mMuxer (and
 * mOutputFile when they write a file).
 */
public class SessionConfig {
    public int mWidth = 368;
    public int mHeight = 640;
    public int mAudioBitrate = 96 * 1024;
    public int mAudioSamplerate = 44100;

    protected int mVideoBitrate = 1258291;
    protected String mPublishUrl;
    protected BaseMuxer mMuxer;
    protected File mOutputFile;

    /**
     * Portrait encode sizes {width, height}, largest first, matching the 1080p/720p/480p choices
     * and the 368x640 fallback.
     */
    public static List<int[]> getSupportedEncodeSize() {
        List<int[]> list = new ArrayList<>();
        list.add(new int[]{1080, 1920});
        list.add(new int[]{720, 1280});
        list.add(new int[]{480, 848});
        list.add(new int[]{368, 640});
        return list;
    }

    public boolean isLive() {
        return false;
    }

    /**
     * Connects a live session's muxer; a file session has nothing to connect.
     */
    public void initRtmp(OnRecordListener listener) {
    }

    public BaseMuxer getMuxer() {
        return mMuxer;
    }

    public File getOutputFile() {
        return mOutputFile;
    }

    public void setTrackNum(int num) {
        if (mMuxer != null) {
            mMuxer.setTrackNum(num);
        }
    }

    public void setVideoBitrate(int bitrate) {
        mVideoBitrate = bitrate;
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    public int getVideoWidth() {
        return mWidth;
    }

    public int getVideoHeight() {
        return mHeight;
    }
}
