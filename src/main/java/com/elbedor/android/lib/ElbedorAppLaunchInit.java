/*
 * Runs the app's one-time launch initialization on a background thread and reports the outcome to
 * waiting callers. The static init method starts at most one AppInitAsyncTask at a time and queues
 * listeners, all guarded by the shared lock. The task's background step sets up tracking, feature,
 * A/B-test and hub singletons, and in the main process also runs data migration, place refresh,
 * map and asset setup. When it finishes, onPostExecute records the result, notifies every queued
 * listener once and clears the queue. AppLaunchInitFuture wraps the listener callback so a thread
 * can block on the result.
 */
package com.elbedor.android.lib;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.abtests.ABTest;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.LegacyHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.common.util.InstallReferrerHandlerKt;
import com.elbedor.android.lib.db.BoundarySingleton;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.GoogleAdIdRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ElbedorAppLaunchInit {
    /**
     * Called once per registered listener with the final result and the stored throwable, which is
     * null when no exception was caught.
     */
    public interface AppLaunchInitListener {
        void onAppLaunchInitDone(boolean success, Throwable t);
    }

    @SuppressWarnings("WeakerAccess")
    public static class AppLaunchInitFuture implements AppLaunchInitListener, Future<Boolean> {
        private boolean mResultReceived = false;
        private Boolean mResult;
        private Throwable mResultCause;

        public AppLaunchInitFuture() {
        }

        @Override
        public synchronized void onAppLaunchInitDone(boolean success, Throwable t) {
            mResultReceived = true;
            mResult = success;
            mResultCause = t;
            notifyAll();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mResultReceived || isCancelled();
        }

        @Nullable
        public Throwable getResultCause() {
            return mResultCause;
        }

        @Override
        public Boolean get() throws InterruptedException, ExecutionException {
            try {
                // A null timeout makes doGet wait without limit, so it cannot throw
                // TimeoutException on this path.
                return doGet(null);
            } catch (TimeoutException e) {
                // this should never happen
                throw new AssertionError(e);
            }
        }

        @Override
        public Boolean get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // Converts to milliseconds before waiting; for example, get(2, SECONDS) waits at most
            // 2000 ms.
            return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
        }

        /**
         * Null waits until a result arrives; a positive value waits until the deadline; zero or a
         * negative value does not wait at all and throws TimeoutException at once if no result is
         * there yet.
         */
        private synchronized Boolean doGet(@Nullable Long timeoutMsec)
                throws InterruptedException, TimeoutException {
            if (!mResultReceived) {
                if (timeoutMsec == null) {
                    while (!mResultReceived) {
                        wait(0);
                    }
                } else if (timeoutMsec > 0) {
                    // The deadline comes from System.nanoTime, so changes to the wall clock do not
                    // affect it. remaining is recomputed after every wake-up, so spurious or early
                    // wake-ups keep waiting only for the time left.
                    long deadline = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) + timeoutMsec;
                    long remaining = timeoutMsec;
                    while (!mResultReceived && remaining > 0) {
                        wait(remaining);
                        remaining = deadline - TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                    }
                }

                if (!mResultReceived) {
                    throw new TimeoutException();
                }
            }

            return mResult;
        }
    }

    /**
     * Guards all static state below, in both init and the task's callbacks.
     */
    private static final Object lock = new Object();

    @Nullable
    private static List<AppLaunchInitListener> listeners = new ArrayList<>();
    /**
     * Once true, init answers immediately with initResult and never starts another task.
     */
    private static boolean initialized = false;
    private static boolean initializing = false;
    private static boolean initResult = false;
    /**
     * Last exception caught by the background step; a migration failure returns false without
     * setting it.
     */
    private static Throwable throwable;

    @Nullable
    public static Boolean init(@Nullable AppLaunchInitListener l) {
        synchronized (lock) {
            if (initialized) {
                return initResult;
            }

            if (l != null) {
                listeners.add(l);
            }

            if (!initializing) {
                initializing = true;

                AppInitAsyncTask task = new AppInitAsyncTask();
                // Runs on the shared thread-pool executor so it does not wait behind other
                // AsyncTasks on the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

            return null;
        }
    }

    @Nullable
    public static Throwable getThrowable() {
        synchronized (lock) {
            return throwable;
        }
    }

    private static class AppInitAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Returns true for unknown processes, false on migration failure or any caught Throwable,
         * and true otherwise.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if (!ElbedorRuntimeHelper.isKnownProcess()) {
                // An unknown process skips all setup and still counts as a successful init.
                return true;
            }

            try {
                final CityMaps2GoApplication c = CityMaps2GoApplication.get();

                PreferenceHelper pref = PreferenceHelper.getInstance(c);
                // Decides below whether the main-process-only steps run; other known processes
                // only get the shared singletons, tracking and the hub user-info request.
                boolean mainProcess = ElbedorRuntimeHelper.isMainProcess();
                boolean usageTrackingEnabled = TrackingManager.getInstance().isUsageTrackingEnabled();

                UserPropertyManager.getInstance();
                AppFeatureManager.getInstance();
                unlockFactoryProduct(c);
                ABTest.decideUndecidedTestsAndApply(c);
                // Failures inside this call are logged there and never abort the launch sequence.
                fetchGoogleAdId(c, pref);

                TrackingManager tm = TrackingManager.getInstance();
                tm.trackingInitialized(c, mainProcess);

                // make ElbedorHub.getInstance() request hub user info
                ElbedorHub.getInstance(c).getHubUserInfo(true);

                if (mainProcess) {
                    // Migration runs before any other main-process step; if it fails, the rest is
                    // skipped and init reports false.
                    boolean migrationSuccessfull = LegacyHelper.migrate(c);
                    if (!migrationSuccessfull) {
                        return false;
                    }

                    // These main-process steps only run after a successful migration.
                    InstallReferrerHandlerKt.getInstallReferrer(c);

                    registerGlobalToLocalBroadcastTranslator(c);

                    PlaceFactory.registerObserver(c);

                    pref.recordFirstAppstart();
                    pref.incrementNumAppstarts();

                    if (usageTrackingEnabled) {
                        tm.trackAppLaunchEvent(c);
                    }

                    initMapManager(c);

                    if (ElbedorBuildConfig.isGuideApp()) {
                        MapManager.getInstance().installGuideMap(ElbedorBuildConfig.getGuideBundledMapId());
                    }

                    initWikiCss(c);

                    // make sure singletons are initialized
                    OfflineAlgoliaManager.getInstance();
                    OnlineCategorySingleton.getInstance();
                    OfflineCategorySingleton.getInstance();
                    BoundarySingleton.getInstance();
                }
            } catch (Throwable t) {
                // Crash reporting is only used in the main process, and its own failures are
                // swallowed so they cannot hide the original exception.
                try {
                    if (ElbedorRuntimeHelper.isMainProcess()) {
                        FirebaseCrashlytics.getInstance().recordException(t);
                    }
                } catch (Throwable ignored) {}
                Logger.w("ElbedorAppLaunchInit failed", t);

                synchronized (lock) {
                    throwable = t;
                }

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            synchronized (lock) {
                initializing = false;
                initialized = true;
                initResult = result != null && result;

                if (listeners != null) {
                    // Listeners are invoked while the lock is held, so a listener that calls init
                    // or getThrowable re-enters the same lock on the same thread.
                    for (AppLaunchInitListener l : listeners) {
                        l.onAppLaunchInitDone(initResult, throwable);
                    }

                    listeners.clear();
                }
            }
		}

        // Relays the feature popup and user id change broadcasts from the global broadcasts
        // to the local broadcast manager.
        private void registerGlobalToLocalBroadcastTranslator(Context c) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.elbedor.android.citymaps2go.FEATURE_POPUP_AVAILABLE");
            intentFilter.addAction("userid_changed");
            BroadcastReceiver br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Forwards the received intent object unchanged, so local receivers see the
                    // same action and extras.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            };
            // From API 33 a receiver registered at runtime must declare whether it is exported;
            // older versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                c.registerReceiver(br, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                c.registerReceiver(br, intentFilter);
            }
        }

        private void unlockFactoryProduct(Context c) {
            // Unlocks the build's factory product, which defaults to BASE when the build config
            // gives none, and passes the local broadcast manager to it.
            ElbedorProduct product = ElbedorBuildConfig.getFactoryProduct();
            product.unlock(LocalBroadcastManager.getInstance(c));
        }

        /**
         * Stores the current advertising ID and reports it to the hub only when it differs from
         * the last value the hub accepted. Every failure is logged and swallowed, so the launch
         * continues.
         */
        private void fetchGoogleAdId(Context c, PreferenceHelper preferenceHelper) {
            try {
                AdvertisingIdClient.Info ai = AdvertisingIdClient.getAdvertisingIdInfo(c);
                if (ai != null) {
                    // With limited ad tracking the ID is treated as null, so it is stored and
                    // reported as absent.
                    String gaid = !ai.isLimitAdTrackingEnabled() ? ai.getId() : null;
                    Logger.i("ElbedorAppLaunchInit.fetchGoogleAdId", gaid);

                    preferenceHelper.setGoogleAdId(gaid);
                    String gaidSentToHub = preferenceHelper.getGoogleAdIdSentToHub();
                    // Example: stored sent value "X", current null sends null to clear it; current
                    // "Y" sends "Y"; both null sends nothing.
                    if ((gaid == null && gaidSentToHub != null) ||
                            (gaid != null && !gaid.equals(gaidSentToHub))) {
                        final String gaidFinal = gaid;
                        ElbedorHub.getInstance(c).query(
                                new GoogleAdIdRequest(gaid,
                                        new Response.Listener<EmptyHubResponse>() {
                                            @Override
                                            public void onResponse(EmptyHubResponse response) {
                                                Logger.v("ElbedorAppLaunchInit.fetchGoogleAdId.onResponse");
                                                // The sent value is recorded only on success, so a
                                                // failed request is retried on the next launch.
                                                preferenceHelper.setGoogleAdIdSentToHub(gaidFinal);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Logger.e("ElbedorAppLaunchInit.fetchGoogleAdId.onErrorResponse", error);
                                            }
                                        }));
                    }
                }
            } catch (Throwable t) {
                Logger.e("ElbedorAppLaunchInit.fetchGoogleAdId", t);
            }
        }

        /**
         * Returns true if the location falls inside any of several inclusive longitude/latitude
         * boxes; the last box only counts when the build type is not "release". A null location
         * gives false.
         */
        private boolean inTheUnitedStates(Location location) {
            if (location == null) return false;

            double lon = location.getLongitude();
            double lat = location.getLatitude();

            if (lon >= -124.764397 && lon <= -66.885416 &&
                    lat >= 24.523148 && lat <= 49.384472) return true;

            if (lon >= -180 && lon <= -130.003867 &&
                    lat >= 51.212342 && lat <= 71.38659) return true;

            if (lon >= 172.443664 && lon <= 180 &&
                    lat >= 51.350272 && lat <= 53.014233) return true;

            if (lon >= -178.319509 && lon <= -154.806942 &&
                    lat >= 18.909996 && lat <= 28.423221) return true;

            if (!"release".equals(ElbedorBuildConfig.getBuildType()) &&
                    lon >= 16.194754 && lon <= 16.580340 &&
                    lat >= 48.121771 && lat <= 48.320770) return true;

            return false;
        }

        /**
         * Refreshes stored public places whose modelVersion is NULL by reloading each from Algolia
         * and persisting the ones that load.
         */
        private void initMapManager(Context c) {
            ContentResolver r = c.getContentResolver();
            // A null resolver skips the refresh without failing init.
            if (r == null) return;

            int numLoadedPlaces = 0;
			for (Place p : PlaceFactory.query(
                    r, "places.type=? AND places.modelVersion IS NULL",
                    new String[]{String.valueOf(Place.Type.PUBLIC.getType())}, null)) {
                if (p != null) {
                    // Only places that load are saved and counted; for example, 5 matches with 3
                    // loads persist 3 and log "updated 3 places".
                    if (p.loadFromAlgolia(true)) {
                        p.persist(r);
                        numLoadedPlaces++;
                    }
                }
			}

            Logger.i("ElbedorAppLaunchInit.initMapManager", "updated " + numLoadedPlaces + " places from Algolia.");
		}

        /**
         * Copies the wiki CSS asset into the downloaded-wiki directory; a copy failure is logged
         * as a warning and init continues.
         */
        private void initWikiCss(Context c) {
            File wikiDir = MapManager.getInstance().getDownloadedWikiDirectory();
            try {
                if (wikiDir != null) {
                    FileHelper.copyAssetsFile(c, MapManager.ASSETS_WIKI_CSS_FILE, wikiDir);
                } else {
                    // A missing directory is turned into an exception so it shares the single
                    // warning path in the catch below.
                    throw new NullPointerException("wikiDir is null!");
                }
            } catch (final IOException | NullPointerException e) {
                Logger.w("Could not copy " + MapManager.ASSETS_WIKI_CSS_FILE + " to " + wikiDir + "!", e);
            }
        }
    }
}
