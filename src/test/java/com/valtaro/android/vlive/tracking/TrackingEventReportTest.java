/*
 * Reports one custom event through TrackingEventReport and reads it back from the Pinpoint
 * analytics client, which is reached through the Amplify plugin's escape hatch. It checks that
 * string arguments over 200 characters are cut to their first 199, that one of exactly 200 is left
 * whole, and that the map argument is written as JSON and then cut the same way.
 */
package com.valtaro.android.vlive.tracking;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amplifyframework.core.Amplify;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackingEventReportTest {

    @Test
    public void customEventArgumentsOver200CharactersKeep199() throws Exception {
        String long250 = "x".repeat(250);
        String exactly200 = "y".repeat(200);
        TrackingEventReport.reportCustomEvent("cut_test", "a1", long250, exactly200,
                Collections.singletonMap("k", "z".repeat(300)));
        // The event as the analytics plugin stored it.
        AnalyticsClient client = (AnalyticsClient) Amplify.Analytics.getPlugin("awsPinpointAnalyticsPlugin")
                .getEscapeHatch();
        List<JSONObject> events = client.getAllEvents();
        // Takes the last stored event, the one just reported, since the client may also hold
        // earlier ones.
        JSONObject attributes = events.get(events.size() - 1).getJSONObject("attributes");
        assertEquals("cut_test", attributes.getString("page"));
        assertEquals(long250.substring(0, 199), attributes.getString("arg2"));
        assertEquals(exactly200, attributes.getString("arg3"));
        // The JSON prefix {"k":" is 6 characters, so the kept 199 are those 6 followed by 193 z
        // characters.
        assertEquals(("{\"k\":\"" + "z".repeat(300)).substring(0, 199), attributes.getString("args"));
    }
}
