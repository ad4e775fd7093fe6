/*
 * Shows a legacy android.hardware.Camera preview in a TextureView and drives a live-stream publish
 * through the shared FrameRenderer. openCamera, closeCamera and quit post messages to a private
 * HandlerThread, and its CameraHandle opens or releases the camera off the UI thread. Before
 * opening, that thread waits up to two seconds for the surface texture, which
 * onSurfaceTextureAvailable hands over under mSurfaceLock. The configured camera and the current
 * CameraParams are then given to FrameRenderer. Publishing runs through mRecordListener, which
 * retries failed connections and errors, shows a progress dialog, and relays start, success,
 * failure and finish to the registered LiveStreamListeners.
 */
package com.valtaro.android.vlive.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.camera.CameraListener;
import com.valtaro.android.vlive.camera.CameraParams;
import com.valtaro.android.vlive.camera.CameraRsp;
import com.valtaro.android.vlive.encode.APVideoRecordRsp;
import com.valtaro.android.vlive.encode.OnRecordListener;
import com.valtaro.android.vlive.render.FrameRenderer;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.CameraUtils;
import com.valtaro.android.vlive.utils.PermissionHelper;
import com.valtaro.android.vlive.utils.ToastUtils;
import com.valtaro.android.vlive.utils.UIThread;
import com.valtaro.android.vlive.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(18)
public class CameraView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Message codes handled by CameraHandle on the camera thread: open, release, and stop the
     * looper.
     */
    private static final int MSG_CLOSE          = 102;
    private static final int MSG_OPEN           = 100;
    private static final int MSG_QUIT           = 103;

    public static final String TAG = "CameraView";

    /**
     * Held weakly. When it is null or cleared, openCamera opens without asking for permission.
     * onRequestPermissionsResult resolves a Fragment to its activity.
     */
    public WeakReference<Object> activityOrFragment;

    // 以下参数可以传递进来，方便切换前后置摄像头时无需再设置
    private CameraParams cameraParams;

    /**
     * Opened and released on the camera thread, and also released by the uncaught-exception
     * handler installed on that thread.
     */
    public Camera                         mCamera;
    /**
     * Holds a Camera.CameraInfo facing constant, set by setCameraParams. initCamera overwrites it
     * with the facing actually opened, which can differ on a single-camera device.
     */
    public int                            mCameraFacing         = 0;               // 摄像头朝向
    public boolean                        mBeautyEnable         = false;           // 默认false
    /**
     * Returned by setCameraDisplayOrientation and passed to Parameters.setRotation: the sensor
     * orientation, or 90/270 when that is out of range.
     */
    public int                            mRotation             = 90;              // 该旋转角度
    /**
     * The angle last passed to Camera.setDisplayOrientation.
     */
    private int                           mDisplayOrientation = 90;
    public boolean                        isSwitching           = false;           // 表示camera切换中
    /**
     * Set true in notifySuccess and false in handleReleaseCamera; both handlers check it to skip
     * repeat work.
     */
    public boolean                        mIsOpened             = false;           // 表示camera当前开启状态
    private Context                       mContext;
    /**
     * Stays -1 until initCamera scans cameras; after a match it is the index that was opened.
     */
    private int                           mCameraId             = -1;
    private int                           mScreenWidth          = 0;
    public Camera.Size                    mPreviewSize;
    private int                           mScreenHeight         = 0;
    /**
     * -1 until updateScreenRotation reads the display's Surface.ROTATION_* value.
     */
    private int                           mScreenRotation       = -1;
    /**
     * When true, initCamera prefers FOCUS_MODE_AUTO over the continuous focus modes.
     */
    private boolean                       autoFocusEnable       = false;
    private ProgressDialog                mProgressDlg;
    public SurfaceTexture                 mSurfaceTexture;

    private final Object mHandlerLock  = new Object();  // for synchronize mHandler & mThread usage
    private final Object mSurfaceLock  = new Object();  // for waiting until the surface texture is available
    private final Object mQuitLock     = new Object();  // for quit camera thread waiting

    private CameraHandle                  mHandler;
    private HandlerThread                 mThread;
    private CameraListener                mListener;

    /**
     * Times of recent publish errors; onError trims it so at most three are kept between calls.
     */
    private List<Long> mErrorTs = new ArrayList<>();
    /**
     * Connect retries since the last success, reset on success or after giving up.
     */
    private int mConnectCount = 0;

    public interface LiveStreamListener {
        void onStart();
        void onSuccess();
        void onFailure(int code);
        void onFinish();
    }

    /**
     * Passed to FrameRenderer.startPublish and startRecord. A connect success starts recording,
     * connect failures are retried three times, and errors restart publishing until three fall
     * within a minute.
     */
    private OnRecordListener mRecordListener = new OnRecordListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFinish(APVideoRecordRsp apVideoRecordRsp) {
            for (LiveStreamListener listener : mLiveStreamListeners) {
                listener.onFinish();
            }
        }

        @Override
        public void onError(APVideoRecordRsp apVideoRecordRsp) {
            int code = apVideoRecordRsp.mRspCode;
            // When a fourth time arrives, the oldest is dropped and delta spans the three kept.
            // Example: errors at 0 s, 20 s, 50 s, 70 s leave 20 s, 50 s, 70 s, delta 50000 ms, so
            // the stream stops. Up to the third error, delta stays Long.MAX_VALUE and publishing
            // restarts.
            mErrorTs.add(System.currentTimeMillis());
            long delta = Long.MAX_VALUE;
            if (mErrorTs.size() == 4) {
                mErrorTs.remove(0);
                delta = mErrorTs.get(2) - mErrorTs.get(0);
            }
            // Three kept within 60000 ms: give up and clear the history, so a later error starts
            // counting from zero.
            if (mErrorTs.size() == 3 && delta <= 60 * 1000) {
                ToastUtils.debug("live broadcast failure, please improve your network.");
                mErrorTs.clear();
                stopRecord(0);
                for (LiveStreamListener listener : mLiveStreamListeners) {
                    listener.onFailure(apVideoRecordRsp.mRspCode);
                }
            } else {
                // Stop, then publish again with the same listener, which runs the connect
                // callbacks again.
                stopRecord(0);
                mFrameRender.startPublish(mRecordListener);
            }
        }

        @Override
        public void onConnectStart() {
            // The dialog is only touched on the UI thread, and a second one is not created while
            // one is showing.
            UIThread.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDlg == null || !mProgressDlg.isShowing()) {
                        mProgressDlg = UIUtils.showProgressDlg(getContext());
                    }
                }
            });
            for (LiveStreamListener listener : mLiveStreamListeners) {
                listener.onStart();
            }
        }

        @Override
        public void onConnectSucc() {
            UIThread.post(new Runnable() {
                @Override
                public void run() {
                    UIUtils.dismissProgressDlg(mProgressDlg);
                }
            });
            for (LiveStreamListener listener : mLiveStreamListeners) {
                listener.onSuccess();
            }
            // Reset so a later connection loss gets its full three retries.
            mConnectCount = 0;
            // Recording starts only once the connection is up.
            mFrameRender.startRecord(mRecordListener);
        }

        @Override
        public void onConnectFail(int code) {
            // With counts 0, 1 and 2 it publishes again. The fourth consecutive failure, seen with
            // count 3, is reported to listeners.
            if (mConnectCount < 3) {
                mConnectCount++;
                mFrameRender.startPublish(mRecordListener);
            } else {
                UIThread.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.dismissProgressDlg(mProgressDlg);
                    }
                });
                for (LiveStreamListener listener : mLiveStreamListeners) {
                    listener.onFailure(code);
                }
                mConnectCount = 0;
                ToastUtils.debug("Can not connect to server, please check the server URL");
            }
        }
    };

    /**
     * Shared singleton; onDetachedFromWindow releases it.
     */
    public FrameRenderer mFrameRender = FrameRenderer.getInstance();
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a callback loop iterates.
     */
    private List<LiveStreamListener> mLiveStreamListeners = new CopyOnWriteArrayList<>();

    public CameraView(Context context) {
        super(context);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Returns true when the camera thread and its handler are usable. Otherwise it returns false,
     * and with createIfEmpty it first starts a new HandlerThread and CameraHandle; the result is
     * still false. mHandlerLock keeps this from racing MSG_QUIT, which nulls both fields under the
     * same lock.
     */
    private boolean checkHandler(boolean createIfEmpty) {
        boolean valid = true;
        synchronized (mHandlerLock) {
            if (mHandler == null || mThread == null
                    || !mThread.isAlive() || mHandler.getLooper() == null) {
                valid = false;
            } else {
                return valid;
            }

            if (createIfEmpty) {
                mThread = new HandlerThread("camera_operation_thread");
                mThread.start();
                mHandler = new CameraHandle(this, this.mThread.getLooper());
            }
            return valid;
        }
    }

    @Override
    public void destroyHardwareResources() {
        // leave empty
    }

    /**
     * CameraUtils picks the size against the current screen size. mPreviewSize is read back from
     * parameters for reLayout.
     */
    private void choosePhotoPreviewSize(Camera.Parameters parameters) {
        updateScreenSize();
        Point screenSize = new Point(mScreenWidth, mScreenHeight);
        Point previewPoint = CameraUtils.findBestPreviewSizeValue(parameters, screenSize);
        parameters.setPreviewSize(previewPoint.x, previewPoint.y);
        mPreviewSize = parameters.getPreviewSize();
    }

    public void addLivestreamListener(LiveStreamListener listener) {
        mLiveStreamListeners.add(listener);
    }

    public void closeCamera() {
        // If the camera thread is gone, nothing is queued and the listener is not called.
        if (checkHandler(false)) {
            mHandler.sendEmptyMessage(MSG_CLOSE);
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getCameraFacing() {
        return mCameraFacing;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public int getCameraRotation() {
        return mRotation;
    }

    public int getDisplayOrientation() { return mDisplayOrientation; }

    /**
     * Runs on the camera thread. When already open it only reports success again. Any exception
     * while opening, including finding no camera, is reported as error code 2, and a camera
     * opened before the exception is released.
     */
    private void handleOpenCamera() {
        if (mIsOpened) {
            notifySuccess();
            return;
        }
        try {
            initCamera();
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            notifyOpenCameraError();
            return;
        }

        // A running preview is stopped before the camera is handed to FrameRenderer.
        if (CameraUtils.previewRunning(mCamera)) {
            mCamera.stopPreview();
        }

        // mIsOpened is not set here; it becomes true only when notifySuccess runs.
        mFrameRender.attachCameraView(this, cameraParams);
    }

    /**
     * Runs on the camera thread. Nothing open reports onSuccess(null). If stopping or releasing
     * throws, onError(null) is reported and mIsOpened keeps its value.
     */
    private void handleReleaseCamera() {
        if (!mIsOpened) {
            if (mListener != null) {
                mListener.onSuccess(null);
            }
            return;
        }
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            mIsOpened = false;
        }
        catch (Exception e) {
            if (mListener != null) {
                mListener.onError(null);
            }
            return;
        }
        if (mListener != null) {
            mListener.onSuccess(null);
        }

        releaseRes();
    }

    /**
     * Every constructor calls this. It registers for surface callbacks and starts the camera
     * thread at construction, so openCamera can post at once. The layout listener casts the
     * context to Activity and looks up R.id.live_root_layout, so the view needs an Activity
     * context whose layout has that id.
     */
    private void init(Context context) {
        mContext = context;
        setOpaque(false);
        setSurfaceTextureListener(this);
        checkHandler(true);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int parentWidth = ((Activity) getContext()).findViewById(R.id.live_root_layout).getWidth();
                int parentHeight = ((Activity) getContext()).findViewById(R.id.live_root_layout).getHeight();

                int deltaX = (getWidth() - parentWidth) / 2;
                int deltaY = (getHeight() - parentHeight) / 2;
            }
        });
    }

    /**
     * Opens the first camera whose facing matches mCameraFacing, or the only camera. It then sets
     * flash off, preview size, NV21, focus, fps range, stabilization and rotation, all applied in
     * one setParameters call. Any failure throws, and handleOpenCamera reports that as error code
     * 2.
     */
    private void initCamera() {
        Camera.CameraInfo innerCameraInfo = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraNum = Camera.getNumberOfCameras();
        int i = 0;
        while (i < cameraNum) {
            Camera.getCameraInfo(i, cameraInfo);
            mCameraId = i;
            if (cameraInfo.facing == mCameraFacing || cameraNum == 1) {
                try {
                    // A RuntimeException from the first open is retried once with the same index;
                    // a second failure propagates.
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    mCamera = Camera.open(i);
                }
                if (mCamera == null) {
                    throw new RuntimeException("open camera error");
                }
                mCameraFacing = cameraInfo.facing;
                innerCameraInfo = cameraInfo;
                break;
            }
            i++;
        }
        // Reached with no camera when none matched the facing or the device has none.
        if (mCamera == null) {
            throw new RuntimeException("open camera error");
        }
        Camera.Parameters parameters = mCamera.getParameters();

        // 闪光灯
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }

        // 分辨率
        choosePhotoPreviewSize(parameters);

        // 格式
        parameters.setPreviewFormat(ImageFormat.NV21);

        // 自动对焦
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Focus preference: auto (only if enabled), then continuous video, then continuous
        // picture; otherwise the camera default stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) && autoFocusEnable) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        // Ranges are in fps×1000, so 30000 means 30 fps.
        Collections.sort(fpsRanges, new Comparator<int[]>()
        {
            @Override
            public int compare(int[] first, int[] second)
            {
                // descending by max fps
                return second[1] - first[1];
            }
        });
        List<int[]> fpsExpectedList = new ArrayList<int[]>();

        for (int i1 = 0; i1 < fpsRanges.size(); i1++) {
            int[] range = fpsRanges.get(i1);
            // keep ranges whose max fps is at most 30
            if (range[1] <= 30000) {
                fpsExpectedList.add(range);
            }
        }

        int min = 0, max = 0;
        int isFpsRangePreferred = 0;
        // Takes the first range, highest max first, that straddles 20 fps. Example: [15000,30000]
        // qualifies. For [30000,30000] and [24000,24000] nothing straddles, so the second entry,
        // [24000,24000], is used. An empty list makes get(0) throw, which is reported as an open
        // error.
        for (int index = 0; index < fpsExpectedList.size(); index++) {
            int[] range = fpsExpectedList.get(index);
            min = range[0];
            max = range[1];
            if((range[0] < 20000) && (range[1] > 20000)) {
                isFpsRangePreferred = 1;
                break;
            }
        }

        // 帧率
        if (isFpsRangePreferred == 1) {
            parameters.setPreviewFpsRange(min, max);
        } else if(fpsExpectedList.size() > 1) {
            parameters.setPreviewFpsRange(fpsExpectedList.get(1)[0], fpsExpectedList.get(1)[1]);
        } else {
            parameters.setPreviewFpsRange(fpsExpectedList.get(0)[0], fpsExpectedList.get(0)[1]);
        }

        parameters.setVideoStabilization(true);

        // Also sets the camera's display orientation. The returned angle becomes the picture
        // rotation.
        mRotation = setCameraDisplayOrientation((Activity)mContext, cameraInfo.facing, innerCameraInfo);
        parameters.setRotation(mRotation);

        mCamera.setParameters(parameters);

        // initCamera runs on the camera thread; post moves the layout change to the UI thread.
        post(new Runnable()
        {
            public void run()
            {
                reLayout();
            }
        });
    }

    private int setCameraDisplayOrientation(Activity activity,
                                            int cameraId, android.hardware.Camera.CameraInfo info) {
        int result = 90;
        int fallbackRotation = 90;
        if (info == null) {
            try {
                Camera.getCameraInfo(cameraId, info);
            } catch (Exception e) {
            }
        }
        // Needs mCamera open, since the result is applied to it below. Example: a back camera with
        // orientation 90 at ROTATION_90 gives (90-90+360)%360 = 0. A front camera with 270 at
        // ROTATION_0 gives 270, mirrored to (360-270)%360 = 90.
        updateScreenRotation(activity);
        int degrees = 0;
        switch (mScreenRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
            fallbackRotation = 270;
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
        mDisplayOrientation = result;
        // The returned value is the sensor orientation when it lies in 1..270; otherwise 90 for
        // back or 270 for front.
        if (info.orientation > 270 || info.orientation <= 0) {
            result = fallbackRotation;
        } else {
            result = info.orientation;
        }
        return result;
    }

    public boolean isOpen() {
        return mIsOpened;
    }

    public boolean isRecording() {
        return mFrameRender.isRecording();
    }

    public boolean isSwitching() {
        return isSwitching;
    }

    public void notifyError(CameraRsp rsp) {
        if (mListener != null) {
            mListener.onError(rsp);
        }
    }

    /**
     * Code 2 marks an open failure, from handleOpenCamera or a denied camera permission.
     */
    public void notifyOpenCameraError() {
        CameraRsp cameraRsp = new CameraRsp();
        cameraRsp.mRspCode = 2;
        notifyError(cameraRsp);
    }

    /**
     * Reports the open camera with CODE_SUCCESS. mIsOpened is set even when no listener is
     * registered.
     */
    public void notifySuccess() {
        if (mListener != null) {
            CameraRsp cameraRsp = new CameraRsp();
            cameraRsp.mRspCode = CameraRsp.CODE_SUCCESS;
            cameraRsp.mCamera = mCamera;
            mListener.onSuccess(cameraRsp);
        }
        mIsOpened = true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setScaleX(1.00001f);
        setScaleY(1.00001f);
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the camera thread, blocking up to 2 s, then releases the shared renderer.
        super.onDetachedFromWindow();
        quit();
        mFrameRender.release();
    }

    /**
     * Only request code 2 queues the open. A denied camera permission reports an open error, and
     * any denial finishes the activity (a fragment's own activity). An empty result counts as all
     * granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Object owner = activityOrFragment != null ? activityOrFragment.get() : null;
        Activity activity = owner instanceof Fragment ? ((Fragment) owner).getActivity() : (Activity) owner;
        boolean allGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            allGranted &= granted;
            // The loop stops at the first denied camera permission; allGranted is already false by
            // then.
            if (!granted && Manifest.permission.CAMERA.equals(permissions[i])) {
                notifyOpenCameraError();
                break;
            }
        }

        if (allGranted) {
            if (requestCode == PermissionHelper.REQUEST_CODE_CAMERA) {
                mHandler.sendEmptyMessage(MSG_OPEN);
                TrackingEventReport.getInstance(activity);
            }
        } else {
            if (activity != null) {
                activity.finish();
                ToastUtils.info("permission denied by user!");
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (mSurfaceLock) {
            // Wakes the camera thread waiting in checkSurface.
            mSurfaceTexture = surface;
            mSurfaceLock.notifyAll();
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

    }

    /**
     * Stores params, which updates facing and beauty. MSG_OPEN is queued when permission is held
     * or there is no owner to ask through. Otherwise permission is requested, and
     * onRequestPermissionsResult queues the open. After quit the thread is gone and nothing
     * happens.
     */
    public void openCamera(CameraParams params) {
        setCameraParams(params);
        if (checkHandler(false) == true) {
            if (PermissionHelper.checkCameraPermission(mContext) || activityOrFragment == null || activityOrFragment.get() == null) {
                mHandler.sendEmptyMessage(MSG_OPEN);
            } else {
                PermissionHelper.requireCameraPermission(mContext, activityOrFragment.get());
            }
        }
    }

    /**
     * Drops queued opens and closes, then queues a close before the quit, so the camera is
     * released before the looper stops. The caller blocks up to 2 s for MSG_QUIT's notify.
     */
    public void quit() {
        if (checkHandler(false)) {
            mHandler.removeMessages(MSG_OPEN);
            mHandler.removeMessages(MSG_CLOSE);
            mHandler.sendEmptyMessage(MSG_CLOSE);
            mHandler.sendEmptyMessage(MSG_QUIT);
            synchronized (mQuitLock) {
                try {
                    // MSG_QUIT clears mHandler before its notify, so a quit already handled is
                    // not waited for.
                    if (mHandler != null) {
                        mQuitLock.wait(2000);
                    }
                } catch (InterruptedException ie) {
                    // pass
                }
            }
        }
    }

    /**
     * Fits the preview inside live_root_layout in portrait, since the preview size is landscape.
     * Example: 1280x720 in a 1200x1920 parent: 1280*1200 > 720*1920, so height is 1920 and width
     * is 1920*720/1280 = 1080. Needs mPreviewSize, which initCamera sets.
     */
    public void reLayout() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return;
        }

        int parentWidth = ((Activity) getContext()).findViewById(R.id.live_root_layout).getWidth();
        int parentHeight = ((Activity) getContext()).findViewById(R.id.live_root_layout).getHeight();

        int previewWidth = mPreviewSize.width;
        int previewHeight = mPreviewSize.height;

        if (previewWidth * parentWidth <= previewHeight * parentHeight) {
            lp.width = parentWidth;
            lp.height = (parentWidth * previewWidth / previewHeight);
        } else {
            lp.height = parentHeight;
            lp.width = (parentHeight * previewHeight / previewWidth);
        }

        setLayoutParams(lp);
        requestLayout();
    }

    public void removeLivestreamListener(LiveStreamListener listener) {
        mLiveStreamListeners.remove(listener);
    }

    public void reopenCamera() {
        reopenCamera(true);
    }

    public void setActivityOrFragment(WeakReference<Object> weakReference) {
        activityOrFragment = weakReference;
    }

    public void setCameraListener(CameraListener cameraListener) {
        mListener = cameraListener;
    }

    /**
     * Null params keeps the previous facing and beauty values.
     */
    public void setCameraParams(CameraParams params) {
        cameraParams = params;
        if (params != null) {
            this.mCameraFacing = cameraParams.isCameraFront() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            this.mBeautyEnable = cameraParams.mBeauty;
        }
    }

    /**
     * Without record permission, it asks for storage and audio and returns without publishing.
     * onRequestPermissionsResult does not start publishing, so startRecord must be called again.
     * Recording itself starts in onConnectSucc.
     */
    public void startRecord() {
        if (!PermissionHelper.checkRecordPermission(getContext(), true)) {
            ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.RECORD_AUDIO);
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);

            PermissionHelper.requireRecordPermission(getContext(), getContext(), permissions);
        } else {
            mFrameRender.startPublish(mRecordListener);
        }
    }

    public void stopRecord(int code) {
        mFrameRender.stopRecord(code);
    }

    public Camera switchCamera() {
        return mCamera;
    }

    /**
     * Close and open go to the same thread, so they run in that order. With switching, the front
     * flag is flipped and openCamera picks it up through setCameraParams; that path needs
     * cameraParams set.
     */
    public void reopenCamera(boolean switching) {
        closeCamera();
        if (switching == false) {
            openCamera(cameraParams);
        } else {
            if (cameraParams.isCameraFront()) {
                cameraParams.setCameraFront(false);
            } else {
                cameraParams.setCameraFront(true);
            }
            openCamera(cameraParams);
        }
    }

    private void releaseRes() {
    }

    @SuppressLint("WrongConstant")
    private void updateScreenRotation(Activity activity)
    {
        mScreenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    private void updateScreenSize()
    {
        mScreenHeight = UIUtils.getScreenSize(getContext()).y;
        mScreenWidth = UIUtils.getScreenSize(getContext()).x;
    }

    /**
     * Installed on the camera thread before each open. An uncaught exception there stops and
     * releases the camera, and errors during that release are ignored.
     */
    private void setExceptionHandler() {
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    if (mCamera != null) {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                } catch (Exception e) {
                    //pass
                }
                releaseRes();
            }
        });
    }

    /**
     * Holds the view weakly; messages handled after the view is collected are dropped.
     */
    public static class CameraHandle extends Handler {

        private Looper mLooper;
        private WeakReference<CameraView> mReference;

        public CameraHandle(CameraView cameraView, Looper looper) {
            super(looper);
            mLooper = looper;
            mReference = new WeakReference<CameraView>(cameraView);
        }

        // waits up to 2s for the surface texture to become available
        private void checkSurface() {
            CameraView cameraView = mReference.get();
            if (cameraView != null) {
                synchronized (cameraView.mSurfaceLock) {
                    // One timed wait. If the texture is still missing after 2 s, or the wait is
                    // interrupted, the open goes ahead anyway.
                    if (cameraView.mSurfaceTexture == null) {
                        try {
                            cameraView.mSurfaceLock.wait(2000L);
                        } catch (InterruptedException e) {
                            // pass
                        }
                    }
                }
            }
        }

        @Override
        public void handleMessage(Message message) {
            CameraView cameraView = mReference.get();
            if (null == cameraView) {
                return;
            }
            switch(message.what) {
                // Order: wait for the surface, install the exception handler, then open.
                case MSG_OPEN:
                    checkSurface();
                    cameraView.setExceptionHandler();
                    cameraView.handleOpenCamera();
                    break;
                case MSG_CLOSE:
                    cameraView.handleReleaseCamera();
                    break;
                case MSG_QUIT:
                    try {
                        // quitSafely still handles messages already due. The fields are cleared
                        // under mHandlerLock so checkHandler sees the thread as gone, and the
                        // notify below releases quit() even if clearing failed.
                        mLooper.quitSafely();
                        synchronized (cameraView.mHandlerLock) {
                            cameraView.mHandler = null;
                            cameraView.mThread = null;
                        }
                    } catch (Exception e) {
                        // pass
                    }
                    synchronized (cameraView.mQuitLock) {
                        cameraView.mQuitLock.notifyAll();
                    }
                    break;
            }
        }
    }
}
