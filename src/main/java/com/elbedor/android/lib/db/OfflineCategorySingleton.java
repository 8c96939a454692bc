/*
 * Loads offline categories from the object type table into an in-memory map keyed by category id,
 * once, when the single instance is first requested, then adds a fixed saved-place category. Each
 * table row can yield up to three categories: its first-level id, its second-level id and its own
 * object type id, each built from that same row. After loading, four drawable resource ids are
 * looked up by name for each category and cached for the image getters. If the first load throws a
 * database error, reset is called on a new helper and the load runs again.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.poi.offline.OfflineCategory;

public class OfflineCategorySingleton {

    private static OfflineCategorySingleton instance;

    /**
     * Created lazily on the first call from the application context, which runs the full database
     * load on the calling thread.
     */
    public static OfflineCategorySingleton getInstance() {
        if (instance == null) {
            instance = new OfflineCategorySingleton(CityMaps2GoApplication.get());
        }
        return instance;
    }

    /**
     * Filled only by loadCategories; the first row seen for an id wins, except the saved-place
     * entry, which replaces any earlier entry with its id.
     */
    private SparseArray<OfflineCategory> categories;

    public interface OfflineCategoryDatabase {
        String TABLE_NAME = "ulm_obj_type";

        interface ColNames {
            String COL_OBJ_TYPE_ID = "obj_type_id";
            String COL_SORT_ORDER = "sort_order";
            String COL_DO_NOT_SHOW_IN_LIST = "do_not_show_in_list";

            String COL_CAT1_ID = "cat1_id";
            String COL_CAT1_SORT_ORDER = "cat1_sort_order";
            String COL_CAT1_NAME = "cat1";
            String COL_CAT1_NAME_PLURAL = "cat1_plural";
            String COL_CAT1_DO_NOT_SHOW_IN_LIST = "cat1_do_not_show_in_list";
            String COL_CAT1_RED = "cat1_red";
            String COL_CAT1_GREEN = "cat1_green";
            String COL_CAT1_BLUE = "cat1_blue";
            String COL_CAT1_ALPHA = "cat1_alpha";

            String COL_CAT2_ID = "cat2_id";
            String COL_CAT2_SORT_ORDER = "cat2_sort_order";
            String COL_CAT2_NAME = "cat2";
            String COL_CAT2_NAME_PLURAL = "cat2_plural";
            String COL_CAT2_DO_NOT_SHOW_IN_LIST = "cat2_do_not_show_in_list";

            String COL_CAT3_NAME = "cat3";
            String COL_CAT3_NAME_PLURAL = "cat3_plural";

        }

        interface Projection {
            /**
             * Cursor positions of the columns listed in SQL_SELECT; each constant must equal its
             * column's place in that string.
             */
            int COL_OBJ_TYPE_ID = 0;
            int COL_SORT_ORDER = 1;
            int COL_DO_NOT_SHOW_IN_LIST = 2;

            int COL_CAT1_ID = 3;
            int COL_CAT1_SORT_ORDER = 4;
            int COL_CAT1_NAME = 5;
            int COL_CAT1_NAME_PLURAL = 6;
            int COL_CAT1_DO_NOT_SHOW_IN_LIST = 7;
            int COL_CAT1_RED = 8;
            int COL_CAT1_GREEN = 9;
            int COL_CAT1_BLUE = 10;
            int COL_CAT1_ALPHA = 11;

            int COL_CAT2_ID = 12;
            int COL_CAT2_SORT_ORDER = 13;
            int COL_CAT2_NAME = 14;
            int COL_CAT2_NAME_PLURAL = 15;
            int COL_CAT2_DO_NOT_SHOW_IN_LIST = 16;

            int COL_CAT3_NAME = 17;
            int COL_CAT3_NAME_PLURAL = 18;

            /**
             * Column list for the raw SELECT, in the same order as the index constants above.
             */
            String SQL_SELECT = ColNames.COL_OBJ_TYPE_ID + ","
                    + ColNames.COL_SORT_ORDER + ","
                    + ColNames.COL_DO_NOT_SHOW_IN_LIST + ","

                    + ColNames.COL_CAT1_ID + ","
                    + ColNames.COL_CAT1_SORT_ORDER + ","
                    + ColNames.COL_CAT1_NAME + ","
                    + ColNames.COL_CAT1_NAME_PLURAL + ","
                    + ColNames.COL_CAT1_DO_NOT_SHOW_IN_LIST + ","
                    + ColNames.COL_CAT1_RED + ","
                    + ColNames.COL_CAT1_GREEN + ","
                    + ColNames.COL_CAT1_BLUE + ","
                    + ColNames.COL_CAT1_ALPHA + ","

                    + ColNames.COL_CAT2_ID + ","
                    + ColNames.COL_CAT2_SORT_ORDER + ","
                    + ColNames.COL_CAT2_NAME + ","
                    + ColNames.COL_CAT2_NAME_PLURAL + ","
                    + ColNames.COL_CAT2_DO_NOT_SHOW_IN_LIST + ","

                    + ColNames.COL_CAT3_NAME + ","
                    + ColNames.COL_CAT3_NAME_PLURAL;
        }
    }

    /**
     * Drawable resource id caches keyed by category id; SparseIntArray.get returns 0 for a missing
     * key, so the getters give 0 for categories without that image.
     */
    private final SparseIntArray categoryImageCache = new SparseIntArray();
    private final SparseIntArray categoryHeaderImageCache = new SparseIntArray();
    private final SparseIntArray placeCategoryImageCache = new SparseIntArray();
    private final SparseIntArray savedPlaceCategoryImageCache = new SparseIntArray();

    private OfflineCategorySingleton(Context context) {
        categories = new SparseArray<>();
        try {
            loadCategories(context);
        } catch (SQLiteException e) {
            new OfflineCategoryDbOpenHelper(context).reset();
            // A second SQLiteException from this retry propagates out of the constructor and
            // getInstance.
            loadCategories(context);
        }
    }

    private void loadCategories(Context context) {
        Logger.d("OfflineCategorySingleton", "start to load db");

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            OfflineCategoryDbOpenHelper interestInfoDbHelper = new OfflineCategoryDbOpenHelper(context);
            db = interestInfoDbHelper.getReadableDatabase();
            // Reads the whole table with no ordering, so which row first supplies a category
            // depends on the row order SQLite returns.
            cursor = db.rawQuery("SELECT " + OfflineCategoryDatabase.Projection.SQL_SELECT + " FROM " + OfflineCategoryDatabase.TABLE_NAME, null);

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Any id column may be NULL; a null id creates no category for that position.
                    Integer constant = cursor.isNull(OfflineCategoryDatabase.Projection.COL_OBJ_TYPE_ID)
                            ? null
                            : cursor.getInt(OfflineCategoryDatabase.Projection.COL_OBJ_TYPE_ID);

                    Integer cat1Id = cursor.isNull(OfflineCategoryDatabase.Projection.COL_CAT1_ID)
                            ? null
                            : cursor.getInt(OfflineCategoryDatabase.Projection.COL_CAT1_ID);

                    Integer cat2Id = cursor.isNull(OfflineCategoryDatabase.Projection.COL_CAT2_ID)
                            ? null
                            : cursor.getInt(OfflineCategoryDatabase.Projection.COL_CAT2_ID);

                    // Checking for an existing entry means, for example, that if two rows share
                    // cat1 id 5, only the first of them builds category 5.
                    if (cat1Id != null && categories.get(cat1Id) == null) {
                        // Each OfflineCategory receives the id, the cursor positioned on the
                        // current row, and this singleton.
                        categories.put(cat1Id, new OfflineCategory(cat1Id, cursor, this));
                    }
                    if (cat2Id != null && categories.get(cat2Id) == null) {
                        categories.put(cat2Id, new OfflineCategory(cat2Id, cursor, this));
                    }
                    if (constant != null && categories.get(constant) == null) {
                        categories.put(constant, new OfflineCategory(constant, cursor, this));
                    }

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            // The database is closed after loading, so the getters later read only the in-memory
            // maps.
            if (db != null) db.close();
        }

        // Built from string resources rather than the table, so this entry is present even when
        // the table is empty.
        OfflineCategory savedPlace = new OfflineCategory(OfflineCategory.OFFLINE_CATEGORY_USER_PIN, context.getString(R.string.saved_place), context.getString(R.string.saved_places), Integer.MAX_VALUE, true, null, 1, null);

        categories.put(savedPlace.getCategoryId(), savedPlace);

        // Runs after the saved-place entry is added so that its images are cached too.
        for (int i = 0, categoriesSize = categories.size(); i < categoriesSize; i++) {
            cacheCategoryImages(context, categories.valueAt(i).getCategoryId());
        }

        Logger.d("OfflineCategorySingleton", "finished to load db");
    }

    /**
     * Returns null for an id that was not loaded.
     */
    public OfflineCategory getCategory(int categoryId) {
        return categories.get(categoryId);
    }

    public int getCategoryImage(int categoryId) {
        return categoryImageCache.get(categoryId);
    }

    public int getCategoryHeaderImage(int categoryId) {
        return categoryHeaderImageCache.get(categoryId);
    }

    public int getPlaceCategoryImage(int categoryId) {
        return placeCategoryImageCache.get(categoryId);
    }

    public int getSavedPlaceCategoryImage(int categoryId) {
        return savedPlaceCategoryImageCache.get(categoryId);
    }

    /**
     * For category id 12, for example, looks up ic_cat12, ic_header_cat12, map_icon_12 and
     * map_icon_sm_12; a result of 0 is treated as absent and not stored, and ids already present
     * in a cache are not looked up again.
     */
    private void cacheCategoryImages(Context context, int categoryId) {
        if (categoryImageCache.indexOfKey(categoryId) < 0) {
            int resId = ResourcesHelper.getDrawableResource(context, "ic_cat" + categoryId, 0);
            if (resId != 0) {
                categoryImageCache.put(categoryId, resId);
            }
        }
        if (categoryHeaderImageCache.indexOfKey(categoryId) < 0) {
            int resId = ResourcesHelper.getDrawableResource(context, "ic_header_cat" + categoryId, 0);
            if (resId != 0) {
                categoryHeaderImageCache.put(categoryId, resId);
            }
        }
        if (placeCategoryImageCache.indexOfKey(categoryId) < 0) {
            int resId = ResourcesHelper.getDrawableResource(context, "map_icon_" + categoryId, 0);
            if (resId != 0) {
                placeCategoryImageCache.put(categoryId, resId);
            }
        }
        if (savedPlaceCategoryImageCache.indexOfKey(categoryId) < 0) {
            int resId = ResourcesHelper.getDrawableResource(context, "map_icon_sm_" + categoryId, 0);
            if (resId != 0) {
                savedPlaceCategoryImageCache.put(categoryId, resId);
            }
        }
    }
}
