/*
 * A read-only ContentProvider that answers queries over a SQLite catalogue of continents,
 * countries, states, categories, downloadable maps, their shapes and bounding boxes, and which
 * maps cover which. A query URI is matched to a token by the contract's UriMatcher, and
 * buildExpandedSelection turns that token into a SelectionBuilder. The builder names the tables or
 * joins, adds id filters taken from the URI, and maps localized column names through the
 * mapMetaColumns helpers. The caller's own selection is added after that, and the builder runs
 * against a database from getReadableDatabase, which retries once after a reset. getType maps the
 * same tokens to MIME types, and the three write methods leave the database untouched.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.db.util.SelectionBuilder;

import java.util.Arrays;

public class AvailableMapsProvider extends ContentProvider {

    /**
     * Database helper created in onCreate and shared by every query; it is null until onCreate
     * runs, so no query can be served before then.
     */
    private AvailableMapsDatabase mOpenHelper;

    public AvailableMapsProvider() {
    }

    @Override
    public boolean onCreate() {

        final Context context = getContext();
        // Only constructs the helper; the database file is opened lazily by getReadableDatabase on
        // the first query, which keeps onCreate cheap during provider start-up.
        mOpenHelper = new AvailableMapsDatabase(context);

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Uses the same matcher as query, so every token handled here should also have a case in
        // buildExpandedSelection. Nested routes report the MIME type of the rows they return, not
        // of their parent: a continent's countries are typed as countries, and any path ending in
        // available maps is typed as maps.
        final int match = AvailableMapsContract.getUriMatcher().match(uri);
        switch (match) {
            case AvailableMapsContract.Continents.TOKEN:
                return AvailableMapsContract.Continents.getContentType();
            case AvailableMapsContract.Continents.TOKEN_ID:
                return AvailableMapsContract.Continents.getContentTypeItem();
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES:
                return AvailableMapsContract.Countries.getContentType();
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_AVAILABLE_MAPS:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES:
                return AvailableMapsContract.Categories.getContentType();
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES:
                return AvailableMapsContract.States.getContentType();
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES:
                return AvailableMapsContract.Categories.getContentType();
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case AvailableMapsContract.Countries.TOKEN:
                return AvailableMapsContract.Countries.getContentType();
            case AvailableMapsContract.Countries.TOKEN_ID:
                return AvailableMapsContract.Countries.getContentTypeItem();
            case AvailableMapsContract.Countries.TOKEN_AVAILABLE_MAPS:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case AvailableMapsContract.Countries.TOKEN_CATEGORIES:
                return AvailableMapsContract.Categories.getContentType();
            case AvailableMapsContract.Countries.TOKEN_CATEGORIES_AVAILABLE_MAPS:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case AvailableMapsContract.Countries.TOKEN_STATES:
                return AvailableMapsContract.States.getContentType();
            case AvailableMapsContract.States.TOKEN:
                return AvailableMapsContract.States.getContentType();
            case AvailableMapsContract.States.TOKEN_ID:
                return AvailableMapsContract.States.getContentTypeItem();
            case AvailableMapsContract.States.TOKEN_AVAILABLE_MAPS:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case AvailableMapsContract.States.TOKEN_CATEGORIES:
                return AvailableMapsContract.Categories.getContentType();
            case AvailableMapsContract.States.TOKEN_CATEGORIES_AVAILABLE_MAPS:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case AvailableMapsContract.Categories.TOKEN:
                return AvailableMapsContract.Categories.getContentType();
            case AvailableMapsContract.Categories.TOKEN_ID:
                return AvailableMapsContract.Categories.getContentTypeItem();
            case AvailableMapsContract.AvailableMaps.TOKEN:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case AvailableMapsContract.AvailableMaps.TOKEN_ID:
                return AvailableMapsContract.AvailableMaps.getContentTypeItem();
            case AvailableMapsContract.AvailableMaps.TOKEN_COUNTRIES:
                return AvailableMapsContract.Countries.getContentType();
            case AvailableMapsContract.AvailableMaps.TOKEN_STATES:
                return AvailableMapsContract.States.getContentType();
            case AvailableMapsContract.AvailableMaps.TOKEN_CATEGORIES:
                return AvailableMapsContract.Categories.getContentType();
            case AvailableMapsContract.Shapes.TOKEN:
                return AvailableMapsContract.Shapes.getContentType();
            case AvailableMapsContract.Shapes.TOKEN_ID:
                return AvailableMapsContract.Shapes.getContentTypeItem();
            case AvailableMapsContract.BoundingBoxes.TOKEN:
                return AvailableMapsContract.BoundingBoxes.getContentType();
            case AvailableMapsContract.BoundingBoxes.TOKEN_ID:
                return AvailableMapsContract.BoundingBoxes.getContentType();
            case AvailableMapsContract.MapCoversMap.TOKEN:
                return AvailableMapsContract.MapCoversMap.getContentType();
            case AvailableMapsContract.MapCoversMap.TOKEN_COVERING_MAPS:
                // the maps covering a given map
                return AvailableMapsContract.AvailableMaps.getContentType();
            default:
                // An unmatched URI throws instead of returning null, so a caller asking for the
                // type of a foreign URI gets an exception.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Opens the database for reading. If the first attempt throws SQLiteException, it calls reset
     * on the helper and tries exactly once more. The second attempt is outside the try block, so a
     * second failure reaches the caller of query.
     */
    private SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = mOpenHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            // The reset must run before the retry; without it the second open would most likely
            // meet the same failing state as the first.
            mOpenHelper.reset();
            db = mOpenHelper.getReadableDatabase();
        }
        return db;
    }


    /**
     * Perform a query by combining all requested features into a single
     * {@link SelectionBuilder} request.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Logger.v("query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");

        final SQLiteDatabase db = getReadableDatabase();

        final int match = AvailableMapsContract.getUriMatcher().match(uri);

        // Routes whose result lists categories need a DISTINCT query, and all other routes take
        // the plain query path.
        switch(match) {
        // These four routes list categories by joining through MAPS, so each map contributes one
        // row carrying its category. For example, a country with three maps in two categories
        // yields three joined rows. The DISTINCT flag (the true argument) collapses these to two
        // rows when the projection holds only category columns. Without it, the list would repeat
        // categories.
        case AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES:
            // fall through, query is distinct on raw data
        case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES:
            // fall through, query is distinct on raw data
        case AvailableMapsContract.Countries.TOKEN_CATEGORIES:
            // fall through, query is distinct on raw data
        case AvailableMapsContract.States.TOKEN_CATEGORIES:
            // fall through, query is distinct on raw data
            return buildExpandedSelection(uri, match).where(selection, selectionArgs).query(db, true, projection, null, null, sortOrder, null);

        default: {
            // The caller's selection and arguments are added after the route's own filters, so
            // they narrow the route's rows but cannot widen them past the id conditions taken from
            // the URI.
            return buildExpandedSelection(uri, match).where(selection, selectionArgs).query(db, projection, sortOrder);
        }
        }
    }

    /**
     * Build expanded {@link SelectionBuilder}, picking table joins based on
     * {@link Uri} parameters when needed.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // A fresh builder is made on every call, so table, filter and mapping state is never
        // shared between queries.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case AvailableMapsContract.Continents.TOKEN: {
                return mapMetaColumnsContinents(builder.table("CONTINENTS"));
            }
            case AvailableMapsContract.Continents.TOKEN_ID: {
                // The numeric id is parsed from the URI and bound as a string argument, not
                // spliced into the SQL text.
                final int continentId = AvailableMapsContract.Continents.getId(uri);
                return mapMetaColumnsContinents(builder.table("CONTINENTS")
                        .where("CONTINENTS.CONTINENT_ID=?", String.valueOf(continentId)));
            }
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES: {
                final int continentId = AvailableMapsContract.Continents.getId(uri);
                // A country matches if either continent1 or continent2 equals the continent. A
                // country listed under two continents therefore appears in both lists. Because the
                // join is left outer, a continent with no countries still yields one row whose
                // country columns are null.
                return mapMetaColumnsCountries(builder.table("CONTINENTS left outer join COUNTRIES on CONTINENTS.CONTINENT_ID = COUNTRIES.continent1 or CONTINENTS.CONTINENT_ID = COUNTRIES.continent2")
                        .where("CONTINENTS.CONTINENT_ID=?", String.valueOf(continentId)));
            }
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_AVAILABLE_MAPS: {
                // The filter uses only the country id; the continent segment of the URI does not
                // narrow the result. The join also pulls in STATES and CATEGORIES, so the nested
                // calls add localized names for categories, states and countries.
                // availableMapsOfCountry has already added the map columns.
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfCountry(builder,
                        "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
                        AvailableMapsContract.Continents.getCountryId(uri)))));
            }
            // Like the country route further down, this one filters only by the country id and
            // relies on the DISTINCT path in query.
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES: {
                return categoriesOfCountry(builder, AvailableMapsContract.Continents.getCountryId(uri));
            }
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS: {
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfCountryAndCategory(builder,
                        "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
                        AvailableMapsContract.Continents.getCountryId(uri), AvailableMapsContract.Continents.getCategoryId(uri)))));
            }
            // Delegates to statesOfCountry; only the country id from the URI is used.
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES: {
                return statesOfCountry(builder, AvailableMapsContract.Continents.getCountryId(uri));
            }
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS: {
                // Here the state id alone decides which maps are returned; the continent and
                // country segments are not used as filters.
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfState(builder,
                        "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
                        AvailableMapsContract.Continents.getStateId(uri)))));
            }
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES: {
                return categoriesOfState(builder, AvailableMapsContract.Continents.getStateId(uri));
            }
            case AvailableMapsContract.Continents.TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS: {
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfStateAndCategory(builder,
                        "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
                        AvailableMapsContract.Continents.getStateId(uri), AvailableMapsContract.Continents.getCategoryId(uri)))));
            }
            // Lists every country with no filter, but still maps the localized country name so
            // callers can project it.
            case AvailableMapsContract.Countries.TOKEN: {
                return mapMetaColumnsCountries(builder.table("COUNTRIES"));
            }
            case AvailableMapsContract.Countries.TOKEN_ID: {
                final int countryId = AvailableMapsContract.Countries.getId(uri);
                return mapMetaColumnsCountries(builder.table("COUNTRIES")
                        .where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
            }
            case AvailableMapsContract.Countries.TOKEN_AVAILABLE_MAPS: {
                // This country route joins only MAPS, MAPS_COUNTRIES and COUNTRIES. Unlike the
                // continent route above, it therefore adds no localized country, state or category
                // mappings. A map linked to several countries appears once for each matching link,
                // here at most once, since the filter fixes one country.
                return availableMapsOfCountry(builder,
                        "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID",
                        AvailableMapsContract.Countries.getId(uri));
            }
            case AvailableMapsContract.Countries.TOKEN_CATEGORIES: {
                return categoriesOfCountry(builder, AvailableMapsContract.Countries.getId(uri));
            }
            case AvailableMapsContract.Countries.TOKEN_CATEGORIES_AVAILABLE_MAPS: {
                return availableMapsOfCountryAndCategory(builder,
                        "MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
                        AvailableMapsContract.Countries.getId(uri), AvailableMapsContract.Countries.getCategoryId(uri));
            }
            case AvailableMapsContract.Countries.TOKEN_STATES: {
                return statesOfCountry(builder, AvailableMapsContract.Countries.getId(uri));
            }
            // Lists every state; states are keyed by STATE_ID_NUMERICAL, which MAPS.STATE_ID
            // references.
            case AvailableMapsContract.States.TOKEN: {
                return mapMetaColumnsStates(builder.table("STATES"));
            }
            case AvailableMapsContract.States.TOKEN_ID: {
                final int stateId = AvailableMapsContract.States.getId(uri);
                return mapMetaColumnsStates(builder.table("STATES")
                        .where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId)));
            }
            case AvailableMapsContract.States.TOKEN_AVAILABLE_MAPS: {
                // The join starts from STATES, so a state with no maps still gives one row in
                // which the map columns are null, not an empty cursor.
                return availableMapsOfState(builder,
                        "STATES left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID",
                        AvailableMapsContract.States.getId(uri));
            }
            case AvailableMapsContract.States.TOKEN_CATEGORIES: {
                return categoriesOfState(builder, AvailableMapsContract.States.getId(uri));
            }
            case AvailableMapsContract.States.TOKEN_CATEGORIES_AVAILABLE_MAPS: {
                // The category filter is applied after the left outer join, so rows without a
                // category are dropped and the outer join gives no extra rows here.
                return availableMapsOfStateAndCategory(builder,
                        "STATES left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID",
                        AvailableMapsContract.States.getId(uri), AvailableMapsContract.States.getCategoryId(uri));
            }
            case AvailableMapsContract.Categories.TOKEN: {
                return mapMetaColumnsCategories(builder.table("CATEGORIES"));
            }
            case AvailableMapsContract.Categories.TOKEN_ID: {
                final int categoryId = AvailableMapsContract.Categories.getId(uri);
                return mapMetaColumnsCategories(builder.table("CATEGORIES")
                        .where("CATEGORIES.CATEGORY_ID=?", String.valueOf(categoryId)));
            }
            case AvailableMapsContract.AvailableMaps.TOKEN: {
                // Shapes and bounding boxes are joined one-to-many on MAP_ID. A map with two shape
                // rows and one bounding box row yields two rows, and a map with neither yields one
                // row with nulls.
                return mapMetaColumnsAvailableMaps(builder.table("MAPS left outer join SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID left outer join BOUNDING_BOXES on MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID"));
            }
            case AvailableMapsContract.AvailableMaps.TOKEN_ID: {
                final int mapId = AvailableMapsContract.AvailableMaps.getId(uri);
                return mapMetaColumnsAvailableMaps(builder.table("MAPS left outer join SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID left outer join BOUNDING_BOXES on MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID")
                        .where("MAPS.MAP_ID=?", String.valueOf(mapId)));
            }
            case AvailableMapsContract.AvailableMaps.TOKEN_COUNTRIES: {
                final int mapId = AvailableMapsContract.AvailableMaps.getId(uri);
                // The not-null condition drops the single all-null row that the left outer join
                // would produce for a map with no country link. The result then acts like an inner
                // join and returns an empty cursor for such a map.
                return mapMetaColumnsCountries(builder.table("MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID")
                        .where("MAPS.MAP_ID=?", String.valueOf(mapId))
                        .where("COUNTRIES.COUNTRY_ID is not null"));
            }
            case AvailableMapsContract.AvailableMaps.TOKEN_STATES: {
                final int mapId = AvailableMapsContract.AvailableMaps.getId(uri);
                // Same pattern for states: a map whose STATE_ID matches no state gives no rows
                // instead of one row of nulls.
                return mapMetaColumnsStates(builder.table("MAPS left outer join STATES on MAPS.STATE_ID = STATES.STATE_ID_NUMERICAL")
                        .where("MAPS.MAP_ID=?", String.valueOf(mapId))
                        .where("STATES.STATE_ID_NUMERICAL is not null"));
            }
            case AvailableMapsContract.AvailableMaps.TOKEN_CATEGORIES: {
                final int mapId = AvailableMapsContract.AvailableMaps.getId(uri);
                // Same pattern for categories, so a map without a category gives an empty cursor.
                return mapMetaColumnsCategories(builder.table("MAPS left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID")
                        .where("MAPS.MAP_ID=?", String.valueOf(mapId))
                        .where("CATEGORIES.CATEGORY_ID is not null"));
            }
            case AvailableMapsContract.Shapes.TOKEN: {
                // Shapes, bounding boxes and the coverage table are returned raw, with no
                // localized column mappings.
                return builder.table("SHAPES");
            }
            case AvailableMapsContract.Shapes.TOKEN_ID: {
                final int mapId = AvailableMapsContract.Shapes.getId(uri);
                return builder.table("SHAPES")
                        .where("SHAPES.MAP_ID=?", String.valueOf(mapId));
            }
            case AvailableMapsContract.BoundingBoxes.TOKEN: {
                return builder.table("BOUNDING_BOXES");
            }
            case AvailableMapsContract.BoundingBoxes.TOKEN_ID: {
                final int mapId = AvailableMapsContract.BoundingBoxes.getId(uri);
                // For shapes and bounding boxes the route id is a map id, matched against MAP_ID,
                // not a row id of the table itself.
                return builder.table("BOUNDING_BOXES")
                        .where("BOUNDING_BOXES.MAP_ID=?", String.valueOf(mapId));
            }
            case AvailableMapsContract.MapCoversMap.TOKEN: {
                return builder.table("MAP_COVERS_MAP");
            }
            case AvailableMapsContract.MapCoversMap.TOKEN_COVERING_MAPS: {
                // The id in the URI is the covered map. The join follows COVERING_MAP_ID into
                // MAPS, so each result row describes a map that covers it, with its shapes and
                // bounding boxes attached as in the plain maps route.
                final int mapId = AvailableMapsContract.MapCoversMap.getCoveredMapId(uri);
                return mapMetaColumnsAvailableMaps(builder.table("MAP_COVERS_MAP left outer join MAPS on MAP_COVERS_MAP.COVERING_MAP_ID = MAPS.MAP_ID left outer join SHAPES on MAPS.MAP_ID = SHAPES.MAP_ID left outer join BOUNDING_BOXES on MAPS.MAP_ID = BOUNDING_BOXES.MAP_ID")
                        .where("MAP_COVERS_MAP.COVERED_MAP_ID=?", String.valueOf(mapId)));
            }
            default: {
                // Mirrors getType: any token without a case here throws rather than running an
                // unfiltered query.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Filters the given table expression by COUNTRIES.COUNTRY_ID. The caller must pass a join that
     * exposes COUNTRIES under that name, or SQLite rejects the query. Map column mappings are
     * always added.
     */
    private SelectionBuilder availableMapsOfCountry(SelectionBuilder builder, String table, int countryId) {
        return mapMetaColumnsAvailableMaps(builder.table(table).where(
                "COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
    }

    /**
     * Categories are reached through the country's maps, so a category with no map in that country
     * never appears. The join is fixed here, unlike the maps helpers, which take the table from
     * the caller.
     */
    private SelectionBuilder categoriesOfCountry(SelectionBuilder builder, final int countryId) {
        return mapMetaColumnsCategories(builder.table("MAPS left outer join MAPS_COUNTRIES on MAPS.MAP_ID = MAPS_COUNTRIES.MAP_ID left outer join COUNTRIES on MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID")
                .where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
    }

    /**
     * Both conditions apply, so a map must belong to the country and to the category; the table
     * argument must expose COUNTRIES and CATEGORIES.
     */
    private SelectionBuilder availableMapsOfCountryAndCategory(SelectionBuilder builder, String table, int countryId, int categoryId) {
        return mapMetaColumnsAvailableMaps(builder.table(table)
                .where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId))
                .where("CATEGORIES.CATEGORY_ID=?", String.valueOf(categoryId)));
    }

    /**
     * An inner join, so a country without states returns no rows rather than one row of nulls.
     */
    private SelectionBuilder statesOfCountry(SelectionBuilder builder, final int countryId) {
        return mapMetaColumnsStates(builder.table("COUNTRIES inner join STATES on COUNTRIES.COUNTRY_ID = STATES.COUNTRY_ID")
                .where("COUNTRIES.COUNTRY_ID=?", String.valueOf(countryId)));
    }

    /**
     * Requires a table expression exposing STATES; both callers pass joins that include it.
     */
    private SelectionBuilder availableMapsOfState(SelectionBuilder builder, String table, int stateId) {
        return mapMetaColumnsAvailableMaps(builder.table(table)
                .where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId)));
    }

    /**
     * Starts from STATES, so a state with no maps yields one row with null category columns. The
     * DISTINCT query in query reduces repeated categories to one row each.
     */
    private SelectionBuilder categoriesOfState(SelectionBuilder builder, final int stateId) {
        return mapMetaColumnsCategories(builder.table("STATES left outer join MAPS on STATES.STATE_ID_NUMERICAL = MAPS.STATE_ID left outer join CATEGORIES on MAPS.CATEGORY_ID = CATEGORIES.CATEGORY_ID")
                .where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId)));

    }

    /**
     * A map must be in the state and in the category; rows with a null category fail the second
     * condition.
     */
    private SelectionBuilder availableMapsOfStateAndCategory(SelectionBuilder builder, String table, int stateId, int categoryId) {
        return mapMetaColumnsAvailableMaps(builder.table(table)
                .where("STATES.STATE_ID_NUMERICAL=?", String.valueOf(stateId))
                .where("CATEGORIES.CATEGORY_ID=?", String.valueOf(categoryId)));
    }

    /**
     * Each mapMetaColumns helper adds extra named columns to the builder and returns the same
     * builder, which lets calls be nested in any order as in buildExpandedSelection.
     */
    private SelectionBuilder mapMetaColumnsContinents(SelectionBuilder builder) {
        return builder.map("CONTINENTS_name_localized",
                AvailableMapsContract.Continents.getLocalizedNameClause());
    }

    private SelectionBuilder mapMetaColumnsCountries(SelectionBuilder builder) {
        return builder.map("COUNTRIES_name_localized",
                AvailableMapsContract.Countries.getLocalizedNameClause());
    }

    private SelectionBuilder mapMetaColumnsStates(SelectionBuilder builder) {
        return builder.map("STATES_name_localized",
                AvailableMapsContract.States.getLocalizedNameClause());
    }

    /**
     * Categories get two localized columns, a plural-style name and a singular one, both taken
     * from clauses in the contract.
     */
    private SelectionBuilder mapMetaColumnsCategories(SelectionBuilder builder) {
        return builder.map("CATEGORIES_name_localized",
                AvailableMapsContract.Categories.getLocalizedNameClause())
                .map("CATEGORIES_name_localized_singular",
                AvailableMapsContract.Categories.getLocalizedSingularNameClause());
    }

    private SelectionBuilder mapMetaColumnsAvailableMaps(SelectionBuilder builder) {
        // Adds the localized map name, download sizes and wiki article columns. The primary
        // country name comes from a sub-select defined by the database class, not from a joined
        // column. It is therefore available even on routes that do not join COUNTRIES.
        return builder.map("MAPS_name_localized",
                AvailableMapsContract.AvailableMaps.getLocalizedNameClause())
                .map("MAPS_download_size_localized",
                AvailableMapsContract.AvailableMaps.getLocalizedDownloadSizeColumn())
                .map("MAPS_wiki_article_localized",
                AvailableMapsContract.AvailableMaps.getLocalizedWikiArticleColumn())
                .map("MAPS_wiki_download_size_localized",
                AvailableMapsContract.AvailableMaps.getLocalizedWikiDownloadSizeColumn())
                .map("MAPS_primary_country_name_localized",
                AvailableMapsDatabase.SubSelects.SELECT_PRIMARY_COUNTRY_NAME_LOCALIZED_FOR_LIST);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No row is ever deleted; every call reports zero rows affected.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is inserted, and callers always receive null in place of a new row URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No row is ever updated; every call reports zero rows affected.
        return 0;
    }

}
