/*
 * Stand-in for com.yulf.beautylib.utils.TextureRotationUtils (a GL beauty filter library not
 * served on Maven Central).
 */
package com.yulf.beautylib.utils;

public class TextureRotationUtils {

    /** A full-screen quad as a triangle strip, x and y per vertex. */
    public static final float[] CubeVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /** Texture coordinates matching CubeVertices. */
    public static final float[] TextureVertices = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
}
