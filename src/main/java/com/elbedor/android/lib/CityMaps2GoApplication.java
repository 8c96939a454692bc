package com.elbedor.android.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;

import java.util.List;

/**
 * The app: holds its instance for the code that has no context at hand, sets up the runtime information, starts the
 * app launch init in the main process, counts the activities in use and keeps what launched the app.
 * It is also the listener of the offline search indices (their results go to the listeners of each search).
 */
@SuppressWarnings("rawtypes")
public class CityMaps2GoApplication extends Application implements IndexListener {

    private static CityMaps2GoApplication instance;

    private volatile int appUsageActivityCount = 0;

    private String appLaunchTrigger = "normal";

    public static CityMaps2GoApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ElbedorRuntimeHelper.init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Intent intent = activity.getIntent();
                if (savedInstanceState == null && intent != null && intent.hasExtra("app_launch_trigger")) {
                    setAppLaunchTrigger(intent.getStringExtra("app_launch_trigger"));
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                appUsageActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (appUsageActivityCount > 0) {
                    appUsageActivityCount--;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        if (ElbedorRuntimeHelper.isMainProcess()) {
            ElbedorAppLaunchInit.init(new ElbedorAppLaunchInit.AppLaunchInitListener() {
                @Override
                public void onAppLaunchInitDone(boolean success, Throwable t) {
                    Logger.i("CityMaps2GoApplication.onAppLaunchInitDone", "success = " + success);
                }
            });
        }
    }

    /**
     * The number of activities currently started; 0 when the app is not in the foreground.
     */
    public int getAppUsageActivityCount() {
        return appUsageActivityCount;
    }

    /**
     * What launched the app (the "app_launch_trigger" extra of the launching intent), "normal" by default.
     */
    public String getAppLaunchTrigger() {
        return appLaunchTrigger;
    }

    public void setAppLaunchTrigger(String appLaunchTrigger) {
        if (appLaunchTrigger != null) {
            this.appLaunchTrigger = appLaunchTrigger;
        }
    }

    @Override
    public void searchResult(Index index, SearchResult querySearchResult, SearchQuery query) {
        Logger.v("CityMaps2GoApplication.searchResult", String.valueOf(query));
    }

    @Override
    public void batchSearchResults(Index index, List results, List queries) {
        Logger.v("CityMaps2GoApplication.batchSearchResults", String.valueOf(queries));
    }

    @Override
    public void publishChangesResult(Index index, String indexName, boolean replySuccess) {
        Logger.v("CityMaps2GoApplication.publishChangesResult", indexName + ": " + replySuccess);
    }
}
