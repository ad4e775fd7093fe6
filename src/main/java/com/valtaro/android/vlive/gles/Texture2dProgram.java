package com.valtaro.android.vlive.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * GL program drawing a textured quad: a 2D or external (camera/decoder) texture, optionally with
 * green-screen pixels made transparent.
 */
public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT, TEXTURE_EXT_GREEN_MATTING, TEXTURE_2D_GREEN_MATTING
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String EXT_HEADER = "#extension GL_OES_EGL_image_external : require\n";

    private static final String PLAIN_BODY =
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // The key is how far green rises above both red and blue: 0 or less for skin, grey and white,
    // about 0.5 and more for a lit green screen. Alpha falls from 1 to 0 between 0.15 and 0.3.
    private static final String GREEN_MATTING_BODY =
            "void main() {\n" +
            "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
            "    float key = c.g - max(c.r, c.b);\n" +
            "    gl_FragColor = vec4(c.rgb, c.a * (1.0 - smoothstep(0.15, 0.3, key)));\n" +
            "}\n";

    private final int mTextureTarget;
    private int mProgramHandle;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    public Texture2dProgram(ProgramType programType) {
        boolean ext = programType == ProgramType.TEXTURE_EXT || programType == ProgramType.TEXTURE_EXT_GREEN_MATTING;
        boolean green = programType == ProgramType.TEXTURE_EXT_GREEN_MATTING
                || programType == ProgramType.TEXTURE_2D_GREEN_MATTING;
        mTextureTarget = ext ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        String fragmentShader = (ext ? EXT_HEADER : "")
                + "precision mediump float;\n"
                + "varying vec2 vTextureCoord;\n"
                + "uniform " + (ext ? "samplerExternalOES" : "sampler2D") + " sTexture;\n"
                + (green ? GREEN_MATTING_BODY : PLAIN_BODY);

        mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program " + programType);
        }
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
    }

    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /**
     * A new texture of this program's target (external for the EXT types), linear and clamped.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        GLES20.glBindTexture(mTextureTarget, textures[0]);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        return textures[0];
    }

    /**
     * Draws vertexCount 2D vertices as a triangle strip, sampling textureId at the texture
     * coordinates transformed by texMatrix.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, float[] texMatrix,
                     FloatBuffer texBuffer, int textureId) {
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
