/*
 * Checks the cloud-config holder: a new one serves built-in defaults, a config parsed from cloud
 * JSON replaces them, and parsing the JSON literal null leaves the default object in place.
 */
package com.valtaro.android.vlive.cloud;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AppCloudConfigTest {

    @Test
    public void defaultsServeUntilACloudConfigReplacesThem() {
        AppCloudConfig holder = new AppCloudConfig();
        CloudConfig defaults = holder.getConfig();
        assertEquals(Arrays.asList(1258291, 1887436, 2621440), defaults.getBitRates());
        assertEquals(32000, defaults.getAudioSettings().getSampleRate());
        assertEquals(24, defaults.getStickers().get("English").size());

        // Keys the cloud JSON leaves out keep their defaults.
        holder.setConfig(JSON.parseObject("{\"bitRates\":[1,2,3],\"mirror\":true}", CloudConfig.class));
        assertEquals(Arrays.asList(1, 2, 3), holder.getConfig().getBitRates());
        assertTrue(holder.getConfig().isMirror());
        assertEquals(32000, holder.getConfig().getAudioSettings().getSampleRate());
        assertEquals(24, holder.getConfig().getStickers().get("English").size());
    }

    @Test
    public void jsonGivingNoConfigKeepsTheDefaults() {
        AppCloudConfig holder = new AppCloudConfig();
        CloudConfig defaults = holder.getConfig();
        // fastjson turns the literal null into a null object, and assertSame then checks by
        // identity that setConfig kept the same defaults instance rather than an equal copy.
        holder.setConfig(JSON.parseObject("null", CloudConfig.class));
        assertSame(defaults, holder.getConfig());
    }
}
