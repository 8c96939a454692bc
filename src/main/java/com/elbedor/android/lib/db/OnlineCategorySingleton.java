/*
 * Loads the online category tree from SQLite once, when the single instance is first requested,
 * into a map keyed by string category id plus a lookup from numeric id to string id. Before
 * loading, the constructor calls updateCategoryIndices on the offline index manager, and calls it
 * again with a true flag if no category index opens for the current UI language. After the rows
 * are read, level-1 categories that have a sort order are collected and sorted into the top-level
 * list returned to callers. If the first load throws a database error, reset is called on a new
 * helper and the load runs again.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.online.OnlineCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineCategorySingleton {

    private static OnlineCategorySingleton instance;

    public static OnlineCategorySingleton getInstance() {
        if (instance == null) {
            instance = new OnlineCategorySingleton(CityMaps2GoApplication.get());
        }
        return instance;
    }

    /**
     * Keyed by string id; a later row with the same id replaces an earlier one.
     */
    private Map<String, OnlineCategory> categories;
    /**
     * Maps a numeric category id to its string category id, filled only for rows whose numeric id
     * is non-null.
     */
    private SparseArray<String> numericCategoryIds;
    /**
     * Rebuilt at the end of loadCategories and returned directly, not copied, by
     * getDisplayedTopLevelCategories.
     */
    private List<Category> displayedTopLevelCategories;

    public interface OnlineCategoryDatabase {
        String TABLE_NAME = "ulm_category_tree";

        interface ColNames {
            String CATEGORY_ID = "category_id";
            String CATEGORY_LEVEL = "category_level";
            String NAME_EN = "name_en";
            String NAME_DE = "name_de";
            String NAME_FR = "name_fr";
            String NAME_ES = "name_es";
            String NAME_IT = "name_it";
            String NAME_EN_PLURAL = "name_en_plural";
            String NAME_DE_PLURAL = "name_de_plural";
            String NAME_FR_PLURAL = "name_fr_plural";
            String NAME_ES_PLURAL = "name_es_plural";
            String NAME_IT_PLURAL = "name_it_plural";
            String OLD_CATEGORY_ID = "old_category_id";
            String NUMERIC_CATEGORY_ID = "numeric_category_id";
            String SORT_ORDER = "sort_order";
            String PARENT_CATEGORY_ID = "parent_category_id";
        }

        interface Projection {

            /**
             * Cursor positions that must match the column order in SQL_SELECT below.
             */
            int CATEGORY_ID = 0;
            int CATEGORY_LEVEL = 1;
            int NAME_EN = 2;
            int NAME_DE = 3;
            int NAME_FR = 4;
            int NAME_ES = 5;
            int NAME_IT = 6;
            int NAME_EN_PLURAL = 7;
            int NAME_DE_PLURAL = 8;
            int NAME_FR_PLURAL = 9;
            int NAME_ES_PLURAL = 10;
            int NAME_IT_PLURAL = 11;
            int OLD_CATEGORY_ID = 12;
            int NUMERIC_CATEGORY_ID = 13;
            int SORT_ORDER = 14;
            int PARENT_CATEGORY_ID = 15;

            String SQL_SELECT = ColNames.CATEGORY_ID + ","
                    + ColNames.CATEGORY_LEVEL + ","
                    + ColNames.NAME_EN + ","
                    + ColNames.NAME_DE + ","
                    + ColNames.NAME_FR + ","
                    + ColNames.NAME_ES + ","
                    + ColNames.NAME_IT + ","
                    + ColNames.NAME_EN_PLURAL + ","
                    + ColNames.NAME_DE_PLURAL + ","
                    + ColNames.NAME_FR_PLURAL + ","
                    + ColNames.NAME_ES_PLURAL + ","
                    + ColNames.NAME_IT_PLURAL + ","
                    + ColNames.OLD_CATEGORY_ID + ","
                    + ColNames.NUMERIC_CATEGORY_ID + ","
                    + ColNames.SORT_ORDER + ","
                    + ColNames.PARENT_CATEGORY_ID;
        }
    }

    private OnlineCategorySingleton(Context context) {
        categories = new HashMap<>();
        numericCategoryIds = new SparseArray<>();

        OfflineAlgoliaManager offlineAlgoliaManager = OfflineAlgoliaManager.getInstance();
        offlineAlgoliaManager.updateCategoryIndices(context);
        // If no category index can be opened for the current UI language, an error is logged and
        // the update is repeated with the extra true argument.
        if (offlineAlgoliaManager.getCategoryIndex(DeviceHelper.getCurrentUILanguageConstant(), null) == null) {
            final String tag = "OnlineCategorySingleton.loadCategories";
            final String errorMessage = "Could not open Algolia Index";
            Logger.e(tag, errorMessage);
            offlineAlgoliaManager.updateCategoryIndices(context, true);
        }

        try {
            loadCategories(context);
        } catch (SQLiteException e) {
            new OnlineCategoryDbOpenHelper(context).reset();
            // A second SQLiteException from this retry propagates out of the constructor and
            // getInstance.
            loadCategories(context);
        }
    }

    private void loadCategories(Context context) {
        Logger.d("OnlineCategorySingleton", "start to load db");

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            OnlineCategoryDbOpenHelper interestInfoDbHelper = new OnlineCategoryDbOpenHelper(context);
            db = interestInfoDbHelper.getReadableDatabase();
            // Rows come in ascending category level, so all level-1 categories are read before any
            // deeper ones.
            cursor = db.rawQuery("SELECT " + OnlineCategoryDatabase.Projection.SQL_SELECT + " FROM " + OnlineCategoryDatabase.TABLE_NAME + " " + "ORDER BY " + OnlineCategoryDatabase.ColNames.CATEGORY_LEVEL + " ASC", null);

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    OnlineCategory category = new OnlineCategory(cursor, this);

                    categories.put(category.getCategoryId(), category);

                    Integer numericCategoryId = category.getNumericCategoryId();

                    if (numericCategoryId != null) {
                        // If two rows share a numeric id, the later row's string id wins.
                        numericCategoryIds.put(numericCategoryId, category.getCategoryId());
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            // The database is closed here, and every getter afterwards reads the in-memory
            // structures.
            if (db != null) db.close();
        }

        displayedTopLevelCategories = new ArrayList<>();

        for (OnlineCategory category : categories.values()) {
            // Only level-1 categories with a non-null sort order are shown, which also means the
            // comparator below never compares a null sort order.
            if (category.getLevel() == 1 && category.getSortOrder() != null) {
                displayedTopLevelCategories.add(category);
            }
        }

        Collections.sort(displayedTopLevelCategories, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                // Every list entry is an OnlineCategory, so the fallback 0 is not reached here;
                // for example, sort orders 3, 1 and 2 end in the order 1, 2, 3.
                if (lhs instanceof OnlineCategory && rhs instanceof OnlineCategory) {
                    return ((OnlineCategory) lhs).getSortOrder().compareTo(((OnlineCategory) rhs).getSortOrder());
                }
                return 0;
            }
        });

        Logger.d("OnlineCategorySingleton", "finished to load db");
    }

    public String getCategoryId(int numericCategoryId) {
        // Returns null when the numeric id was not loaded.
        return numericCategoryIds.get(numericCategoryId);
    }

    public OnlineCategory getCategory(String categoryId) {
        return categories.get(categoryId);
    }

    public List<Category> getDisplayedTopLevelCategories() {
        return displayedTopLevelCategories;
    }
}
