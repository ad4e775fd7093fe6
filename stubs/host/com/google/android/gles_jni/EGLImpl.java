// Stand-in for the phone's EGL10 implementation (the device's driver), which Android's
// EGLContext.getEGL() creates. Robolectric shadows EGL14 but loads javax.microedition.khronos
// outside its sandbox, so no shadow can reach EGL10: this class, on the test class path before
// android-all, takes its place. Like Robolectric's EGL14, it hands out plain display, config,
// context and surface objects, and every call succeeds; nothing is drawn.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private final EGLDisplay mDisplay = new EGLDisplay() { };
    /**
     * Kept per stub instance, not per thread as EGL's current context is, and only eglMakeCurrent
     * changes them.
     */
    private EGLContext mCurrentContext = EGL_NO_CONTEXT;
    private EGLSurface mCurrentSurface = EGL_NO_SURFACE;

    /**
     * Ignores attribs and always yields one new config, setting num to 1 even when configs is
     * null; Android's EGL10 returns only the matching configs and their count.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] num) {
        if (configs != null && size > 0) {
            configs[0] = new EGLConfig() { };
        }
        num[0] = 1;
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return true; }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shared, int[] attribs) {
        return new EGLContextImpl(1);
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new EGLSurface() { };
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        return new EGLSurface() { };
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return new EGLSurface() { };
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] num) {
        return eglChooseConfig(display, null, configs, size, num);
    }

    public EGLContext eglGetCurrentContext() { return mCurrentContext; }

    public EGLDisplay eglGetCurrentDisplay() { return mDisplay; }

    public EGLSurface eglGetCurrentSurface(int readdraw) { return mCurrentSurface; }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return mDisplay; }

    /**
     * Fixed at EGL_SUCCESS, where Android's EGL10 reports the thread's last error.
     */
    public int eglGetError() { return EGL_SUCCESS; }

    public boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        mCurrentSurface = draw;
        mCurrentContext = context;
        return true;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public String eglQueryString(EGLDisplay display, int name) { return ""; }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public boolean eglReleaseThread() { return true; }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }

    public boolean eglTerminate(EGLDisplay display) { return true; }

    public boolean eglWaitGL() { return true; }

    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
