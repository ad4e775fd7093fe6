/*
 * Stand-in for com.yulf.beautylib.beauty.GLImageBeautyFilter (a GL beauty filter library not
 * served on Maven Central): an edge-keeping blur for smoothing and a screen blend for whitening,
 * both mixed in by the BeautyParam.
 */
package com.yulf.beautylib.beauty;

import android.content.Context;
import android.opengl.GLES20;

import com.yulf.beautylib.GLImageFilter;
import com.yulf.beautylib.bean.BeautyParam;

public class GLImageBeautyFilter extends GLImageFilter {
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 textureCoordinate;\n"
                    + "uniform sampler2D inputTexture;\n"
                    + "uniform vec2 texelSize;\n"
                    + "uniform float smoothness;\n"
                    + "uniform float whitening;\n"
                    + "void main() {\n"
                    + "    vec4 center = texture2D(inputTexture, textureCoordinate);\n"
                    + "    vec3 sum = vec3(0.0);\n"
                    + "    float total = 0.0;\n"
                    + "    for (int x = -2; x <= 2; x++) {\n"
                    + "        for (int y = -2; y <= 2; y++) {\n"
                    + "            vec2 offset = vec2(float(x), float(y)) * texelSize * 2.0;\n"
                    + "            vec3 color = texture2D(inputTexture, textureCoordinate + offset).rgb;\n"
                    // neighbours of a different colour weigh less, so edges stay sharp
                    + "            float weight = 1.0 - clamp(distance(color, center.rgb) * 4.0, 0.0, 1.0);\n"
                    + "            sum += color * weight;\n"
                    + "            total += weight;\n"
                    + "        }\n"
                    + "    }\n"
                    + "    vec3 smoothed = mix(center.rgb, sum / total, smoothness);\n"
                    + "    vec3 whitened = 1.0 - (1.0 - smoothed) * (1.0 - smoothed);\n"
                    + "    gl_FragColor = vec4(mix(smoothed, whitened, whitening), center.a);\n"
                    + "}\n";

    private final int mTexelSizeHandle;
    private final int mSmoothnessHandle;
    private final int mWhiteningHandle;
    private float mSmoothness;
    private float mWhitening;

    public GLImageBeautyFilter(Context context) {
        super(context, VERTEX_SHADER, FRAGMENT_SHADER);
        mTexelSizeHandle = GLES20.glGetUniformLocation(mProgram, "texelSize");
        mSmoothnessHandle = GLES20.glGetUniformLocation(mProgram, "smoothness");
        mWhiteningHandle = GLES20.glGetUniformLocation(mProgram, "whitening");
    }

    public void onBeauty(BeautyParam param) {
        mSmoothness = param.beautyIntensity;
        mWhitening = param.complexionIntensity;
    }

    @Override
    protected void onDrawBegin() {
        GLES20.glUniform2f(mTexelSizeHandle, 1.0f / Math.max(mImageWidth, 1), 1.0f / Math.max(mImageHeight, 1));
        GLES20.glUniform1f(mSmoothnessHandle, mSmoothness);
        GLES20.glUniform1f(mWhiteningHandle, mWhitening);
    }
}
