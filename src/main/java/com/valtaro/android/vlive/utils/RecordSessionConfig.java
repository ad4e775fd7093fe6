package com.valtaro.android.vlive.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.valtaro.android.vlive.encode.BaseMuxer;
import com.valtaro.android.vlive.encode.SessionConfig;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A recording session: the encoders' output goes into a new MP4 file under FileUtils.MEDIA_DIR.
 */
public class RecordSessionConfig extends SessionConfig {

    public RecordSessionConfig() {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        mOutputFile = new File(FileUtils.MEDIA_DIR, "VID_" + time + ".mp4");
        mMuxer = new Mp4Muxer(mOutputFile);
    }

    /**
     * Writes through MediaMuxer, which starts once the expected tracks (one, or two after
     * setTrackNum(2)) are added. Samples that come earlier are kept until then, and the file is
     * finished when every track has ended, or on clean or forceStop. addTrack returns 1 for video
     * and 0 for audio.
     */
    private static class Mp4Muxer extends BaseMuxer {
        private final File mFile;
        private MediaMuxer mMuxer;
        private final int[] mTracks = {-1, -1};
        private final List<Sample> mPending = new ArrayList<>();
        private int mExpectedNumTracks = 1;
        private int mNumTracks;
        private int mNumTracksFinished;
        private boolean mStarted;

        private static class Sample {
            int mType;
            ByteBuffer mData;
            MediaCodec.BufferInfo mInfo;
        }

        Mp4Muxer(File file) {
            mFile = file;
        }

        @Override
        public synchronized int addTrack(MediaFormat format) {
            int type = format.getString(MediaFormat.KEY_MIME).startsWith("video") ? 1 : 0;
            if (mMuxer == null) {
                mFile.getParentFile().mkdirs();
                try {
                    mMuxer = new MediaMuxer(mFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            mTracks[type] = mMuxer.addTrack(format);
            if (++mNumTracks == mExpectedNumTracks) {
                mMuxer.start();
                mStarted = true;
                for (Sample sample : mPending) {
                    mMuxer.writeSampleData(mTracks[sample.mType], sample.mData, sample.mInfo);
                }
                mPending.clear();
            }
            return type;
        }

        @Override
        public synchronized void writeSampleData(MediaCodec encoder, int encoderType, int bufferIndex, ByteBuffer data,
                                                 MediaCodec.BufferInfo info) {
            // Codec config is already in the track's format, so it is not written as a sample.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mMuxer != null) {
                MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
                long pts = getNextRelativePts(info.presentationTimeUs, encoderType);
                if (mStarted) {
                    out.set(info.offset, info.size, pts, info.flags);
                    mMuxer.writeSampleData(mTracks[encoderType], data, out);
                } else {
                    Sample sample = new Sample();
                    sample.mType = encoderType;
                    sample.mData = ByteBuffer.allocate(info.size);
                    sample.mData.put(data).flip();
                    out.set(0, info.size, pts, info.flags);
                    sample.mInfo = out;
                    mPending.add(sample);
                }
            }
            encoder.releaseOutputBuffer(bufferIndex, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && ++mNumTracksFinished >= mNumTracks) {
                forceStop();
            }
        }

        @Override
        public synchronized void setTrackNum(int num) {
            mExpectedNumTracks = num;
        }

        @Override
        public void clean() {
            forceStop();
        }

        @Override
        public synchronized void forceStop() {
            if (mMuxer == null) {
                return;
            }
            try {
                if (mStarted) {
                    mMuxer.stop();
                }
            } finally {
                mMuxer.release();
                mMuxer = null;
                mStarted = false;
                mPending.clear();
            }
        }
    }
}
