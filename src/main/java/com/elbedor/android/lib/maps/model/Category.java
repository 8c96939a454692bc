package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.maps.AvailableMapsContract;

/**
 * A category of available maps (city, region, ...), read from a cursor over
 * {@link AvailableMapsContract.Categories.Projection}.
 */
public class Category {

    private int id;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    private String nameLocalized;
    private String nameEnSingular;
    private String nameDeSingular;
    private String nameFrSingular;
    private String nameEsSingular;
    private String nameItSingular;
    private String nameLocalizedSingular;

    public Category(Cursor c) {
        id = c.getInt(AvailableMapsContract.Categories.Projection.ID);
        nameEn = getString(c, AvailableMapsContract.Categories.Projection.NAME_EN);
        nameDe = getString(c, AvailableMapsContract.Categories.Projection.NAME_DE);
        nameFr = getString(c, AvailableMapsContract.Categories.Projection.NAME_FR);
        nameEs = getString(c, AvailableMapsContract.Categories.Projection.NAME_ES);
        nameIt = getString(c, AvailableMapsContract.Categories.Projection.NAME_IT);
        nameLocalized = getString(c, AvailableMapsContract.Categories.Projection.NAME_LOCALIZED);
        nameEnSingular = getString(c, AvailableMapsContract.Categories.Projection.NAME_EN_SINGULAR);
        nameDeSingular = getString(c, AvailableMapsContract.Categories.Projection.NAME_DE_SINGULAR);
        nameFrSingular = getString(c, AvailableMapsContract.Categories.Projection.NAME_FR_SINGULAR);
        nameEsSingular = getString(c, AvailableMapsContract.Categories.Projection.NAME_ES_SINGULAR);
        nameItSingular = getString(c, AvailableMapsContract.Categories.Projection.NAME_IT_SINGULAR);
        nameLocalizedSingular = getString(c, AvailableMapsContract.Categories.Projection.NAME_LOCALIZED_SINGULAR);
    }

    private static String getString(Cursor c, int idx) {
        return c.isNull(idx) ? null : c.getString(idx);
    }
}
