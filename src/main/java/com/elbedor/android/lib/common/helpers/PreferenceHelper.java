/*
 * Wraps the app's default SharedPreferences in one process-wide object that reads and writes every
 * persisted setting under a fixed key. The first getInstance call builds the object, binds it to
 * the application context and runs a chain of stepwise migrations that rewrite or remove older
 * keys and then stamp the current schema number. After that, each accessor is a thin typed get or
 * put on the shared prefs field, and each returns a fixed default when its key is absent. Writes
 * go through apply, so later reads in the same process see the new values at once, while the disk
 * write happens in the background.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.hub.entities.HubList;

/**
 * Callers reach this class only through getInstance, because the constructor is private; every
 * accessor shares the single prefs field.
 */
public class PreferenceHelper {

    /**
     * Holds the one instance; it is built on the first call to getInstance and then reused for the
     * life of the process.
     */
    private static PreferenceHelper instance = null;
    /**
     * Stores the application context, not the caller's context, so the instance stays usable
     * however long the process runs.
     */
    private final Context ctx;
    private final SharedPreferences prefs;

    /**
     * Only the Context from the first call is used; on later calls the argument is ignored and the
     * existing instance is returned.
     */
    public static PreferenceHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new PreferenceHelper(ctx);
        }
        return instance;
    }

    private static final String PREF_NUM_APPSTARTS = "appstarts";
    private static final int DEFAULT_NUM_APPSTARTS = 0;

    private static final String PREF_FIRST_APPSTART = "firstappstart";
    /**
     * This is evaluated once, when the class is initialized, so it is a fixed moment in time
     * rather than the current time at each call; getFirstAppstart returns it when nothing has been
     * stored yet.
     */
    private static final long DEFAULT_FIRST_APPSTART = System.currentTimeMillis();

    private static final String PREF_FIRST_APPSTART_VERSION_CODE = "firstappstart_version_code";
    /**
     * Captured at class initialization from the running build, so it is the version code of the
     * install that is recording the first start.
     */
    private static final int DEFAULT_FIRST_APPSTART_VERSION_CODE = ElbedorBuildConfig.getVersionCode();

    private static final String PREF_TIMEZONE = "timezone_gmt_offset";

    private static final String PREF_LAST_APPSTART_SYNC_TRIGGER = "last_app_start_sync_trigger";
    private static final long DEFAULT_LAST_APPSTART_SYNC_TRIGGER = 0L;
    private static final String PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS = "show_next_wiki_download_popup";
    private static final long DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS = 0L;
    private static final String PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS = "next_wiki_download_popup_backoff";
    /**
     * Eight hours in milliseconds: 8 * 60 * 60 * 1000 = 28,800,000, which fits in an int before it
     * is widened to long.
     */
    private static final long DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS = 8 * 60 * 60 * 1000;

    private static final String PREF_APP_VERSION = "app_version";
    /**
     * Package-private rather than private, so other classes in this package can read it.
     */
    static final int DEFAULT_APP_VERSION = 1;

    private static final String PREF_FIRST_MESSAGES_STATE = "first_messages_state";
    private static final int DEFAULT_FIRST_MESSAGES_STATE = 0;

    private static final String PREF_GOOGLE_AD_ID = "google_ad_id";
    private static final String PREF_GOOGLE_AD_ID_SENT_TO_HUB = "google_ad_id_sent_to_hub";

    private static final String PREF_IS_SAVED_DISCOVER_POI = "is_saved_discover_poi";

    private static final String PREF_FIRST_SAVED_DISCOVER_POI = "first_saved_discover_poi";

    private static final String PREF_NUMBER_SAVED_DISCOVER_POI = "number_saved_discover_poi";

    private static final String PREF_BEEN_GEOFENCE_PLACES = "been_geofence_places";

    private static final String PREF_DELAYED_GEOFENCE_MAP_ID = "delayed_geofence_map_id";

    private static final String PREF_LAST_GUIDE_MAP_UPDATE_APP_VERSION = "last_guide_map_update_app_version";

    private static final String PREF_LOGIN_COUNT = "login_count";

    private static final String PREF_MAP_DOWNLOAD_BUCKET_VERSION = "map_download_bucket_version";
    private static final String PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP = "download_wiki_along_with_map";
    private static final String PREF_SKIP_MAP_SUBSTITUTION = "skip_map_substitution";

    private static final String PREF_IS_METRIC_UNITS = "is_metric_unit";

    private static final String PREF_SHOW_SAVES_ON_MAP = "show_saves_on_map";

    private static final String PREF_NUM_EXTRA_MAPS_GIVEN_TO_PRE_10_1_USER = "extra_maps_for_pre_10_1_users_hint_pending";

    private static final String PREF_ONBOARDING_LAST_SHOWN_VERSION = "onboarding_last_shown_version";
    private static final int DEFAULT_ONBOARDING_LAST_SHOWN_VERSION = -1;

    private static final String PREF_MAP_CAMERA_LAT = "map_camera_lat";
    private static final String PREF_MAP_CAMERA_LNG = "map_camera_lng";
    private static final String PREF_MAP_CAMERA_ZOOM = "map_camera_zoom";

    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_EXPIRATION_DURATION = "last_background_tracking_geofence_expiration_duration";
    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_LAT = "last_background_tracking_geofence_lat";
    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_LNG = "last_background_tracking_geofence_lng";
    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_RADIUS = "last_background_tracking_geofence_radius";
    private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE_TIME = "last_background_tracking_geofence_time";
    private static final String PREF_LOCATION_EVENT_FIRE_TIME = "userusageevent_location_time";
    private static final String PREF_LOCATION_EVENT_LOCATION_TIME = "userusageevent_actual_location_time";
    /**
     * A format pattern with one slot; the redeem methods fill it with the code, so code "ABC" maps
     * to key "redeem_ABC", one boolean per distinct code.
     */
    private static final String PREF_REDEEM_TEMPLATE = "redeem_%1$s";
    private static final String PREF_CAMPAIGN_REDEEM_CODE = "campaign_reddem_code";
    private static final String PREF_SIM_PROMOTION_DONE = "sim_promotion_done";

    private static final String PREF_LIST_SORT = "list_sort";
    private static final HubList.ListSort DEFAULT_LIST_SORT = HubList.ListSort.LAST_INTERACTION;

    private static final String PREF_LAST_I_AM_ON_LOCATION_TAG_ID = "last_iamonlocation_tag_id";
    private static final int DEFAULT_LAST_I_AM_ON_LOCATION_TAG_ID = -1;

    private static final String PREF_MAP_ROOT_DIRECTORY = "maps_root_directory";

    private static final String PREF_XIAOMI_AVOID_PERMISSION_DIALOG = "xiami_avoid_permission_dialog";
    private static final String PREF_XIAOMI_PERMISSION_DIALOG_SHOWN_IN_SESSION = "xiami_permission_dialog_shown_in_session";

    private static final String PREF_SHAREDPREFERENCE_VERSION = "sharedpreference_version";
    /**
     * The schema number written after migration; upgradePreferences runs each step whose threshold
     * is above the stored number, so a new step needs a new threshold and a higher value here.
     */
    private static final int SHAREDPREFERENCE_VERSION = 7;

    /**
     * Old keys are kept only so upgradePreferences can find, convert and delete them.
     */
    private static final String PREF_FIRST_MESSAGES = "first_messages"; // removed since SP 6
    private static final String PREF_PRO = "pro"; // removed since SP 1
    private static final String PREF_PLUS_COUNT = "pluscount"; // removed since SP 1
    private static final String PREF_SHOWADS = "showads"; // removed since SP 3
    private static final String PREF_NO_ADS_UNTIL = "noadsuntil"; // removed since SP 3
    private static final String PREF_PROMO_JSON = "promoJson"; // removed since SP 4
    private static final String PREF_DOWNLOAD_MAP_ONLY = "download_map_only";

    /**
     * Stored as an int, not a boolean: 1 means enabled and -1 means disabled.
     */
    private static final String PREF_TRACKING = "userconsent"; // Stores whether legacy user tracking was enabled

    private static final String PREF_DEBUG_LAST_SYNC_NOTIFICATION_ID = "debug_last_sync_notification_id"; // debug feature
    private static final String PREF_DEBUG_LAST_BACKGROUND_TRACKING_NOTIFICATION_ID = "debug_last_background_tracking_notification_id"; // debug feature

    private static final String PREF_DEFERRED_DEEP_LINK_URL = "deferred_deep_link_url";
    private static final String PREF_GUIDE_UPSELL_POPUP_HISTORY = "guide_upsell_popup_history";

    private static final String PREF_INSTALL_REFERRER_FETCHED = "install_referrer_fetched";

    /**
     * The migrations run inside the constructor, so they finish before getInstance first returns
     * and before any accessor can read a key.
     */
    private PreferenceHelper(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.ctx);
        upgradePreferences();
        updateTimedPreferences();
    }

    /**
     * The stored schema number is read once into spVersion and each later step tests it with "less
     * than", so a fresh install (no key, read as 0) runs every step in order, and an install
     * already at 5 runs only steps 6 and 7.
     */
    private void upgradePreferences() {
        int spVersion = prefs.getInt(PREF_SHAREDPREFERENCE_VERSION, 0);
        // Step 1 moves the old plus counter to "wikicount" and turns a true pro flag into
        // showads=false plus unlimited (-1) map and wiki limits, then drops the pro key in both
        // branches.
        if (spVersion < 1) {
            if (prefs.contains(PREF_PLUS_COUNT)) {
                prefs.edit().putInt("wikicount", prefs.getInt(PREF_PLUS_COUNT, -1)).remove(PREF_PLUS_COUNT).apply();
            }
            if (prefs.contains(PREF_PRO)) {
                if (prefs.getBoolean(PREF_PRO, false)) {
                    prefs.edit()
                            .putBoolean(PREF_SHOWADS, false)
                            .putInt("maxmaps", -1)
                            .putInt("maxwiki", -1)
                            .remove(PREF_PRO).apply();
                } else {
                    prefs.edit().remove(PREF_PRO).apply();
                }
            }
        }
        // Step 2 deletes the limit and counter keys, including those that step 1 may have just
        // written, because apply updates memory at once and these removes see them.
        if (spVersion < 2) {
            prefs.edit().remove("maxmaps")
                    .remove("mapcount")
                    .remove("maxwiki")
                    .remove("wikicount")
                    .apply();
        }
        // Step 3 reads showads with a default of true, so only an explicit false triggers an
        // unlock; a stored expiry becomes a temporary unlock, and without one PRO is unlocked
        // permanently.
        if (spVersion < 3) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            if (!prefs.getBoolean(PREF_SHOWADS, true)) { // ads were actually disabled
                if (prefs.contains(PREF_NO_ADS_UNTIL)) {
                    long proUntil = prefs.getLong(PREF_NO_ADS_UNTIL, 0L);
                    // The stored value is divided by 1000 before it is passed on; for example, a
                    // stored 90,000 becomes 90.
                    ElbedorProduct.unlockTemporaryPro(localBroadcastManager, proUntil / 1000L);
                } else {
                    ElbedorProduct.PRO.unlock(localBroadcastManager);
                }
            }
            // The two ad keys are removed whether or not an unlock happened, so this step cannot
            // fire again on a later start.
            prefs.edit()
                    .remove(PREF_SHOWADS)
                    .remove(PREF_NO_ADS_UNTIL)
                    .apply();
        }
        if (spVersion < 4) {
            // The promo key is replaced by the sim promotion flag only when the key exists but
            // reads back as null.
            if (prefs.contains(PREF_PROMO_JSON) && prefs.getString(PREF_PROMO_JSON, null) == null) {
                prefs.edit()
                        .remove(PREF_PROMO_JSON)
                        .putBoolean(PREF_SIM_PROMOTION_DONE, true)
                        .apply();
            }
        }
        // Step 5 forces an existing map-only flag to true; absence is left as is.
        if (spVersion < 5) {
            if (prefs.contains(PREF_DOWNLOAD_MAP_ONLY)) {
                prefs.edit().putBoolean(PREF_DOWNLOAD_MAP_ONLY, true).apply();
            }
        }
        if (spVersion < 6) {
            if (prefs.contains(PREF_FIRST_MESSAGES)) {
                prefs.edit()
                        .remove(PREF_FIRST_MESSAGES)
                        .putInt(PREF_FIRST_MESSAGES_STATE, 2)
                        .apply();
            }
        }
        // Step 7 derives the wiki setting as the inverse of map-only. Because of step 5, an
        // upgrade from below 5 with map-only stored as false writes false here, while an upgrade
        // from 6 with map-only false writes true.
        if (spVersion < 7) {
            if (prefs.contains(PREF_DOWNLOAD_MAP_ONLY)) {
                prefs.edit().putBoolean(PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP, !prefs.getBoolean(PREF_DOWNLOAD_MAP_ONLY, true)).apply();
            }
        }
        // Stamping the current number last means the steps above run at most once per schema bump.
        prefs.edit().putInt(PREF_SHAREDPREFERENCE_VERSION, SHAREDPREFERENCE_VERSION).apply();
    }

    private void updateTimedPreferences() {
    }

    public boolean isLegacyUserTrackingEnabled() {
        // A missing key reads as 1, so tracking counts as enabled until setUserTracking(false)
        // stores -1.
        return prefs.getInt(PREF_TRACKING, 1) == 1;
    }

    public void setUserTracking(boolean isTracking) {
        prefs.edit().putInt(PREF_TRACKING, isTracking ? 1 : -1).apply();
    }

    public boolean isDownloadWikiAlongWithMapEnabled() {
        // Without a stored choice, the answer depends on whether this build is the guide app.
        return prefs.getBoolean(PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP, ElbedorBuildConfig.isGuideApp());
    }

    public void setDownloadWikiAlongWithMapEnabled(boolean downloadWikiAlongWithMap) {
        prefs.edit().putBoolean(PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP, downloadWikiAlongWithMap).apply();
    }

    public boolean isMetricUnit() {
        return prefs.getBoolean(PREF_IS_METRIC_UNITS, true);
    }

    public void setIsMetricUnit(boolean isMetricUnit) {
        prefs.edit().putBoolean(PREF_IS_METRIC_UNITS, isMetricUnit).apply();
    }

    public boolean isShowSavesOnMap() {
        return prefs.getBoolean(PREF_SHOW_SAVES_ON_MAP, true);
    }

    public void setShowSavesOnMap(final boolean showSavesOnMap) {
        prefs.edit().putBoolean(PREF_SHOW_SAVES_ON_MAP, showSavesOnMap).apply();
    }

    /**
     * Both location-event times read 0 until setLocationEventTracked first runs.
     */
    public long getTimeWhenLastLocationEventWasTracked() {
        return prefs.getLong(PREF_LOCATION_EVENT_FIRE_TIME, 0L);
    }

    public long getTimeOfLastLocationEvent() {
        return prefs.getLong(PREF_LOCATION_EVENT_LOCATION_TIME, 0L);
    }

    /**
     * The two times are written in one editor, so they are applied together.
     */
    public void setLocationEventTracked(long eventFireTime, long locationTime) {
        prefs.edit()
                .putLong(PREF_LOCATION_EVENT_FIRE_TIME, eventFireTime)
                .putLong(PREF_LOCATION_EVENT_LOCATION_TIME, locationTime)
                .apply();
    }

    /**
     * Each code has its own key built from the template, so any number of codes can be remembered
     * independently; an unseen code reads false.
     */
    public boolean wasCodeRedeemed(final String code) {
        return prefs.getBoolean(String.format(PREF_REDEEM_TEMPLATE, code), false);
    }

    public void rememberRedeemedCode(final String code) {
        prefs.edit().putBoolean(String.format(PREF_REDEEM_TEMPLATE, code), true).apply();
    }

    public String getCampaignRedeemCode() {
        // Returns null when no campaign code is stored or after removeCampaignRedeemCode.
        return prefs.getString(PREF_CAMPAIGN_REDEEM_CODE, null);
    }

    public void removeCampaignRedeemCode() {
        prefs.edit().remove(PREF_CAMPAIGN_REDEEM_CODE).apply();
    }

    public void setCampaignRedeemCode(final String code) {
        prefs.edit().putString(PREF_CAMPAIGN_REDEEM_CODE, code).apply();
    }

    public void setSimPromotionDone(final boolean value){
        prefs.edit().putBoolean(PREF_SIM_PROMOTION_DONE, value).apply();
    }

    public boolean isSimPromotionDone() {
        return prefs.getBoolean(PREF_SIM_PROMOTION_DONE, false);
    }

    /**
     * Overwrites the timestamp only; the matching version code is left untouched.
     */
    public void setFirstAppstart(long timestamp) {
        prefs.edit().putLong(PREF_FIRST_APPSTART, timestamp).apply();
    }

    /**
     * Writes the timestamp and version code together, and only when no timestamp exists yet, so
     * calling this on every start keeps the values from the first one.
     */
    public void recordFirstAppstart() {
        if (!prefs.contains(PREF_FIRST_APPSTART)) {
            prefs.edit()
                    .putLong(PREF_FIRST_APPSTART, DEFAULT_FIRST_APPSTART)
                    .putInt(PREF_FIRST_APPSTART_VERSION_CODE, DEFAULT_FIRST_APPSTART_VERSION_CODE)
                    .apply();
        }
    }

    public long getFirstAppstart() {
        // Before recordFirstAppstart or setFirstAppstart runs, this returns the
        // class-initialization time from DEFAULT_FIRST_APPSTART.
        return prefs.getLong(PREF_FIRST_APPSTART, DEFAULT_FIRST_APPSTART);
    }

    public int getFirstAppstartVersionCode() {
        return prefs.getInt(PREF_FIRST_APPSTART_VERSION_CODE, DEFAULT_FIRST_APPSTART_VERSION_CODE);
    }

    public void setNumAppstarts(int numAppstarts) {
        prefs.edit().putInt(PREF_NUM_APPSTARTS, numAppstarts).apply();
    }

    public int getNumAppstarts() {
        return prefs.getInt(PREF_NUM_APPSTARTS, DEFAULT_NUM_APPSTARTS);
    }

    /**
     * Reads, adds one, stores and returns the new count; on a fresh install the first call stores
     * and returns 1.
     */
    public int incrementNumAppstarts() {
        int numAppstarts = prefs.getInt(PREF_NUM_APPSTARTS, DEFAULT_NUM_APPSTARTS);
        numAppstarts++;
        prefs.edit().putInt(PREF_NUM_APPSTARTS, numAppstarts).apply();
        return numAppstarts;
    }

    /**
     * True only while the stored count is exactly 1, that is, after exactly one increment.
     */
    public boolean isFirstAppstart() {
        return getNumAppstarts() == 1;
    }

    /**
     * Reads 0 until a popup has been scheduled.
     */
    public long getGuidesNextWikiDownloadPopupMillis() {
        return prefs.getLong(
                PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS,
                DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS);
    }

    private void setGuidesNextWikiDownloadPopupMillis(long showNextPopupPopupMillis) {
        prefs.edit().putLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS, showNextPopupPopupMillis).apply();
    }

    private long getGuidesNextWikiDownloadPopupBackoffMillis() {
        return prefs.getLong(
                PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS,
                DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS);
    }

    private void setGuidesNextWikiDownloadPopupBackoffMillis(long guidesNextWikiDownloadPopupBackoffMillis) {
        prefs.edit().putLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS, guidesNextWikiDownloadPopupBackoffMillis).apply();
    }

    /**
     * Schedules the next popup at now plus the current backoff, then doubles the backoff. With the
     * default, the first call sets now + 8 h and stores 16 h; the second sets now + 16 h and
     * stores 32 h.
     */
    public void scheduleNextWikiDownloadPopup() {
        long significantDelta = getGuidesNextWikiDownloadPopupBackoffMillis();
        setGuidesNextWikiDownloadPopupMillis(System.currentTimeMillis() + significantDelta);
        setGuidesNextWikiDownloadPopupBackoffMillis(significantDelta * 2);
    }

    public long getLastAppstartSyncTrigger() {
        return prefs.getLong(PREF_LAST_APPSTART_SYNC_TRIGGER, DEFAULT_LAST_APPSTART_SYNC_TRIGGER);
    }

    public void setLastAppstartSyncTrigger(long lastAppstartSyncTrigger) {
        prefs.edit().putLong(PREF_LAST_APPSTART_SYNC_TRIGGER, lastAppstartSyncTrigger).apply();
    }

    public void setAppVersion(int version) {
        prefs.edit().putInt(PREF_APP_VERSION, version).apply();
    }

    public int getAppVersion() {
        // Reads 1 when nothing has been stored.
        return prefs.getInt(PREF_APP_VERSION, DEFAULT_APP_VERSION);
    }

    public void setFirstMessagesState(int state) {
        prefs.edit().putInt(PREF_FIRST_MESSAGES_STATE, state).apply();
    }

    public int getFirstMessagesState() {
        // Reads 0 by default; upgradePreferences step 6 stores 2 for installs that had the old
        // first-messages key.
        return prefs.getInt(PREF_FIRST_MESSAGES_STATE, DEFAULT_FIRST_MESSAGES_STATE);
    }

    public void setGoogleAdId(String adId) {
        prefs.edit().putString(PREF_GOOGLE_AD_ID, adId).apply();
    }

    /**
     * Kept apart from the current ad id, so the two values can be compared.
     */
    public String getGoogleAdIdSentToHub() {
        return prefs.getString(PREF_GOOGLE_AD_ID_SENT_TO_HUB, null);
    }

    public void setGoogleAdIdSentToHub(String adId) {
        prefs.edit().putString(PREF_GOOGLE_AD_ID_SENT_TO_HUB, adId).apply();
    }

    public String getGoogleAdId() {
        return prefs.getString(PREF_GOOGLE_AD_ID, null);
    }

    public void setSavedDiscoverPoi(boolean isSavedDiscoverPoi) {
        prefs.edit().putBoolean(PREF_IS_SAVED_DISCOVER_POI, isSavedDiscoverPoi).apply();
    }

    public boolean isSavedDiscoverPoi() {
        return prefs.getBoolean(PREF_IS_SAVED_DISCOVER_POI, false);
    }

    public void setFirstSavedDiscoverPoi(long firstSavedDiscoverPoiTimestamp) {
        prefs.edit().putLong(PREF_FIRST_SAVED_DISCOVER_POI, firstSavedDiscoverPoiTimestamp).apply();
    }

    public long getFirstSavedDiscoverPoi() {
        // Reads 0 until a timestamp is stored.
        return prefs.getLong(PREF_FIRST_SAVED_DISCOVER_POI, 0);
    }

    public void setNumberSavedDiscoverPoi(int numberSavedDiscoverPoi) {
        prefs.edit().putInt(PREF_NUMBER_SAVED_DISCOVER_POI, numberSavedDiscoverPoi).apply();
    }

    public int getNumberSavedDiscoverPoi() {
        return prefs.getInt(PREF_NUMBER_SAVED_DISCOVER_POI, 0);
    }

    public void setBeenGeofencePlaces(String beenGeofencePlaces) {
        // Stored as one opaque string; this class does not parse it.
        prefs.edit().putString(PREF_BEEN_GEOFENCE_PLACES, beenGeofencePlaces).apply();
    }

    public String getBeenGeofencePlaces() {
        return prefs.getString(PREF_BEEN_GEOFENCE_PLACES, null);
    }

    /**
     * Passing null deletes the key, so the getter can tell "no map" apart from any int id.
     */
    public void setDelayedGeoFenceMapId(Integer mapId) {
        if (mapId == null) {
            prefs.edit().remove(PREF_DELAYED_GEOFENCE_MAP_ID).apply();
        } else {
            prefs.edit().putInt(PREF_DELAYED_GEOFENCE_MAP_ID, mapId).apply();
        }
    }

    /**
     * The contains check makes an absent key return null; the 0 default is never returned on this
     * path.
     */
    public Integer getDelayedGeoFenceMapId() {
        if (!prefs.contains(PREF_DELAYED_GEOFENCE_MAP_ID)) {
            return null;
        }
        return prefs.getInt(PREF_DELAYED_GEOFENCE_MAP_ID, 0);
    }

    /**
     * A debug-only counter that reads 0 until set.
     */
    public int getDebugLastBackgroundTrackingNotifiactionId() {
        return prefs.getInt(PREF_DEBUG_LAST_BACKGROUND_TRACKING_NOTIFICATION_ID, 0);
    }

    public void setDebugLastBackgroundTrackingNotifiactionId(int notifiactionId) {
        prefs.edit().putInt(PREF_DEBUG_LAST_BACKGROUND_TRACKING_NOTIFICATION_ID, notifiactionId).apply();
    }

    /**
     * Reads 0 until a guide map update has been recorded.
     */
    public int getLastGuideMapUpdateAppVersion() {
        return prefs.getInt(PREF_LAST_GUIDE_MAP_UPDATE_APP_VERSION, 0);
    }

    public void setLastGuideMapUpdateAppVersion(int versionCode) {
        prefs.edit().putInt(PREF_LAST_GUIDE_MAP_UPDATE_APP_VERSION, versionCode).apply();
    }

    public int getTimezone() {
        // Reads -1 when no offset has been stored.
        return prefs.getInt(PREF_TIMEZONE, -1);
    }

    public void setTimezone(int timezone) {
        prefs.edit().putInt(PREF_TIMEZONE, timezone).apply();
    }

    public int getLoginCount() {
        return prefs.getInt(PREF_LOGIN_COUNT, 0);
    }

    /**
     * Read-then-write: the stored count goes up by one from its current value, starting at 0.
     */
    public void incrementLoginCount() {
        prefs.edit().putInt(PREF_LOGIN_COUNT, getLoginCount() + 1).apply();
    }

    public int getMapDownloadBucketVersion() {
        // Reads 0 until a bucket version is stored.
        return prefs.getInt(PREF_MAP_DOWNLOAD_BUCKET_VERSION, 0);
    }

    public void setMapDownloadBucketVersion(int version) {
        prefs.edit().putInt(PREF_MAP_DOWNLOAD_BUCKET_VERSION, version).apply();
    }

    /**
     * Reads false until setMapSubstitutionSkipped stores true; resetMapSubstitutionSkipped stores
     * false rather than removing the key.
     */
    public boolean isMapSubstitutionSkipped() {
        return prefs.getBoolean(PREF_SKIP_MAP_SUBSTITUTION, false);
    }

    public void setMapSubstitutionSkipped() {
        prefs.edit().putBoolean(PREF_SKIP_MAP_SUBSTITUTION, true).apply();
    }

    public void resetMapSubstitutionSkipped() {
        prefs.edit().putBoolean(PREF_SKIP_MAP_SUBSTITUTION, false).apply();
    }

    /**
     * Each part falls back to 0, so before the first save this yields latitude 0, longitude 0 and
     * zoom 0.
     */
    public CameraPosition getMapCameraPosition() {
        return new CameraPosition.Builder()
                .target(
                        new LatLng(
                                prefs.getFloat(PREF_MAP_CAMERA_LAT, 0),
                                prefs.getFloat(PREF_MAP_CAMERA_LNG, 0)))
                .zoom(prefs.getFloat(PREF_MAP_CAMERA_ZOOM, 0))
                .build();
    }

    /**
     * The doubles are narrowed to float before storing, so a position read back can differ
     * slightly from the one saved.
     */
    public void setMapCameraPosition(CameraPosition cameraPosition) {
        prefs.edit()
                .putFloat(PREF_MAP_CAMERA_LAT, (float) cameraPosition.target.getLatitude())
                .putFloat(PREF_MAP_CAMERA_LNG, (float) cameraPosition.target.getLongitude())
                .putFloat(PREF_MAP_CAMERA_ZOOM, (float) cameraPosition.zoom)
                .apply();
    }

    public int getOnboardingLastShownVersion() {
        // Reads -1 until onboarding has been marked, so a build's version code can never equal the
        // default.
        return prefs.getInt(PREF_ONBOARDING_LAST_SHOWN_VERSION, DEFAULT_ONBOARDING_LAST_SHOWN_VERSION);
    }

    /**
     * Takes no argument; it always stores the version code of the running build.
     */
    public void setOnboardingLastShownVersion() {
        int currentVersionCode = ElbedorBuildConfig.getVersionCode();
        prefs.edit().putInt(PREF_ONBOARDING_LAST_SHOWN_VERSION, currentVersionCode).apply();
    }

    public int getNumExtraMapsGivenToPre101User() {
        // Reads 0 until a count is stored.
        return prefs.getInt(PREF_NUM_EXTRA_MAPS_GIVEN_TO_PRE_10_1_USER, 0);
    }

    public void setNumExtraMapsGivenToPre101User(int numExtraMaps) {
        prefs.edit().putInt(PREF_NUM_EXTRA_MAPS_GIVEN_TO_PRE_10_1_USER, numExtraMaps).apply();
    }

    public HubList.ListSort getListSort() {
        // The sort is stored by its enum ordinal, so reordering ListSort would change what
        // existing stored ints mean; an ordinal that fromOrdinal cannot map yields null, and the
        // next line falls back to LAST_INTERACTION.
        HubList.ListSort sort = HubList.ListSort.fromOrdinal(prefs.getInt(PREF_LIST_SORT, DEFAULT_LIST_SORT.ordinal()));
        return sort != null ? sort : DEFAULT_LIST_SORT;
    }

    public void setListSort(HubList.ListSort listSort) {
        // Null deletes the key, which makes the getter return the default again.
        if (listSort == null) {
            prefs.edit().remove(PREF_LIST_SORT).apply();
        } else {
            prefs.edit().putInt(PREF_LIST_SORT, listSort.ordinal()).apply();
        }
    }

    public long getLastIAmOnLocationTagId() {
        // The int default -1 is widened to long.
        return prefs.getLong(PREF_LAST_I_AM_ON_LOCATION_TAG_ID, DEFAULT_LAST_I_AM_ON_LOCATION_TAG_ID);
    }

    public void setLastIAmOnLocationTagId(long lastIAmOnLocationTagId) {
        prefs.edit().putLong(PREF_LAST_I_AM_ON_LOCATION_TAG_ID, lastIAmOnLocationTagId).apply();
    }

    public String getMapRootDirectory() {
        // Returns null when no directory has been stored.
        return prefs.getString(PREF_MAP_ROOT_DIRECTORY, null);
    }

    public void setMapRootDirectory(String mapRootDirectory) {
        prefs.edit().putString(PREF_MAP_ROOT_DIRECTORY, mapRootDirectory).apply();
    }

    /**
     * Reads false until set.
     */
    public boolean isXiaomiPermissionDialogShownInSeesion() {
        return prefs.getBoolean(PREF_XIAOMI_PERMISSION_DIALOG_SHOWN_IN_SESSION, false);
    }

    public void setXiaomiPermissionDialogShownInSeesion(boolean xiaomiPermissionDialogShownInSeesion) {
        prefs.edit().putBoolean(PREF_XIAOMI_PERMISSION_DIALOG_SHOWN_IN_SESSION, xiaomiPermissionDialogShownInSeesion).apply();
    }

    /**
     * A debug-only counter that reads 0 until set.
     */
    public int getDebugLastSyncNotifiactionId() {
        return prefs.getInt(PREF_DEBUG_LAST_SYNC_NOTIFICATION_ID, 0);
    }

    public void setDebugLastSyncNotifiactionId(int debugLastSyncNotifiactionId) {
        prefs.edit().putInt(PREF_DEBUG_LAST_SYNC_NOTIFICATION_ID, debugLastSyncNotifiactionId).apply();
    }

    /**
     * Returns null when nothing is stored; otherwise it rebuilds the Uri from its stored string
     * form.
     */
    public Uri getDeferredDeepLinkUri() {
        String deferredDeepLinkAsString = prefs.getString(PREF_DEFERRED_DEEP_LINK_URL, null);
        if (deferredDeepLinkAsString == null) {
            return null;
        }
        return Uri.parse(deferredDeepLinkAsString);
    }

    public void setDeferredDeepLinkUri(Uri deferredDeepLinkUri) {
        // A null Uri is written as a null string, which clears the entry, so the getter then
        // returns null.
        prefs.edit().putString(PREF_DEFERRED_DEEP_LINK_URL, deferredDeepLinkUri != null ? deferredDeepLinkUri.toString() : null).apply();
    }

    public String getGuideUpsellPopupHistory() {
        // Stored as one opaque string; this class does not interpret it.
        return prefs.getString(PREF_GUIDE_UPSELL_POPUP_HISTORY, null);
    }

    public void setGuideUpsellPopupHistory(String guideUpsellPopupHistory) {
        prefs.edit().putString(PREF_GUIDE_UPSELL_POPUP_HISTORY, guideUpsellPopupHistory).apply();
    }

    /**
     * Reads false until setInstallReferrerFetched stores true; no method here sets it back to
     * false.
     */
    public boolean isInstallReferrerFetched() {
        return prefs.getBoolean(PREF_INSTALL_REFERRER_FETCHED, false);
    }

    public void setInstallReferrerFetched() {
        prefs.edit().putBoolean(PREF_INSTALL_REFERRER_FETCHED, true).apply();
    }
}
