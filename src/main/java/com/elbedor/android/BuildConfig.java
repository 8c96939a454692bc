package com.elbedor.android;

import android.net.Uri;

/**
 * The app's build settings, read by reflection by {@link com.elbedor.android.lib.ElbedorBuildConfig}.
 * The download hosts point at this machine: the local stand-in server (stubs/localserver) listens on {@link #LOCAL_SERVER_PORT}
 * (8765, or the system property localserver.port).
 */
public final class BuildConfig {
    public static final int LOCAL_SERVER_PORT = Integer.getInteger("localserver.port", 8765);
    private static final String LOCAL_SERVER = "http://localhost:" + LOCAL_SERVER_PORT;

    public static final String APPLICATION_ID = "com.elbedor.android.lib";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "playLite";
    public static final String FLAVOR_store = "play";
    public static final String FLAVOR_version = "lite";
    public static final String FLAVOR_guide = "cmtg";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final int FACTORY_PRODUCT = 0;
    public static final boolean GUIDE_APP = false;
    public static final int GUIDE_BUNDLED_MAP_ID = 0;
    public static final long GUIDE_DESTINATION_TAG_ID = 0;
    public static final String IAP_STORE = "play";
    public static final String REVIEW_STORE = "play";
    public static final String GUIDE_UPSELL_APPLICATION_ID = null;
    public static final String PRO_UPSELL_APPLICATION_ID = null;
    public static final String OFFLINE_ALGOLIA_KEY = "local";
    public static final String GCM_PROJECT_NUMBER = null;
    public static final String FACEBOOK_NATIVE_DISCOVER_PLACEMENT_ID_STREAM = null;
    public static final String FACEBOOK_NATIVE_DISCOVER_PLACEMENT_ID_BOOKMARKS = null;
    public static final String FACEBOOK_NATIVE_DISCOVER_PLACEMENT_ID_DESTINATION = null;
    public static final Uri MAP_DOWNLOAD_BASE_URI = Uri.parse(LOCAL_SERVER + "/maps");
    public static final Uri WIKI_DOWNLOAD_BASE_URI = Uri.parse(LOCAL_SERVER + "/wiki");
    public static final int MAP_DOWNLOAD_BUCKET_VERSION = 1;
    public static final int WIKI_DOWNLOAD_BUCKET_VERSION = 1;
    public static final int NUM_FREE_BUNDLED_MAPS = 1;

    private BuildConfig() {
    }
}
