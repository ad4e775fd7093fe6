/*
 * Robolectric tests run the app under Jobs.App and follow three app-wide paths end to end. A
 * KaloConfig record saved through Amplify DataStore reaches AppCloudConfig. Events from the live
 * screen and MosaicFlowTracker carry the shared properties. An uncaught exception becomes an
 * analytics event before the earlier handler gets it. DataStore, the IP lookup and analytics
 * finish on other threads, so each check goes through mJobs.waitFor or mJobs.event, which run the
 * main looper in real time.
 */
package com.valtaro.android.vlive;

import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.datastore.generated.model.KaloConfig;
import com.valtaro.android.vlive.activity.LiveMainActivity;
import com.valtaro.android.vlive.cloud.AppCloudConfig;
import com.valtaro.android.vlive.tracking.MosaicFlowTracker;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.NetworkUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app-wide jobs: the cloud config, analytics and the crash handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Jobs.App.class, qualifiers = "w360dp-h780dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {
    @Rule
    public final Jobs mJobs = new Jobs();

    @Test
    public void aConfigSavedInDataStoreReplacesTheCloudConfigAndOneGivingNoConfigKeepsIt() {
        // nanoTime makes the path unique, so a config left over from another run cannot satisfy
        // the wait below.
        String path = "/check/" + System.nanoTime();
        save("live", "{\"serverPath\":\"" + path + "\"}");
        mJobs.waitFor("the saved config", () -> path.equals(AppCloudConfig.getInstance().getConfig().getServerPath()));
        // DataStore hands a change to its observers in the order they came, the app's first.
        List<String> seen = new CopyOnWriteArrayList<>();
        Amplify.DataStore.observe(KaloConfig.class, started -> { }, change -> seen.add(change.item().getName()),
                failure -> { }, () -> { });
        // A record whose config is the JSON literal null gives the app no config to apply.
        save("none", "null");
        // The test waits on its own observer because the thing being checked is a change that must
        // not happen, which cannot be waited for directly.
        mJobs.waitFor("the record without a config", () -> seen.contains("none"));
        assertEquals(path, AppCloudConfig.getInstance().getConfig().getServerPath());
    }

    private static void save(String name, String config) {
        // save is asynchronous; the waits after each call check its result instead of this
        // callback.
        Amplify.DataStore.save(KaloConfig.builder().name(name).config(config).build(), saved -> { },
                failure -> { throw new AssertionError(failure); });
    }

    @Test
    public void pageClickCustomExposureAndMosaicEventsGoOutWithTheGlobalPropertiesAndTheIp() {
        LiveMainActivity live = mJobs.open(LiveMainActivity.class);
        String ip = NetworkUtils.getPublicIPAddress(live);
        // The wait ensures events recorded from here on can carry the looked-up address.
        mJobs.waitFor("the ip lookup", () -> ip.equals(TrackingEventReport.getIp()));
        live.findViewById(R.id.input_key_edittext).requestFocus();
        live.findViewById(R.id.btn_live_start).performClick();
        TrackingEventReport.reportExposureEvent("live_stream_page", "sticker_window", null, null, null);
        MosaicFlowTracker.reset();
        // The assertion below expects 2560000 to be reported as "2500", that is, divided by 1024.
        MosaicFlowTracker.bitrate = 2560000;
        MosaicFlowTracker.report(live);
        JSONObject mosaic = mJobs.event("custom", "mosaic_process_info");
        assertEquals("2500", JSON.parseObject(mosaic.optString("args")).getString("bitrate"));
        // Each event's device_id must equal the system's ANDROID_ID as read through the same
        // content resolver.
        String device = Settings.Secure.getString(live.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The five events come from the screen's opening, the start tap, the key field, the mosaic
        // report and the direct exposure call. All must carry the same global properties.
        for (JSONObject event : new JSONObject[]{mJobs.event("page", "tt_stream_setting_page"), mosaic,
                mJobs.event("click", "start_live_btn"), mJobs.event("custom", "stream_key_input"),
                mJobs.event("exposure", "sticker_window")}) {
            assertEquals(device, event.optString("device_id"));
            assertEquals("android", event.optString("os"));
            assertEquals("obs4phone", event.optString("channel"));
        }
        // The page event may come before the lookup ends; those after it carry its address.
        assertEquals(ip, mJobs.event("exposure", "sticker_window").optString("ip"));
    }

    @Test
    public void anUncaughtExceptionIsReportedThenHandedToTheHandlerBefore() throws Exception {
        // A unique message lets the app_crash event found below be matched to this throw alone.
        RuntimeException crash = new IllegalStateException("crash " + System.nanoTime());
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // The uncaught handlers run on the dying thread before it ends, so after join both the
        // app's handler and the one Jobs.App set have run.
        thread.join();
        assertTrue(Jobs.App.sCrashes.contains(crash));
        // The event's arg2 must hold the exception's message.
        assertEquals(crash.getMessage(), mJobs.event("custom", "app_crash").optString("arg2"));
    }
}
