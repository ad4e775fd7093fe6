/*
 * Sets up process-wide state at app start: attachBaseContext installs the crash handler, and
 * onCreate tracks the current activity, configures the Amplify auth, analytics, API and DataStore
 * plugins, may start tracking, and loads remote config. Each KaloConfig record's JSON config
 * string is parsed into a CloudConfig and stored in the AppCloudConfig singleton, first through a
 * one-time DataStore query and then through a live observer, so later records or changes replace
 * earlier ones.
 */
package com.valtaro.android.vlive;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.amplifyframework.AmplifyException;
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin;
import com.amplifyframework.api.aws.AWSApiPlugin;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.datastore.AWSDataStorePlugin;
import com.amplifyframework.datastore.generated.model.KaloConfig;
import com.valtaro.android.vlive.cloud.AppCloudConfig;
import com.valtaro.android.vlive.cloud.CloudConfig;
import com.valtaro.android.vlive.tracking.TrackingEventReport;
import com.valtaro.android.vlive.utils.PermissionHelper;

public class MyAmplifyApp extends Application {

    private static final String TAG = "MyAmplifyApp";

    /**
     * Holds the last activity passed to onActivityCreated, and is cleared only when that same
     * activity is destroyed, so it can be null or point at a paused or stopped activity.
     */
    private Activity mCurrentActivity;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        CrashHandler.getInstance().initCrashHandler(this);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //register application activity lifecycle callbacks
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Compared by identity, so destroying an older activity does not clear a newer
                // one.
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });

        // All plugins must be added before configure; an AmplifyException from any step is
        // swallowed and startup continues without a report.
        try {
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSPinpointAnalyticsPlugin(this));
            Amplify.addPlugin(new AWSApiPlugin());
            Amplify.addPlugin(new AWSDataStorePlugin());
            Amplify.configure(getApplicationContext());
        } catch (AmplifyException ignored) {
        }

        // On API 29 and above tracking starts without a permission check, and below that only if
        // READ_PHONE_STATE is already granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || PermissionHelper.hasPermission(getApplicationContext(), "android.permission.READ_PHONE_STATE")) {
            TrackingEventReport.getInstance(getApplicationContext());
        }

        // Walks every record in order, skipping null config strings, so the last parseable one
        // wins; query failures are ignored.
        Amplify.DataStore.query(KaloConfig.class,
                items -> {
                    while (items.hasNext()) {
                        KaloConfig item = items.next();
                        if(item.getConfig() != null) {
                            CloudConfig cloudConfig = JSON.parseObject(item.getConfig(), CloudConfig.class);
                            if(cloudConfig != null) {
                                AppCloudConfig.getInstance().setConfig(cloudConfig);
                            }
                        }
                    }
                },
                failure -> {});

        // Each change event's config replaces the current one when it parses to a non-null
        // CloudConfig, keeping AppCloudConfig in step with remote edits after startup.
        Amplify.DataStore.observe(KaloConfig.class,
                cancelable -> {},
                change ->  {
                    KaloConfig kaloConfig = change.item();
                    CloudConfig cloudConfig = JSON.parseObject(kaloConfig.getConfig(), CloudConfig.class);
                    if(cloudConfig != null) {
                        AppCloudConfig.getInstance().setConfig(cloudConfig);
                    }
                },
                failure -> {},
                () -> {});
    }
}
