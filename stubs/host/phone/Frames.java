// Stand-in for the frame clock of a camera sensor or a video decoder: while its producer has a
// SurfaceTexture to fill, that texture's OnFrameAvailableListener is told of a new frame about
// 30 times a second, timed on the main looper.
package phone;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.function.Supplier;

final class Frames implements Runnable {
    private static final long FRAME_MS = 33;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Supplier<SurfaceTexture> mTarget;

    /** @param target the texture to fill now, or null while no frames come */
    Frames(Supplier<SurfaceTexture> target) {
        mTarget = target;
    }

    /** (Re)starts the frames; they stop by themselves once the target is null. */
    void start() {
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, FRAME_MS);
    }

    @Override
    public void run() {
        SurfaceTexture texture = mTarget.get();
        if (texture != null) {
            // What the native side of SurfaceTexture calls when a buffer is queued to it.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            mHandler.postDelayed(this, FRAME_MS);
        }
    }
}
