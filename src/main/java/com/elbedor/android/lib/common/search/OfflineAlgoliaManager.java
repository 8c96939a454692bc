/*
 * Opens and caches the offline Algolia indexes kept on local storage: a place index per map (found
 * through MapManager), a category index per language and one available-maps index. Each public
 * getter opens a fresh index when the key is null; otherwise it looks the index up in its cache
 * under the caller's key and opens and stores it on a miss. A failed open returns null and is
 * never cached, so the next call tries again. The update methods copy bundled index files from
 * assets into the app files directory when the stored version is older than the build's version
 * code, and the category and available-maps openers read from there. All getters synchronize on
 * the singleton, whose constructor initialises the library before any index can be created.
 */
package com.elbedor.android.lib.common.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.algolia.search.Index;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMapIdIndexable;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.offlinealgolia.CategoryIndexable;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;

import java.io.File;
import java.util.HashMap;

public class OfflineAlgoliaManager {

    /**
     * Asset folder holding the bundled index files; the category files sit in one subfolder per
     * language code.
     */
    private static final String INDEX_ASSET_BASE_PATH = "searchindices";
    private static final String AVAILABLE_MAPS_INDEX_FILE = "Maps2GoDownloadList.idx";
    private static final String ALGOLIA_CATEGORY_INDEX_FILE = "elbedor_online_categories.idx";

    /**
     * Created lazily by getInstance on its first call.
     */
    private static OfflineAlgoliaManager instance;

    /**
     * the indexes and their languages, cached by map id and key
     */
    private final HashMap<Pair<Integer, Object>, Pair<Index<PlaceIndexable>, String>> searchIndices = new HashMap<>();

    /**
     * Category indexes cached per language and caller key; entries are never removed, and neither
     * update method touches this map or the other caches.
     */
    private final HashMap<Pair<Language, Object>, Index<CategoryIndexable>> categoryIndices = new HashMap<>();

    /**
     * Keyed by the caller key alone, because there is only one available-maps file.
     */
    private HashMap<Object, Index<AvailableMapIdIndexable>> availableMapIdIndices = new HashMap<>();

    public static OfflineAlgoliaManager getInstance() {
        if (instance == null) {
            instance = new OfflineAlgoliaManager();
        }
        return instance;
    }

    private OfflineAlgoliaManager() {
        // The library is initialised once, here, before any Index is constructed, because every
        // open path is reached through this instance.
        Index.initLibrary(ElbedorBuildConfig.getOfflineAlgoliaKey());
    }

    /**
     * Returns an offline search algolia index
     * @param mapId The id of the map for which to load the search index
     * @param key a key identifying the cached index; if null the index is opened without caching
     * @return a pair consisting of the search index and the language of the index. if no index is available returns null.
     */
    public synchronized Pair<Index<PlaceIndexable>, String> getSearchIndex(int mapId, Object key) {
        // A null key bypasses the cache, so every such call opens a new Index over the same file.
        if (key == null) {
            return openSearchIndex(mapId);
        }
        else {
            // android.util.Pair compares both members with equals, so the same map id with an
            // equal key hits the same entry, while different keys for one map open separate Index
            // objects.
            Pair<Integer, Object> indexKey = new Pair<>(mapId, key);
            Pair<Index<PlaceIndexable>, String> index = searchIndices.get(indexKey);
            if (index == null) {
                index = openSearchIndex(mapId);
                // Only successful opens are stored, so a map whose index was missing is tried
                // again on the next call.
                if (index != null) {
                    searchIndices.put(indexKey, index);
                }
            }
            return index;
        }
    }

    private Pair<Index<PlaceIndexable>, String> openSearchIndex(int mapId) {
        MapManager mapManager = MapManager.getInstance();
        DownloadedMap downloadedMap = mapManager.getDownloadedMap(mapId);
        // A map that is not downloaded gives no index rather than an error.
        if (downloadedMap == null) {
            return null;
        }
        File file = downloadedMap.getAlgoliaIndexFile();
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }
        // Throwable rather than Exception is caught, so any Error raised while opening the file
        // also ends as a null result.
        try {
            Index<PlaceIndexable> index = new Index<>(CityMaps2GoApplication.get(), file.getAbsolutePath(), PlaceIndexable.class);
            return new Pair<>(index, downloadedMap.getDownloadedIndexLanguage());
        }
        catch (Throwable exception) {
            Logger.d("OfflineAlgoliaManager.getSearchIndex", "failed to load Algolia indexes for map " + mapId + ", reason: " + exception);
            // An index file that exists but cannot be opened is reported to MapManager as missing
            // map files.
            mapManager.detectedMapFilesMissing(downloadedMap);
            // Tracking has its own try block, so a failure while logging still lets the method
            // return null.
            try {
                TrackingManager.getInstance().logException(exception);
            }
            catch (Throwable th) {
                Logger.e("OfflineAlgoliaManager.getSearchIndex", "Could not log exception", th);
            }
            return null;
        }
    }

    /**
     * Same cache rules as getSearchIndex: a null key opens without caching, and failed opens are
     * not stored.
     */
    public synchronized Index<CategoryIndexable> getCategoryIndex(Language language, Object key) {
        if (key == null) {
            return openCategoryIndex(language);
        }
        Pair<Language, Object> indexKey = new Pair<>(language, key);
        Index<CategoryIndexable> index = categoryIndices.get(indexKey);
        if (index == null) {
            index = openCategoryIndex(language);
            if (index != null) {
                categoryIndices.put(indexKey, index);
            }
        }
        return index;
    }

    private Index<CategoryIndexable> openCategoryIndex(Language language) {
        CityMaps2GoApplication application = CityMaps2GoApplication.get();
        // Reads filesDir/<lang>/elbedor_online_categories.idx, the layout written by
        // updateCategoryIndices for en, de, fr, es and it; any other language finds no file and
        // gets null.
        File file = new File(new File(application.getFilesDir(), language.getLang()), ALGOLIA_CATEGORY_INDEX_FILE);
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        try {
            return new Index<>(application, file.getAbsolutePath(), CategoryIndexable.class);
        }
        catch (Throwable exception) {
            Logger.d("OfflineAlgoliaManager.getCategoryIndex", "failed to load Category indexes for language " + language + ", reason: " + exception);
            try {
                TrackingManager.getInstance().logException(exception);
            }
            catch (Throwable th) {
                Logger.e("OfflineAlgoliaManager.getCategoryIndex", "Could not log exception", th);
            }
            return null;
        }
    }

    public synchronized Index<AvailableMapIdIndexable> getAvailableMapsIndex(Object key) {
        if (key == null) {
            return openAvailableMapsIndex();
        }
        else {
            Index<AvailableMapIdIndexable> index = availableMapIdIndices.get(key);
            if (index == null) {
                index = openAvailableMapsIndex();
                if (index != null) {
                    availableMapIdIndices.put(key, index);
                }
            }
            return index;
        }
    }

    private Index<AvailableMapIdIndexable> openAvailableMapsIndex() {
        CityMaps2GoApplication application = CityMaps2GoApplication.get();
        // The file copied into the files directory by updateAvailableMapsIndex; until a copy
        // succeeds this returns null.
        File file = new File(application.getFilesDir(), AVAILABLE_MAPS_INDEX_FILE);
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        try {
            return new Index<>(application, file.getAbsolutePath(), AvailableMapIdIndexable.class);
        }
        catch (Throwable exception) {
            Logger.d("OfflineAlgoliaManager.getAvailableMapsIndex", "failed to load AvailableMaps index, reason: " + exception);
            try {
                TrackingManager.getInstance().logException(exception);
            }
            catch (Throwable th) {
                Logger.e("OfflineAlgoliaManager.getAvailableMapsIndex", "Could not log exception", th);
            }
            return null;
        }
    }

    public boolean updateAvailableMapsIndex(Context context) {
        // Without force, the copy happens only when the stored version is older than the build.
        return updateAvailableMapsIndex(context, false);
    }

    public boolean updateAvailableMapsIndex(Context context, boolean force) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int applicationVersion = ElbedorBuildConfig.getVersionCode();
        File filesDir = context.getFilesDir();
        // Defaults to 0, so a fresh install with any positive version code copies the file.
        int oldVersion = sharedPreferences.getInt("availablemapsversionalgolia", 0);
        Logger.d("OfflineCategorySingleton.updateAvailableMapsIndex", "local version " + oldVersion + "new version " + applicationVersion);
        // Example: with a stored 0 and version code 57 the file is copied and 57 stored; the next
        // call sees 57 < 57 as false and returns true without copying, unless force is set.
        if (oldVersion < applicationVersion || force) {
            Logger.d("OfflineCategorySingleton.updateAvailableMapsIndex", "Updating the index");
            try {
                FileHelper.copyAssetsFile(context, new File(INDEX_ASSET_BASE_PATH, AVAILABLE_MAPS_INDEX_FILE), filesDir);
                // The version is saved only after the copy succeeds, so a failed copy is repeated
                // on the next call.
                sharedPreferences.edit().putInt("availablemapsversionalgolia", applicationVersion).apply();
            }
            catch (Exception e) {
                Logger.d("OfflineCategorySingleton.updateAvailableMapsIndex");
                // false means the copy threw; true covers both a completed copy and an index that
                // was already current.
                return false;
            }
        }
        return true;
    }

    public boolean updateCategoryIndices(Context context) {
        return updateCategoryIndices(context, false);
    }

    public boolean updateCategoryIndices(Context context, boolean force) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int applicationVersion = ElbedorBuildConfig.getVersionCode();
        File filesDir = context.getFilesDir();
        // Defaults to -1 rather than 0, so the copy runs even when the version code is 0.
        int oldVersion = sharedPreferences.getInt("catnamesversionalgolia", -1);
        Logger.d("OfflineCategorySingleton.updateCategoryIndices", "local version " + oldVersion + "new version " + applicationVersion);
        if (oldVersion < applicationVersion || force) {
            Logger.d("OfflineCategorySingleton.updateCategoryIndices", "Updating the index");
            try {
                // The five languages are copied in order; if one throws, the later ones are
                // skipped and no version is stored, so all five are copied again on the next call.
                FileHelper.copyAssetsFile(context,
                        new File(new File(INDEX_ASSET_BASE_PATH, "en"), ALGOLIA_CATEGORY_INDEX_FILE),
                        new File(filesDir, "en"));
                FileHelper.copyAssetsFile(context,
                        new File(new File(INDEX_ASSET_BASE_PATH, "de"), ALGOLIA_CATEGORY_INDEX_FILE),
                        new File(filesDir, "de"));
                FileHelper.copyAssetsFile(context,
                        new File(new File(INDEX_ASSET_BASE_PATH, "fr"), ALGOLIA_CATEGORY_INDEX_FILE),
                        new File(filesDir, "fr"));
                FileHelper.copyAssetsFile(context,
                        new File(new File(INDEX_ASSET_BASE_PATH, "es"), ALGOLIA_CATEGORY_INDEX_FILE),
                        new File(filesDir, "es"));
                FileHelper.copyAssetsFile(context,
                        new File(new File(INDEX_ASSET_BASE_PATH, "it"), ALGOLIA_CATEGORY_INDEX_FILE),
                        new File(filesDir, "it"));
                sharedPreferences.edit().putInt("catnamesversionalgolia", applicationVersion).apply();
            }
            catch (Exception e) {
                Logger.d("OfflineCategorySingleton.updateCategoryIndices");
                return false;
            }
        }
        return true;
    }

}
