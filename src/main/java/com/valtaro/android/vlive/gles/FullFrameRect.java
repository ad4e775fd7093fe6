package com.valtaro.android.vlive.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport, or over a given quad, with one Texture2dProgram.
 */
public class FullFrameRect {
    // Bottom-left, bottom-right, top-left, top-right, the same order callers give their quads in.
    private static final float[] FULL_RECTANGLE_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer mVertexBuffer = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
    private final FloatBuffer mTexBuffer = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * With doEglCleanup false the context is assumed gone, so only the reference is dropped.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    /**
     * Uploads the bitmap into a new GL_TEXTURE_2D texture, whatever this rect's program is. Bitmap
     * row 0 lands at texture t = 0.
     */
    public int createImageTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkGlError("createImageTexture");
        return textures[0];
    }

    public void freeTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        drawFrame(textureId, texMatrix, GlUtil.IDENTITY_MATRIX);
    }

    public void drawFrame(int textureId, float[] texMatrix, float[] mvpMatrix) {
        mProgram.draw(mvpMatrix, mVertexBuffer, 4, texMatrix, mTexBuffer, textureId);
    }

    /**
     * Draws the whole texture into the given quad, whose vertices are in normalized device
     * coordinates.
     */
    public void drawFrame(int textureId, float[] texMatrix, FloatBuffer vertexBuffer, int vertexCount) {
        mProgram.draw(GlUtil.IDENTITY_MATRIX, vertexBuffer, vertexCount, texMatrix, mTexBuffer, textureId);
    }

    /**
     * Fills the viewport keeping the video's aspect ratio, cutting equal parts off both sides of
     * the longer dimension. Example: 1280x720 video in a 720x1280 display keeps the middle 0.316
     * of the width.
     */
    public void drawCroppedFrame(int textureId, float[] texMatrix, int videoWidth, int videoHeight,
                                 int displayWidth, int displayHeight) {
        float videoRatio = (float) videoWidth / videoHeight;
        float displayRatio = (float) displayWidth / displayHeight;
        float sx = 1f;
        float sy = 1f;
        if (videoRatio > displayRatio) {
            sx = displayRatio / videoRatio;
        } else {
            sy = videoRatio / displayRatio;
        }
        float x0 = (1f - sx) / 2;
        float y0 = (1f - sy) / 2;
        FloatBuffer texBuffer = GlUtil.createFloatBuffer(
                new float[]{x0, y0, x0 + sx, y0, x0, y0 + sy, x0 + sx, y0 + sy});
        mProgram.draw(GlUtil.IDENTITY_MATRIX, mVertexBuffer, 4, texMatrix, texBuffer, textureId);
    }
}
