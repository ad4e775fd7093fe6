/*
 * Captures 16-bit PCM from the microphone on its own thread. It can run the audio through WebRTC
 * noise suppression and gain control in 320-byte blocks, then feeds 2048-byte frames into the AAC
 * codec held by AudioEncoderCore. Construction with initialize set creates the encoder core and
 * starts the thread. run sets up APM and AudioRecord, publishes readiness through mReadyFence,
 * then waits on mRecordingFence for startRecording or stopRecording, while audioThreadReady blocks
 * callers until readiness is published. While recording, each loop pass drains encoder output and
 * then sends at most one frame, whose timestamp adjustPTS smooths; stopRecording ends the loop and
 * joins the thread.
 */
package com.valtaro.android.vlive.encode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.hugh.libwebrtc.WebRtcAGCUtils;
import com.hugh.libwebrtc.WebRtcNsUtils;
import com.valtaro.android.vlive.cloud.AppCloudConfig;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class wraps up the core components used for audio capture,
 * generating encoded audio.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MicrophoneEncoder extends BaseMicEncoder implements Runnable {

    private static final String TAG = MicrophoneEncoder.class.getSimpleName();
    private static final boolean VERBOSE = true;
    // AudioRecord configuration.
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int BYTES_PER_FRAME = 2048; // bytes in one AAC frame of 16-bit PCM

    public static final int SAMPLES_PER_FRAME = 1024; // AAC frame size. Audio encoder input size is a multiple of this


    /**
     * Owns the MediaCodec; its mSampleRate and mChannelConfig drive AudioRecord, APM and the
     * timestamps, and the audio thread releases it when run ends.
     */
    private AudioEncoderCore mEncoderCore;

    private AudioRecord mAudioRecord;
    private AutomaticGainControl automaticGainControl;
    private NoiseSuppressor noiseSuppressor;

    /**
     * Runs run(); stopRecording joins it.
     */
    private Thread mAudioThread;
    /**
     * Fetched from mEncoderCore on the first sendAudioToEncoder call, on the audio thread.
     */
    public MediaCodec mMediaCodec;

    /**
     * Set to true by the audio thread once mThreadReady holds its final value; audioThreadReady
     * waits on this object and reads it first so the volatile read makes mThreadReady visible.
     */
    private final AtomicBoolean mReadyFence = new AtomicBoolean(false);
    /**
     * Lock and monitor the audio thread waits on until startRecording or stopRecording changes
     * mIsRecording or mRecordingStopped.
     */
    private final Object mRecordingFence = new Object();
    /**
     * These three are written by the audio thread on each sendAudioToEncoder call: the dequeued
     * input index, the byte count of the last read, and the last frame's timestamp in
     * microseconds.
     */
    public int audioInputBufferIndex;
    public int audioInputLengthAsByte;
    public long audioAbsolutePtsUs;
    private boolean mThreadReady;
    private boolean mThreadRunning;
    private boolean mRecordingStopped; // used to cleanly exit the thread
    private boolean mMute = false;

    // The raw pcm audio data.
    public ByteBuffer mPCMData = ByteBuffer.allocate(2368);

    /**
     * Read target for AudioRecord.read: one AAC frame of 1024 samples per read.
     */
    private short[] mPCMDataArray = new short[SAMPLES_PER_FRAME];

    /**
     * Same as passing initialize true.
     */
    public MicrophoneEncoder(SessionConfig config) throws IOException {
        this(config, true);
    }

    /**
     * With initialize false nothing is set up: no encoder core is created and no thread starts.
     */
    public MicrophoneEncoder(SessionConfig config, boolean initialize) throws IOException {
        if (initialize) {
            init(config);
        }
    }

    /**
     * Base timestamp and the samples sent since it; startRecording zeroes both so the first
     * adjusted frame re-bases.
     */
    private long startPTS = 0;
    private long totalSamplesNum = 0;

    /**
     * Returns a timestamp that advances by exactly the duration of the samples sent, anchored at
     * the first clock reading, so clock jitter does not reach the encoder; if the clock runs ahead
     * by two frame durations or more, it re-bases on the clock. At 44100 Hz with 1024 samples,
     * estimatedTimeUs is 23219; after ten frames the result is startPTS + 232199, and a clock
     * reading 46438 or more past that replaces it.
     */
    private long adjustPTS(long pts_us, long sampleCount) {
        final int sampleRate = mEncoderCore.mSampleRate;
        final long estimatedTimeUs = sampleCount * 1000000L / sampleRate;
        if (totalSamplesNum == 0) {
            startPTS = pts_us;
            totalSamplesNum = 0;
        }
        long pts = startPTS + (totalSamplesNum * 1000000L) / sampleRate;
        if (pts_us - pts >= estimatedTimeUs * 2) {
            startPTS = pts_us;
            totalSamplesNum = 0;
            pts = pts_us;
        }
        totalSamplesNum += sampleCount;
        return pts;
    }


    /**
     * Flags are reset before the thread starts, so the new thread begins from cleared state.
     */
    private void init(SessionConfig config) throws IOException {
        mEncoderCore = new AudioEncoderCore(config);

        mMediaCodec = null;
        mThreadReady = false;
        mThreadRunning = false;
        mIsRecording = false;

        startThread();
    }

    private void printBuffer(String tag, Buffer inputBuffer) {
        inputBuffer.position();
        inputBuffer.limit();
        inputBuffer.capacity();
    }

    public long nsxId;
    public long agcId;
    private boolean apmOK;

    /**
     * Creates the WebRTC noise suppression and gain control instances and reads their modes from
     * the cloud audio settings. apmOK is true only when all four init and config calls return 0;
     * otherwise sendAudioToEncoder passes blocks through unprocessed.
     */
    private void initAPM() {
        nsxId = WebRtcNsUtils.WebRtcNsx_Create();
        int nsxInitResult = WebRtcNsUtils.WebRtcNsx_Init(nsxId, mEncoderCore.mSampleRate);

        int nsx_policy = AppCloudConfig.getInstance().getConfig().getAudioSettings().getNsMode();
        int agc_policy = AppCloudConfig.getInstance().getConfig().getAudioSettings().getAgcMode();
        int nsxPolicyResult = WebRtcNsUtils.nsxSetPolicy(nsxId, nsx_policy);

        agcId = WebRtcAGCUtils.WebRtcAgc_Create();
        int agcInitResult = WebRtcAGCUtils.WebRtcAgc_Init(agcId, 0, 255,
                agc_policy, mEncoderCore.mSampleRate);
        int agcConfigInitResult = WebRtcAGCUtils.agcSetConfig(agcId, (short) 3, (short) 20, true);

        Log.e("aaa", "nexId--" + nsxId + "-----nsxInit----" + nsxInitResult + "---nexSetPolicy---" + nsxPolicyResult);
        Log.e("aaa", "agcId---->" + agcId + "-----agcInit--->" + agcInitResult + "----agcSetConfig--" + agcConfigInitResult);

        if (nsxInitResult != 0 || nsxPolicyResult != 0 || agcInitResult != 0 || agcConfigInitResult != 0) {
            apmOK = false;
        } else {
            apmOK = true;
        }

    }

    /**
     * Bytes per APM block: 160 16-bit samples, the size handed to each NS and AGC call.
     */
    private final int NS_BLK_LEN = 320;

    /**
     * Processed PCM waiting to fill a 2048-byte AAC frame; like mPCMData it stays in write mode
     * between calls.
     */
    private ByteBuffer mTargetPCMData = ByteBuffer.allocate(4416);
    private byte[] aac_frame = new byte[BYTES_PER_FRAME];
    /**
     * Scratch arrays reused for each 320-byte block: raw bytes, their 160 samples, and the NS and
     * AGC outputs.
     */
    private byte[] buf = new byte[NS_BLK_LEN];
    private short[] inputData = new short[buf.length >> 1];
    private short[] nsProcessData = new short[buf.length >> 1];
    private short[] outAgcData = new short[buf.length >> 1];

    /**
     * Reads audio data from the microphone and encodes it as AAC.
     */
    private int sendAudioToEncoder(boolean endOfStream) {
        // send current frame data to encoder
        if (mMediaCodec == null) {
            mMediaCodec = mEncoderCore.getMediaCodec();
        }
        try {
            // Each call takes one codec input buffer and queues it with at most one frame. Return
            // codes: 0 sent, 1 any exception, 3 and 4 AudioRecord read errors, 5 no input buffer
            // index.
            ByteBuffer[] encoderInputBuffers = mMediaCodec.getInputBuffers();

            // will block
            audioInputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
            if (audioInputBufferIndex >= 0) {
                ByteBuffer inputBuffer = encoderInputBuffers[audioInputBufferIndex];
                // Reads only while a full frame of bytes still fits, so a read cannot overflow
                // mPCMData.
                if (mPCMData.remaining() >= BYTES_PER_FRAME) {//可以取到pcm
                    // The result is a sample count or a negative error code; doubling then halving
                    // keeps the code comparable. Other negative codes make the put below throw,
                    // which the catch turns into 1.
                    audioInputLengthAsByte = mAudioRecord.read(mPCMDataArray, 0, mPCMDataArray.length) * 2;
                    if (audioInputLengthAsByte / 2 == AudioRecord.ERROR_INVALID_OPERATION) {
                        return 3;
                    }

                    if (audioInputLengthAsByte / 2 == AudioRecord.ERROR_BAD_VALUE) {
                        return 4;
                    }
                    printBuffer("mPCMData before read pcm", mPCMData);
                    // Only the samples this read gave.
                    mPCMData.put(shortsToBytes(mPCMDataArray), 0, audioInputLengthAsByte);
                    printBuffer("mPCMData after read pcm", mPCMData);
                }
                // Switches to read mode so the blocks below consume from the start of the buffered
                // bytes.
                mPCMData.flip();
                printBuffer("mPCMData after flip", mPCMData);

                //give 320B to APM
                while (mPCMData.remaining() >= NS_BLK_LEN) {
                    // Example: starting empty, a full read gives 2048 bytes; six blocks take 1920
                    // and 128 stay for the next call.
                    mPCMData.get(buf);

                    if (!apmOK) {
                        mTargetPCMData.put(buf);
                        continue;
                    }

                    //pcm
                    ByteBuffer bf = ByteBuffer.wrap(buf);
                    //小端序
                    bf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(inputData);
                    // Each stage replaces target only on success, so a failed NS or AGC call lets
                    // the earlier samples through.
                    short[] target = inputData;


                    if (AppCloudConfig.getInstance().getConfig().getAudioSettings().isNs()) {
                        int nsxProcessResult = WebRtcNsUtils.WebRtcNsx_Process(nsxId, inputData, 1, nsProcessData);
                        if (nsxProcessResult != 0) {
                            Log.e("aaaa", "###WebRtcNsx_Process error");
                        } else {
                            Log.i("aaaa", "----ns working----");
                            target = nsProcessData;
                        }
                    }

                    // AGC gets the NS output when NS succeeded, else the raw samples; settings are
                    // read per block, so a change takes effect mid-stream.
                    if (AppCloudConfig.getInstance().getConfig().getAudioSettings().isAgc()) {
                        // 160 samples per block
                        int agcProcessResult = WebRtcAGCUtils.agcProcess(agcId, target, 1, 160, outAgcData, 0, 0, 0, false);
                        if (agcProcessResult != 0) {
                            Log.e("aaaa", "###agcProcess error");
                        } else {
                            target = outAgcData;
                        }
                    }

                    // shortsToBytes writes low byte first, matching the little-endian decode
                    // above.
                    mTargetPCMData.put(shortsToBytes(target));
                }
                printBuffer("mPCMData after give 320 bytes", mPCMData);

                // Moves the remainder of under 320 bytes to the front and returns to write mode
                // for the next read.
                mPCMData.compact();
                printBuffer("mPCMData after compact", mPCMData);

                printBuffer("mTargetPCMData after writted 320 bytes", mTargetPCMData);
                mTargetPCMData.flip();

                //give to aac 2048
                printBuffer("mTargetPCMData after flip", mTargetPCMData);
                // At most one frame leaves per call. Continuing the example: the first call leaves
                // 1920 processed bytes, too few, so an empty buffer is queued; the second adds
                // 1920 more, sends 2048 and keeps 1792.
                if (mTargetPCMData.remaining() >= aac_frame.length) {
                    mTargetPCMData.get(aac_frame);//given to aac
                    mTargetPCMData.compact();
                    printBuffer("mTargetPCMData after giving data to aac and compact", mTargetPCMData);

                    //give aac to encoder
                    inputBuffer.clear();
                    printBuffer("encoder input buffer", inputBuffer);

                    inputBuffer.put(aac_frame);
                    printBuffer("encoder input buffer", inputBuffer);

                    // The frame is still taken from mTargetPCMData, so muting keeps the frame
                    // count and timing.
                    if (mMute) {
                        // Zeroes the frame just put.
                        byte[] array = new byte[aac_frame.length];
                        int pos = inputBuffer.position();
                        inputBuffer.position(pos - array.length);
                        inputBuffer.put(array);
                        inputBuffer.position(pos);
                    }

                    // Clock time in microseconds, then smoothed; aac_frame.length / 2 is the 1024
                    // samples of one frame.
                    audioAbsolutePtsUs = (System.nanoTime()) / 1000L;
                    audioAbsolutePtsUs = adjustPTS(audioAbsolutePtsUs, aac_frame.length / 2); // sample number = data length / 2
                    if (endOfStream) {
                        mMediaCodec.queueInputBuffer(
                                audioInputBufferIndex,
                                0,
                                aac_frame.length,
                                audioAbsolutePtsUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                    } else {
                        mMediaCodec.queueInputBuffer(
                                audioInputBufferIndex,
                                0,
                                aac_frame.length,
                                audioAbsolutePtsUs,
                                0);
                    }

                } else {
                    // Not enough for a frame yet: return to write mode and keep accumulating. The
                    // input buffer goes back empty, and still ends the stream on the final call.
                    mTargetPCMData.compact();
                    printBuffer("mTargetPCMData after compact", mTargetPCMData);
                    // Reuses the previous frame's timestamp for this empty buffer.
                    mMediaCodec.queueInputBuffer(audioInputBufferIndex, 0, 0, audioAbsolutePtsUs,
                            endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }

            } else {
                return 5;
            }
        } catch (Exception e) {
            return 1;
        }

        return 0;
    }

    /**
     * Tries the camcorder source, then the plain microphone, each with four times the minimum
     * buffer, and keeps the first that reaches STATE_INITIALIZED. Returns false when
     * getMinBufferSize is not positive or neither source initializes.
     */
    @SuppressLint("MissingPermission")
    private boolean setupAudioRecord() {
        ///初始化录音设备和参数
        final int minBufferSize = AudioRecord.getMinBufferSize(
                mEncoderCore.mSampleRate,
                mEncoderCore.mChannelConfig,
                AUDIO_FORMAT);
        int MIN_BUFFER_SIZE = 64000 / minBufferSize;
        if (minBufferSize > 0) {

            final int[] sourceArray = new int[]{
                    MediaRecorder.AudioSource.CAMCORDER,
                    MediaRecorder.AudioSource.MIC,
            };

            for (int source : sourceArray) {
                try {
                    mAudioRecord = new AudioRecord(
                            source,
                            mEncoderCore.mSampleRate,
                            mEncoderCore.mChannelConfig,
                            AUDIO_FORMAT,
                            minBufferSize * 4);
                } catch (Exception e) {
                    // try the next source
                }

                if (mAudioRecord != null) {
                    //校验AudioRecord的状态
                    if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        //set the audioRecord successfully
                        return true;
                    } else {
                        if (mAudioRecord != null) {
                            mAudioRecord.release();
                        }
                    }
                }
            }

        }

        return false;
    }


    /**
     * pcm数组间转
     *
     * @param arr
     */
    public static byte[] short2Byte(short[] arr) {
        // Writes big-endian, the ByteBuffer default, so 0x1234 becomes 0x12, 0x34; shortsToBytes
        // gives the reverse order.
        int length = arr.length;
        ByteBuffer b = ByteBuffer.allocate(length << 1);
        b.asShortBuffer().put(arr);
        return b.array();
    }

    /**
     * Little-endian conversion into a new array of twice the length: 0x1234 becomes 0x34, 0x12.
     */
    private byte[] shortsToBytes(short[] shorts) {
        int shortIndex, byteIndex;
        shortIndex = byteIndex = 0;
        byte[] bytes = new byte[shorts.length * 2];

        for (; shortIndex != shorts.length; ) {
            bytes[byteIndex] = (byte) (shorts[shortIndex] & 0x00FF);
            // The mask keeps bits 8 to 15 after sign extension, so negative samples give the right
            // high byte.
            bytes[byteIndex + 1] = (byte) ((shorts[shortIndex] & 0xFF00) >> 8);

            ++shortIndex;
            byteIndex += 2;
        }

        return bytes;
    }


    /**
     * The check and the start happen under mReadyFence, the lock run and audioThreadReady also
     * use.
     */
    private void startThread() {
        synchronized (mReadyFence) {
            if (mThreadRunning) {
                return;
            }

            mAudioThread = new Thread(this, "MicrophoneEncoder");
            mAudioThread.setPriority(Thread.MAX_PRIORITY);
            mAudioThread.start();
        }
    }



    /**
     * Blocks until the audio thread has finished preparing.
     *
     * @return true once the thread is ready; throws if preparing failed
     */
    @Override
    public boolean audioThreadReady() {

        mReadyFence.get(); // data barrier for mThreadReady
        while (!mThreadReady) {
            try {
                synchronized (mReadyFence) {
                    if (!mReadyFence.get()) {
                        mReadyFence.wait();
                    }
                }
                // Reached only after run set mReadyFence, so false here means setup failed, not
                // that it is still pending; an interrupt only restarts the wait.
                if (!mThreadReady) {
                    throw new RuntimeException("AudioRecord thread prepared failed!");
                }
            } catch (InterruptedException ie) {
                // ignore
            }
        }
        return true;
    }

    /**
     * Obtain the status of audio recording.
     *
     * @return true if recording, false otherwise.
     */
    @Override
    public boolean isRecording() {
        return mIsRecording;
    }


    /**
     * The entry point for audio thread.
     */
    @Override
    public void run() {
        // Order: APM and AudioRecord are set up on this thread, readiness is published, then the
        // thread waits for startRecording or stopRecording before reading.
        //初始化音频检测APM
        initAPM();

        // On failure readiness is still published, with mThreadReady false, so audioThreadReady
        // throws instead of blocking forever.
        if (!setupAudioRecord()) {
            mThreadReady = false;
            synchronized (mReadyFence) {
                mReadyFence.set(true);
                mReadyFence.notify();
            }
            return;
        }

        mReadyFence.get(); // data barrier

        //start recording.
        try {
            // A failed start is swallowed here and caught by the state check below.
            mAudioRecord.startRecording();
        } catch (RuntimeException ex) {
        }

        synchronized (mReadyFence) {
            // Not ready only when the recorder is initialized but still stopped, that is,
            // startRecording had no effect.
            mThreadReady =
                    mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED
                            || mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED;
            if (!mThreadReady) {
                mAudioRecord.release();
            }
            mReadyFence.set(true);
            mReadyFence.notify(); // ready assignment finished
        }

        // Wait for startRecording.
        synchronized (mRecordingFence) {
            // Loops against spurious wakeups; both flags are set by startRecording and
            // stopRecording under this lock.
            while (!mIsRecording && !mRecordingStopped) {
                try {
                    mRecordingFence.wait();
                } catch (InterruptedException x) {
                    // consume it
                }
            }
        }

        // Stop before start: no frame was sent, so resources are released without an end-of-stream
        // buffer.
        if (mRecordingStopped) {
            mThreadReady = false;
            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mEncoderCore.release();
            mThreadRunning = false;
            return;
        }

        // non-zero on error
        int errorStatus = -1;

        try {
            while (mIsRecording) {//已经开始了录音
                // Output is drained before each send, since sendAudioToEncoder blocks until an
                // input buffer frees up.
                mEncoderCore.drainEncoder(false, false);
                errorStatus = sendAudioToEncoder(false);
                if (errorStatus != 0) {
                    mIsRecording = false;
                }
            }
        } catch (Exception e) {
            // cleanup follows in finally
        } finally {
            mThreadReady = false;
            // errorStatus stays -1 if no send completed, for example when the first pass throws,
            // and that value goes to notifyError; an exception after a successful send still ends
            // with an end-of-stream buffer.
            if (errorStatus == 0) {
                // signal end of stream to the encoder
                sendAudioToEncoder(true);
            } else {
                notifyError(errorStatus);
            }
            mAudioRecord.release();
            // Final drain after the end-of-stream buffer, before the codec is released.
            mEncoderCore.drainEncoder(true, false);
            mEncoderCore.release();
            mThreadRunning = false;
        }
    }

    /**
     * Tells the audio recorder to start recording.
     */
    @Override
    public void startRecording() {
        if (mIsRecording) {
            return;
        }

        synchronized (mRecordingFence) {
            // Resets timestamp smoothing so the first frame of this recording re-bases on the
            // clock.
            totalSamplesNum = 0;
            startPTS = 0;
            mIsRecording = true;
            mRecordingFence.notify(); // recording started
        }
    }

    /**
     * Tells the audio recorder to stop recording.
     */
    @Override
    public void stopRecording() {
        // Only the first call acts; mRecordingStopped is never cleared.
        if (mRecordingStopped) {
            return;
        }

        // this prevents restarting.
        synchronized (mRecordingFence) {
            // Both flags change under the lock so the audio thread's wait loop sees them together.
            mIsRecording = false;
            mRecordingStopped = true;
        }

        synchronized (mRecordingFence) {
            mRecordingFence.notify();
        }


        try {
            // Blocks the caller until run finishes; if the loop is inside sendAudioToEncoder, that
            // call completes first.
            mAudioThread.join();
        } catch (Exception e) {
            // ignore.
        }
    }


}
