/*
 * Plays video through an IjkMediaPlayer inside a TextureView, while subclasses take over drawing
 * frames and still images through attachView and drawBitmap. The public controls stop, pause,
 * resume and reset only post messages to a private HandlerThread, whose PlayHandler runs the
 * matching handle method there, so these player calls run one at a time in the order posted. init
 * builds the player, registers this view as its prepared, completion and info listener, and starts
 * the thread. A detach posts release and then quit, and each acts only if no attach has cleared
 * mDetachedFlag in the meantime. Surface availability is kept in mIsAvailable under mLock, and
 * changes to it wake any thread waiting on that lock.
 */
package com.valtaro.android.vlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;

import com.valtaro.android.vlive.render.FrameRenderer;

import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The view is its own SurfaceTexture listener and its own player listener, so every callback below
 * arrives on this object.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class GLVideoView extends TextureView implements TextureView.SurfaceTextureListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener, SurfaceTexture.OnFrameAvailableListener {
    /**
     * STATE_IDLE is the starting value of mCurrentState, start() switches to STATE_VIDEO, and
     * drawImage() switches to STATE_IMAGE.
     */
    public static final int STATE_IDLE = 3;
    public static final int STATE_VIDEO = 1;
    public static final int STATE_IMAGE = 2;
    private static final String TAG = "GLVideoView";
    /**
     * API level 24 decides where init() runs: below it the constructors call init(), and from it
     * on onAttachedToWindow does.
     */
    private static final int ANDROID_N = 24;
    /**
     * 获取下一帧图像
     */
    private static final int MSG_FRAME_AVAILABLE = 10;
    /**
     * 继续播放
     */
    private static final int MSG_RESUME = 1;
    private static final int MSG_PREPARE = 0;
    private static final int MSG_RESET = 3;
    private static final int MSG_RELEASE = 4;
    /**
     * 设置预览图
     */
    private static final int MSG_THUMB = 5;
    private static final int MSG_FLASH = 6;
    private static final int MSG_BITMAP = 7;
    /**
     * 清理，释放资源
     */
    private static final int MSG_QUIT = 8;
    /**
     * 停止播放
     */
    private static final int MSG_STOP = 12;
    /**
     * 暂停
     */
    private static final int MSG_PAUSE = 13;
    private static final int MSG_SEEK = 14;

    private static final int MSG_CLEAR = 15;
    /**
     * 跳帧
     */
    private static final int SKIP_FRAME_COUNT = 1;

    /**
     * generateViewport sets these to a viewport of (0, 0, width, height) whenever the surface size
     * changes.
     */
    private int mW, mH, mX, mY;

    /**
     * The view rotation
     */
    private int mVideoRotation = 0;
    private int curFrameIndex = 0;

    /**
     * Set on detach and cleared on attach; the play thread reads it in handleRelease and the quit
     * case to decide whether teardown still applies.
     */
    private boolean mDetachedFlag = false;
    private boolean mIsAvailable = false;
    private boolean mAutoFitCenter = false;
    private int mVideoWidth;
    private int mVideoHeight;
    private float mVideoRatio = -1;
    private boolean mCenterCropped;


    /**
     * Holds the view weakly, so messages waiting in the queue do not keep a discarded view
     * reachable; handleMessage returns early once the view is gone.
     */
    public static class PlayHandler extends Handler {

        private WeakReference<GLVideoView> mReference;
        /**
         * Kept so the quit case can stop this looper and end the thread.
         */
        private Looper mLooper;

        public PlayHandler(GLVideoView view, Looper looper) {
            super(looper);
            this.mLooper = looper;
            mReference = new WeakReference<>(view);
        }

        /**
         * Blocks the calling thread on mLock until a surface is available. It waits only once, so
         * the notifyAll in onDetachedFromWindow also wakes it even though no surface exists.
         */
        private void checkSurface() {
            GLVideoView videoView = mReference.get();
            if (videoView != null) {
                synchronized (videoView.mLock) {
                    if (!videoView.mIsAvailable) {
                        try {
                            videoView.mLock.wait();
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            GLVideoView videoView = mReference.get();
            if (videoView == null) {
                return;
            }
            // Every case runs on the play thread, one message at a time, so a pause posted after a
            // resume always runs after it.
            switch (msg.what) {
                case MSG_STOP:
                    videoView.handleStop();
                    break;
                case GLVideoView.MSG_RESUME:
                    videoView.handleResume();
                    break;
                case GLVideoView.MSG_PAUSE:
                    videoView.handlePause();
                    break;
                case GLVideoView.MSG_RESET:
                    videoView.handleReset();
                    break;
                case GLVideoView.MSG_RELEASE:
                    videoView.handleRelease();
                    break;
                case GLVideoView.MSG_QUIT:
                    videoView.releaseGl();
                    // Under getPlayHandler()'s lock: a view attached again before this runs keeps
                    // this thread.
                    synchronized (videoView) {
                        if (videoView.mDetachedFlag) {
                            try {
                                mLooper.quit();
                            } catch (Exception e) {
                            } finally {
                                // Both fields are cleared in finally, even if quit throws, so the
                                // next getPlayHandler call builds a fresh thread instead of
                                // returning a dead handler.
                                videoView.mHandler = null;
                                videoView.mThread = null;
                            }
                        }
                    }
                    break;
                case GLVideoView.MSG_SEEK:
                    videoView.handleSeek(msg.arg1);
                    break;
                case GLVideoView.MSG_FRAME_AVAILABLE:
                    break;
                default:
                    break;
            }
        }

    }

    private IjkMediaPlayer mIjkMediaPlayer;
    private PlayHandler mHandler;
    private HandlerThread mThread;
    private String mPlayUrl;
    /**
     * Only stop() writes this, resetting it to 0; nothing in this class reads it.
     */
    private long mCurPlayTime = 0;
    /**
     * A monitor separate from the view's own, used only for the surface handshake, so waiting for
     * a surface does not block the synchronized methods.
     */
    private final Object mLock = new Object();
    private boolean mIsLoop = true;
    private boolean mEnableAudio = false;

    public GLVideoView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT < ANDROID_N) {
            init();
        }
    }

    public GLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT < ANDROID_N) {
            init();
        }
    }

    private synchronized void generateViewport() {
        mX = 0;
        // Constructors call init() only below API 24; from API 24 on, and after a detach,
        // init() runs in onAttachedToWindow, building a new player and play thread where the
        // detach released them.
        mY = 0;
        mW = getWidth();
        mH = getHeight();
    }

    /**
     * Builds the thread again when it is missing or has ended, for example after the quit case
     * ran. HandlerThread.getLooper blocks until the new thread's looper exists, so the handler is
     * ready when returned.
     */
    private synchronized Handler getPlayHandler() {
        if (mHandler == null || mThread == null || !mThread.isAlive() || mHandler.getLooper() == null) {
            mThread = new HandlerThread("thread_2d_video_play");
            mThread.start();
            mHandler = new PlayHandler(this, mThread.getLooper());
        }
        return mHandler;
    }

    private void handlePrepare() {
    }

    /**
     * Resets the frame counter as well as stopping, so a later play starts counting from frame 0.
     */
    private void handleStop() {
        curFrameIndex = 0;
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.stop();
        }
    }


    private void handlePause() {
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.pause();
        }
    }

    private void handleReset() {
        curFrameIndex = 0;
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.reset();
        }
    }

    // Locked with init(): a view attached again before this runs keeps its player.
    private synchronized void handleRelease() {
        // If an attach ran first, mDetachedFlag is false and the player is kept. Any Throwable
        // from stop or release is swallowed, so the play thread survives, and the field is cleared
        // either way.
        if (mIjkMediaPlayer != null && mDetachedFlag) {
            try {
                if (mIjkMediaPlayer.isPlaying()) {
                    mIjkMediaPlayer.stop();
                }
                mIjkMediaPlayer.release();
            } catch (Throwable e) {
            }
            mIjkMediaPlayer = null;
        }
    }

    private void handleSeek(int time) {

    }

    private void handleResume() {
        // isPlaying() is false for a null player, so the null check is still needed before
        // start().
        if (!isPlaying() && mIjkMediaPlayer != null) {
            mIjkMediaPlayer.start();
        }
    }

    private void releaseGl() {
    }

    /**
     * Releases GL resources when the current thread dies from an uncaught exception.
     */
    private void setExceptionHandler() {
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                GLVideoView.this.releaseGl();
            }
        });
    }

    /**
     * Set the url for the video
     */
    public void start(String path) {
        start(path, false);
    }

    /**
     * Stop playing the video
     */
    public void stop() {
        // Removing a pending STOP first means several quick calls leave only one STOP in the
        // queue. mCurPlayTime is reset at once on the calling thread, before the queued stop runs.
        getPlayHandler().removeMessages(MSG_STOP);
        getPlayHandler().sendEmptyMessage(MSG_STOP);
        mCurPlayTime = 0;
    }

    private synchronized void init() {
        setSurfaceTextureListener(this);
        setOpaque(false);
        // An existing player is kept, which happens when an attach comes before the queued
        // release, but its listeners are set again each time.
        if (mIjkMediaPlayer == null) {
            mIjkMediaPlayer = new IjkMediaPlayer();
        }
        mIjkMediaPlayer.setOnPreparedListener(this);
        mIjkMediaPlayer.setOnCompletionListener(this);
        mIjkMediaPlayer.setOnInfoListener(this);
        getPlayHandler();
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        // Cleared so foreDraw posts nothing until the new surface delivers its first frame.
        mImageProduced = false;
    }

    public IjkMediaPlayer getPlayer() {
        return mIjkMediaPlayer;
    }

    public boolean isLoop() {
        return mIsLoop;
    }

    public boolean isAudioEnable() {
        return mEnableAudio;
    }

    /**
     * Only records settings: a null or empty path keeps the previous URL, and nothing is posted to
     * the player here.
     */
    public void start(String path, boolean enableAudio) {
        mEnableAudio = enableAudio;
        if (!TextUtils.isEmpty(path)) {
            mPlayUrl = path;
        }
        mCurrentState = STATE_VIDEO;
    }

    public void setOnCompletionListener(OnPlayListener listener) {
        this.mPlayListener = listener;
    }

    /**
     * The reset is only queued, so drawBitmap runs on the calling thread before the player has
     * actually reset.
     */
    public void drawImage(String path) {
        if (isPlaying()) {
            reset();
        }
        mCurrentState = STATE_IMAGE;
        drawBitmap(path);
    }

    /**
     * Requests drawing of the thumbnail.
     */
    public void drawThumbnail() {
        getPlayHandler().sendEmptyMessage(MSG_THUMB);
    }

    public void drawImage(Bitmap bitmap) {
        if (isPlaying()) {
            reset();
        }
        mCurrentState = STATE_IMAGE;
        drawBitmap(bitmap);
    }

    /**
     * Each array holds 16 floats, the size of a 4x4 matrix.
     */
    public float[] mMVPMatrix = new float[16];
    public float[] mModelMatrix = new float[16];
    public float[] mProjectionMatrix = new float[16];
    public float[] mTranslateMatrix = new float[16];
    public float[] mScaleMatrix = new float[16];
    private final float[] mTmpMatrix = new float[16];


    /**
     * mImageProduced becomes true only in onFrameAvailable, so this posts nothing until at least
     * one frame has arrived.
     */
    public void foreDraw() {
        if (mImageProduced) {
            getPlayHandler().sendEmptyMessage(MSG_FRAME_AVAILABLE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // A detach released the player, so below API 24 too an attach after it runs init() again.
        boolean reattached = mDetachedFlag;
        mDetachedFlag = false;
        super.onAttachedToWindow();
        // From API 24 on, every attach runs init(); below it, only an attach after a detach does,
        // since the constructor handled the first.
        if (Build.VERSION.SDK_INT >= ANDROID_N || reattached) {
            init();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Wakes a thread blocked in checkSurface before the view tears down, so it does not wait
        // for a surface that will never come.
        synchronized (mLock) {
            mLock.notifyAll();
        }
        mDetachedFlag = true;
        // Both messages go to the same looper, so the player is released before the looper quits.
        getPlayHandler().sendEmptyMessage(MSG_RELEASE);
        getPlayHandler().sendEmptyMessage(MSG_QUIT);
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        // Sets the flag and notifies under mLock, so a waiter in checkSurface cannot miss the
        // change between its check and its wait; attachView is called while the lock is still
        // held.
        synchronized (mLock) {
            mIsAvailable = true;
            mLock.notifyAll();
            attachView(this);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        generateViewport();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture itself once the view is
        // removed from FrameRenderer.
        FrameRenderer.getInstance().detachFgView(this);
        mIsAvailable = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onPrepared(IMediaPlayer player) {
        // Player callbacks are passed to the listener only when one is set; with none set they are
        // dropped.
        if (mPlayListener != null) {
            mPlayListener.onPrepared();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        if (mPlayListener != null) {
            mPlayListener.onCompletion();
        }
    }

    public void reset() {
        // Same pattern as stop(): any pending RESET is removed first, so at most one stays queued.
        getPlayHandler().removeMessages(MSG_RESET);
        getPlayHandler().sendEmptyMessage(MSG_RESET);
    }

    public void pause() {
        getPlayHandler().removeMessages(MSG_PAUSE);
        getPlayHandler().sendEmptyMessage(MSG_PAUSE);
    }


    public void resume() {
        getPlayHandler().removeMessages(MSG_RESUME);
        getPlayHandler().sendEmptyMessage(MSG_RESUME);
    }

    public abstract void attachView(GLVideoView view);

    public abstract void drawBitmap(String path);

    public abstract void drawBitmap(Bitmap bitmap);

    /**
     * start play video
     */
    public abstract void play();

    private OnPlayListener mPlayListener;

    private Paint mPaint;
    private boolean mImageProduced = false;
    private int mCurrentState = STATE_IDLE;

    /**
     * Asks the player directly on the calling thread, so it can differ from the result of a pause
     * or resume still waiting in the queue.
     */
    public boolean isPlaying() {
        return mIjkMediaPlayer != null && mIjkMediaPlayer.isPlaying();
    }

    public int getState() {
        return mCurrentState;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Only rotation changes are kept, stored from extra for getVideoRotation. Returning true
        // reports every info event as handled.
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED) {
            mVideoRotation = extra;
        }
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The posted message does nothing in handleMessage; setting mImageProduced here is what
        // lets foreDraw start posting.
        getPlayHandler().sendEmptyMessage(MSG_FRAME_AVAILABLE);
        mImageProduced = true;
    }


    public void setLooping(boolean isLoop) {
        mIsLoop = isLoop;
    }

    public String getUrl() {
        return mPlayUrl;
    }

    public void setAutoFitCenter(boolean autofitCenter) {
        mAutoFitCenter = autofitCenter;
    }


    public int getVideoRotation() {
        return mVideoRotation;
    }

    @Override
    public void destroyHardwareResources() {

    }

    /**
     * Receives the player's prepared and completion events, forwarded by onPrepared and
     * onCompletion.
     */
    public interface OnPlayListener {

        void onCompletion();

        void onPrepared();

    }
}
