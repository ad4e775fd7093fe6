/*
 * Static store for streaming settings: quality level, stream URL and key, and beauty strengths.
 * Quality and both beauty values load from default SharedPreferences at class initialization. The
 * quality level indexes both the resolution table and the cloud bit-rate list.
 */
package com.valtaro.android.vlive.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtaro.android.vlive.cloud.AppCloudConfig;
import com.valtaro.android.vlive.utils.AppUtils;
import com.yulf.beautylib.bean.BeautyParam;

import java.util.ArrayList;
import java.util.List;

public class UserSettings {

    private static int videoQuality = 1;

    private static String streamKey = "";

    private static String streamUrl = "";

    private static List<int[]> videoResolution = new ArrayList<>();

    private static List<Integer> bitRates = new ArrayList<>();

    private static BeautyParam mBeautyParam = new BeautyParam();

    public static final boolean LOCAL_REC = false ;

    public static float mBottomPanelHeight;

    static{
        // Runs on first use of the class, so AppUtils must already hold the application. Defaults
        // are quality 1, smoothness 0.5 and whitening 0.25.
        videoQuality = PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication().getApplicationContext()).getInt("video_clarify",1);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication().getApplicationContext());
        mBeautyParam.beautyIntensity = preferences.getFloat("smoothness",0.5f);
        mBeautyParam.complexionIntensity = preferences.getFloat("whitening",0.25f);
    }

    public static void setStreamKey(String key){

        streamKey = key;
    }

    public static void setStreamUrl(String url){
        streamUrl = url;
    }

    public static BeautyParam getBeautyParam() {
        return mBeautyParam;
    }

    public static String getUrl() {

        // Writes the slash into streamUrl itself, so it is added once; e.g. url "live" and key
        // "abc" give "live/abc".
        if(!streamUrl.endsWith("/"))
            streamUrl = streamUrl + "/";

        return streamUrl + streamKey;
    }

    public static void setVideoQuality(int videoQuality) {
        UserSettings.videoQuality = videoQuality;

        // Uses the same key the static block reads; apply writes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication().getApplicationContext())
                .edit()
                .putInt("video_clarify",videoQuality)
                .apply();
    }

    public static int getVideoQuality() {
        return videoQuality;
    }

    public static int[] getVideoResolution(){
        if(videoResolution.isEmpty()){
            videoResolution.add(new int[]{848,480});
            videoResolution.add(new int[]{1280,720});
            videoResolution.add(new int[]{1920,1080});
        }
        // Quality 1 gives {1280, 720}; a level outside 0 to 2 throws IndexOutOfBoundsException.
        return videoResolution.get(videoQuality);
    }

    public static int getBitRate(){
        if(bitRates.isEmpty()){
            // Fetched once and cached. With the default cloud config, quality 1 gives 1887436.
            bitRates = AppCloudConfig.getInstance().getConfig().getBitRates();
        }
        return bitRates.get(videoQuality);
    }

}
