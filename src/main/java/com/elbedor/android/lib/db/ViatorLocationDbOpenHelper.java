/*
 * Opens the bundled viator_destinations.sqlite asset database in the default databases directory,
 * versioned by the app's version code.
 */
package com.elbedor.android.lib.db;

import android.content.Context;

import com.elbedor.android.lib.ElbedorBuildConfig;

public class ViatorLocationDbOpenHelper extends ElbedorSQLiteAssetHelper {

    private static final String DATABASE_NAME = "viator_destinations.sqlite";
    private static final int DATABASE_VERSION = ElbedorBuildConfig.getVersionCode();

    public ViatorLocationDbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
