/*
 * Plays a video into a transparent TextureView: IjkMediaPlayer decodes it into an off-screen
 * SurfaceTexture, and OpenGL ES redraws each frame onto the view's own surface. It can also paint
 * a still bitmap, a placeholder or a saved first-frame thumbnail. Public calls only post messages
 * to one HandlerThread, whose PlayHandler runs the player, EGL and file steps in arrival order, so
 * GL setup posted by a thumbnail or bitmap draw comes before a prepare posted after it. The UI and
 * play threads share mLock: the play thread blocks in checkSurface until onSurfaceTextureAvailable
 * publishes the surface or onDetachedFromWindow sets the detach flag. Remote URLs are first
 * downloaded under the app's external files directory, named by their md5, and played from there.
 */
package com.valtaro.android.vlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.downloader.OnDownloadListener;
import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.gles.EglCore10;
import com.valtaro.android.vlive.gles.FullFrameRect;
import com.valtaro.android.vlive.gles.GlUtil;
import com.valtaro.android.vlive.gles.Texture2dProgram;
import com.valtaro.android.vlive.gles.WindowSurface10;
import com.valtaro.android.vlive.utils.FileDownloader;
import com.valtaro.android.vlive.utils.FileUtils;
import com.valtaro.android.vlive.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频View
 */
@TargetApi(15)
public class KaloVideoView extends TextureView
        implements TextureView.SurfaceTextureListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener,
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "KaloVideoView";
    private static final int ANDROID_N = 24;
    /**
     * Play thread; getPlayHandler recreates it when missing or dead, and MSG_QUIT drops it after a
     * detach.
     */
    private HandlerThread mThread;
    private IjkMediaPlayer mIjkMediaPlayer;
    /**
     * The view's own SurfaceTexture, published under mLock once available; the EGL window surface
     * is built on it.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * Texture the decoder writes into; handleFrameAvailable latches its frames and draws them onto
     * mSurfaceTexture.
     */
    private SurfaceTexture mVideoTexture;
    private long mCurPlayTime = 0;
    private PlayHandler mHandler;
    /**
     * Decoder output Surface wrapping mVideoTexture, handed to the player in handlePrepare; null
     * until GL setup has run.
     */
    private Surface mSurface;
    private Paint mPaint;
    private WindowSurface10 mDisplaySurface;
    private EglCore10 mEglCore;
    private FullFrameRect mFullFrameBlit;
    private FullFrameRect mFullThumbBlit;
    private int mTextureId;
    private String mPlayUrl;
    /**
     * Viewport rectangle: origin 0,0 and the view's current size, set only by generateViewport.
     */
    private int mX;
    private int mY;
    private int mW;
    private int mH;
    /**
     * Source size for the cropped draw; setCenterCropped sets it, and every glDrawBitmap
     * overwrites it with the bitmap's size.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Guards the handoff of mIsAvailable, mSurfaceTexture and mDetachedFlag between the UI thread
     * and the play thread's wait in checkSurface.
     */
    private final Object mLock = new Object();
    private OnPlayListener mPlayListener;
    private boolean mIsLoop = true;
    private boolean mEnableAudio = false;
    /**
     * Texture transform: a vertical flip from generateMVPMatrix for bitmaps, replaced by the
     * SurfaceTexture's transform on each video frame.
     */
    private final float[] mTmpMatrix = new float[16];

    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Source handed to the player by the last successful prepare; stop, reset and release clear
     * it.
     */
    private String mCurrentPlayUrl;
    private int mStreamWidth;
    private int mStreamHeight;
    private boolean mDetachedFlag = false;
    private boolean mIsAvailable = false;
    /**
     * Position to seek to when playback next resumes; -1 means none pending.
     */
    private int mSeekWhenResume = -1;
    private boolean mAutoFitCenter = false;
    private boolean mCenterCropped;
    /**
     * Width over height of the stream, -1 until onPrepared; for example 1280x720 gives about 1.78.
     */
    private float mVideoRatio = -1;
    /**
     * Decoded thumbnail, cached across draws until the source changes or the player is released.
     */
    private Bitmap mThumbJpg;

    private static final int MSG_PREPARE    = 0;
    private static final int MSG_RESUME     = 1;
    private static final int MSG_RESET      = 3;
    private static final int MSG_BITMAP     = 7;
    private static final int MSG_FRAME_AVAILABLE = 10;
    private static final int MSG_STOP       = 12;
    private static final int MSG_PAUSE      = 13;
    private static final int MSG_QUIT   = 8;
    private static final int MSG_SEEK       = 14;
    private static final int MSG_RELEASE    = 4;
    private static final int MSG_THUMB    = 5;
    /**
     * Set once any decoded frame has arrived, so foreDraw has a latched image to redraw.
     */
    private boolean mImageProduced;
    /**
     * Frames seen since the last prepare, stop or reset; with SKIP_FRAME_COUNT 1 the first of them
     * is not drawn.
     */
    private int curFrameIndex = 0;
    public float[] mMVPMatrix = new float[16];
    /**
     * Field initializers run after the TextureView constructor, so getContext() already returns
     * the context here.
     */
    private String mRootPath = getContext().getExternalFilesDir(null).getAbsolutePath();
    private static final int MSG_CLEAR = 15;
    private static final int MSG_EXTRACT_THUMB = 16;
    private static final int MSG_FLASH = 6;
    private static final int SKIP_FRAME_COUNT = 1;

    /**
     * Returns the current source, which after a download is the local file path rather than the
     * URL given.
     */
    public String getVideoId() {
        return mPlayUrl;
    }

    /**
     * Read only by setCenterCropped: while true, later crop requests are ignored.
     */
    public void setAutoFitCenter(boolean autoFitCenter) {
        mAutoFitCenter = autoFitCenter;
    }

    /**
     * Both callbacks are registered together through setOnCompletionListener; onPrepared fires
     * after the player has been started.
     */
    public interface OnPlayListener {
        /**
         * 开始播放
         */
        void onPrepared();

        /**
         * 结束播放
         */
        void onCompletion();
    }

    /**
     * Below API 24 setup runs at construction as well as on attach; the second init reuses the
     * live thread from getPlayHandler.
     */
    public KaloVideoView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT < ANDROID_N) {
            init();
        }
    }

    /**
     * Does no setup here; the listener, thread and matrices come from init in onAttachedToWindow.
     */
    public KaloVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers for surface callbacks, makes the view non-opaque so transparent GL output shows
     * what lies behind it, and starts the play thread.
     */
    private void init() {
        setSurfaceTextureListener(this);
        setOpaque(false);
        getPlayHandler();
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        generateMVPMatrix();
        mImageProduced = false;
    }

    /**
     * Resets mTmpMatrix, which each video frame overwrites with its own transform, so the bitmap
     * draws call this first.
     */
    private void generateMVPMatrix() {
        //solve problem of glessm2 flipping vertical direction
        Matrix.setIdentityM(mTmpMatrix, 0);
        // In column-major order index 5 is the y scale and 13 the y offset, giving v' = 1 - v: v=0
        // maps to 1 and v=1 maps to 0.
        mTmpMatrix[5] = -mTmpMatrix[5];
        mTmpMatrix[13] = 1.f - mTmpMatrix[13];
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    /**
     * Synchronized because it runs on the UI thread for size changes and on the play thread for
     * bitmap draws.
     */
    private synchronized void generateViewport() {
        mX = mY = 0;
        mW = getWidth();
        mH = getHeight();
    }

    /**
     * Builds a new thread and handler when either is null or the thread is dead; otherwise it
     * returns the existing handler, so all posts share one queue.
     */
    private synchronized Handler getPlayHandler() {
        if (mHandler == null || mThread == null || !mThread.isAlive() || mHandler.getLooper() == null) {
            mThread = new HandlerThread("ar_2d_play");
            mThread.start();
            mHandler = new PlayHandler(this, mThread.getLooper());
        }
        return mHandler;
    }

    @Override
    public void destroyHardwareResources() {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Publishes the surface and wakes a play thread waiting in checkSurface for a thumbnail or
        // bitmap draw.
        synchronized (mLock) {
            mIsAvailable = true;
            mSurfaceTexture = surface;
            mLock.notifyAll();
        }
        // A remote source is fetched once into mRootPath under md5(url) and then played from that
        // file; any other source plays directly.
        if (mPlayUrl.startsWith("http")) {
            File file = new File(mRootPath, FileUtils.md5(mPlayUrl));
            if (!file.exists()) {
                // Shows the placeholder while the download runs; the return below defers start
                // until completion.
                drawPlaceholder();
                FileDownloader.getInstance().download(mPlayUrl, mRootPath, FileUtils.md5(mPlayUrl), new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // With mPlayUrl switched to the local path, the extracted thumbnail is
                        // stored under md5 of that path, the name handleDrawThumb looks up.
                        mPlayUrl = file.getAbsolutePath();
                        extractThumb();
                        // Skips start if the view was detached while downloading.
                        if (!KaloVideoView.this.mDetachedFlag) start();
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        ToastUtils.debug("file download error:" + error.getServerErrorMessage());
                    }
                });
                return;
            } else {
                mPlayUrl = file.getAbsolutePath();
                start();
            }
        } else {
            start();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        generateViewport();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Stops frame drawing in handleFrameAvailable; returning true lets the TextureView release
        // the SurfaceTexture itself.
        mIsAvailable = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Invalidates the parent so it composites the new content.
        View parent = (View) getParent();
        if (parent != null) parent.postInvalidate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onDetachedFromWindow() {
        // This also wakes a play thread blocked in checkSurface. The flag is set first, under the
        // same lock, so the thread then sees mDetachedFlag and skips the GL setup.
        synchronized (mLock) {
            mDetachedFlag = true;
            mLock.notifyAll();
        }
        // Release is queued before quit so the player is freed before releaseGl and the looper
        // stop; messages already queued still run first.
        getPlayHandler().sendEmptyMessage(MSG_RELEASE);
        getPlayHandler().sendEmptyMessage(MSG_QUIT);
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        // Cleared before init so a quit still queued from the last detach keeps the thread instead
        // of stopping it.
        mDetachedFlag = false;
        super.onAttachedToWindow();
        init();
    }

    /**
     * Always false, so handlePrepare never returns early and reloads the source on every prepare.
     */
    private boolean isSamePlaying() {
        return false;
    }

    public void start(String id) {
        start(id, false);
    }

    /**
     * Goes through start(false), so audio is muted.
     */
    public void start() {
        start(false);
    }

    /**
     * Removing a pending stop first leaves at most one queued; mCurPlayTime is cleared at once on
     * the caller's thread.
     */
    public void stop() {
        getPlayHandler().removeMessages(MSG_STOP);
        getPlayHandler().sendEmptyMessage(MSG_STOP);
        mCurPlayTime = 0;
    }

    /**
     * MSG_THUMB is posted before MSG_PREPARE and the play thread handles them in order. The
     * thumbnail draw therefore builds GL and mSurface before handlePrepare gives mSurface to the
     * player.
     */
    public void start(boolean enableMusic) {
        drawThumbnail();
        mEnableAudio = enableMusic;
        getPlayHandler().removeMessages(MSG_PREPARE);
        getPlayHandler().sendEmptyMessage(MSG_PREPARE);
    }

    public void pause() {
        getPlayHandler().removeMessages(MSG_PAUSE);
        getPlayHandler().sendEmptyMessage(MSG_PAUSE);
    }

    public void reset() {
        getPlayHandler().removeMessages(MSG_RESET);
        getPlayHandler().sendEmptyMessage(MSG_RESET);
    }

    public void resume() {
        getPlayHandler().removeMessages(MSG_RESUME);
        getPlayHandler().sendEmptyMessage(MSG_RESUME);
    }

    /**
     * An IllegalStateException from the player counts as not playing.
     */
    public boolean isPlaying() {
        try {
            return mIjkMediaPlayer != null && mIjkMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Unlike start(boolean) it posts no MSG_THUMB, so the decoder Surface must come from an
     * earlier thumbnail or bitmap draw. A null or empty uri keeps the current source.
     */
    public void start(String uri, boolean enableMusic) {
        mEnableAudio = enableMusic;
        if (!TextUtils.isEmpty(uri)) {
            setVideoId(uri);
        }
        getPlayHandler().removeMessages(MSG_PREPARE);
        getPlayHandler().sendEmptyMessage(MSG_PREPARE);
    }

    public void setVideoId(String id) {
        // The thumbnail decoded for the previous video is not drawn for this one.
        mThumbJpg = null;
        this.mPlayUrl = id;
    }

    /**
     * Does nothing when already playing or when no player exists; a seek stored by handleSeek
     * while paused is applied right after starting, then cleared.
     */
    private void handleResume() {
        if (!isPlaying()) {
            if (mIjkMediaPlayer != null) {
                mIjkMediaPlayer.start();
                if (mSeekWhenResume >= 0) {
                    mIjkMediaPlayer.seekTo(mSeekWhenResume);
                    mSeekWhenResume = -1;
                }
            }
        }
    }

    private void handleStop() {
        // Zeroing the count makes the first frame after the next start be skipped again.
        curFrameIndex = 0;
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.stop();
        }
        mCurrentPlayUrl = null;
    }

    private void handleReset() {
        // As in handleStop, the next start again skips its first frame.
        curFrameIndex = 0;
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.reset();
        }
        mCurrentPlayUrl = null;
    }

    private void handlePause() {
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.pause();
        }
    }

    /**
     * Errors from the player's release are ignored and the player is dropped anyway; the cached
     * thumbnail is recycled only when a player existed.
     */
    private void handleRelease() {
        mCurrentPlayUrl = null;
        if (mIjkMediaPlayer != null) {
            try {
                mIjkMediaPlayer.release();
            } catch (Throwable ignore) {
                // ignore
            }
            mIjkMediaPlayer = null;
            if (mThumbJpg != null) {
                mThumbJpg.recycle();
                mThumbJpg = null;
            }
        }
    }

    /**
     * Reuses an existing player through reset, or builds one with this view as prepared and
     * completion listener, then loads mPlayUrl asynchronously; onPrepared starts playback. An
     * exception leaves mCurrentPlayUrl unchanged, and the pending resume seek is dropped either
     * way.
     */
    private void handlePrepare() {
        try {
            if (mIjkMediaPlayer != null) {
                if (isSamePlaying()) {
                    return;
                }
                mIjkMediaPlayer.reset();
            } else {
                mIjkMediaPlayer = new IjkMediaPlayer();
                mIjkMediaPlayer.setOnPreparedListener(this);// 回调接口当prepare()完成后会回调此方法
                mIjkMediaPlayer.setOnCompletionListener(this);
            }
            curFrameIndex = 0;

            mIjkMediaPlayer.setDataSource(mPlayUrl);
            mIjkMediaPlayer.setLooping(mIsLoop);
            mIjkMediaPlayer.setSurface(mSurface);

            // Muted playback sets both channel volumes to zero.
            if (!mEnableAudio) {
                mIjkMediaPlayer.setVolume(0, 0);
            }
            mIjkMediaPlayer.prepareAsync();
            mCurrentPlayUrl = mPlayUrl;
        } catch (Exception e) {
        } finally {
            mSeekWhenResume = -1;
        }
    }

    /**
     * 准备完成后，回调的方法，此方法播放开始
     *
     * @param mp 准备完成的MediaPlayer
     */
    @Override
    public void onPrepared(IMediaPlayer mp) {
        // A 1280x720 stream gives a ratio of 1280/720, about 1.78; a height of 0 yields an
        // infinite or NaN float, not an exception.
        mStreamWidth = mIjkMediaPlayer.getVideoWidth();
        mStreamHeight = mIjkMediaPlayer.getVideoHeight();
        mVideoRatio = (mStreamWidth * 1.0f / mStreamHeight);
        generateMVPMatrix();
        // Refreshes the viewport from the view size before the first frames are drawn.
        generateViewport();
        mIjkMediaPlayer.start();
        if (mPlayListener != null) {
            mPlayListener.onPrepared();
        }
    }

    /**
     * Read in handlePrepare, so it takes effect on the next prepare.
     */
    public void setLooping(boolean looping) {
        mIsLoop = looping;
    }

    /**
     * Sets the listener for both callbacks, not only completion.
     */
    public void setOnCompletionListener(OnPlayListener playListener) {
        mPlayListener = playListener;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        if (mPlayListener != null) {
            mPlayListener.onCompletion();
        }
    }

    /**
     * Only posts work; the drawing runs on the play thread, where the EGL context is current.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        getPlayHandler().sendEmptyMessage(MSG_FRAME_AVAILABLE);
        mImageProduced = true;
    }

    private void handleFrameAvailable() {
        // Before GL exists, the frame is left unlatched.
        if (mEglCore == null) {
            return;
        }
        // Latched before the visibility checks, so a hidden view still consumes each frame and the
        // decoder's buffer is returned.
        mVideoTexture.updateTexImage();
        if (!mIsAvailable || mDetachedFlag || !hasWindowFocus() || !isShown() || !getGlobalVisibleRect(new Rect())) {
            return;
        }
        // With SKIP_FRAME_COUNT 1, the first frame after prepare makes the count 1 and is skipped;
        // the second makes it 2 and is drawn.
        if (++curFrameIndex <= SKIP_FRAME_COUNT) {
            return;
        }
        mVideoTexture.getTransformMatrix(mTmpMatrix);
        mDisplaySurface.makeCurrent();
        // clear frame
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(mX, mY, mW, mH);
        // Full-frame draw unless setCenterCropped has turned cropping on, in which case the source
        // and display sizes drive the cropped draw.
        if (!mCenterCropped) {
            mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix, mMVPMatrix);
        } else {
            mFullFrameBlit.drawCroppedFrame(mTextureId, mTmpMatrix, mVideoWidth, mVideoHeight, mDisplayWidth, mDisplayHeight);
        }
        mDisplaySurface.swapBuffers();
    }

    /**
     * Holds the view weakly, so queued messages do not keep a detached view alive; once the view
     * is collected, every message is dropped.
     */
    public static class PlayHandler extends Handler {
        private Looper mLooper;

        private WeakReference<KaloVideoView> mReference;

        public PlayHandler(KaloVideoView videoView, Looper looper) {
            super(looper);
            mLooper = looper;
            mReference = new WeakReference<>(videoView);
        }

        @Override
        public void handleMessage(Message msg) {
            final KaloVideoView videoView = mReference.get();
            if (videoView == null) {
                return;
            }
            switch (msg.what) {
                case MSG_RELEASE:
                    videoView.handleRelease();
                    break;
                case MSG_CLEAR:
                    videoView.handleClear();
                    break;
                case MSG_QUIT:
                    // GL is released on every quit; the thread only goes when the view is still
                    // detached.
                    videoView.releaseGl();
                    // Under getPlayHandler's lock: a view attached again before this runs keeps
                    // this thread.
                    synchronized (videoView) {
                        if (videoView.mDetachedFlag) {
                            try {
                                mLooper.quit();
                            } catch (Exception e) {
                            } finally {
                                videoView.mHandler = null;
                                videoView.mThread = null;
                            }
                        }
                    }
                    break;
                case MSG_RESET:
                    videoView.handleReset();
                    break;
                case MSG_SEEK:
                    videoView.handleSeek(msg.arg1);
                    break;
                case MSG_STOP:
                    videoView.handleStop();
                    break;
                case MSG_PAUSE:
                    videoView.handlePause();
                    break;
                case MSG_PREPARE:
                    if (!videoView.mDetachedFlag) {
                        videoView.handlePrepare();
                        break;
                    }
                    // when detached, falls through to resume
                case MSG_RESUME:
                    videoView.handleResume();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Frame-draw exceptions are swallowed, so one failing frame does not end the
                    // play thread.
                    try {
                        videoView.handleFrameAvailable();
                    } catch (Exception e) {
                    }
                    break;
                case MSG_EXTRACT_THUMB:
                    videoView.handleExtract();
                    break;
                case MSG_THUMB:
                    // Blocks until the surface exists or the view detaches; GL is then built once
                    // on this thread and the thumbnail drawn.
                    checkSurface();
                    if (!videoView.mDetachedFlag) {
                        videoView.handleSetSurfaceTexture(videoView.mSurfaceTexture);
                        videoView.handleDrawThumb();
                    }
                    break;
                case MSG_BITMAP:
                    // Same wait and setup as MSG_THUMB, then draws msg.obj or the placeholder when
                    // it is null.
                    checkSurface();
                    if (!videoView.mDetachedFlag) {
                        videoView.handleSetSurfaceTexture(videoView.mSurfaceTexture);
                        videoView.handleDrawPlaceholder((Bitmap) msg.obj);
                    }
                    break;
            }
        }

        private void checkSurface() {
            final KaloVideoView videoView = mReference.get();
            if (videoView != null) {
                synchronized (videoView.mLock) {
                    // It waits once, not in a loop, and not at all once detached. It wakes when the
                    // surface becomes available or on detach, and the caller then checks
                    // mDetachedFlag.
                    if (!videoView.mIsAvailable && !videoView.mDetachedFlag) {
                        try {
                            videoView.mLock.wait();
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
            }
        }
    }

    // Draws the caller's bitmap, or the placeholder when there is none.
    private void handleDrawPlaceholder(Bitmap bitmap) {
        generateMVPMatrix();
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.kalo_placeholder);
        }
        glDrawBitmap(bitmap);
    }

    private void handleDrawThumb() {
        generateMVPMatrix();
        // Looks for the JPEG that handleExtract wrote for this source; when it is absent nothing
        // is drawn and the previous content stays.
        File file = new File(mRootPath, FileUtils.md5(mPlayUrl));
        if (!file.exists()) {
            return;
        }
        // The thumbnail is decoded from disk once a video and attach, and reused on later draws.
        if (mThumbJpg == null) {
            mThumbJpg = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        glDrawBitmap(mThumbJpg);
    }

    /**
     * Queued without removing earlier requests, so each call is one draw.
     */
    public void drawThumbnail() {
        getPlayHandler().sendEmptyMessage(MSG_THUMB);
    }

    /**
     * Frees the decoder texture and Surface, the window surface and both programs before detaching
     * and releasing the EGL context. Each step is skipped when its field is already null, so a
     * second call does nothing.
     */
    private void releaseGl() {
        if (mVideoTexture != null) {
            mVideoTexture.release();
            mVideoTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(true);
            mFullFrameBlit = null;
        }
        if (mFullThumbBlit != null) {
            mFullThumbBlit.release(true);
            mFullThumbBlit = null;
        }
        if (mEglCore != null) {
            mEglCore.makeNothingCurrent();
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * Ignored while auto fit center is on; no code in this class turns cropping off again once it
     * is set.
     */
    public void setCenterCropped(int capturedWidth, int capturedHeight, int displayWidth, int displayHeight) {
        if (!mAutoFitCenter) {
            mCenterCropped = true;
            mVideoHeight = capturedHeight;
            mVideoWidth = capturedWidth;
            mDisplayHeight = displayHeight;
            mDisplayWidth = displayWidth;
        }
    }

    /**
     * Needs GL built (mFullThumbBlit set). Uploads the bitmap to a fresh texture, draws it with
     * mTmpMatrix and GlUtil.getRotateMatrix(0), swaps, then frees the texture; GL exceptions are
     * swallowed.
     */
    private void glDrawBitmap(Bitmap bitmap) {
        if (bitmap != null && mFullThumbBlit != null) {
            mVideoWidth = bitmap.getWidth();
            mVideoHeight = bitmap.getHeight();
            generateViewport();

            try {
                mDisplaySurface.makeCurrent();

//          clear frame
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                GLES20.glViewport(mX, mY, mW, mH);
                int textureId = mFullThumbBlit.createImageTexture(bitmap);
                mFullThumbBlit.drawFrame(textureId, mTmpMatrix, GlUtil.getRotateMatrix(0));
                mDisplaySurface.swapBuffers();
                mFullThumbBlit.freeTexture(textureId);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the play thread once per EGL context: later calls return while mEglCore exists.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        if (mEglCore != null) {
            return;
        }
        setExceptionHandler();
        mEglCore = new EglCore10();
        mDisplaySurface = new WindowSurface10(mEglCore, st);
        mDisplaySurface.makeCurrent();
        mFullFrameBlit = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT_GREEN_MATTING));
        mFullThumbBlit = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D_GREEN_MATTING));
        // The decoder renders into mTextureId through mVideoTexture and mSurface, and each new
        // frame posts MSG_FRAME_AVAILABLE.
        mTextureId = mFullFrameBlit.createTextureObject();
        mVideoTexture = new SurfaceTexture(mTextureId);
        mSurface = new Surface(mVideoTexture);
        mVideoTexture.setOnFrameAvailableListener(this);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        //set transparent ground
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending: with the transparent clear and a non-opaque view, low-alpha
        // pixels let the content behind the view show through.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Installed on the play thread at GL setup; an uncaught exception there is logged with thread
     * name, id, message and each stack frame, then GL is released.
     */
    private void setExceptionHandler() {
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                String message = "thread[" + t.getName() + "][" + t.getId() + "] exception:" + e.getMessage();
                StackTraceElement[] elements = e.getStackTrace();
                for (int i = 0; i < elements.length; i++) {
                    message += " " + elements[i].toString();
                }
                Log.e(TAG, message);
                releaseGl();
            }
        });
    }

    private void handleExtract() {
        // This takes the frame at time 0 and writes it as a quality-100 JPEG, named by the md5 of
        // the current mPlayUrl, where handleDrawThumb later reads it.
        Bitmap videoFrame = FileUtils.getVideoFrame(mPlayUrl, 0L);
        File file = new File(mRootPath, FileUtils.md5(mPlayUrl));
        try (FileOutputStream os = new FileOutputStream(file);) {
            videoFrame.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (IOException e) {
        }
    }

    /**
     * Clears the view to transparent over its full size; does nothing before GL exists. Reached
     * through MSG_CLEAR.
     */
    private void handleClear() {
        try {
            if (mEglCore == null) {
                return;
            }
            mDisplaySurface.makeCurrent();
            // clear frame
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, getWidth(), getHeight());
            mDisplaySurface.swapBuffers();
        } catch (Exception e) {
        }
    }

    /**
     * msg.obj stays null, so handleDrawPlaceholder falls back to the bundled placeholder drawable.
     */
    public void drawPlaceholder() {
        Message msg = Message.obtain();
        msg.what = MSG_BITMAP;
        getPlayHandler().sendMessage(msg);
    }

    /**
     * Runs on the play thread after any messages already queued.
     */
    public void extractThumb() {
        getPlayHandler().sendEmptyMessage(MSG_EXTRACT_THUMB);
    }

    /**
     * The bitmap is drawn later on the play thread, so the caller must not recycle it before then.
     */
    public void drawBitmap(Bitmap bitmap) {
        Message msg = Message.obtain();
        msg.obj = bitmap;
        msg.what = MSG_BITMAP;
        getPlayHandler().sendMessage(msg);
    }

    /**
     * Redraws without a new decoded frame, since updateTexImage then keeps the last latched image;
     * nothing is posted until a first frame has arrived.
     */
    public void foreDraw() {
        if (mImageProduced) {
            getPlayHandler().sendEmptyMessage(MSG_FRAME_AVAILABLE);
        }
    }

    /**
     * Seeks at once when playing; otherwise it keeps the position for handleResume to apply after
     * starting. Reached through MSG_SEEK with the time in arg1.
     */
    private void handleSeek(int playtime) {
        if (isPlaying()) {
            mIjkMediaPlayer.seekTo(playtime);
            mSeekWhenResume = -1;
        } else {
            mSeekWhenResume = playtime;
        }
    }

    public interface VideoDownloadListener {
        void onDownloadComplete();
    }
}
