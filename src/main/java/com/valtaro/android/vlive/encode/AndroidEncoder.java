package com.valtaro.android.vlive.encode;

import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Base of the MediaCodec encoders: drains encoded output into the session's muxer.
 */
public abstract class AndroidEncoder {
    public MediaCodec mEncoder;
    protected BaseMuxer mMuxer;
    protected MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    protected int mTrackIndex = -1;

    /**
     * The surface frames are drawn into, for a surface-input encoder; null otherwise.
     */
    public Surface getInputSurface() {
        return null;
    }

    /**
     * Ends a surface-input stream; an encoder fed with buffers queues its end-of-stream buffer
     * itself.
     */
    public void signalEndOfStream() {
    }

    /**
     * Hands all output that is ready to the muxer. With endOfStream it keeps waiting (10 ms per
     * try, at most about 1 s) until the end-of-stream buffer comes out. isVideo says which encoder
     * drains (video true, audio false); the muxer tells the tracks apart by the index addTrack gave.
     */
    public void drainEncoder(boolean endOfStream, boolean isVideo) {
        final int timeoutUs = endOfStream ? 10000 : 0;
        int tries = 0;
        while (true) {
            int status = mEncoder.dequeueOutputBuffer(mBufferInfo, timeoutUs);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++tries > 100) {
                    break;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
            } else if (status >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(status);
                data.position(mBufferInfo.offset);
                data.limit(mBufferInfo.offset + mBufferInfo.size);
                boolean eos = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // The muxer releases the buffer.
                mMuxer.writeSampleData(mEncoder, mTrackIndex, status, data, mBufferInfo);
                if (eos) {
                    break;
                }
            }
        }
    }

    public void release() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                // already stopped or in error
            }
            mEncoder.release();
            mEncoder = null;
        }
    }
}
