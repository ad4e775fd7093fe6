package com.valtaro.android.vlive.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Destination of the encoders' output. Each encoder adds its track when its output format is
 * known and then hands over every output buffer; writeSampleData must release that buffer to the
 * encoder.
 */
public abstract class BaseMuxer {
    // Absolute time of the first sample, -1 until one arrives.
    private long mFirstPts = -1;
    // Last relative time given out per track index (0 audio, 1 video).
    private final long[] mLastPts = {-1, -1};

    /**
     * @return the track index passed back as encoderType in writeSampleData
     */
    public abstract int addTrack(MediaFormat format);

    public abstract void writeSampleData(MediaCodec encoder, int encoderType, int bufferIndex, ByteBuffer data,
                                         MediaCodec.BufferInfo info);

    public abstract void setTrackNum(int num);

    public abstract void clean();

    public abstract void forceStop();

    /**
     * Rebases an absolute timestamp in microseconds on the first sample of any track, and keeps
     * each track strictly increasing. Example: first sample at 5000000 gives 0; a later video
     * sample at 5033000 gives 33000. Codec config buffers (time 0) before any sample give 0.
     */
    protected synchronized long getNextRelativePts(long absPts, int trackIndex) {
        if (mFirstPts < 0) {
            if (absPts <= 0) {
                return 0;
            }
            mFirstPts = absPts;
        }
        long pts = Math.max(absPts - mFirstPts, 0);
        if (pts <= mLastPts[trackIndex]) {
            pts = mLastPts[trackIndex] + 1;
        }
        mLastPts[trackIndex] = pts;
        return pts;
    }
}
