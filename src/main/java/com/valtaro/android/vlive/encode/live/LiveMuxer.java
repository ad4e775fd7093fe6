/*
 * Streams encoder output over RTMP. Each encoded buffer is copied into a byte array on the
 * caller's thread and passed as a message to a dedicated publish thread, which makes every call on
 * the RTMPMuxer. start() creates that thread and queues a connect. writeSampleData() queues one
 * write per buffer, with the stored video codec config queued ahead of each video key frame.
 * stop() queues a close that then quits the thread's looper, and end-of-stream counts trigger
 * stop() automatically once every added track has finished.
 */
package com.valtaro.android.vlive.encode.live;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.valtaro.android.vlive.encode.APVideoRecordRsp;
import com.valtaro.android.vlive.encode.BaseMuxer;
import com.valtaro.android.vlive.encode.OnRecordListener;
import com.valtaro.android.vlive.tracking.LiveInfoTracker;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.AppUtils;

import io.antmedia.rtmp_client.RTMPMuxer;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class LiveMuxer extends BaseMuxer {
    private static final String TAG = "LiveMuxer";
    private static final boolean VERBOSE = true;

    private static final int MSG_CONN = 0;
    private static final int MSG_AUDIO = 3;
    private static final int MSG_VIDEO = 4;
    private static final int MSG_STOP = 5;


    /**
     * Counts failed writes since the last successful connect; handleVideo reports an error when
     * this reaches its threshold.
     */
    private int mFailCount = 0;


    /**
     * The thread and its handler are created together in initHandler and cleared together in quit,
     * and sendMsg treats either being null as not running.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Written only on the publish thread: set when open succeeds, cleared on stop, and used to
     * skip a second connect or close.
     */
    private boolean mStarted;
    public int mNumTracks;
    public int mNumTracksFinished;
    /**
     * Starts at 2 in the constructor; setTrackNum overrides it.
     */
    private int mExpectedNumTracks;

    private final String mPublishUrl;
    private RTMPMuxer mMuxer;

    private OnRecordListener mRecordListener;

    private int mVideoWidth;
    private int mVideoHeight;

    public static LiveMuxer create(String url, int w, int h) {
        return new LiveMuxer(url, w, h);
    }

    public LiveMuxer(String url, int w, int h) {
        mPublishUrl = url;
        try {
            mMuxer = new RTMPMuxer();
        } catch (Exception e) {
        }
        mMuxer.setLoggable(AppUtils.isDebuggable());
        mStarted = false;
        mNumTracks = 0;
        mNumTracksFinished = 0;
        mExpectedNumTracks = 2;
        mVideoWidth = w;
        mVideoHeight = h;
    }

    @Override
    public void clean() {
    }

    @Override
    public void forceStop() {
        // Like stop(), this only queues the close, so frames already queued are handled first.
        stop();
    }

    @Override
    public int addTrack(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        ++mNumTracks;
        // The result is the track index that later comes back as encoderType: 1 for any video mime
        // type, 0 for anything else, so "audio/mp4a-latm" gives 0. Every call raises the count,
        // including repeated calls with the same format.
        return mime.startsWith("video") ? 1 : 0;
    }

    public boolean isStarted() {
        return mStarted;
    }

    private boolean allTracksAdded() {
        return (mNumTracks == mExpectedNumTracks);
    }

    /**
     * With no tracks added and none finished, 0 equals 0 and this is already true.
     */
    private boolean allTracksFinished() {
        return (mNumTracks == mNumTracksFinished);
    }


    @Override
    public void setTrackNum(int num) {
        mExpectedNumTracks = num;
    }

    public void signalEndOfTrack() {
        ++mNumTracksFinished;
    }

    /**
     * The thread must exist before the connect is queued, or sendMsg would drop it. The listener
     * is assigned before the message is sent, so handleConnect sees it.
     */
    public void start(OnRecordListener listener) {
        initHandler();
        mRecordListener = listener;
        sendMsg(MSG_CONN);
    }

    public void stop() {
        sendMsg(MSG_STOP);
    }


    /**
     * Latest video codec-config buffer, kept so it can be written again before each video key
     * frame.
     */
    public byte[] sps_pps;

    @Override
    public void writeSampleData(MediaCodec encoder, int encoderType, int bufferIndex, ByteBuffer data,
                                MediaCodec.BufferInfo info) {
        // The end-of-stream flag is counted before the size check, so an empty final buffer still
        // counts toward finishing.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            signalEndOfTrack();
        }
        // Empty buffers go back to the codec without sending anything. If this was the last track
        // to finish, the close is queued.
        if (info.size == 0) {
            encoder.releaseOutputBuffer(bufferIndex, false);

            if (allTracksFinished()) {
                stop();
            }
            return;
        }
        // The base class rewrites the timestamp in microseconds, and it is later cut to int
        // milliseconds: 2,500,000 µs becomes 2500.
        info.presentationTimeUs = getNextRelativePts(info.presentationTimeUs, encoderType);

        // The copy is needed because the codec buffer is released below while the message is still
        // queued.
        byte[] writeData = convertToByteArray(data);

        // Config buffers from either track are reported as hex, but only video ones replace
        // sps_pps. They are still sent as a normal frame below.
        if((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0){

            if(encoderType == 1)
                sps_pps = writeData;

            String codecinfo = bytesToHex(writeData);
            TrackingEventReport.reportCustomEvent("live_stream_page", "codec_info", encoder.getName(), codecinfo, null);
            LiveInfoTracker.getInstance().recordProfile(codecinfo);
        }

        // The config goes as its own message queued before the frame, and the single publish
        // thread handles messages in order, so it is written first. If the frame already begins
        // with those config bytes, they are cut off so they aren't written twice: a 40-byte frame
        // starting with a 30-byte config leaves 10 bytes.
        if(encoderType == 1 && sps_pps != null && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0){
            // resend the video codec config ahead of every video key frame; audio buffers may
            // carry the same (sync frame) flag
            Message msg = Message.obtain();
            msg.what = MSG_VIDEO;
            msg.obj = sps_pps;
            msg.arg1 = encoderType;
            msg.arg2 = (int) (info.presentationTimeUs / 1000);
            sendMsg(msg);
            if(startWith(writeData, sps_pps)){
                byte[] new_writeData = new byte[writeData.length - sps_pps.length];
                System.arraycopy(writeData, sps_pps.length, new_writeData, 0, writeData.length - sps_pps.length);
                writeData = new_writeData;
            }
        }

        // Audio and video both use MSG_VIDEO; arg1 tells handleVideo which RTMPMuxer writer to
        // call.
        Message msg = Message.obtain();
        msg.what = MSG_VIDEO;
        msg.obj = writeData;
        msg.arg1 = encoderType;
        msg.arg2 = (int) (info.presentationTimeUs / 1000);
        sendMsg(msg);

        encoder.releaseOutputBuffer(bufferIndex, false);

        if (allTracksFinished()) {
            stop();
        }
    }

    private byte[] convertToByteArray(ByteBuffer buffer) {
        int size = buffer.remaining();
        byte[] array = new byte[size];
        buffer.get(array, 0, size);
        return array;
    }


    /**
     * Runs on the publish thread and dispatches by message code. Exceptions thrown by the handling
     * methods are caught here, so the looper keeps running.
     */
    public class WriteHandler extends Handler {

        private WeakReference<LiveMuxer> mWeakRef;

        public WriteHandler(LiveMuxer muxer, Looper looper) {
            super(looper);
            mWeakRef = new WeakReference<LiveMuxer>(muxer);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            int arg1 = msg.arg1;
            int arg2 = msg.arg2;

            LiveMuxer muxer = mWeakRef.get();
            if (muxer == null) {
                return;
            }

            try {
                switch (what) {
                    case MSG_CONN:
                        handleConnect();
                        break;
                    case MSG_AUDIO:
                        handleAudio();
                        break;
                    case MSG_VIDEO:
                        handleVideo(arg1, (byte[]) obj, arg2);
                        break;
                    case MSG_STOP:
                        handleStop();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * On success the failure counter is reset and the publish URL's "sign" query parameter is
     * recorded. On failure the looper quits, so later messages are dropped until start() builds a
     * new thread.
     */
    private void handleConnect() {
        if (mStarted) {
            return;
        }
        mRecordListener.onConnectStart();
        int ret = mMuxer.open(mPublishUrl, mVideoWidth, mVideoHeight);
        if (ret > 0) {
            mStarted = true;
            mFailCount = 0;
            mRecordListener.onConnectSucc();

            String key = Uri.parse(mPublishUrl).getQueryParameter("sign");
            LiveInfoTracker.getInstance().recordKey(key);
        } else {
            mRecordListener.onConnectFail(ret);
            quit();
            TrackingEventReport.reportCustomEvent("live_stream_page", "rtmp_conn_error", String.valueOf(ret), mPublishUrl,null);
        }
    }

    private void handleAudio() {

    }

    /**
     * Negative results count as failures. Only the failure that finds the counter at exactly 20
     * reports, because the post-increment then moves it to 21, so later failures don't report
     * again.
     */
    private void handleVideo(int trackType, byte[] data, int ts) {
        int ret;
        if (trackType == 1) {
            ret = mMuxer.writeVideo(data, 0, data.length, ts);
        } else {
            ret = mMuxer.writeAudio(data, 0, data.length, ts);
        }

        if (ret < 0) {
            if (mFailCount++ == 20) {
                if (mRecordListener != null) {

                    LiveInfoTracker.getInstance().recordRetry();

                    APVideoRecordRsp info = new APVideoRecordRsp();
                    info.mRspCode = ret;
                    mRecordListener.onError(info);
                    // Drops queued frame writes, including queued codec-config resends; queued
                    // connect and stop messages stay.
                    mHandler.removeMessages(MSG_VIDEO);

                    TrackingEventReport.reportCustomEvent("live_stream_page", "rtmp_push_error", String.valueOf(ret), mPublishUrl,null);
                }
            }
        }
    }


    /**
     * Synchronized so concurrent start() calls build only one thread. A new thread is made only
     * while mHandler is null, which quit() restores.
     */
    synchronized private void initHandler() {
        if (mHandler == null) {
            mThread = new HandlerThread("video_publish_thread");
            mThread.start();
            mHandler = new WriteHandler(this, mThread.getLooper());
        }
    }

    /**
     * Closes only if connected, and mStarted is cleared even if close throws. The looper quits
     * either way.
     */
    private void handleStop() {
        if (mStarted) {
            try {
                mMuxer.close();
            } catch (Exception e) {
            } finally {
                mStarted = false;
            }
        }
        quit();
    }

    /**
     * quitSafely lets messages already due run before the loop ends. Clearing the fields makes
     * sendMsg drop anything sent afterwards.
     */
    private void quit() {
        try {
            mThread.getLooper().quitSafely();
            mHandler = null;
            mThread = null;
        } catch (Exception e) {
        }
    }

    private boolean sendMsg(Message msg) {
        // Before start or after quit, the message is silently dropped and false is returned. The
        // fields are read once, as quit() on the publish thread may clear them meanwhile.
        Handler handler = mHandler;
        HandlerThread thread = mThread;
        if(handler == null || thread == null || !thread.isAlive() || handler.getLooper() == null) {
            return  false;
        }
        return  handler.sendMessage(msg);
    }

    /**
     * Same checks as the Message overload, for a message carrying only a code.
     */
    private boolean sendMsg(int what) {
        Handler handler = mHandler;
        HandlerThread thread = mThread;
        if(handler == null || thread == null || !thread.isAlive() || handler.getLooper() == null) {
            return false;
        }
        return handler.sendEmptyMessage(what);
    }

    /**
     * False when either array is null or the array is shorter than the prefix; an empty prefix
     * gives true.
     */
    public static boolean startWith(byte[] array, byte[] prefix) {
        if (array == null || prefix == null || array.length < prefix.length) {
            return false;
        }
        for (int i = 0, size = prefix.length; i < size; i++) {
            if (array[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each byte becomes two lowercase hex digits. A negative byte is shifted by 256 first, so -1
     * gives "ff", and values under 16 get a leading zero, so 10 gives "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        int value;
        for (int i = 0; i < bytes.length; i++) {
            value = bytes[i];

            if (value < 0) {
                value += 256;
            }
            if (value < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(value));
        }
        return hex.toString();
    }
}
