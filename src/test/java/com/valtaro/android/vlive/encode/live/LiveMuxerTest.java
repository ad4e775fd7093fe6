package com.valtaro.android.vlive.encode.live;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valtaro.android.vlive.encode.APVideoRecordRsp;
import com.valtaro.android.vlive.encode.OnRecordListener;

import io.antmedia.rtmp_client.RTMPMuxer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveMuxerTest {
    private static final int VIDEO = 1;
    private static final int AUDIO = 0;

    /**
     * The RTMP client with the network left out: the connection opens at once and each write is
     * recorded as "v|a text @ms" and answers mResult.
     */
    private static class RecordingRtmp extends RTMPMuxer {
        final List<String> mWrites = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch mClosed = new CountDownLatch(1);
        volatile int mResult = 1;

        @Override
        public int open(String url, int width, int height) {
            return 1;
        }

        @Override
        public int writeVideo(byte[] data, int offset, int length, int timestamp) {
            mWrites.add("v " + new String(data, offset, length, StandardCharsets.US_ASCII) + " @" + timestamp);
            return mResult;
        }

        @Override
        public int writeAudio(byte[] data, int offset, int length, int timestamp) {
            mWrites.add("a " + new String(data, offset, length, StandardCharsets.US_ASCII) + " @" + timestamp);
            return mResult;
        }

        @Override
        public void close() {
            mClosed.countDown();
        }
    }

    private final RecordingRtmp mRtmp = new RecordingRtmp();
    private final List<Integer> mErrorsAtWrite = Collections.synchronizedList(new ArrayList<>());
    private LiveMuxer mMuxer;
    private MediaCodec mCodec;

    @Before
    public void setUp() throws Exception {
        mMuxer = new LiveMuxer("rtmp://localhost/live/stream", 16, 16);
        // The muxer builds its RTMP client itself; the recording one takes its place.
        Field client = LiveMuxer.class.getDeclaredField("mMuxer");
        client.setAccessible(true);
        client.set(mMuxer, mRtmp);
        // As the two encoders do once their formats are known; until then no track is open.
        mMuxer.addTrack(MediaFormat.createVideoFormat("video/avc", 16, 16));
        mMuxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        mMuxer.start(new OnRecordListener() {
            public void onStart() {}
            public void onConnectStart() {}
            public void onConnectFail(int errorCode) {}
            public void onConnectSucc() {}
            public void onCancel() {}
            public void onFinish(APVideoRecordRsp recordRsp) {}
            public void onError(APVideoRecordRsp recordRsp) {
                mErrorsAtWrite.add(mRtmp.mWrites.size());
            }
        });
        // An encoder that passes its input through, so samples arrive in real codec buffers.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        mCodec = MediaCodec.createEncoderByType("video/avc");
        mCodec.configure(MediaFormat.createVideoFormat("video/avc", 16, 16), null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        // Set aside what the encoder puts out before any input (its format, maybe its own config).
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int out; (out = mCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
            if (out >= 0) {
                mCodec.releaseOutputBuffer(out, false);
            }
        }
    }

    private void write(int track, String sample, long ptsUs, int flags) {
        byte[] bytes = sample.getBytes(StandardCharsets.US_ASCII);
        int in = mCodec.dequeueInputBuffer(0);
        mCodec.getInputBuffer(in).put(bytes);
        mCodec.queueInputBuffer(in, 0, bytes.length, ptsUs, flags);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out = mCodec.dequeueOutputBuffer(info, 0);
        ByteBuffer data = mCodec.getOutputBuffer(out);
        data.position(info.offset).limit(info.offset + info.size);
        mMuxer.writeSampleData(mCodec, track, out, data, info);
    }

    /** Waits up to 5 s for the publish thread; the assertions after it tell what came. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void videoConfigIsResentBeforeEachKeyFrameAndStrippedFromItsStart() throws Exception {
        write(VIDEO, "SPSPPS", 1_000_000, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        write(AUDIO, "ASC", 1_000_000, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        write(VIDEO, "SPSPPSIDR1", 1_033_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        write(VIDEO, "P1", 1_066_000, 0);
        // Audio encoders may flag their samples as sync frames: no video config goes before them.
        write(AUDIO, "AAC1", 1_080_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        write(VIDEO, "IDR2", 1_100_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        await(() -> mRtmp.mWrites.size() == 8);
        // Audio config is sent but not kept: the resent config stays the video one.
        assertEquals(Arrays.asList("v SPSPPS @0", "a ASC @0", "v SPSPPS @33", "v IDR1 @33", "v P1 @66",
                "a AAC1 @80", "v SPSPPS @100", "v IDR2 @100"), mRtmp.mWrites);
    }

    @Test
    public void theTwentyFirstFailedWriteIsReportedOnce() throws Exception {
        mRtmp.mResult = -1;
        for (int i = 0; i < 21; i++) {
            write(VIDEO, "P" + i, 1_000_000 + i * 33_000, 0);
        }
        await(() -> !mErrorsAtWrite.isEmpty());
        // The report also drops the samples still queued; let it finish before queueing more.
        Thread.sleep(100);
        for (int i = 21; i < 25; i++) {
            write(VIDEO, "P" + i, 1_000_000 + i * 33_000, 0);
        }
        mMuxer.stop();
        assertTrue(mRtmp.mClosed.await(5, TimeUnit.SECONDS));
        assertEquals(25, mRtmp.mWrites.size());
        assertEquals(Collections.singletonList(21), mErrorsAtWrite);
    }

    @Test
    public void bytesToHexGivesTwoLowercaseDigitsPerByte() {
        assertEquals("ff0a007f80", LiveMuxer.bytesToHex(new byte[]{-1, 10, 0, 127, -128}));
    }
}
