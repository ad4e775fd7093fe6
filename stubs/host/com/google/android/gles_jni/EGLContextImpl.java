// Stand-in for the phone's EGL10 context (the device's driver): Android's own one makes a GL
// binding through native code that can't load here. It stands with EGLImpl, which see.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
