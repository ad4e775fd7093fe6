/*
 * Collects the measurements of one mosaic processing run in static fields that callers fill
 * directly, then sends them as one "mosaic_process_info" custom event. report splits them in two:
 * media properties go into the args map, and processing results are serialized to JSON and sent as
 * arg3, with the app's package name as the page and name as arg2. reset sets the fields back to
 * -1, false or empty strings between runs.
 */
package com.valtaro.android.vlive.tracking;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

public class MosaicFlowTracker {
    public static long startTs;
    public static long endTs;
    public static int width;
    public static int height;
    public static int bitrate;
    public static float size;
    public static long duration;
    public static String name;
    public static String codec_v;
    public static String codec_a;
    public static int audioChannel;
    public static int exitState;
    public static int mosaicLevel;
    public static int mosaicSpeed;
    public static boolean accelerate;
    public static int compressLevel;
    public static long readTime;
    public static long detectTime;
    public static int frameCount;

    public static void report(Context context) {
        HashMap<String, String> basic = new HashMap<>();
        basic.put("w", String.valueOf(width));
        basic.put("h", String.valueOf(height));
        // Integer division by 1024, so a bitrate of 2048000 is sent as 2000.
        basic.put("bitrate", String.valueOf(bitrate / 1024));
        basic.put("size", String.valueOf(size));
        basic.put("codec_v", codec_v);
        basic.put("codec_a", codec_a);
        basic.put("aChannel", String.valueOf(audioChannel));
        basic.put("frameCount", String.valueOf(frameCount));

        HashMap<String, String> process = new HashMap<>();
        process.put("exit", String.valueOf(exitState));
        process.put("mosaicLevel", String.valueOf(mosaicLevel));
        process.put("mosaicSpeed", String.valueOf(mosaicSpeed));
        process.put("accelerate", String.valueOf(accelerate));
        process.put("compressLevel", String.valueOf(compressLevel));
        process.put("readTime", String.valueOf(readTime));
        process.put("detectTime", String.valueOf(detectTime));
        // Whole thousands of the timestamp difference: startTs 1000 and endTs 6500 give 5.
        process.put("totalTime", String.valueOf((endTs - startTs) / 1000));
        process.put("duration", String.valueOf(duration));
        // reportCustomEvent cuts this JSON to 199 characters when it is longer than 200, so part
        // of it may not be sent.
        String processInfo = JSON.toJSONString(process);
        TrackingEventReport.reportCustomEvent(
                context.getApplicationContext().getPackageName(),
                "mosaic_process_info",
                name,
                processInfo,
                basic
        );
    }

    public static void reset() {
        startTs = -1;
        endTs  = -1;
        width = -1;
        height = -1;
        bitrate = -1;
        size = -1;
        duration = -1;
        name = "";
        codec_v = "";
        codec_a = "";
        audioChannel = -1;
        exitState = -1;
        mosaicLevel = -1;
        mosaicSpeed = -1;
        accelerate = false;
        compressLevel = -1;
    }
}
