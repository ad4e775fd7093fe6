/*
 * Helpers for the legacy android.hardware.Camera API: choosing a preview size and asking a camera
 * whether preview has started. The size search sorts the supported sizes by pixel count from
 * largest to smallest and drops those outside the 960x540 to 1920x1080 pixel range. It then takes
 * the first exact 16:9 size, falling back to the camera's current preview size.
 */
package com.valtaro.android.vlive.utils;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraUtils {
    private static final String  TAG               = "CameraUtils";
    /**
     * The bounds compare pixel counts, not sides, so 1440x1080 (1,555,200) is kept while 640x480
     * (307,200) is dropped.
     */
    private static final int     MIN_PREVIEW_PIXELS = 960 * 540;
    private static final int     MAX_PREVIEW_PIXELS = 1920 * 1080;

    //从相机支持的分辨率中计算出最适合的预览界面尺寸
    public static Point findBestPreviewSizeValue(Camera.Parameters parameters, Point screenResolution) {
        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
        // Without a supported-size list the current preview size is returned as is, and its
        // absence is an error.
        if (rawSupportedSizes == null) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            if (defaultSize == null) {
                throw new IllegalStateException("Parameters contained no preview size!");
            }
            return new Point(defaultSize.width, defaultSize.height);
        }

        // The copy is sorted and filtered, so the list held by the parameters is left unchanged.
        List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(rawSupportedSizes);

        //对分辨率进行排序
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            // Sorts by area in descending order, so the 16:9 search below picks the largest
            // in-range size.
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });
        StringBuilder previewSizesString = new StringBuilder();
        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
            previewSizesString.append(supportedPreviewSize.width).append('x').append(supportedPreviewSize.height).append(' ');
        }
        int screenWidth = screenResolution.x;
        //移除像素数小于960x540的分辨率
        Iterator<Camera.Size> it = supportedPreviewSizes.iterator();
        while (it.hasNext()) {
            Camera.Size supportedPreviewSize = it.next();
            int realWidth = supportedPreviewSize.width;
            int realHeight = supportedPreviewSize.height;
            if (realWidth * realHeight < MIN_PREVIEW_PIXELS) {
                it.remove();
                continue;
            }
            // 移除像素数大于1920x1080的分辨率
            if (realWidth * realHeight > MAX_PREVIEW_PIXELS) {
                it.remove();
            }
        }
        previewSizesString.delete(0, previewSizesString.length() - 1);
        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
            previewSizesString.append(supportedPreviewSize.width).append('x').append(supportedPreviewSize.height).append(' ');
        }


        Point bestSize = null;
        //查找第一个16:9比例的尺寸
        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
            // The exact ratio is tested by cross-multiplication without floating point: 1920x1080
            // gives 17280 on both sides, while 1280x768 gives 11520 against 12288 and is skipped.
            if (supportedPreviewSize.width * 9 == supportedPreviewSize.height * 16) {
                bestSize = new Point();
                bestSize.x = supportedPreviewSize.width;
                bestSize.y = supportedPreviewSize.height;
                break;
            }
        }

        // Reached when no in-range size is 16:9, which includes the case where the filter removed
        // every size.
        if (bestSize == null) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            if (defaultSize == null) {
                throw new IllegalStateException("Parameters contained no preview size!");
            }
            bestSize = new Point(defaultSize.width, defaultSize.height);
        }

        return bestSize;
    }


    //检验相机是否正在预览(是否执行了startPreview())
    public static boolean previewRunning(Camera camera) {
        // From API 27 on the check is skipped and preview is taken to be running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) return true;
        else {
            boolean res = true;
            try {
                // Below API 27 it calls the camera's declared previewEnabled method by reflection;
                // if that throws, the result stays true.
                Class cameraClass = camera.getClass();
                Method method = cameraClass.getDeclaredMethod("previewEnabled");
                res = (Boolean) method.invoke(camera);
            } catch (Exception e) {
            }
            return res;
        }
    }


}
