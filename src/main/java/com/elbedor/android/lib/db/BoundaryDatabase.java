/*
 * Opens the boundary SQLite database file through the shared helper superclass, passing the app's
 * build version code as its database version.
 */
package com.elbedor.android.lib.db;

import android.content.Context;

import com.elbedor.android.lib.ElbedorBuildConfig;

class BoundaryDatabase extends ElbedorSQLiteAssetHelper {

    private static final String DATABASE_NAME = "elbedor_boundaries.sqlite";
    private static final int DATABASE_VERSION = ElbedorBuildConfig.getVersionCode();

    BoundaryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
