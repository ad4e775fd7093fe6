/*
 * Checks that a GLVideoView, built as FgGLVideoView, takes pause and resume before any attach, and
 * that a detach and re-attach made while its play thread is busy still leave it with a player. The
 * play thread is held by posting a blocking task to the view's private mHandler; posts made after
 * it run only once that task returns, in order.
 */
package com.valtaro.android.vlive.widget;

import android.app.Activity;
import android.os.Handler;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The video sticker's view: its play thread and player across attaches. */
@RunWith(RobolectricTestRunner.class)
public class GLVideoViewTest {
    private FrameLayout mRoot;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mRoot = new FrameLayout(activity);
        activity.setContentView(mRoot);
    }

    @Test
    public void pauseAndResumeBeforeTheFirstAttach() {
        GLVideoView view = new FgGLVideoView(mRoot.getContext());
        view.pause();
        view.resume();
    }

    @Test
    public void aViewAttachedAgainBeforeItsReleaseRunsKeepsItsPlayerAndThread() throws Exception {
        GLVideoView view = new FgGLVideoView(mRoot.getContext());
        mRoot.addView(view);
        // The play thread is busy while the view is detached and attached again.
        Handler thread = ReflectionHelpers.getField(view, "mHandler");
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the play thread until busy is counted down, so the detach and re-attach work
        // queues behind it.
        thread.post(() -> await(busy));
        mRoot.removeView(view);
        mRoot.addView(view);
        CountDownLatch done = new CountDownLatch(1);
        // Runs after everything queued before it, so once done fires, the detach and attach work
        // has run.
        thread.post(done::countDown);
        busy.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotNull(view.getPlayer());
        mRoot.removeView(view);
    }

    /**
     * Also used by KaloVideoViewTest; gives up after 30 s and ignores interruption, so a held
     * thread is always let go.
     */
    static void await(CountDownLatch latch) {
        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
