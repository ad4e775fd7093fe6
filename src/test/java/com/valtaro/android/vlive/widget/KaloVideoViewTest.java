/*
 * Drives KaloVideoView under Robolectric with native graphics, with GLUtils.texImage2D shadowed to
 * record each bitmap uploaded, so the tests can see what the view drew and in what order. A test
 * clip is an empty file plus a JPEG thumbnail written to external files under the MD5 of the clip
 * path, where the view looks for thumbnails. The Jobs rule waits for conditions reached on the
 * play thread, and holdPlayThread blocks that thread so detach and attach can be queued in a
 * chosen order.
 */
package com.valtaro.android.vlive.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.valtaro.android.vlive.Jobs;
import com.valtaro.android.vlive.utils.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The sticker window's video cell: what it draws, and its play thread across attaches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KaloVideoViewTest.GLUtilsProbe.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KaloVideoViewTest {
    /** Keeps the bitmaps handed to GL as textures, in order. */
    @Implements(GLUtils.class)
    public static class GLUtilsProbe {
        /**
         * Filled on the view's thread and read on the test thread, hence a copy-on-write list;
         * setUp clears it before each test.
         */
        static final List<Bitmap> sTextures = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Keeps the bitmap and uploads nothing.
            sTextures.add(bitmap);
        }
    }

    @Rule
    public final Jobs mJobs = new Jobs();
    private FrameLayout mRoot;

    @Before
    public void setUp() {
        Activity activity = mJobs.open(Activity.class);
        mRoot = new FrameLayout(activity);
        activity.setContentView(mRoot);
        GLUtilsProbe.sTextures.clear();
    }

    @Test
    public void pauseAndResumeBeforeTheFirstAttach() {
        KaloVideoView view = new KaloVideoView(mRoot.getContext());
        view.pause();
        view.resume();
    }

    @Test
    public void theCallersBitmapAndTheNewVideosThumbnailAreDrawn() throws IOException {
        KaloVideoView view = playing(clip("a", 4));
        // Drops what clip a's start drew, so only the next two uploads count.
        GLUtilsProbe.sTextures.clear();
        Bitmap own = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        view.drawBitmap(own);
        // Clip b's thumbnail is 6 x 6, so its upload can be told apart from the 3 x 3 bitmap.
        view.setVideoId(clip("b", 6));
        view.drawThumbnail();
        mJobs.waitFor("two pictures drawn", () -> GLUtilsProbe.sTextures.size() == 2);
        assertSame(own, GLUtilsProbe.sTextures.get(0));
        // The second upload is clip b's thumbnail, not clip a's 4 x 4 one.
        assertEquals(6, GLUtilsProbe.sTextures.get(1).getWidth());
    }

    @Test
    public void aViewDetachedWhileAThumbnailWaitsIsReleased() throws IOException {
        KaloVideoView view = playing(clip("a", 4));
        // The thumbnail request and the detach both queue behind the blocked task.
        CountDownLatch busy = holdPlayThread(view);
        view.drawThumbnail();
        mRoot.removeView(view);
        busy.countDown();
        // Once the hold ends the queued work must still release the player, though the thumbnail
        // came first.
        mJobs.waitFor("the player released", () -> !view.isPlaying());
    }

    @Test
    public void aViewAttachedAgainBeforeItsReleaseRunsPlaysWithAFreshThumbnail() throws IOException {
        KaloVideoView view = playing(clip("a", 4));
        CountDownLatch busy = holdPlayThread(view);
        mRoot.removeView(view);
        mRoot.addView(view, 64, 64);
        // The surface is back, and the view asks to draw and play, before the detach is handled.
        shadowOf(Looper.getMainLooper()).idle();
        // Only what is drawn after the hold ends must count.
        GLUtilsProbe.sTextures.clear();
        busy.countDown();
        mJobs.waitFor("the clip playing again", () -> view.isPlaying() && !GLUtilsProbe.sTextures.isEmpty());
        // The picture drawn after re-attaching must not be a bitmap the release recycled.
        assertFalse(GLUtilsProbe.sTextures.get(0).isRecycled());
    }

    /** A clip file, and its thumbnail (side x side) where the view keeps thumbnails. */
    private String clip(String name, int side) throws IOException {
        File clip = new File(mRoot.getContext().getCacheDir(), name + ".mp4");
        // An empty file is enough: the helper uses only its path, to name the thumbnail.
        new FileOutputStream(clip).close();
        File thumb = new File(mRoot.getContext().getExternalFilesDir(null), FileUtils.md5(clip.getPath()));
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            // Quality 100 JPEG; side becomes the decoded width the tests check.
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return clip.getPath();
    }

    private KaloVideoView playing(String clip) {
        KaloVideoView view = new KaloVideoView(mRoot.getContext());
        view.setVideoId(clip);
        mRoot.addView(view, 64, 64);
        // Blocks until the view reports playing, which happens on its play thread.
        mJobs.waitFor("the clip playing", view::isPlaying);
        return view;
    }

    private static CountDownLatch holdPlayThread(KaloVideoView view) {
        CountDownLatch busy = new CountDownLatch(1);
        // Queues a task that blocks the view's play thread until the returned latch is counted
        // down.
        ReflectionHelpers.<Handler>getField(view, "mHandler").post(() -> GLVideoViewTest.await(busy));
        return busy;
    }
}
