/*
 * Drives MicrophoneEncoder under Robolectric with a scripted ShadowAudioRecord source and a muxer
 * that captures encoded samples instead of sending them on. Each test builds a SessionConfig
 * holding that muxer, calls audioThreadReady before startRecording, and polls until enough samples
 * or reads have arrived. stopRecording sits in a finally block each time. The tests check that PCM
 * comes out in whole frames with each read's leftover carried over, that short and then empty
 * reads still give full frames and an end of stream, and, through reflection, how the private
 * adjustPTS spaces and resyncs timestamps.
 */
package com.valtaro.android.vlive.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valtaro.android.vlive.cloud.AppCloudConfig;
import com.valtaro.android.vlive.cloud.CloudConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneEncoderTest {

    /** Keeps each encoded sample with the number of microphone reads made before it came out. */
    private static class SampleMuxer extends BaseMuxer {
        /**
         * The encoder adds to these while the test thread polls their sizes, so the lists are
         * synchronized.
         */
        final List<byte[]> mSamples = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> mReadsBefore = Collections.synchronizedList(new ArrayList<>());
        /**
         * The fake microphone increments this on each read; writeSampleData copies its current
         * value next to every kept sample.
         */
        final AtomicInteger mReads = new AtomicInteger();
        /**
         * Volatile because it is set on the encoder's side and read by the test thread after
         * stopping.
         */
        volatile boolean mEnded;

        @Override
        public int addTrack(MediaFormat format) {
            return 0;
        }

        @Override
        public void writeSampleData(MediaCodec encoder, int encoderType, int bufferIndex, ByteBuffer data,
                                    MediaCodec.BufferInfo info) {
            // The OR keeps the flag set once any buffer has carried end of stream, even if later
            // buffers do not.
            mEnded |= (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // Codec config and empty buffers are not counted as samples, so mSamples holds only
            // real audio frames.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                byte[] sample = new byte[data.remaining()];
                data.get(sample);
                mReadsBefore.add(mReads.get());
                mSamples.add(sample);
            }
            // Each buffer goes back to the codec whether it was kept or not, so the codec can
            // reuse it.
            encoder.releaseOutputBuffer(bufferIndex, false);
        }

        @Override
        public void setTrackNum(int num) {
        }

        @Override
        public void clean() {
        }

        @Override
        public void forceStop() {
        }
    }

    /**
     * Only the muxer is set; every other SessionConfig field keeps its default.
     */
    private static SessionConfig config(BaseMuxer muxer) {
        SessionConfig config = new SessionConfig();
        config.mMuxer = muxer;
        return config;
    }

    @Test
    public void pcmGoesOnIn320ByteBlocksWithTheTailKeptForWholeFrames() throws Exception {
        // The audio settings belong to the shared singleton config, so the noise-suppression flag
        // is saved here and restored in finally for other tests.
        CloudConfig.AudioSettings audio = AppCloudConfig.getInstance().getConfig().getAudioSettings();
        boolean ns = audio.isNs();
        // Without noise suppression the blocks pass unchanged, so the frames can be compared.
        audio.setNs(false);
        SampleMuxer muxer = new SampleMuxer();
        MicrophoneEncoder encoder = new MicrophoneEncoder(config(muxer));
        try {
            encoder.audioThreadReady();
            // A microphone giving the samples 0, 1, 2, ... as fast as they are read.
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                // Counts up across reads, so the PCM forms one unbroken ramp that shows any
                // dropped or repeated sample.
                short mNext;

                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        data[offset + i] = mNext++;
                    }
                    muxer.mReads.incrementAndGet();
                    return size;
                }
            });
            encoder.startRecording();
            // Polls for up to 500 × 10 ms = 5 s and stops early once three samples have arrived.
            for (int i = 0; i < 500 && muxer.mSamples.size() < 3; i++) {
                Thread.sleep(10);
            }
        } finally {
            encoder.stopRecording();
            audio.setNs(ns);
        }
        // A read of 2048 bytes gives six blocks (1920 bytes), too few for a frame; the second read
        // completes the first frame.
        assertEquals(2, (int) muxer.mReadsBefore.get(0));
        // The expected stream is the samples 0 to 3071 in little-endian order, that is three
        // frames of 1024 16-bit samples (6144 bytes); a match shows that no byte of a carried tail
        // was lost or reordered.
        ByteBuffer expected = ByteBuffer.allocate(3 * 2048).order(ByteOrder.LITTLE_ENDIAN);
        for (short s = 0; s < 3 * 1024; s++) {
            expected.putShort(s);
        }
        // If any captured sample were longer than 2048 bytes the put would overflow, and if it
        // were shorter the zero-filled end would not match.
        ByteBuffer got = ByteBuffer.allocate(3 * 2048);
        for (int i = 0; i < 3; i++) {
            got.put(muxer.mSamples.get(i));
        }
        assertArrayEquals(expected.array(), got.array());
    }

    /**
     * The timeout makes the test fail rather than hang if the encoder stalls once reads return
     * nothing.
     */
    @Test(timeout = 30_000)
    public void aMicrophoneGivingHalfFramesThenNothingStillFillsEveryFrameAndEndsTheStream() throws Exception {
        SampleMuxer muxer = new SampleMuxer();
        MicrophoneEncoder encoder = new MicrophoneEncoder(config(muxer));
        try {
            encoder.audioThreadReady();
            // 30 reads of 512 samples (15 frames), then reads that give nothing.
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    return muxer.mReads.incrementAndGet() <= 30 ? size / 2 : 0;
                }
            });
            encoder.startRecording();
            // Waits for 40 reads, so the encoder has been through at least ten empty reads before
            // stopping.
            for (int i = 0; i < 500 && muxer.mReads.get() < 40; i++) {
                Thread.sleep(10);
            }
        } finally {
            encoder.stopRecording();
        }
        // Every call that makes no frame hands its codec buffer back, else the codec runs out.
        assertEquals(15, muxer.mSamples.size());
        // The end-of-stream flag had reached the muxer by the time stopRecording returned.
        assertTrue(muxer.mEnded);
    }

    @Test
    public void ptsCountsSamplesFromTheFirstChunkAndResyncsWhenTheClockRunsTwoChunksAhead() throws Exception {
        MicrophoneEncoder encoder = new MicrophoneEncoder(config(new SampleMuxer()));
        try {
            // adjustPTS is private, so reflection reaches it; it takes a clock time in
            // microseconds and a chunk's sample count.
            Method adjust = MicrophoneEncoder.class.getDeclaredMethod("adjustPTS", long.class, long.class);
            adjust.setAccessible(true);
            // 1024 samples at 44100 Hz last 23219 us.
            assertEquals(1_000_000L, adjust.invoke(encoder, 1_000_000L, 1024L));
            // The clock is only 10000 us ahead, so the result is the anchor plus one chunk,
            // 1,000,000 + 1024 / 44100 s ≈ 1,023,219 us.
            assertEquals(1_023_219L, adjust.invoke(encoder, 1_010_000L, 1024L));
            // Two chunks would end at 1_046_439; a clock 53561 us past that is taken as is.
            assertEquals(1_100_000L, adjust.invoke(encoder, 1_100_000L, 1024L));
            // After the resync the count restarts from 1,100,000, so the same clock now gives one
            // chunk later.
            assertEquals(1_123_219L, adjust.invoke(encoder, 1_100_000L, 1024L));
        } finally {
            encoder.stopRecording();
        }
    }
}
