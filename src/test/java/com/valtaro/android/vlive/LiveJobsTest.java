/*
 * Robolectric tests drive the live screen through taps, popups, permission answers and activity
 * results. They check what ends up in the views, SharedPreferences, FrameRenderer and the loopback
 * servers from Jobs. Stickers come from a served PNG of one color and a video URL. Each
 * asynchronous effect is awaited with mJobs.waitFor, because the camera, the downloads, the
 * renderer and the RTMP stream finish on other threads.
 */
package com.valtaro.android.vlive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.valtaro.android.vlive.activity.LauncherActivity;
import com.valtaro.android.vlive.activity.LiveMainActivity;
import com.valtaro.android.vlive.cloud.AppCloudConfig;
import com.valtaro.android.vlive.cloud.CloudConfig;
import com.valtaro.android.vlive.encode.SessionConfig;
import com.valtaro.android.vlive.render.FrameRenderer;
import com.valtaro.android.vlive.utils.PreferenceUtils;
import com.valtaro.android.vlive.widget.CameraView;
import com.valtaro.android.vlive.widget.KaloVideoView;
import com.valtaro.android.vlive.widget.StreamUrlView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the live screen, each from the user's taps to what the screen, settings or server hold. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Jobs.App.class, qualifiers = "w360dp-h780dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveJobsTest {
    /**
     * The fill of the served PNG; shows compares a cell's pixel (0, 0) with it, so a cell showing
     * anything else fails.
     */
    private static final int STICKER_COLOR = 0xFF2E7D32;

    @Rule
    public final Jobs mJobs = new Jobs();

    @Test
    public void theLauncherGoesOnToTheLiveScreenWithTheCrashHandlerInstalled() {
        LauncherActivity launcher = mJobs.open(LauncherActivity.class);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LiveMainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself after starting the live screen.
        assertTrue(launcher.isFinishing());
        // Jobs.App installed its own handler first, so this holds only if the app set CrashHandler
        // as the default after it.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void onceTheCameraIsAllowedTheFrontPreviewRunsThroughTheRenderer() {
        LiveMainActivity live = openAndAnswerCamera(PackageManager.PERMISSION_GRANTED);
        mJobs.waitForFrame();
        CameraView camera = live.findViewById(R.id.camera_view);
        // The front camera is the one opened by default.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, camera.getCameraFacing());
        assertTrue(shadowOf(camera.getCamera()).isPreviewing());
    }

    @Test
    public void refusingTheCameraClosesTheLiveScreen() {
        LiveMainActivity live = openAndAnswerCamera(PackageManager.PERMISSION_DENIED);
        assertTrue(live.isFinishing());
        // No camera was ever opened when permission was refused.
        assertNull(((CameraView) live.findViewById(R.id.camera_view)).getCamera());
    }

    private LiveMainActivity openAndAnswerCamera(int answer) {
        // Denying first makes the screen ask for the camera, so the request checked below exists.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LiveMainActivity live = mJobs.open(LiveMainActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(live).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The shadow's permission state is made to match the answer before the result is
            // delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // Delivers the answer straight to the screen's callback, as the system would after the
        // dialog.
        live.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
        return live;
    }

    @Test
    public void aBeautySliderReachesTheRendererAndIsSavedWhenTheWindowCloses() {
        LiveMainActivity live = mJobs.openWithPreview();
        live.findViewById(R.id.btn_live_beautify).performClick();
        View window = Jobs.popup();
        // Child 1 of a BeautifyProgressBar is its SeekBar, after the title label.
        SeekBar smoothness = (SeekBar) ((ViewGroup) window.findViewById(R.id.beautify_progressbar_smoothness)).getChildAt(1);
        // One key press moves a slider of 100 by 5.
        float expected = (smoothness.getProgress() + 5) / 100f;
        smoothness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The comparison is exact, so the renderer must hold progress / 100f: a progress of 50
        // gives 55 / 100f = 0.55f.
        mJobs.waitFor("the smoothness in the renderer", () -> expected
                == (float) ReflectionHelpers.getField(FrameRenderer.getInstance().mBeautyFilter, "mSmoothness"));
        window.findViewById(R.id.btn_pop_close).performClick();
        // The -1 default fails the check when nothing was saved; a delta of 0 requires the exact
        // float.
        assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(live).getFloat("smoothness", -1), 0);
    }

    @Test
    public void stickersOfTheConfigAndFromThePickerGoOverThePictureAndIntoTheStream() throws Exception {
        ByteArrayOutputStream png = stickerPng();
        List<String> asked = new CopyOnWriteArrayList<>();
        String server = mJobs.http(png.toByteArray(), asked);
        // Setting the config before opening means the sticker window lists these three URLs under
        // English.
        AppCloudConfig.getInstance().setConfig(JSON.parseObject("{\"stickers\":{\"English\":[\""
                + server + "/1.png\",\"" + server + "/2.png\",\"" + server + "/3.mp4\"]}}", CloudConfig.class));
        // As a phone does with the manifest's providers, which Robolectric doesn't start.
        LiveMainActivity live = mJobs.openWithPreview();
        ViewGroup overPicture = live.findViewById(R.id.live_sticker_container);

        live.findViewById(R.id.btn_live_sticker).performClick();
        RecyclerView grid = Jobs.popup().findViewById(R.id.sticker_recylerView);
        // Three cells: two images showing the served color, and a video cell that has started
        // playing.
        mJobs.waitFor("the stickers shown", () -> grid.getChildCount() == 3 && shows(grid.getChildAt(0))
                && shows(grid.getChildAt(1)) && ((KaloVideoView) grid.getChildAt(2)).isPlaying());
        // A sorted copy, because the three downloads can finish in any order.
        List<String> paths = new ArrayList<>(asked);
        paths.sort(null);
        assertEquals(Arrays.asList("/1.png", "/2.png", "/3.mp4"), paths);
        // Tapping the second image adds one view over the picture and one sticker to the renderer.
        grid.getChildAt(1).findViewById(R.id.sticker_image).performClick();
        mJobs.waitFor("the image over the picture", () -> overPicture.getChildCount() == 1
                && FrameRenderer.getInstance().getStickerCount() == 1);

        live.findViewById(R.id.btn_live_sticker).performClick();
        RecyclerView again = Jobs.popup().findViewById(R.id.sticker_recylerView);
        // The window is built anew on each open, so its grid is awaited again.
        mJobs.waitFor("the clip playing", () -> again.getChildCount() == 3 && ((KaloVideoView) again.getChildAt(2)).isPlaying());
        // The video sticker is tapped on its cell itself.
        again.getChildAt(2).performClick();
        mJobs.waitFor("the clip over the picture", () -> overPicture.getChildCount() == 2
                && FrameRenderer.getInstance().getStickerCount() == 2);

        live.findViewById(R.id.btn_live_sticker).performClick();
        Jobs.popup().findViewById(R.id.iv_btn_sticker_upload).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(live).getNextStartedActivityForResult();
        // The picker is started for a result with request code 1001.
        assertEquals(1001, picker.requestCode);
        File file = new File(live.getCacheDir(), "upload.png");
        Files.write(file.toPath(), png.toByteArray());
        // The picker's result carries a file URI to the PNG written to the cache.
        shadowOf(live).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        mJobs.waitFor("the uploaded sticker", () -> overPicture.getChildCount() == 3
                && FrameRenderer.getInstance().getStickerCount() == 3);
    }

    @Test
    public void stickersAddedBeforeThePreviewCanBeRemovedAndLetTheRendererGo() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Camera permission is denied, so stickers are added while no preview has run.
        LiveMainActivity live = mJobs.open(LiveMainActivity.class);
        Bitmap picture = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        live.addStickBitmap(picture, 0);
        live.addStickBitmap(picture, 0);
        mJobs.waitFor("both stickers", () -> FrameRenderer.getInstance().getStickerCount() == 2);
        // The focused sticker's remove control; the other goes with the screen (Jobs.after
        // waits for the renderer's release).
        ViewGroup overPicture = live.findViewById(R.id.live_sticker_container);
        ((ViewGroup) overPicture.getChildAt(1)).getChildAt(1).performClick();
        // Child 1 of a MyStickerView is its remove control, after the main view. The count shows
        // the renderer dropped the removed sticker too.
        mJobs.waitFor("one sticker left", () -> FrameRenderer.getInstance().getStickerCount() == 1);
    }

    @Test
    public void aLanguagePickedAfterAnEmptyOneFillsTheGridAndATapBeforeItsImageCameStillAddsIt() throws Exception {
        // Each request's handler blocks in asked.add, which Jobs.http calls before responding. The
        // image therefore cannot arrive until countDown below.
        CountDownLatch answer = new CountDownLatch(1);
        // The server answers only once the test lets it.
        List<String> asked = new CopyOnWriteArrayList<String>() {
            @Override
            public boolean add(String path) {
                try {
                    answer.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.add(path);
            }
        };
        String server = mJobs.http(stickerPng().toByteArray(), asked);
        CloudConfig config = JSON.parseObject("{\"stickers\":{\"English\":[],\"French\":[\"" + server + "/1.png\"]}}",
                CloudConfig.class);
        AppCloudConfig.getInstance().setConfig(config);
        // English is stored as the index of its key in the parsed map's order, so the window opens
        // on the empty language.
        PreferenceUtils.putInt("sticker_lang", new ArrayList<>(config.getStickers().keySet()).indexOf("English"));
        LiveMainActivity live = mJobs.openWithPreview();
        ViewGroup overPicture = live.findViewById(R.id.live_sticker_container);

        live.findViewById(R.id.btn_live_sticker).performClick();
        View window = Jobs.popup();
        window.findViewById(R.id.sticker_language_btn).performClick();
        ViewGroup languages = window.findViewById(R.id.lang_radioGroup);
        // Language buttons are found by their text.
        for (int i = 0; i < languages.getChildCount(); i++) {
            if ("French".equals(((TextView) languages.getChildAt(i)).getText().toString())) {
                languages.getChildAt(i).performClick();
            }
        }
        RecyclerView grid = window.findViewById(R.id.sticker_recylerView);
        // The cell is there before its image, since the server is still held.
        mJobs.waitFor("the French sticker", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.sticker_image).performClick();
        // The window is gone: a load that nothing holds strongly is collected here.
        for (int i = 0; i < 3; i++) {
            System.gc();
            mJobs.waitFor("a moment", () -> true);
        }
        // Lets the held request answer, after the window and its grid are gone.
        answer.countDown();
        mJobs.waitFor("the sticker over the picture", () -> overPicture.getChildCount() == 1
                && FrameRenderer.getInstance().getStickerCount() == 1);
    }

    private static ByteArrayOutputStream stickerPng() {
        Bitmap picture = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(STICKER_COLOR);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the result.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png;
    }

    private static boolean shows(View cell) {
        Drawable drawable = ((ImageView) cell.findViewById(R.id.sticker_image)).getDrawable();
        return drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) == STICKER_COLOR;
    }

    @Test
    public void aLiveAt1080pStreamsAudioAndVideoUntilTheUserEndsIt() throws Exception {
        Jobs.RtmpServer server = mJobs.rtmp();
        LiveMainActivity live = mJobs.openWithPreview();
        live.findViewById(R.id.btn_live_clarify).performClick();
        Jobs.popup().findViewById(R.id.clarify_1080p_btn).performClick();
        // The 1080p choice is saved as video_clarify 2.
        assertEquals(2, PreferenceUtils.getInt("video_clarify", -1));

        EditText url = live.findViewById(R.id.input_url_edittext);
        EditText key = live.findViewById(R.id.input_key_edittext);
        TextView tip = live.findViewById(R.id.tv_stream_dlg_error_tip);
        // Changing only the scheme triggers the URL check, which must show "Invalid URL".
        url.setText(server.url().replace("rtmp:", "ftp:"));
        key.setText("job7");
        live.findViewById(R.id.btn_live_start).performClick();
        mJobs.waitFor("the tip", () -> tip.isShown() && tip.getText().toString().equals("Invalid URL"));

        url.setText(server.url());
        live.findViewById(R.id.btn_live_start).performClick();
        // More than 10 audio and 10 video messages must reach the server, and the URL input view
        // must be gone from the screen.
        mJobs.waitFor("audio and video at the server", () -> server.mAudio.get() > 10 && server.mVideo.get() > 10
                && live.findViewById(R.id.stream_url_view) == null);
        View panel = live.findViewById(R.id.live_top_panel);
        assertTrue(panel.isShown());
        assertEquals("Live", ((TextView) live.findViewById(R.id.top_live_status_tv)).getText().toString());
        // The size parsed from the SPS of the sequence header the server received is a portrait
        // 1080 × 1920.
        assertArrayEquals(new int[]{1080, 1920}, server.videoSize());
        SessionConfig session = ReflectionHelpers.getField(FrameRenderer.getInstance(), "mSessionConfig");
        // 2621440 is 2560 × 1024.
        assertEquals(2621440, session.getVideoBitrate());
        View settings = live.findViewById(R.id.live_bottom_panel);
        live.findViewById(R.id.top_live_settings_btn).performClick();
        assertTrue(settings.isShown());
        live.findViewById(R.id.top_live_done_btn).performClick();
        assertFalse(settings.isShown());

        live.findViewById(R.id.top_live_close_btn).performClick();
        // Closing asks for confirmation in a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.live_exit_yes_btn).performClick();
        // The stream ends with deleteStream at the server, and the top panel hides.
        mJobs.waitFor("the end of the stream", () -> server.mDeleted && !panel.isShown());
        ViewGroup root = live.findViewById(R.id.live_root_layout);
        // A StreamUrlView comes back as the root's last child.
        View again = root.getChildAt(root.getChildCount() - 1);
        assertTrue(again instanceof StreamUrlView);
        assertTrue(settings.isShown());
        // The new view is filled with the URL and key of the live that just ended.
        assertEquals(server.url(), ((EditText) again.findViewById(R.id.input_url_edittext)).getText().toString());
        assertEquals("job7", ((EditText) again.findViewById(R.id.input_key_edittext)).getText().toString());
        // The quality reported for the session is "2", the saved 1080p choice.
        assertTrue(mJobs.event("custom", "live_session_info").getString("args").contains("\"quality\":\"2\""));
    }
}
