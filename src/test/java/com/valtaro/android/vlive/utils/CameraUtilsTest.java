/*
 * Checks how CameraUtils.findBestPreviewSizeValue picks a preview size from the
 * "preview-size-values" list of Robolectric camera parameters, for a 720x1560 screen point. setUp
 * sets the current preview size to 800x600, and the tests expect that size back when no listed
 * size qualifies or the list is absent. best() writes or removes the list before each call, so
 * every test starts from the same parameters.
 */
package com.valtaro.android.vlive.utils;

import android.graphics.Point;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
    private Camera.Parameters mParameters;

    @Before
    public void setUp() {
        mParameters = Camera.open(0).getParameters();
        mParameters.setPreviewSize(800, 600);
    }

    private Point best(String sizes) {
        if (sizes == null) {
            // Removing the key leaves the parameters with no supported list at all, the case the
            // third test covers.
            mParameters.remove("preview-size-values");
        } else {
            mParameters.set("preview-size-values", sizes);
        }
        return CameraUtils.findBestPreviewSizeValue(mParameters, new Point(720, 1560));
    }

    @Test
    public void largest16by9UpTo1920x1080Wins() {
        // Larger 16:9 sizes are dropped; the list is not in order.
        assertEquals(new Point(1920, 1080), best("1280x720,2560x1440,1440x1080,1920x1080"));
    }

    @Test
    public void without16by9InBoundsTheCurrentPreviewSizeStays() {
        // 1440x1080 is 4:3, and 640x360 and 3840x2160 are 16:9 but outside the accepted bounds, so
        // nothing replaces 800x600.
        assertEquals(new Point(800, 600), best("1440x1080,640x360,3840x2160"));
    }

    @Test
    public void withoutASupportedListTheCurrentPreviewSizeStays() {
        assertEquals(new Point(800, 600), best(null));
    }
}
