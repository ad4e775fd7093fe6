/*
 * Composites a camera preview, background and foreground video or image layers, and image stickers
 * with OpenGL ES on one dedicated handler thread, and while recording or publishing also feeds the
 * composed frame to a video encoder. Most public methods store a reference or two and post a
 * message. RenderHandler routes each message to a handle* method, so EGL and GL state, the window
 * surfaces and the sticker collections are worked on from that thread. SurfaceTexture frame
 * callbacks become messages too. Each camera frame runs a filter chain into the preview window
 * and, while recording, a second pass into the encoder surface. The camera texture must be
 * attached, which creates the shared EGL core, before recording can start; release posts a message
 * that tears everything down, quits the thread and clears the singleton.
 */
package com.valtaro.android.vlive.render;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtaro.android.vlive.camera.CameraParams;
import com.valtaro.android.vlive.cloud.AppCloudConfig;
import com.valtaro.android.vlive.config.UserSettings;
import com.valtaro.android.vlive.encode.APVideoRecordRsp;
import com.valtaro.android.vlive.encode.AndroidEncoder;
import com.valtaro.android.vlive.encode.MicrophoneEncoder;
import com.valtaro.android.vlive.encode.OnRecordListener;
import com.valtaro.android.vlive.encode.SessionConfig;
import com.valtaro.android.vlive.encode.VideoEncoderCore;
import com.valtaro.android.vlive.encode.live.LiveSessionConfig;
import com.valtaro.android.vlive.encode.record.ErrorCode;
import com.valtaro.android.vlive.gles.EglCore;
import com.valtaro.android.vlive.gles.FullFrameRect;
import com.valtaro.android.vlive.gles.GlUtil;
import com.valtaro.android.vlive.gles.Texture2dProgram;
import com.valtaro.android.vlive.gles.WindowSurface;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.FileUtils;
import com.valtaro.android.vlive.utils.PermissionHelper;
import com.valtaro.android.vlive.utils.RecordSessionConfig;
import com.valtaro.android.vlive.utils.ToastUtils;
import com.valtaro.android.vlive.utils.UIUtils;
import com.valtaro.android.vlive.widget.CameraView;
import com.valtaro.android.vlive.widget.GLVideoView;
import com.yulf.beautylib.GLImageFilter;
import com.yulf.beautylib.GLImageOESInputFilter;
import com.yulf.beautylib.beauty.GLImageBeautyFilter;
import com.yulf.beautylib.utils.OpenGLUtils;
import com.yulf.beautylib.utils.TextureRotationUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@SuppressWarnings({"Contract", "SpellCheckingInspection"})
public class FrameRenderer implements SurfaceTexture.OnFrameAvailableListener {
    private final static String TAG = "FrameRenderer";

    // Singleton reference; volatile so the double-checked locking in getInstance publishes a fully
    // built renderer, and handleRelease sets it back to null so the next getInstance call builds a
    // fresh renderer with a new thread.
    private static volatile FrameRenderer mInstance;

    // Public selectors passed in arg1 to startPlay and drawBitmap; ACTION_RENDER_BG picks the
    // background view, texture and window, and any other value is treated as the foreground.
    public static final int ACTION_RENDER_BG = 10;
    public static final int ACTION_RENDER_FG = 11;

    // Message codes handled by RenderHandler; a value not listed here, including 0, falls to the
    // default branch and is ignored.
    private static final int MSG_SET_CAMERA_TEXTURE = 1;
    private static final int MSG_CAMERA_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_BG_TEXTURE = 3;
    private static final int MSG_RELEASE = 4;
    private static final int MSG_BG_FRAME_AVAILABLE = 17;
    private static final int MSG_START_RECORD = 18;
    private static final int MSG_BITMAP = 19;
    private static final int MSG_FG_FRAME_AVAILABLE = 20;
    private static final int MSG_SET_FG_TEXTURE = 21;
    private static final int MSG_START_PUBLISH = 22;

    private static final int MSG_ADD_STICKER = 33;
    private static final int MSG_REMOVE_STICKER = 34;
    private static final int MSG_REMOVE_VIDEO_STICKER = 35;

    private final static int MSG_START_PLAY = 103;

    // Frame actions carried in arg1 of MSG_CAMERA_FRAME_AVAILABLE: ACTION_DRAW just renders, while
    // ACTION_STOP and ACTION_CANCEL also finish the recording and then either publish or delete
    // the output file.
    private static final int ACTION_DRAW = 0;
    private static final int ACTION_STOP = 1;
    private static final int ACTION_CANCEL = 2;

    // One EGL context shared by the preview, background, foreground and encoder window surfaces,
    // which lets a texture created under one window be drawn into another.
    private EglCore mEglCore;
    private WindowSurface mEncoderSurface;
    private WindowSurface mCameraWindow;
    // GL texture id that the camera SurfaceTexture streams into; it is created once and reused
    // when a new camera SurfaceTexture replaces the old one.
    private int mCameraTex;
    private WindowSurface mBgWindow;
    private WindowSurface mFgWindow;
    private SurfaceTexture mTextureViewSF;
    private SurfaceTexture mCameraTexture;
    // Blit programs: the _ext ones sample external OES textures from SurfaceTextures, the _2d ones
    // sample ordinary 2D image textures, and the _green one applies the green-matting program to
    // video stickers tagged "green".
    private FullFrameRect mFullFrameBlit_camera_ext;
    private FullFrameRect mFullFrameBlit_fg_ext;
    private FullFrameRect mFullFrameBlit_bg_ext;
    private FullFrameRect mFullFrameBlit_fg_2d;
    private FullFrameRect mFullFrameBlit_bg_2d;

    private FullFrameRect mFullFrameBlit_fg_ext_green;
    private int mBgTex;
    private SurfaceTexture mBgTexture;
    private int mFgTex;
    private SurfaceTexture mFgTexture;

    private final float[] mCameraMatrix = new float[16];
    // Stays null until the first drawn background video frame, after which it holds that frame's
    // texture transform for reuse by the recording pass.
    private float[] mBgMatrix = null;

    private AndroidEncoder mVideoEncoder;
    private MicrophoneEncoder mMicEncoder;
    private SessionConfig mSessionConfig;
    private OnRecordListener mRecordListener;

    private CameraParams mCameraParam;
    private CameraView mCameraView;
    private Camera mCamera;

    private HandlerThread mThread;
    private Handler mHandler;

    // Set by a stop or cancel frame message; the finally block of handleCameraFrameAvailable then
    // drains the encoder to end of stream.
    private boolean mEosRequested = false;
    // Volatile because it is written on the render thread but read by isRecording, stopRecord and
    // release on caller threads.
    private volatile boolean mIsRecording = false;
    private boolean mEnableAudioRecord = true;
    // Counts background video frames since the last handlePlay for the background or the last
    // release; the first frame is only latched, not drawn.
    private long curFrameIndex = 0;

    private GLVideoView mBgView;
    private GLVideoView mFgView;
    // Ids of the current background and foreground image textures from drawBitmap; -1 means no
    // image texture has been uploaded yet.
    private int mFgImgTexId = -1;
    private int mBgImgTexId = -1;
    private Camera.Size mPreviewSize;

    // Scratch transform reused for every video sticker, filled from each sticker's SurfaceTexture
    // just before that sticker is drawn.
    private float[] mFgMatrix = new float[16];
    // Vertical texture flip built in generateFlipMatrix, used for every 2D image draw.
    private float[] mFlipMatrix;
    // Video stickers keyed by the SurfaceTexture their player writes to, so onFrameAvailable can
    // recognise a sticker frame by looking up the callback's texture.
    private Map<SurfaceTexture, VideoStickerItem> mVideoStickers = new HashMap<>();

    // 相机预览滤镜链
    public GLImageOESInputFilter mOesFilter;
    // Created lazily on the first camera frame and released in handleRelease; the beauty pass
    // reads its parameters from UserSettings on every frame.
    public GLImageBeautyFilter mBeautyFilter;
    public GLImageFilter mImageFilter;

    // Read once from cloud config in the constructor; when true every camera frame is flipped
    // horizontally before filtering.
    private boolean mMirror;

    // Binds a video sticker's external texture id, the view that supplies its size and position,
    // and the window surface it is shown in, so a frame callback or removal can find all three
    // from the SurfaceTexture key.
    public static class VideoStickerItem {
        public VideoStickerItem(int videoTexId, GLVideoView textureView, WindowSurface windowSurface) {
            mVideoTexId = videoTexId;
            mView = textureView;
            mWindowSurface = windowSurface;
        }
        public int mVideoTexId;
        public GLVideoView mView;
        public WindowSurface mWindowSurface;
    }

    // Starts the render thread before anything can post to it and builds the flip matrix once,
    // since the matrix never changes afterwards.
    public FrameRenderer() {
        mMirror = AppCloudConfig.getInstance().getConfig().isMirror();
        initHandler();
        generateFlipMatrix();
    }

    // Runs on the render thread's looper; each case wraps its handler in its own try/catch, so a
    // failure in one message leaves the thread running for later ones.
    public class RenderHandler extends Handler {
        private WeakReference<FrameRenderer> mWeakRef;

        public RenderHandler(FrameRenderer f, Looper looper) {
            super(looper);
            mWeakRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            int param1 = msg.arg1;

            // The weak reference lets a collected renderer's pending messages be dropped instead
            // of keeping it alive through the queue.
            FrameRenderer renderer = mWeakRef.get();
            if (renderer == null) {
                return;
            }

            switch (what) {
                case MSG_SET_CAMERA_TEXTURE:
                    try {
                        handleSetCameraTexture((SurfaceTexture) obj);
                    } catch (Exception e) {
                    }
                    break;

                case MSG_START_PLAY:
                    try {
                        handlePlay(param1);
                    } catch (Exception e) {
                    }
                    break;

                case MSG_SET_FG_TEXTURE:
                    try {
                        handleSetFgTexture((GLVideoView)obj);
                    } catch (Exception e) {
                    }
                    break;

                case MSG_SET_BG_TEXTURE:
                    try {
                        handleSetBgTexture((SurfaceTexture)obj);
                    } catch (Exception e) {
                    }
                    break;

                // Used both for real camera frames (arg1 ACTION_DRAW from onFrameAvailable) and
                // for stop requests, so a stop is handled in order after frames already queued.
                case MSG_CAMERA_FRAME_AVAILABLE:
                    try {
                        handleCameraFrameAvailable(param1, msg.arg2);
                    } catch (Exception e) {
                    }
                    break;

                case MSG_BG_FRAME_AVAILABLE:
                    try {
                        handleBgFrameAvailable();
                    } catch (Exception e) { }
                    break;

                case MSG_FG_FRAME_AVAILABLE:
                    try {
                        handleFgFrameAvailable((SurfaceTexture)obj);
                    } catch (Exception e) { }
                    break;

                case MSG_START_RECORD:
                    try {
                        handleStartRecord();
                    } catch (Exception e) {
                        // A start-record failure is reported to the listener as an unknown error
                        // instead of being swallowed like the other cases.
                        APVideoRecordRsp apRsp = new APVideoRecordRsp();
                        apRsp.mRspCode = ErrorCode.CODE_ERR_UNKNOWN;
                        mRecordListener.onError(apRsp);
                    }
                    break;

                case MSG_START_PUBLISH:
                    try {
                        handleStartPublish();
                    } catch (Exception e) {
                    }
                    break;

                case MSG_ADD_STICKER:
                    try {
                        handleAddSticker(((ImageView)obj));
                    } catch (Exception e) {
                    }
                    break;

                case MSG_REMOVE_STICKER:
                    try {
                        handleRemoveSticker(((ImageView)obj));
                    } catch (Exception e) {
                    }
                    break;

                case MSG_RELEASE:
                    try {
                        handleRelease(true);
                    } catch (Exception e) {
                    }
                    break;

                case MSG_BITMAP:
                    try {
                        handleDrawBitmap((Bitmap) obj, param1);
                    } catch (Exception e) {
                    }
                    break;
                case MSG_REMOVE_VIDEO_STICKER:
                    try {
                        handleRemoveVideoSticker(((GLVideoView) obj));
                    } catch (Exception e) {
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // Double-checked locking: the unsynchronized read avoids locking on every call, and the second
    // check inside the lock stops two threads from both constructing a renderer.
    public static FrameRenderer getInstance() {
        if (mInstance == null) {
            synchronized (FrameRenderer.class) {
                if (mInstance == null) {
                    mInstance = new FrameRenderer();
                }
            }
        }
        return mInstance;
    }

    // Synchronized and null-checked so a second call cannot start another thread or replace the
    // handler.
    private synchronized void initHandler() {
        if (mHandler == null) {
            mThread = new HandlerThread("AR3D_RenderThread");
            mThread.start();
            mHandler = new RenderHandler(this, mThread.getLooper());
        }
    }

    // Maps a view's on-screen rectangle to normalized device coordinates of the camera view, where
    // x runs from -1 at the left to 1 at the right and y from 1 at the top to -1 at the bottom.
    // For example, a camera view of 1080x1920 and a 540x960 view offset by (270, 480) give left
    // -0.5, right 0.5, top 0.5 and bottom -0.5. The four vertices come out as bottom-left,
    // bottom-right, top-left, top-right.
    private float[] calculateVertex(View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        int cameraViewWidth = mCameraView.getWidth();
        int cameraViewHeight = mCameraView.getHeight();

        int[] targetViewLocation = new int[2];
        view.getLocationInWindow(targetViewLocation);

        int[] cameraViewLocation = new int[2];
        mCameraView.getLocationInWindow(cameraViewLocation);

        // Window positions are subtracted so the sticker is placed relative to the camera view's
        // own top-left corner, not the window's.
        int relativeLeft = targetViewLocation[0] - cameraViewLocation[0];
        int relativeTop = targetViewLocation[1] - cameraViewLocation[1];

        float mapScaleW = 2.0f / cameraViewWidth;
        float mapScaleH = 2.0f / cameraViewHeight;

        float leftDeviation = -1.0f + relativeLeft * mapScaleW;
        float topDeviation = 1.0f - relativeTop * mapScaleH;

        float[] VERTEX = {
                leftDeviation, topDeviation - height * mapScaleH,   // left, bottom
                leftDeviation + width * mapScaleW, topDeviation - height * mapScaleH, // right, bottom
                leftDeviation, topDeviation,   // left, top
                leftDeviation + width * mapScaleW, topDeviation,    // right, top
        };
        return VERTEX;
    }

    // Same mapping as the View overload, but the rectangle is already in camera-view pixels, so
    // left and top are used directly as offsets after being truncated to whole pixels.
    private float[] calculateVertex(RectF rect) {
        float rectWidth = rect.right - rect.left;
        float rectHeight = rect.bottom - rect.top;

        int cameraViewWidth = mCameraView.getWidth();
        int cameraViewHeight = mCameraView.getHeight();

        int relativeLeft = (int) rect.left;
        int relativeTop = (int) rect.top;

        float mapScaleW = 2.0f / cameraViewWidth;
        float mapScaleH = 2.0f / cameraViewHeight;

        float leftDeviation = -1.0f + relativeLeft * mapScaleW;
        float topDeviation = 1.0f - relativeTop * mapScaleH;

        float[] VERTEX = {
                leftDeviation, topDeviation - rectHeight * mapScaleH,   // left, bottom
                leftDeviation + rectWidth * mapScaleW, topDeviation - rectHeight * mapScaleH, // right, bottom
                leftDeviation, topDeviation,   // left, top
                leftDeviation + rectWidth * mapScaleW, topDeviation,    // right, top
        };
        return VERTEX;
    }

    // Runs on the render thread for MSG_SET_CAMERA_TEXTURE. It builds the preview window and
    // camera texture and starts the camera preview into that texture. A different SurfaceTexture
    // replaces the preview window, so the window is rebuilt on the new surface. Without a camera
    // only the texture is remembered, and a later attach with a camera finishes the setup.
    private void handleSetCameraTexture(SurfaceTexture texView) {
        if (mTextureViewSF != null && mTextureViewSF != texView) {
            if (mCameraWindow != null) {
                mCameraWindow.release();
            }
            mCameraWindow = null;
            ToastUtils.debug("new texture view");
        }
        mTextureViewSF = texView;
        if (mCamera == null) {
            return;
        }
        // Installed here because this is the first method to create the EGL core on the render
        // thread, so a crash in later GL work releases resources and is reported.
        setExceptionHandler();
        try {
            if (mEglCore == null) {
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            }

            if (mCameraWindow == null) {
                // The window is first built on a Surface wrapper; if that throws, the
                // SurfaceTexture constructor of WindowSurface is tried instead.
                try {
                    mCameraWindow = new WindowSurface(mEglCore, new Surface(mTextureViewSF), false);
                } catch (Exception e) {
                    mCameraWindow = new WindowSurface(mEglCore, mTextureViewSF);
                }
            }
            // The camera window must be current before the blit programs and the texture are
            // created, because GL objects are created in the current context.
            mCameraWindow.makeCurrent();

            if (mFullFrameBlit_camera_ext == null) {
                mFullFrameBlit_camera_ext = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            }

            if (mFullFrameBlit_fg_2d == null) {
                mFullFrameBlit_fg_2d = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            }

            if (mCameraTexture == null) {
                mCameraTex = mFullFrameBlit_camera_ext.createTextureObject();  //创建GL_TEXTURE_EXTERNAL_OES纹理
            } else {
                mCameraTexture.release();
            }
            mCameraTexture = new SurfaceTexture(mCameraTex);

            try {
                mCamera.setPreviewTexture(mCameraTexture);
                mCamera.startPreview();
            } catch (Exception e) {
                mCameraView.notifyOpenCameraError();
                return;
            }

            // Registered only after the preview has started, so frame messages begin only once the
            // camera is streaming into this texture.
            mCameraTexture.setOnFrameAvailableListener(this);
            mCameraView.notifySuccess();
            if (mCamera != null) {
                // The preview size is later used to size the filter framebuffers and to choose an
                // encode size in handleStartRecord and handleStartPublish.
                mPreviewSize = mCamera.getParameters().getPreviewSize();
                int width = mPreviewSize.width;
                int height = mPreviewSize.height;
            }

            GLES20.glDisable(GLES20.GL_DITHER);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        } catch (Exception e) {

        }
    }

    // Sets an uncaught-exception handler on the current thread, the render thread when called from
    // handleSetCameraTexture. It joins the stack trace one frame per line, releases all GL and
    // encoder resources and quits the looper, then reports the message and trace as a custom
    // tracking event.
    private void setExceptionHandler() {
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                StackTraceElement[] stackTraceElements = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < stackTraceElements.length; i++) {
                    sb.append(stackTraceElements[i].toString()).append("\n");
                }
                FrameRenderer.this.handleRelease(true);

                TrackingEventReport.reportCustomEvent("live_stream_page", "render_thread_crash", e.getMessage(), sb.toString(), null);

            }
        };
        thread.setUncaughtExceptionHandler(h);
    }

    // Each call creates a new external texture and SurfaceTexture and registers them as another
    // video sticker, so several foreground videos can coexist; mFgTexture, mFgTex and mFgWindow
    // always refer to the latest one. The play request is posted to this same thread, so
    // handlePlay runs only after this method has stored mFgTexture and added the map entry.
    private void handleSetFgTexture(GLVideoView view) {
        mFgView = view;
        SurfaceTexture fgTextureSF = view.getSurfaceTexture();

        try {
            if (mEglCore == null) {
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            }

            if (mFullFrameBlit_fg_ext_green == null) {
                mFullFrameBlit_fg_ext_green = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT_GREEN_MATTING));
            }

            if (mFullFrameBlit_fg_ext == null) {
                mFullFrameBlit_fg_ext = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            }

            // The texture is created through the green-matting blit so that handleRelease and
            // handleRemoveVideoSticker can free it through that same blit.
            mFgTex = mFullFrameBlit_fg_ext_green.createTextureObject();  //创建GL_TEXTURE_EXTERNAL_OES纹理
            mFgTexture = new SurfaceTexture(mFgTex);
            mFgTexture.setOnFrameAvailableListener(this);
            // The default buffer size matches the view so the player's decoded frames are
            // allocated at the size they will be shown.
            mFgTexture.setDefaultBufferSize(mFgView.getWidth(), mFgView.getHeight());

            try {
                mFgWindow = new WindowSurface(mEglCore, new Surface(fgTextureSF), false);
            } catch (Exception e) {
                mFgWindow = new WindowSurface(mEglCore, fgTextureSF);
            }
            mFgWindow.makeCurrent();
        } catch (Exception e) {
        }

        startPlay(ACTION_RENDER_FG);
        mVideoStickers.put(mFgTexture, new VideoStickerItem(mFgTex, mFgView, mFgWindow));
    }

    public static class StickerItem {
        public ImageView mSticker;
        public int mStickerTexture;
    }

    private List<StickerItem> mStickerItems = new ArrayList<>();

    // Converts the sticker's drawable to a bitmap and uploads it as a 2D texture through the
    // camera blit, so it can be drawn at the sticker's screen position during recording. If the
    // camera blit does not exist yet, the item is still added but its texture id stays 0.
    public void handleAddSticker(ImageView sticker) {
        StickerItem item = new StickerItem();
        mStickerItems.add(item);

        item.mSticker = sticker;

        if (mFullFrameBlit_camera_ext != null) {
            Bitmap bitmap = UIUtils.drawableToBitmap(sticker.getDrawable());

            item.mStickerTexture = mFullFrameBlit_camera_ext.createImageTexture(bitmap);
        }
    }

    public void handleRemoveSticker(ImageView sticker) {
        // The loop breaks right after removing the item, so the for-each iterator is never
        // advanced past a structural change to the list.
        for (StickerItem item : mStickerItems) {
            if (item.mSticker == sticker) {
                if (mFullFrameBlit_camera_ext != null) {
                    mFullFrameBlit_camera_ext.freeTexture(item.mStickerTexture);
                }

                item.mSticker = null;
                mStickerItems.remove(item);
                break;
            }
        }
    }

    // Tears down in dependency order: sticker textures and SurfaceTextures, window surfaces,
    // filters, encoder, blit programs, and the EGL core last, so GL objects are freed while their
    // context still exists. Passing true also quits the render thread, and clearing mInstance
    // makes the next getInstance build a new renderer.
    private void handleRelease(boolean quit) {
        curFrameIndex = 0;
        for (StickerItem item : mStickerItems) {
            item.mSticker = null;
            if (mFullFrameBlit_camera_ext != null) {
                mFullFrameBlit_camera_ext.freeTexture(item.mStickerTexture);
            }
        }
        // An explicit iterator is used so each entry can be removed with stickerIterator.remove
        // while the map is being walked.
        Iterator<SurfaceTexture> stickerIterator = mVideoStickers.keySet().iterator();
        while (stickerIterator.hasNext()) {
            SurfaceTexture texture = stickerIterator.next();
            VideoStickerItem vItem = mVideoStickers.get(texture);

            vItem.mView = null;
            if (texture != null) {
                texture.release();
            }
            if (mFullFrameBlit_fg_ext_green != null) {
                mFullFrameBlit_fg_ext_green.freeTexture(vItem.mVideoTexId);
            }
            if (vItem.mWindowSurface != null) {
                vItem.mWindowSurface.release();
                vItem.mWindowSurface = null;
            }
            stickerIterator.remove();
        }
        if (mBgTexture != null) {
            mBgTexture.release();
            mBgTexture = null;
        }
        if (mFgTexture != null) {
            mFgTexture.release();
            mFgTexture = null;
        }
        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }
        if (mBgWindow != null) {
            mBgWindow.release();
            mBgWindow = null;
        }
        if (mFgWindow != null) {
            mFgWindow.release();
            mFgWindow = null;
        }
        if (mCameraWindow != null) {
            mCameraWindow.release();
            mCameraWindow = null;
        }

        if (mImageFilter != null) {
            mImageFilter.release();
            mImageFilter = null;
        }

        if (mBeautyFilter != null) {
            mBeautyFilter.release();
            mBeautyFilter = null;
        }

        if (mOesFilter != null) {
            mOesFilter.release();
            mOesFilter = null;
        }

        releaseEncoder();
        releaseRender();
        release2DIssue();
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        if (quit) {
            quit();
        }

        mInstance = null;
    }

    private void release2DIssue() {
    }

    /**
     * 返回当前贴图数目
     */
    public int getStickerCount() {
        return mStickerItems.size() + mVideoStickers.size();
    }

    // quitSafely lets messages already due finish before the looper stops. Clearing mHandler and
    // mThread makes every later sendMsg return false, so calls after release are dropped.
    private void quit() {
        try {
            mThread.getLooper().quitSafely();
            mHandler = null;
            mThread = null;
        } catch (Exception e) {
        }
    }

    // The encoder's window surface is released before the encoder because it wraps the encoder's
    // input surface. The session config is kept for live sessions so an RTMP session from
    // startPublish survives. For a recorded file it is discarded only when it has a muxer, which
    // makes the next handleStartRecord build a new config.
    private void releaseEncoder() {
        if (mEncoderSurface != null) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if (mSessionConfig != null && !mSessionConfig.isLive()) {
            if (mSessionConfig.getMuxer() != null) {
                mSessionConfig.getMuxer().clean();
                mSessionConfig = null;
            }
        }
    }

    // Image textures uploaded by drawBitmap are freed through the camera blit before that blit is
    // released; each blit is released and nulled so a later setup recreates it.
    private void releaseRender() {
        if (mFullFrameBlit_camera_ext != null) {
            if (mFgImgTexId != -1) {
                mFullFrameBlit_camera_ext.freeTexture(mFgImgTexId);
            }
            if (mBgImgTexId != -1) {
                mFullFrameBlit_camera_ext.freeTexture(mBgImgTexId);
            }
            mFullFrameBlit_camera_ext.release(true);
            mFullFrameBlit_camera_ext = null;
        }

        if (mFullFrameBlit_fg_ext_green != null) {
            mFullFrameBlit_fg_ext_green.release(true);
            mFullFrameBlit_fg_ext_green = null;
        }

        if (mFullFrameBlit_fg_2d != null) {
            mFullFrameBlit_fg_2d.release(true);
            mFullFrameBlit_fg_2d = null;
        }

        if (mFullFrameBlit_bg_ext != null) {
            mFullFrameBlit_bg_ext.release(true);
            mFullFrameBlit_bg_ext = null;
        }

        if (mFullFrameBlit_bg_2d != null) {
            mFullFrameBlit_bg_2d.release(true);
            mFullFrameBlit_bg_2d = null;
        }

    }

    // F = T(0,1,0) * Rx(180°). A texture coordinate (s, t) is first rotated to (s, -t) and then
    // shifted to (s, 1 - t), so t = 0 maps to 1 and t = 1 maps to 0: a vertical flip with s
    // unchanged.
    private void generateFlipMatrix() {
        if (mFlipMatrix == null) {
            mFlipMatrix = new float[16];
            Matrix.setIdentityM(mFlipMatrix, 0);
            Matrix.translateM(mFlipMatrix, 0, 0, 1, 0);
            Matrix.rotateM(mFlipMatrix, 0, 180f, 1f, 0f, 0f);
        }
    }

    // Fits a bitmap of bw x bh into a vw x vh surface, keeping its aspect ratio. If bh*vw <= vh*bw
    // the bitmap is relatively wider, so its width fills the surface and the height shrinks. For
    // example, a 1000x500 bitmap in 1080x1920 gives a height of 500*1080/1000 = 540 and a centring
    // offset of (1920-540)/2 = 690. Otherwise the height fills the surface and the width shrinks.
    // The view is resized to the fitted size on its own thread through post.
    private void generateViewport(GLVideoView view, int bh, int bw, int vw, int vh) {
        int ux;
        int uy;


        if (bh * vw <= vh * bw) {
            ux = 0;
            uy = (vh - bh * vw / bw) / 2;
            vh = bh * vw / bw;
        } else {
            ux = (vw - bw * vh / bh) / 2;
            uy = 0;
            vw = bw * vh / bh;
        }
        int finalVw = vw;
        int finalVh = vh;
        view.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = finalVw;
                layoutParams.height = finalVh;
                view.setLayoutParams(layoutParams);
            }
        });
        // The viewport uses the view's current size; the posted layout change runs later on the
        // view's thread, and the new size applies to later draws.
        GLES20.glViewport(0, 0, view.getWidth(), view.getHeight());
    }

    // Uploads a bitmap as the background (ACTION_RENDER_BG) or foreground image texture, replacing
    // any previous one, and draws it flipped into the matching window. The stored id is what the
    // recording pass draws when the background view is in the image state.
    private void handleDrawBitmap(Bitmap bitmap, int action) {
        FullFrameRect blit2d = (action == ACTION_RENDER_BG) ? mFullFrameBlit_bg_2d : mFullFrameBlit_fg_2d;
        WindowSurface w = action == ACTION_RENDER_BG ? mBgWindow : mFgWindow;
        // The check runs before makeCurrent, so a bitmap sent before the matching texture setup
        // has created its 2D blit is ignored.
        if (bitmap == null || blit2d == null) {
            return;
        }
        w.makeCurrent();
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        //玩法景展示大小
        int vw = w.getWidth();
        int vh = w.getHeight();
        generateViewport(action == ACTION_RENDER_BG ? mBgView : mFgView, bitmap.getHeight(), bitmap.getWidth(), vw, vh);

        if (action == ACTION_RENDER_BG && mBgImgTexId != -1) {
            blit2d.freeTexture(mBgImgTexId);
        }

        if (action != ACTION_RENDER_BG && mFgImgTexId != -1) {
            blit2d.freeTexture(mFgImgTexId);
        }

        // The new texture is created after the old one is freed and is then remembered, so exactly
        // one image texture per layer is kept alive between calls.
        int imgTexId = blit2d.createImageTexture(bitmap);
        if (action == ACTION_RENDER_BG) {
            mBgImgTexId = imgTexId;
        } else {
            mFgImgTexId = imgTexId;
        }

        blit2d.drawFrame(imgTexId, mFlipMatrix);

        w.swapBuffers();
    }

    // Draws one camera frame and, while recording, composes the encoded frame. The preview pass
    // goes from the camera OES texture through the OES input filter, the beauty filter and the
    // image filter into the preview window. The recording pass draws background, camera, image
    // stickers and video stickers into the encoder surface in that order, later layers on top. A
    // stop or cancel still renders a frame; the finally block then finishes the stream.
    private void handleCameraFrameAvailable(int action, int notifyListener) {
        // The microphone is stopped first so no audio is produced after the stop point; its
        // encoder is dropped and prepareEncoder creates a new one for the next recording.
        if (action == ACTION_STOP) {
            mEosRequested = true;
            if (mMicEncoder != null) {
                mMicEncoder.stopRecording();
                mMicEncoder = null;
            }
        }
        try {
            if (mEglCore == null) {
                return;
            }
            if (mCameraView.isAvailable()) {
                mCameraWindow.makeCurrent();
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

                // Alpha blending lets transparent parts of the stickers and the green-matted
                // videos show the layers beneath them.
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // 更新相机的数据
                mCameraTexture.updateTexImage();

                mCameraTexture.getTransformMatrix(mCameraMatrix);

                // 镜像翻转
                if (mMirror) {
                    // The matrix is post-multiplied, so a coordinate is first shifted by -1 and
                    // then mirrored: s becomes 1 - s, for example s = 0 → 1 and s = 1 → 0, before
                    // the camera's own transform is applied.
                    Matrix.rotateM(mCameraMatrix, 0, 180f, 0f, 1f, 0f);
                    Matrix.translateM(mCameraMatrix, 0, -1f, 0, 0);
                }

                GLES20.glViewport(0, 0, mCameraView.getWidth(), mCameraView.getHeight());

                // The filters are created on the first frame because they need the render thread's
                // current context and the preview size stored by handleSetCameraTexture; each
                // allocates framebuffers at the preview size.
                if (mOesFilter == null) {
                    mOesFilter = new GLImageOESInputFilter(mCameraView.getContext());
                    mOesFilter.initFrameBuffer(mPreviewSize.width, mPreviewSize.height);
                    mOesFilter.onInputSizeChanged(mPreviewSize.width, mPreviewSize.height);
                    mOesFilter.onDisplaySizeChanged(mCameraView.getWidth(), mCameraView.getHeight());
                }

                if (mBeautyFilter == null) {
                    mBeautyFilter = new GLImageBeautyFilter(mCameraView.getContext());
                    mBeautyFilter.initFrameBuffer(mPreviewSize.width, mPreviewSize.height);
                    mBeautyFilter.onInputSizeChanged(mPreviewSize.width, mPreviewSize.height);
                    mBeautyFilter.onDisplaySizeChanged(mCameraView.getWidth(), mCameraView.getHeight());
                }

                if (mImageFilter == null) {
                    mImageFilter = new GLImageFilter(mCameraView.getContext());
                    mImageFilter.initFrameBuffer(mPreviewSize.width, mPreviewSize.height);
                    mImageFilter.onInputSizeChanged(mPreviewSize.width, mPreviewSize.height);
                }

                mOesFilter.setTextureTransformMatrix(mCameraMatrix);

                // The OES filter copies the external camera texture into a 2D framebuffer texture
                // so the beauty filter and image filter can sample it; each drawFrameBuffer
                // returns the texture id the next stage reads.
                int texId = mOesFilter
                        .drawFrameBuffer(mCameraTex, OpenGLUtils.createFloatBuffer(TextureRotationUtils.CubeVertices), OpenGLUtils
                                .createFloatBuffer(TextureRotationUtils.TextureVertices));

                mBeautyFilter.onBeauty(UserSettings.getBeautyParam());

                texId = mBeautyFilter.drawFrameBuffer(texId, OpenGLUtils.createFloatBuffer(TextureRotationUtils.CubeVertices),
                        OpenGLUtils
                                .createFloatBuffer(TextureRotationUtils.TextureVertices));

                // The display size is set again every frame because the recording pass below
                // changes it to the encoder size; without this the preview would be drawn at the
                // encoder size.
                mImageFilter.onDisplaySizeChanged(mCameraView.getWidth(), mCameraView.getHeight());
                mImageFilter.drawFrame(texId, OpenGLUtils.createFloatBuffer(TextureRotationUtils.CubeVertices), OpenGLUtils
                        .createFloatBuffer(TextureRotationUtils.TextureVertices));

                mCameraWindow.swapBuffers();

                if (mIsRecording) {
                    // Pending encoder output is drained without ending the stream before a new
                    // frame is submitted, which keeps the encoder's output buffers from filling
                    // up.
                    mVideoEncoder.drainEncoder(false, true);

                    mEncoderSurface.makeCurrent();
                    GLES20.glClearColor(0f, 0f, 0f, 0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    GLES20.glViewport(0, 0, mSessionConfig.getVideoWidth(), mSessionConfig.getVideoHeight());

                    // Only video and image background states are composited; any other state
                    // leaves the encoder frame cleared to transparent black behind the camera.
                    if (mBgView != null) {
                        switch (mBgView.getState()) {
                            case GLVideoView.STATE_VIDEO: // 背景视频
                                mFullFrameBlit_bg_ext.drawFrame(mBgTex, mBgMatrix);
                                break;
                            case GLVideoView.STATE_IMAGE: // 背景图片
                                mFullFrameBlit_bg_2d.drawFrame(mBgImgTexId, mFlipMatrix);
                                break;
                        }
                    }

                    // 按录制尺寸重新绘制相机画面
                    mImageFilter.onDisplaySizeChanged(mSessionConfig.getVideoWidth(), mSessionConfig.getVideoHeight());
                    mImageFilter.drawFrame(texId, OpenGLUtils.createFloatBuffer(TextureRotationUtils.CubeVertices), OpenGLUtils
                            .createFloatBuffer(TextureRotationUtils.TextureVertices));

                    // Image stickers are drawn at their current on-screen positions mapped into
                    // the encoder frame, so the recorded frame matches what the user sees over the
                    // preview.
                    for (StickerItem item : mStickerItems) {
                        float vertex[] = calculateVertex(item.mSticker);
                        mFullFrameBlit_fg_2d.drawFrame(item.mStickerTexture, mFlipMatrix, GlUtil.createFloatBuffer(vertex), vertex.length / 2);
                    }

                    Iterator<SurfaceTexture> iterator = mVideoStickers.keySet().iterator();
                    while (iterator.hasNext()) {
                        SurfaceTexture texture = iterator.next();
                        VideoStickerItem item = mVideoStickers.get(texture);

                        float vertex[] = calculateVertex(item.mView);
                        texture.getTransformMatrix(mFgMatrix);
                        // Videos whose view tag is "green" go through the green-matting program;
                        // all others are drawn with the plain external texture program.
                        if ("green".equals(item.mView.getTag())) {
                            if (mFullFrameBlit_fg_ext_green != null) {
                                mFullFrameBlit_fg_ext_green.drawFrame(item.mVideoTexId, mFgMatrix, GlUtil.createFloatBuffer(vertex),
                                        vertex.length / 2);
                            }
                        } else {
                            if (mFullFrameBlit_fg_ext != null) {
                                mFullFrameBlit_fg_ext.drawFrame(item.mVideoTexId, mFgMatrix, GlUtil.createFloatBuffer(vertex),
                                        vertex.length / 2);
                            }
                        }

                    }

                    //纳秒时间戳
                    long timeStamp = mCameraTexture.getTimestamp();
                    // The camera frame's timestamp is used as the presentation time, so the
                    // recorded timing follows camera capture instead of render time.
                    mEncoderSurface.setPresentationTime(timeStamp);
                    mEncoderSurface.swapBuffers();
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs once a stop or cancel has been requested while recording, even if the drawing
            // above threw. It signals end of stream and drains with the end flag set, then clears
            // both flags so later frames stop encoding, and reports the output path according to
            // the action.
            if (mIsRecording && mEosRequested) {
                try {
                    mVideoEncoder.signalEndOfStream();
                    mVideoEncoder.drainEncoder(true, true);
                } catch (Exception e) {
                } finally {
                    mIsRecording = false;
                    mEosRequested = false;
                    APVideoRecordRsp videoRsp = new APVideoRecordRsp();
                    videoRsp.mDestVideoPath = (mSessionConfig.getOutputFile() != null) ? mSessionConfig
                            .getOutputFile().getAbsolutePath() : "";
                    switch (action) {
                        case ACTION_DRAW:
                            break;
                        case ACTION_STOP:
                            FileUtils.addToGallery(mCameraView.getContext().getApplicationContext(), videoRsp.mDestVideoPath);// 系统相册增加
                            // notifyListener arrives in arg2; only 1 triggers onFinish, which lets
                            // release stop a recording (passing 0) without a finish callback,
                            // though the file is still added to the gallery.
                            if (mRecordListener != null && notifyListener == 1) {
                                mRecordListener.onFinish(videoRsp);
                            }
                            break;
                        case ACTION_CANCEL:
                            //取消录制时删除文件
                            new File(videoRsp.mDestVideoPath).delete();
                            break;
                    }
                }
            }
        }
    }

    // The camera and view are stored on the caller thread before the message is posted, so
    // handleSetCameraTexture can read mCamera and notify the view on the render thread.
    public void attachCameraView(CameraView view, CameraParams params) {
        mCameraView = view;
        mCameraParam = params;
        mCamera = mCameraView.getCamera();
        Message message = Message.obtain();
        message.what = MSG_SET_CAMERA_TEXTURE;
        message.obj = view.getSurfaceTexture();
        sendMsg(message);
    }

    public void attachBgView(GLVideoView view) {
        // mBgView is set before posting because handleSetBgTexture sizes the background buffer
        // from this view.
        mBgView = view;
        Message message = Message.obtain();
        message.what = MSG_SET_BG_TEXTURE;
        message.obj = view.getSurfaceTexture();
        sendMsg(message);
    }

    // Unlike the other attach methods, the view itself is passed, because handleSetFgTexture needs
    // the view's SurfaceTexture and size and stores the view with the new sticker.
    public void attachFgView(GLVideoView view) {
        Message message = Message.obtain();
        message.what = MSG_SET_FG_TEXTURE;
        message.obj = view;
        sendMsg(message);
    }

    public void drawBitmap(Bitmap bitmap, int action) {
        Message message = Message.obtain();
        message.obj = bitmap;
        message.what = MSG_BITMAP;
        message.arg1 = action;
        sendMsg(message);
    }

    /**
     * 播放主视图里的背景视频
     * @param action 可能背景或者贴纸视频
     */
    public void startPlay(int action) {
        // The request is queued behind any pending texture setup on the render thread, so the
        // player is pointed at a SurfaceTexture that already exists.
        Message message = Message.obtain();
        message.what = MSG_START_PLAY;
        message.arg1 = action;
        sendMsg(message);
    }

    // Resets the selected view's player and streams the view's URL, muted, into the background or
    // latest foreground SurfaceTexture. prepareAsync returns at once; decoded frames then arrive
    // through onFrameAvailable. For the background the frame counter is cleared so the first frame
    // is skipped again.
    private void handlePlay(int action) {
        GLVideoView extTextureView = (action == ACTION_RENDER_BG) ? mBgView : mFgView;
        IjkMediaPlayer mediaPlayer = extTextureView.getPlayer();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            if (action == ACTION_RENDER_BG) {
                curFrameIndex = 0;//playVideo 的时候需要把0开始计时,第一帧拦截raw
            }

            mediaPlayer.setDataSource(extTextureView.getUrl());
            mediaPlayer.setLooping(extTextureView.isLoop());
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.setOption(4, "mediacodec", 1L);
            mediaPlayer.setOption(4, "mediacodec-auto-rotate", 1L);

            mediaPlayer.setSurface(new Surface(action == ACTION_RENDER_BG ? mBgTexture : mFgTexture));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
        }
    }


    // Creates the background window, both background blit programs and the external texture once;
    // on a repeat call the existing window and texture are reused, and the listener and buffer
    // size are set only when the texture is new.
    private void handleSetBgTexture(SurfaceTexture texture) {
        try {
            if (mEglCore == null) {
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            }
            if (mBgWindow == null) {
                try {
                    mBgWindow = new WindowSurface(mEglCore, new Surface(texture), false);
                } catch (Exception e) {
                    mBgWindow = new WindowSurface(mEglCore, texture);
                }
            }
            mBgWindow.makeCurrent();

            if (mFullFrameBlit_bg_ext == null) {
                mFullFrameBlit_bg_ext = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            }

            if (mFullFrameBlit_bg_2d == null) {
                mFullFrameBlit_bg_2d = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            }

            boolean initBgTxt = false;
            if (mBgTexture == null) {
                initBgTxt = true;
                mBgTex = mFullFrameBlit_bg_ext.createTextureObject();
                mBgTexture = new SurfaceTexture(mBgTex);
            }

            if (initBgTxt) {
                mBgTexture.setOnFrameAvailableListener(this);
                mBgTexture.setDefaultBufferSize(mBgView.getWidth(), mBgView.getHeight());
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        Message msg = Message.obtain();
        if (surfaceTexture == mCameraTexture) {
            msg.what = MSG_CAMERA_FRAME_AVAILABLE;
        } else if (surfaceTexture == mBgTexture) {
            msg.what = MSG_BG_FRAME_AVAILABLE;
        } else if (mVideoStickers.containsKey(surfaceTexture)) {
            msg.what = MSG_FG_FRAME_AVAILABLE;
            msg.obj = surfaceTexture;
        }
        msg.arg1 = ACTION_DRAW;

        sendMsg(msg);
    }


    // Draws the latest frame of one video sticker into that sticker's own window at the view's
    // size. A texture already removed by handleRemoveVideoSticker is no longer in the map, so a
    // late frame message for it is ignored.
    private void handleFgFrameAvailable(SurfaceTexture texture) {
        if (mEglCore == null) {
            return;
        }
        VideoStickerItem item = mVideoStickers.get(texture);
        if (item == null) {
            return;
        }
        try {
            item.mWindowSurface.makeCurrent();
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            // updateTexImage must run with a context current, which is why the sticker's window is
            // made current first; it also fills the transform read on the next line.
            texture.updateTexImage();

            texture.getTransformMatrix(mFgMatrix);

            GLVideoView view = item.mView;
            GLES20.glViewport(0, 0, view.getWidth(), view.getHeight());

            if ("green".equals(item.mView.getTag())) {
                if (mFullFrameBlit_fg_ext_green != null) {
                    mFullFrameBlit_fg_ext_green.drawFrame(item.mVideoTexId, mFgMatrix);
                }
            } else {
                if (mFullFrameBlit_fg_ext != null) {
                    mFullFrameBlit_fg_ext.drawFrame(item.mVideoTexId, mFgMatrix);
                }
            }
            item.mWindowSurface.swapBuffers();
        } catch (Exception e) {
        }
    }

    // Draws the latest background video frame into the background window. The transform is copied
    // into mBgMatrix so the recording pass can draw the same frame into the encoder without
    // another updateTexImage.
    private void handleBgFrameAvailable() {
        if (mEglCore == null) {
            return;
        }
        try {
            curFrameIndex++;

            // The first background frame after playback starts (counter 1) is latched with
            // updateTexImage but not drawn. Latching it releases the buffer so the player can
            // deliver more frames. handlePlay for the background and handleRelease reset the
            // counter to 0.
            if (curFrameIndex <= 1) {
                mBgTexture.updateTexImage();
                return;
            }

            mBgWindow.makeCurrent();
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            mBgTexture.updateTexImage();

            if (mBgMatrix == null) {
                mBgMatrix = new float[16];
            }

            mBgTexture.getTransformMatrix(mBgMatrix);

            GLES20.glViewport(0, 0, mBgView.getWidth(), mBgView.getHeight());
            mFullFrameBlit_bg_ext.drawFrame(mBgTex, mBgMatrix);

            mBgWindow.swapBuffers();
        } catch (Exception e) {

        }
    }

    // Both overloads check that the render thread still exists and is alive, so messages sent
    // after release or quit are dropped and false is returned instead of posting to a dead looper.
    private boolean sendMsg(int what) {
        if (mHandler == null || mThread == null || !mThread.isAlive() || mHandler.getLooper() == null) {
            return false;
        }
        return mHandler.sendEmptyMessage(what);
    }

    private boolean sendMsg(Message msg) {
        if (mHandler == null || mThread == null || !mThread.isAlive() || mHandler.getLooper() == null) {
            return false;
        }
        return mHandler.sendMessage(msg);
    }

    // The listener is stored on the caller thread before the publish message is posted, so
    // handleStartPublish can pass it to initRtmp.
    public void startPublish(OnRecordListener listener) {
        mRecordListener = listener;
        sendMsg(MSG_START_PUBLISH);
    }

    // Builds a live session config and starts RTMP. The candidate size starts at 368x640 and
    // becomes the first supported entry whose first value fits the preview height and second fits
    // the preview width; for example, a 1280x720 preview and an entry {720, 1280} give w = 720, h
    // = 1280. The config's width and height are then replaced with the resolution from
    // UserSettings. Because the stored config is live, a later handleStartRecord skips the storage
    // checks and releaseEncoder keeps it.
    private void handleStartPublish() {
        int w, h;
        w = 368;
        h = 640;
        List<int[]> list = SessionConfig.getSupportedEncodeSize();
        for (int i = 0; i < list.size(); i++) {
            int[] ints = list.get(i);
            if (mPreviewSize.height >= ints[0] && mPreviewSize.width >= ints[1]) {
                w = ints[0];
                h = ints[1];
                break;
            }
        }

        LiveSessionConfig config = new LiveSessionConfig(UserSettings.getUrl(), w, h);
        config.mHeight = UserSettings.getVideoResolution()[0];
        config.mWidth = UserSettings.getVideoResolution()[1];

        mSessionConfig = config;
        mSessionConfig.initRtmp(mRecordListener);
    }

    public void startRecord(OnRecordListener listener) {
        mRecordListener = listener;
        sendMsg(MSG_START_RECORD);
    }

    // Ignored while already recording or without a camera. Any previous encoder is released first,
    // and a record config is built if none exists. For a non-live session it fails through the
    // listener when external storage is unavailable or short of space. It then applies bitrates
    // and sample rate, creates the encoders and marks recording active so camera frames start
    // being encoded.
    private void handleStartRecord() throws IOException {
        if (mIsRecording || mCamera == null) {
            return;
        }
        releaseEncoder();

        if (mSessionConfig == null) {
            int w, h;
            List<int[]> list = SessionConfig.getSupportedEncodeSize();
            for (int i = 0; i < list.size(); i++) {
                int[] ints = list.get(i);
                if (mPreviewSize.height >= ints[0] && mPreviewSize.width >= ints[1]) {
                    w = ints[0];
                    h = ints[1];
                    break;
                }
            }

            RecordSessionConfig config = new RecordSessionConfig();
            config.mHeight = UserSettings.getVideoResolution()[0];
            config.mWidth = UserSettings.getVideoResolution()[1];
            mSessionConfig = config;
        }

        if(!mSessionConfig.isLive()) {//录制判断，直播无限制
            APVideoRecordRsp apRsp = new APVideoRecordRsp();
            if (!FileUtils.sdcardAvailable()) {
                apRsp.mRspCode = ErrorCode.CODE_ERR_SDCARD_UNAVAILABLE;
                mRecordListener.onError(apRsp);
                return;
            } else if (!FileUtils.isSDcardAvailableSpace(30 * 1024 * 1024L)) {
                apRsp.mRspCode = ErrorCode.CODE_ERR_DISK_SPACE_NOT_ENOUGH;
                mRecordListener.onError(apRsp);
                return;
            }
        }



        //设置码率
        mSessionConfig.setVideoBitrate(UserSettings.getBitRate());
        // Audio bitrate and sample rate come from cloud config and must be set before
        // prepareEncoder, which hands this config to the microphone encoder.
        mSessionConfig.mAudioBitrate = AppCloudConfig.getInstance().getConfig().getAudioSettings().getBitrate();
        mSessionConfig.mAudioSamplerate = AppCloudConfig.getInstance().getConfig().getAudioSettings().getSampleRate();
        prepareEncoder(mSessionConfig);
        // Recording is marked active before the microphone starts, so if audio setup fails below,
        // video frames are still encoded without an audio track.
        mIsRecording = true;
        if (mMicEncoder != null && mEnableAudioRecord) {
            try {
                mMicEncoder.audioThreadReady();
            } catch (Exception e) {
                mMicEncoder.stopRecording();
                mMicEncoder = null;
                return;
            }
            // The track count is set to 2 only when the microphone actually starts, so a
            // video-only recording keeps the config's default.
            mSessionConfig.setTrackNum(2);
            mMicEncoder.startRecording();
        }
    }

    // Each encoder part is created only if missing. The microphone encoder also needs audio
    // enabled and the record-audio permission. The encoder's window surface is built in the shared
    // EGL core, so the camera pass can render the same textures into it; mEglCore therefore must
    // already exist from the camera setup.
    private void prepareEncoder(SessionConfig config) throws IOException {
        if (mMicEncoder == null && mEnableAudioRecord && PermissionHelper.hasPermission(mCameraView.getContext(), Manifest.permission.RECORD_AUDIO)) {
            mMicEncoder = new MicrophoneEncoder(config);
        }
        if (mVideoEncoder == null) {
            mVideoEncoder = new VideoEncoderCore(config.mWidth, config.mHeight, config.getVideoBitrate(), 30, config);
        }
        if (mEncoderSurface == null) {
            mEncoderSurface = new WindowSurface(mEglCore, mVideoEncoder.getInputSurface(), false);
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void stopRecord(int notifyListener) {
        stopRecord(ACTION_STOP, notifyListener);
    }

    // Posts only while recording; the stop travels as a frame message so it is handled after
    // frames already queued and finishes the encoder on the render thread.
    private void stopRecord(int action, int notifyListener) {
        if (mIsRecording) {
            Message msg = Message.obtain();
            msg.what = MSG_CAMERA_FRAME_AVAILABLE;
            msg.arg1 = action;
            msg.arg2 = notifyListener;
            sendMsg(msg);
        }
    }

    // A running recording is stopped with notifyListener 0 first; the release message is queued
    // after it, so the stream is finalized before the encoder is released.
    public void release() {
        if (mIsRecording) {
            stopRecord(0);
        }

        sendMsg(MSG_RELEASE);
    }

    // Runs on the caller thread, not the render thread; it stops the preview, so no more camera
    // frame callbacks are produced, but it releases no GL resources.
    public void disconnectCamera() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (Exception e) {
            }
        }
    }

    public void addSticker(ImageView sticker) {
        Message m = Message.obtain();
        m.what = MSG_ADD_STICKER;
        m.obj = sticker;
        sendMsg(m);
    }

    public void removeSticker(ImageView sticker) {
        Message m = Message.obtain();
        m.what = MSG_REMOVE_STICKER;
        m.obj = sticker;
        sendMsg(m);
    }

    // Takes effect at the next prepareEncoder and handleStartRecord; a running recording is not
    // changed.
    public void setAudioRecord(boolean enable) {
        mEnableAudioRecord = enable;
    }

    // Finds the video sticker whose view is the given one and frees its SurfaceTexture, texture
    // and window. The map entry is removed directly and the loop breaks at once, so the key-set
    // iterator is never advanced after the change.
    private void handleRemoveVideoSticker(GLVideoView view) {
        Iterator<SurfaceTexture> iterator = mVideoStickers.keySet().iterator();
        while (iterator.hasNext()) {
            SurfaceTexture texture = iterator.next();
            VideoStickerItem item = mVideoStickers.get(texture);
            if (item.mView == view) {
                item.mView = null;
                if (texture != null) {
                    texture.release();
                }
                if (mFullFrameBlit_fg_ext_green != null) {
                    mFullFrameBlit_fg_ext_green.freeTexture(item.mVideoTexId);
                }
                if (item.mWindowSurface != null) {
                    item.mWindowSurface.release();
                    item.mWindowSurface = null;
                }
                mVideoStickers.remove(texture);

                break;
            }
        }
    }

    // Removal is posted so it is ordered with pending frame messages; a frame message already
    // queued for this sticker finds no map entry and is skipped.
    public void detachFgView(GLVideoView view) {
        Message m = Message.obtain();
        m.what = MSG_REMOVE_VIDEO_STICKER;
        m.obj = view;
        sendMsg(m);
    }
}
