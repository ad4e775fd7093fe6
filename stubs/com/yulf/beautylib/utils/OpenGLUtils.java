/*
 * Stand-in for com.yulf.beautylib.utils.OpenGLUtils (a GL beauty filter library not served on
 * Maven Central).
 */
package com.yulf.beautylib.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OpenGLUtils {

    /** Wraps the coordinates in a direct, native-order buffer that GL can read. */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }
}
