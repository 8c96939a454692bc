package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.maps.AvailableMapsContract;

/**
 * A continent of the available-maps catalogue, read from a cursor over {@link AvailableMapsContract.Continents.Projection}.
 */
public class Continent {

    private int id;
    private int displayOrder;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    private String nameLocalized;

    public Continent(Cursor c) {
        id = c.getInt(AvailableMapsContract.Continents.Projection.ID);
        displayOrder = c.getInt(AvailableMapsContract.Continents.Projection.DISPLAY_ORDER);
        if (!c.isNull(AvailableMapsContract.Continents.Projection.NAME_EN))
            nameEn = c.getString(AvailableMapsContract.Continents.Projection.NAME_EN);
        if (!c.isNull(AvailableMapsContract.Continents.Projection.NAME_DE))
            nameDe = c.getString(AvailableMapsContract.Continents.Projection.NAME_DE);
        if (!c.isNull(AvailableMapsContract.Continents.Projection.NAME_FR))
            nameFr = c.getString(AvailableMapsContract.Continents.Projection.NAME_FR);
        if (!c.isNull(AvailableMapsContract.Continents.Projection.NAME_ES))
            nameEs = c.getString(AvailableMapsContract.Continents.Projection.NAME_ES);
        if (!c.isNull(AvailableMapsContract.Continents.Projection.NAME_IT))
            nameIt = c.getString(AvailableMapsContract.Continents.Projection.NAME_IT);
        if (!c.isNull(AvailableMapsContract.Continents.Projection.NAME_LOCALIZED))
            nameLocalized = c.getString(AvailableMapsContract.Continents.Projection.NAME_LOCALIZED);
    }
}
