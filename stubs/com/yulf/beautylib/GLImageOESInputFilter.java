/*
 * Stand-in for com.yulf.beautylib.GLImageOESInputFilter (a GL beauty filter library not served on
 * Maven Central): reads the camera's external OES texture through its transform matrix.
 */
package com.yulf.beautylib;

import android.content.Context;
import android.opengl.GLES11Ext;

public class GLImageOESInputFilter extends GLImageFilter {
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 textureCoordinate;\n"
                    + "uniform samplerExternalOES inputTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(inputTexture, textureCoordinate);\n"
                    + "}\n";

    public GLImageOESInputFilter(Context context) {
        super(context, VERTEX_SHADER, FRAGMENT_SHADER);
        mTextureType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /** The SurfaceTexture's transform, applied to the texture coordinates. */
    public void setTextureTransformMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, mTexMatrix, 0, 16);
    }
}
