/*
 * Opens a per-language category database whose file name embeds the current UI language code, for
 * example a code de gives category_names_de.sqlite, with the build version code as its version.
 */
package com.elbedor.android.lib.db;

import android.content.Context;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

public class OfflineCategoryDbOpenHelper extends ElbedorSQLiteAssetHelper {

    private static final String DATABASE_NAME = "category_names_%1$s.sqlite";
    private static final int DATABASE_VERSION = ElbedorBuildConfig.getVersionCode();

    public OfflineCategoryDbOpenHelper(Context context) {
        super(context, String.format(DATABASE_NAME, DeviceHelper.getCurrentUILanguageConstant().getUiLang()), null, DATABASE_VERSION);
    }
}
