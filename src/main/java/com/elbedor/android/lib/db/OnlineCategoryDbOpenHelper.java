/*
 * Opens the online category SQLite database file through the shared helper superclass, using the
 * build version code as its database version.
 */
package com.elbedor.android.lib.db;

import android.content.Context;

import com.elbedor.android.lib.ElbedorBuildConfig;

public class OnlineCategoryDbOpenHelper extends ElbedorSQLiteAssetHelper {

    private static final String DATABASE_NAME = "elbedor_online_categories.sqlite";
    private static final int DATABASE_VERSION = ElbedorBuildConfig.getVersionCode();

    public OnlineCategoryDbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
