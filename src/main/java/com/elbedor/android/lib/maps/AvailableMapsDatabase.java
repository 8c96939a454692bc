/*
 * Opens the bundled maps download list as an SQLite database and holds SQL text fragments for
 * querying it. Joins holds FROM clauses linking maps to states, countries, categories, continents,
 * shapes and bounding boxes. Larger clauses are built by concatenating smaller ones. SubSelects
 * holds a correlated subquery for use inside queries over MAPS.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.db.ElbedorSQLiteAssetHelper;

class AvailableMapsDatabase extends ElbedorSQLiteAssetHelper {

    private static final String DATABASE_NAME = "Maps2GoDownloadList.sqlite";

    /**
     * Tied to the app's version code, so each release with a higher code passes a higher schema
     * version to the helper.
     */
    private static final int DATABASE_VERSION = ElbedorBuildConfig.getVersionCode();

    AvailableMapsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    interface Joins {

        /**
         * Left outer joins keep maps that have no matching state, with the state columns left
         * null.
         */
        String AVAILABLE_MAPS_JOIN_STATES = "MAPS"
                + " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL";

        String COUNTRIES_JOIN_AVAILABLE_MAPS = "MAPS"
                + " left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID"
                + " left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID";

        /**
         * Has the same text as COUNTRIES_JOIN_CATEGORIES. A map linked to several countries yields
         * one row per country.
         */
        String COUNTRIES_JOIN_CATEGORIES_AVAILABLE_MAPS = COUNTRIES_JOIN_AVAILABLE_MAPS
                + " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";

        String COUNTRIES_JOIN_CATEGORIES = COUNTRIES_JOIN_AVAILABLE_MAPS
                + " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";

        /**
         * The inner join drops countries that have no states.
         */
        String COUNTRIES_INNER_JOIN_STATES = "COUNTRIES"
                + " inner join STATES on COUNTRIES.COUNTRY_ID = STATES.COUNTRY_ID";

        String AVAILABLE_MAPS_JOIN_COUNTRIES = COUNTRIES_JOIN_AVAILABLE_MAPS;

        String STATES_JOIN_AVAILABLE_MAPS = "STATES"
                + " left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID";

        String STATES_JOIN_CATEGORIES_AVAILABLE_MAPS = STATES_JOIN_AVAILABLE_MAPS
                + " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";

        String STATES_JOIN_CATEGORIES = STATES_JOIN_AVAILABLE_MAPS
                + " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";

        String AVAILABLE_MAPS_JOIN_CATEGORIES = "MAPS"
                + " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";

        /**
         * Matches on either continent column, so a country with two continents appears once under
         * each of them.
         */
        String CONTINENTS_JOIN_COUNTRIES = "CONTINENTS"
                + " left outer join COUNTRIES on CONTINENTS.CONTINENT_ID = COUNTRIES.continent1"
                + " or CONTINENTS.CONTINENT_ID = COUNTRIES.continent2";

        String AVAILABLE_MAPS_JOIN_SHAPES_BOUNDING_BOXES =
                "MAPS left outer join SHAPES"
                        + " on MAPS.MAP_ID = SHAPES.MAP_ID"
                        + " left outer join BOUNDING_BOXES on"
                        + " MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID";

        String AVAILABLE_MAPS_JOIN_COUNTRIES_STATES = AVAILABLE_MAPS_JOIN_COUNTRIES
                + " left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL";

        String AVAILABLE_MAPS_JOIN_COUNTRIES_STATES_CATEGORIES = AVAILABLE_MAPS_JOIN_COUNTRIES_STATES
                + " left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID";

        String MAP_COVERS_MAP_JOIN_MAPS =
                "MAP_COVERS_MAP left outer join MAPS"
                        + " on MAP_COVERS_MAP.COVERING_MAP_ID = MAPS.MAP_ID"
                        + " left outer join SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID"
                        + " left outer join BOUNDING_BOXES on"
                        + " MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID";

        /**
         * Starts with a space and no table name, so it can be appended to any clause that already
         * contains MAPS.
         */
        String SUFFIX_TO_JOIN_SHAPES_BOUNDING_BOXES_TO_AVAILABLE_MAPS =
                " left outer join SHAPES"
                        + " on MAPS.MAP_ID = SHAPES.MAP_ID"
                        + " left outer join BOUNDING_BOXES on"
                        + " MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID";
    }

    interface SubSelects {

        /**
         * Refers to MAPS.MAP_ID from the outer query, so it only works inside a query whose FROM
         * includes MAPS. The limit returns one localized country name even when a map has several
         * countries. With no ordering, SQLite decides which row that is.
         */
        String SELECT_PRIMARY_COUNTRY_NAME_LOCALIZED_FOR_LIST = "(select "
                + AvailableMapsContract.Countries.getLocalizedNameClause() + " as COUNTRIES_name_localized from COUNTRIES"
                + " left outer join MAPS_COUNTRIES on COUNTRIES.COUNTRY_ID = MAPS_COUNTRIES.COUNTRY_ID"
                + " where MAPS_COUNTRIES.MAP_ID = MAPS.MAP_ID"
                + " limit 1)";
    }
}
