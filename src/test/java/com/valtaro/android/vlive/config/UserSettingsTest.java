/*
 * Exercises the static UserSettings under Robolectric, which supplies the application context and
 * the default shared preferences it writes to. It covers how the stream URL and key are joined and
 * how the video quality index picks both resolution and bit rate.
 */
package com.valtaro.android.vlive.config;

import android.preference.PreferenceManager;

import com.valtaro.android.vlive.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    @Test
    public void urlGetsOneSlashBeforeTheKey() {
        UserSettings.setStreamKey("key1");
        UserSettings.setStreamUrl("rtmp://localhost/live");
        assertEquals("rtmp://localhost/live/key1", UserSettings.getUrl());
        // A URL that already ends in a slash gets no second one.
        UserSettings.setStreamUrl("rtmp://localhost/live/");
        assertEquals("rtmp://localhost/live/key1", UserSettings.getUrl());
    }

    @Test
    public void qualityIndexesResolutionAndBitrateAndIsSaved() {
        UserSettings.setVideoQuality(0);
        assertArrayEquals(new int[]{848, 480}, UserSettings.getVideoResolution());
        assertEquals(1258291, UserSettings.getBitRate());
        UserSettings.setVideoQuality(2);
        assertArrayEquals(new int[]{1920, 1080}, UserSettings.getVideoResolution());
        assertEquals(2621440, UserSettings.getBitRate());
        // The index itself is stored as an int under video_clarify, and -1 would show that nothing
        // was saved.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication())
                .getInt("video_clarify", -1));
    }
}
