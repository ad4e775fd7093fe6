/*
 * Opens the quality and beauty popups over a bare Robolectric activity and reads their views from
 * the popup most recently shown. It checks that the quality buttons run opposite to the quality
 * index, and that the beauty sliders scale, update and save the shared BeautyParam.
 */
package com.valtaro.android.vlive.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.valtaro.android.vlive.R;
import com.valtaro.android.vlive.config.UserSettings;
import com.yulf.beautylib.bean.BeautyParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The quality and beauty windows: how their controls map to the stored settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWindowsTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the windows have a live
        // activity to show over.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the content view of the popup most recently shown in the application; each test
     * calls it right after show(), so it finds the window just opened.
     */
    private static View shown() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void qualityButtonsCountFromTheLast() {
        UserSettings.setVideoQuality(0);
        new ClarifyWindow(mActivity).show();
        RadioGroup group = shown().findViewById(R.id.clarify_radioGroup);
        assertEquals(R.id.clarify_480p_btn, group.getCheckedRadioButtonId());
        // The first radio button is the highest quality, so clicking it stores index 2.
        group.getChildAt(0).performClick();
        assertEquals(2, UserSettings.getVideoQuality());
    }

    @Test
    public void beautySlidersMapTo0To1WithWhiteningHalvedAndAreSavedOnDismiss() {
        BeautyParam param = UserSettings.getBeautyParam();
        param.complexionIntensity = 0.2f;
        param.beautyIntensity = 0.5f;
        BeautifyWindow window = new BeautifyWindow(mActivity);
        window.show();
        SeekBar whitening = seekBar(shown().findViewById(R.id.beautify_progressbar_whitening));
        SeekBar smoothness = seekBar(shown().findViewById(R.id.beautify_progressbar_smoothness));
        // Whitening progress is the stored value times 200 (0.2 gives 40), and smoothness progress
        // is the value times 100 (0.5 gives 50).
        assertEquals(40, whitening.getProgress());
        assertEquals(50, smoothness.getProgress());
        // The user moves each slider one step (5): whitening up, smoothness down.
        whitening.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        smoothness.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // The param changes while the sliders move, before any dismiss: whitening is (40 + 5) /
        // 200 = 0.225 and smoothness is (50 − 5) / 100 = 0.45.
        assertEquals(0.225f, param.complexionIntensity, 1e-6f);
        assertEquals(0.45f, param.beautyIntensity, 1e-6f);
        window.dismiss();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        assertEquals(0.225f, preferences.getFloat("whitening", -1), 1e-6f);
        assertEquals(0.45f, preferences.getFloat("smoothness", -1), 1e-6f);
    }

    /**
     * Searches only the direct children of the slider layout, returns the first SeekBar and fails
     * the test when there is none.
     */
    private static SeekBar seekBar(ViewGroup bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof SeekBar) {
                return (SeekBar) bar.getChildAt(i);
            }
        }
        throw new AssertionError("no slider");
    }
}
