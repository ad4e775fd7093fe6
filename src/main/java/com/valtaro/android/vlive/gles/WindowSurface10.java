package com.valtaro.android.vlive.gles;

import android.graphics.SurfaceTexture;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL10 window surface of an EglCore10 over a SurfaceTexture.
 */
public class WindowSurface10 {
    private final EglCore10 mEglCore;
    private EGLSurface mEGLSurface;

    public WindowSurface10(EglCore10 eglCore, SurfaceTexture surfaceTexture) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surfaceTexture);
    }

    public void release() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL10.EGL_NO_SURFACE;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }
}
