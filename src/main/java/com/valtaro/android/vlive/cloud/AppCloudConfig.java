/*
 * Process-wide access point for the active CloudConfig. getInstance lazily creates one shared
 * object and setConfig stores a config. getConfig returns the stored config or, while none is
 * stored, a CloudConfig holding its constructor defaults.
 */
package com.valtaro.android.vlive.cloud;

import com.alibaba.fastjson.JSON;

public class AppCloudConfig {

    private static final String TAG = "AppCloudConfig";

    private CloudConfig mConfig ;
    private CloudConfig mDefaultConfig;

    private static AppCloudConfig mInstance ;

    public static AppCloudConfig getInstance(){
        if(mInstance == null){
            synchronized (AppCloudConfig.class){
                if(mInstance == null){
                    mInstance = new AppCloudConfig();
                }
            }
        }
        return mInstance;
    }

    public AppCloudConfig(){

        mDefaultConfig = new CloudConfig();
        JSON.toJSONString(mDefaultConfig);
    }

    public CloudConfig getConfig(){
        // Null covers both the case where setConfig has not been called yet and setConfig(null);
        // either way the defaults are returned.
        if(mConfig == null)
            return mDefaultConfig;
        return mConfig;
    }

    public void setConfig(CloudConfig config){
        mConfig = config;

        JSON.toJSONString(mConfig);
    }

}
