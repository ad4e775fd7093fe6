// Stand-in for the phone's EGL14 window surfaces, on Robolectric's EGL14: a frame swapped into a
// window surface made over a video encoder's input surface reaches that encoder.
package phone;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(EGL14.class)
public class Egl14Shadow extends ShadowEGL14 {
    // Robolectric's EGLSurfaces all have the same handle, so they are told apart by identity.
    private static final Map<EGLSurface, Object> sWindows = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                       int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
        sWindows.put(surface, window);
        return surface;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return sWindows.remove(surface) != null;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        MediaCodecShadow.frameSwapped(sWindows.get(surface));
        return true;
    }
}
