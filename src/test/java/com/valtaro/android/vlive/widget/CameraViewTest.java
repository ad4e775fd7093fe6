/*
 * Drives CameraView under Robolectric with its renderer swapped for a probe, so publish and record
 * calls land in counters and the test can fire the connect and error callbacks itself through the
 * listener the probe keeps. setUp grants RECORD_AUDIO, attaches the view inside a root layout,
 * idles the main looper, then installs the probe and a LiveStreamListener that records each
 * failure code. Camera tests set values in camera 0's shared parameters, call openCamera and wait
 * on a latch, because the open finishes off the test thread through attachCameraView or the camera
 * listener's onError.
 */
package com.valtaro.android.vlive.widget;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.camera.CameraListener;
import com.valtaro.android.vlive.camera.CameraParams;
import com.valtaro.android.vlive.camera.CameraRsp;
import com.valtaro.android.vlive.encode.APVideoRecordRsp;
import com.valtaro.android.vlive.encode.OnRecordListener;
import com.valtaro.android.vlive.render.FrameRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CameraView's counting of connect failures and push errors, the tips StreamUrlView shows for
 * them, the start of recording on connect, the preview fps range CameraView picks, a failed
 * camera setup, and permission answers through a fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * The renderer in place of the GL one: it keeps the listener CameraView publishes with and,
     * while mConnectFailure is set, fails each connect at once with that code.
     */
    private static class RendererProbe extends FrameRenderer {
        /**
         * Set on each startPublish; tests call its callbacks to play the part of the connection.
         */
        OnRecordListener mListener;
        /**
         * Counts every startPublish, first tries and retries alike.
         */
        int mPublishes;
        int mRecords;
        int mConnectFailure;
        /**
         * Counted down when CameraView hands the opened camera over; each open sets a fresh latch
         * before calling openCamera.
         */
        CountDownLatch mAttached;

        @Override
        public void startPublish(OnRecordListener listener) {
            mListener = listener;
            mPublishes++;
            if (mConnectFailure != 0) {
                listener.onConnectFail(mConnectFailure);
            }
        }

        @Override
        public void startRecord(OnRecordListener listener) {
            mRecords++;
        }

        @Override
        public void attachCameraView(CameraView view, CameraParams params) {
            mAttached.countDown();
        }
    }

    /**
     * One probe per test instance, put into the view in setUp.
     */
    private final RendererProbe mRenderer = new RendererProbe();
    /**
     * Codes CameraView passes to onFailure, in order of arrival.
     */
    private final List<Integer> mFailures = new ArrayList<>();
    private Activity mActivity;
    private FrameLayout mRoot;
    private CameraView mCameraView;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mRoot = new FrameLayout(mActivity);
        mRoot.setId(R.id.live_root_layout);
        mActivity.setContentView(mRoot);
        mCameraView = new CameraView(mActivity);
        mCameraView.setId(R.id.camera_view);
        mRoot.addView(mCameraView);
        // Runs the posts made while attaching; the probe is put in place only after them.
        shadowOf(Looper.getMainLooper()).idle();
        // Reachable because this class shares CameraView's package.
        mCameraView.mFrameRender = mRenderer;
        mCameraView.addLivestreamListener(new CameraView.LiveStreamListener() {
            public void onStart() {}
            public void onSuccess() {}
            public void onFailure(int code) {
                mFailures.add(code);
            }
            public void onFinish() {}
        });
    }

    @Test
    public void connectFailuresRetryThriceThenTheUrlViewTipsByCode() {
        StreamUrlView urlView = new StreamUrlView(mActivity);
        mRoot.addView(urlView);
        TextView tip = urlView.findViewById(R.id.tv_stream_dlg_error_tip);
        // Three URL codes and one generic code; each round fails every connect with that code and
        // expects the matching tip.
        int[] codes = {-22, -23, -24, -1};
        String[] tips = {"Invalid URL", "Invalid URL", "Invalid URL", "Connect to server failure, please try again."};
        for (int i = 0; i < codes.length; i++) {
            mRenderer.mConnectFailure = codes[i];
            // The URL view's start button reaches the publish path; idling the looper lets the
            // retries and the tip finish before the checks.
            urlView.findViewById(R.id.btn_live_start).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The first try and three retries, each round: the count starts again after a report.
            assertEquals(4 * (i + 1), mRenderer.mPublishes);
            assertEquals(View.VISIBLE, tip.getVisibility());
            assertEquals(tips[i], tip.getText().toString());
        }
        // One report per round, not one per retry: 4 rounds give 4 codes against 16 publishes.
        assertEquals(Arrays.asList(-22, -23, -24, -1), mFailures);
    }

    @Test
    public void recordingStartsAfterAConnectEvenWhenAListenerGoesAwayMeanwhile() {
        // As the URL view does when it is removed on success (there from the main thread).
        mCameraView.addLivestreamListener(new CameraView.LiveStreamListener() {
            public void onStart() {}
            public void onSuccess() {
                mCameraView.removeLivestreamListener(this);
            }
            public void onFailure(int code) {}
            public void onFinish() {}
        });
        // Publishes first; recording waits for the connect, so mRecords is still 0 here.
        mCameraView.startRecord();
        // The second listener removes itself while the success is being delivered; the record must
        // still start exactly once.
        mRenderer.mListener.onConnectSucc();
        assertEquals(1, mRenderer.mRecords);
    }

    @Test
    public void pushErrorsRetryUntilTheLastThreeOfFourFallWithin60s() {
        // One publish so far.
        mCameraView.startRecord();
        APVideoRecordRsp error = new APVideoRecordRsp();
        error.mRspCode = -1;
        // Each of the first three errors leads to a republish: 1 + 3 = 4, and nothing is reported
        // yet.
        for (int i = 0; i < 3; i++) {
            mRenderer.mListener.onError(error);
        }
        assertEquals(4, mRenderer.mPublishes);
        assertEquals(Collections.emptyList(), mFailures);
        // With four errors the last three now fall within 60 s, so -1 is reported and no fifth
        // publish happens.
        mRenderer.mListener.onError(error);
        assertEquals(4, mRenderer.mPublishes);
        assertEquals(Collections.singletonList(-1), mFailures);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pushErrorsSpreadOverMoreThan60sKeepRetrying() throws Exception {
        mCameraView.startRecord();
        // Three earlier errors, the latest two 61 s and 30 s ago: the clock can't be moved, so
        // their times are put where CameraView keeps them.
        Field times = CameraView.class.getDeclaredField("mErrorTs");
        times.setAccessible(true);
        long now = System.currentTimeMillis();
        ((List<Long>) times.get(mCameraView)).addAll(Arrays.asList(now - 100_000, now - 61_000, now - 30_000));
        APVideoRecordRsp error = new APVideoRecordRsp();
        mRenderer.mListener.onError(error);
        // One publish from startRecord plus one retry.
        assertEquals(2, mRenderer.mPublishes);
        assertEquals(Collections.emptyList(), mFailures);
    }

    @Test
    public void fpsRangeSpanning20WinsElseTheSecondElseTheFirstOfThoseUpTo30() throws Exception {
        // Registers camera 0 as a back camera at 90 degrees so openCamera finds its info.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The parameters camera 0 keeps between opens.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_AUTO);
        // Values are thousandths of fps. Here 30000..30000 and 15000..30000 stay at most 30 fps,
        // 7000..60000 does not, and only 15000..30000 contains 20000, so it wins.
        assertArrayEquals(new int[]{15000, 30000}, openWithFpsRanges(parameters, "(30000,30000),(7000,60000),(15000,30000)"));
        // All three stay at most 30 fps and none contains 20000; 24000..24000 is expected.
        assertArrayEquals(new int[]{24000, 24000}, openWithFpsRanges(parameters, "(15000,15000),(30000,30000),(24000,24000)"));
        // Only 30000..30000 stays at most 30 fps, so it is taken.
        assertArrayEquals(new int[]{30000, 30000}, openWithFpsRanges(parameters, "(7000,60000),(30000,30000)"));
    }

    @Test
    public void aCameraWhoseSetupFailsIsLetGo() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_AUTO);
        // No range up to 30 fps: the setup after the open fails.
        parameters.set("preview-fps-range-values", "(7000,60000)");
        CountDownLatch failed = new CountDownLatch(1);
        mCameraView.setCameraListener(new CameraListener() {
            public void onSuccess(CameraRsp result) {}
            public void onError(CameraRsp result) {
                failed.countDown();
            }
        });
        // The open finishes off the test thread, so the result arrives through the listener's
        // onError.
        mCameraView.openCamera(null);
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        // After the failure the view keeps no camera.
        assertNull(mCameraView.getCamera());
    }

    @Test
    public void aFragmentsPermissionAnswerReachesItsActivity() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        mCameraView.setActivityOrFragment(new WeakReference<Object>(fragment));
        String[] camera = {Manifest.permission.CAMERA};
        // Request code 2 for CAMERA, granted and then denied; the denial must finish the
        // fragment's host activity, reached through the weak reference.
        mCameraView.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        mCameraView.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(host.isFinishing());
    }

    /**
     * Replaces the fps range list in camera 0's shared parameters, opens the camera, waits for the
     * renderer to receive it, and returns the range the view set.
     */
    private int[] openWithFpsRanges(Camera.Parameters parameters, String ranges) throws InterruptedException {
        parameters.set("preview-fps-range-values", ranges);
        mRenderer.mAttached = new CountDownLatch(1);
        mCameraView.openCamera(null);
        assertTrue(mRenderer.mAttached.await(5, TimeUnit.SECONDS));
        int[] range = new int[2];
        mCameraView.getCamera().getParameters().getPreviewFpsRange(range);
        return range;
    }
}
