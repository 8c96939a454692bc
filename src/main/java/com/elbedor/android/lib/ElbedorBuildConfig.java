/*
 * Exposes build-time settings read by reflection from the app module's generated BuildConfig
 * class. Every getter first calls init, which loads all fields once under a lock and keeps the
 * defaults declared here for any field that is missing or of the wrong type. After the first call,
 * initialized is true, so init returns at once and later reads never reload, even if loading
 * failed.
 */
package com.elbedor.android.lib;

import android.net.Uri;

import com.elbedor.android.lib.common.iap.ElbedorProduct;

import java.lang.reflect.Field;

import javax.annotation.Nonnull;

public class ElbedorBuildConfig {
    /**
     * Serializes the one-time load so concurrent first callers cannot read fields that are half
     * set.
     */
    private static final Object initializationLock = new Object();
    private static boolean initialized = false;

    /**
     * Defaults used when the generated class lacks a field or a read fails.
     */
    private static String applicationId = "com.elbedor.android.lib";
    private static String buildType = "release";
    private static String flavor;
    private static String flavorStore;
    private static String flavorVersion;
    private static String flavorGuide;
    private static int versionCode;
    private static String versionName;
    @Nonnull
    private static ElbedorProduct factoryProduct = ElbedorProduct.BASE;
    private static boolean guideApp = false;
    private static int guideBundledMapId = 0;
    private static long guideDestinationTagId = 0;
    private static String iapStore = null;
    private static String reviewStore = null;
    private static String guideUpsellApplicationId = null;
    private static String proUpsellApplicationId = null;
    private static String offlineAlgoliaKey = null;
    private static String gcmProjectNumber = null;
    private static String facebookNativeDiscoverPlacementIdStream = null;
    private static String facebookNativeDiscoverPlacementIdBookmarks = null;
    private static String facebookNativeDiscoverPlacementIdDestination = null;
    private static Uri mapDownloadBaseUri = null;
    private static Uri wikiDownloadBaseUri = null;
    private static int mapDownloadBucketVersion = 0;
    private static int wikiDownloadBucketVersion = 0;
    /**
     * Stays -1 when the build config does not define the field.
     */
    private static int numFreeBundledMaps = -1;

    public static void init() {
        synchronized (initializationLock) {
            if (initialized) return;

            try {
                Class c;
                try {
                    // The class is looked up by name at run time, so this module compiles without
                    // a dependency on the app module.
                    c = Class.forName("com.elbedor.android.BuildConfig");
                } catch (ClassNotFoundException e) {
                    // This RuntimeException is not caught here: it leaves init, yet the finally
                    // block still marks the config as initialized, so later calls keep the
                    // defaults and do not retry.
                    throw new RuntimeException(e);
                }

                try {
                    // Each read passes the current value as its fallback, so a missing field
                    // leaves the default above unchanged.
                    applicationId = (String) readObjectField(c, "APPLICATION_ID", applicationId);
                    buildType = (String) readObjectField(c, "BUILD_TYPE", buildType);
                    flavor = (String) readObjectField(c, "FLAVOR", flavor);
                    flavorStore = (String) readObjectField(c, "FLAVOR_store", flavorStore);
                    flavorVersion = (String) readObjectField(c, "FLAVOR_version", flavorVersion);
                    flavorGuide = (String) readObjectField(c, "FLAVOR_guide", flavorGuide);
                    versionCode = readIntField(c, "VERSION_CODE", versionCode);
                    versionName = (String) readObjectField(c, "VERSION_NAME", versionName);
                    // A missing FACTORY_PRODUCT field maps the default product's own ordinal back
                    // through fromOrdinal.
                    factoryProduct = ElbedorProduct.fromOrdinal(readIntField(c, "FACTORY_PRODUCT", factoryProduct.getOrdinal()));
                    guideApp = readBooleanField(c, "GUIDE_APP", guideApp);
                    guideBundledMapId = readIntField(c, "GUIDE_BUNDLED_MAP_ID", guideBundledMapId);
                    guideDestinationTagId = readLongField(c, "GUIDE_DESTINATION_TAG_ID", guideDestinationTagId);
                    iapStore = (String) readObjectField(c, "IAP_STORE", iapStore);
                    reviewStore = (String) readObjectField(c, "REVIEW_STORE", reviewStore);
                    guideUpsellApplicationId = (String) readObjectField(c, "GUIDE_UPSELL_APPLICATION_ID", guideUpsellApplicationId);
                    proUpsellApplicationId = (String) readObjectField(c, "PRO_UPSELL_APPLICATION_ID", proUpsellApplicationId);
                    offlineAlgoliaKey = (String) readObjectField(c, "OFFLINE_ALGOLIA_KEY", offlineAlgoliaKey);
                    gcmProjectNumber = (String) readObjectField(c, "GCM_PROJECT_NUMBER", gcmProjectNumber);
                    facebookNativeDiscoverPlacementIdStream = (String) readObjectField(c, "FACEBOOK_NATIVE_DISCOVER_PLACEMENT_ID_STREAM", facebookNativeDiscoverPlacementIdStream);
                    facebookNativeDiscoverPlacementIdBookmarks = (String) readObjectField(c, "FACEBOOK_NATIVE_DISCOVER_PLACEMENT_ID_BOOKMARKS", facebookNativeDiscoverPlacementIdBookmarks);
                    facebookNativeDiscoverPlacementIdDestination = (String) readObjectField(c, "FACEBOOK_NATIVE_DISCOVER_PLACEMENT_ID_DESTINATION", facebookNativeDiscoverPlacementIdDestination);
                    mapDownloadBaseUri = (Uri) readObjectField(c, "MAP_DOWNLOAD_BASE_URI", mapDownloadBaseUri);
                    wikiDownloadBaseUri = (Uri) readObjectField(c, "WIKI_DOWNLOAD_BASE_URI", wikiDownloadBaseUri);
                    mapDownloadBucketVersion = readIntField(c, "MAP_DOWNLOAD_BUCKET_VERSION", mapDownloadBucketVersion);
                    wikiDownloadBucketVersion = readIntField(c, "WIKI_DOWNLOAD_BUCKET_VERSION", wikiDownloadBucketVersion);
                    numFreeBundledMaps = readIntField(c, "NUM_FREE_BUNDLED_MAPS", numFreeBundledMaps);

                } catch (Throwable t) {
                    Logger.e("ElbedorBuildConfig.init", t);
                }
            } finally {
                // Set in finally, so even a failed load counts as done and init is never repeated.
                initialized = true;
                initializationLock.notifyAll();
            }
        }
    }

    public static String getApplicationId() {
        // Each getter triggers the one-time load, so whichever getter is called first pays for the
        // reflection.
        init();
        return applicationId;
    }

    public static String getBuildType() {
        init();
        return buildType;
    }

    public static String getFlavor() {
        init();
        return flavor;
    }

    public static String getFlavorStore() {
        init();
        return flavorStore;
    }

    public static String getFlavorVersion() {
        init();
        return flavorVersion;
    }

    public static String getFlavorGuide() {
        init();
        return flavorGuide;
    }

    public static int getVersionCode() {
        init();
        return versionCode;
    }

    public static String getVersionName() {
        init();
        return versionName;
    }

    @Nonnull
    public static ElbedorProduct getFactoryProduct() {
        init();
        return factoryProduct;
    }

    public static boolean isGuideApp() {
        init();
        return guideApp;
    }

    public static int getGuideBundledMapId() {
        init();
        return guideBundledMapId;
    }

    public static long getGuideDestinationTagId() {
        init();
        return guideDestinationTagId;
    }

    public static String getIapStore() {
        init();
        return iapStore;
    }

    public static String getReviewStore() {
        init();
        return reviewStore;
    }

    public static String getGuideUpsellApplicationId() {
        init();
        return guideUpsellApplicationId;
    }

    public static String getProUpsellApplicationId() {
        init();
        return proUpsellApplicationId;
    }

    public static String getOfflineAlgoliaKey() {
        init();
        return offlineAlgoliaKey;
    }

    public static String getGcmProjectNumber() { init(); return gcmProjectNumber; }

    public static String getFacebookNativeDiscoverPlacementIdStream() { init(); return facebookNativeDiscoverPlacementIdStream; }

    public static String getFacebookNativeDiscoverPlacementIdBookmarks() { init(); return facebookNativeDiscoverPlacementIdBookmarks; }
    
    public static String getFacebookNativeDiscoverPlacementIdDestination() { init(); return facebookNativeDiscoverPlacementIdDestination; }

    public static Uri getMapDownloadBaseUri() { init(); return mapDownloadBaseUri; }

    public static Uri getWikiDownloadBaseUri() { init(); return wikiDownloadBaseUri; }

    public static int getMapDownloadBucketVersion() { init(); return mapDownloadBucketVersion; }

    public static int getWikiDownloadBucketVersion() { init(); return wikiDownloadBucketVersion; }

    public static int getNumFreeBundledMaps() { init();return numFreeBundledMaps; }

    /**
     * Reads a static field, including a non-public one, and returns the given default on any
     * failure, such as a missing or non-static field, with only a verbose log.
     */
    private static Object readObjectField(Class c, String name, Object defaultValue) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Throwable t) {
            Logger.v("ElbedorBuildConfig.readField", t);
            return defaultValue;
        }
    }

    private static boolean readBooleanField(Class c, String name, boolean defaultValue) {
        // Passing null as the fallback lets a failed read be told apart from a real value.
        Object o = readObjectField(c, name, null);
        if (o != null && o instanceof Boolean) {
            return (boolean)o;
        }
        return defaultValue;
    }

    private static byte readByteField(Class c, String name, byte defaultValue) {
        Object o = readObjectField(c, name, null);
        if (o != null && o instanceof Byte) {
            return (byte)o;
        }
        return defaultValue;
    }

    private static char readCharField(Class c, String name, char defaultValue) {
        Object o = readObjectField(c, name, null);
        if (o != null && o instanceof Character) {
            return (char)o;
        }
        return defaultValue;
    }

    private static short readShortField(Class c, String name, short defaultValue) {
        Object o = readObjectField(c, name, null);
        if (o != null && o instanceof Short) {
            return (short)o;
        }
        return defaultValue;
    }

    /**
     * Only an Integer value is accepted; for example, a field declared as long arrives as a Long
     * and yields the default, not a converted value.
     */
    private static int readIntField(Class c, String name, int defaultValue) {
        Object o = readObjectField(c, name, null);
        if (o != null && o instanceof Integer) {
            return (int)o;
        }
        return defaultValue;
    }

    /**
     * Only a Long value is accepted; an int field arrives as an Integer and yields the default.
     */
    private static long readLongField(Class c, String name, long defaultValue) {
        Object o = readObjectField(c, name, null);
        if (o != null && o instanceof Long) {
            return (long)o;
        }
        return defaultValue;
    }

    private static float readFloatField(Class c, String name, float defaultValue) {
        Object o = readObjectField(c, name, null);
        if (o != null && o instanceof Float) {
            return (float)o;
        }
        return defaultValue;
    }

    private static double readDoubleField(Class c, String name, double defaultValue) {
        Object o = readObjectField(c, name, null);
        if (o != null && o instanceof Double) {
            return (double)o;
        }
        return defaultValue;
    }
}
