/*
 * Defines the contract that a content provider and its callers share for a catalogue of
 * downloadable maps. The maps are grouped by continent, country, state and category, with per-map
 * shapes, bounding boxes and map-to-map cover links alongside. The outer class lazily builds one
 * authority string, one base content URI and one UriMatcher. Each nested table class derives its
 * content URI, MIME types and numeric match tokens from that authority. Callers build nested URIs
 * with the build methods; the provider matches them with getUriMatcher and reads ids back from
 * fixed path segment positions. Each table also publishes qualified column names, projection
 * arrays with index constants that must stay aligned with them, and COALESCE expressions that
 * prefer a German, French, Spanish or Italian column and fall back to English.
 */
package com.elbedor.android.lib.maps;

import android.content.UriMatcher;
import android.net.Uri;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

public class AvailableMapsContract {

    /**
     * SQL function name used to build fallback expressions. COALESCE returns its first non-null
     * argument, so coalesce(MAPS.NAME_DE,MAPS.NAME_EN) yields the German name where one is stored
     * and the English name otherwise.
     */
    private static final String COALESCE = "coalesce";

    // UI language codes that have their own localized columns; any other language falls back to English
    private static final String GERMAN = "de";
    private static final String FRENCH = "fr";
    private static final String SPANISH = "es";
    private static final String ITALIAN = "it";

    /**
     * Builds the authority on the first call from the application id plus ".availablemaps", then
     * returns the cached string. Every content URI, MIME type and UriMatcher pattern here derives
     * from it, so Android only routes these URIs to a provider declared under exactly this
     * authority. The method is synchronized on the outer class, so threads racing on the first
     * call cannot build it twice.
     */
    private synchronized static String getContentAuthority() {
        if (contentAuthority == null) {
            contentAuthority = ElbedorBuildConfig.getApplicationId() + ".availablemaps";
        }
        return contentAuthority;
    }
    /**
     * Null until the first getContentAuthority call, after which it is never reassigned.
     */
    private static String contentAuthority;

    private synchronized static Uri getBaseContentUri() {
        if (baseContentUri == null) {
            baseContentUri = Uri.parse("content://" + getContentAuthority());
        }
        return baseContentUri;
    }
    private static Uri baseContentUri;

    /**
     * Lazily creates the matcher with NO_MATCH, which is -1, as the root code, so any URI not
     * registered below matches to -1. In each pattern, "#" accepts one numeric segment only, so a
     * URI whose id segment holds letters also falls through to -1. The codes returned are the
     * nested TOKEN constants, which sit in separate hundreds blocks (100 to 800) and must stay
     * unique across the whole matcher.
     */
    synchronized static UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            final String AUTHORITY = getContentAuthority();
            // Continent routes have the deepest nesting: a continent, then a country, then an
            // optional state and category, with several paths ending in a list of available maps.
            // For example, continents/3/countries/42/states/7/categories/5/availablemaps matches
            // token 109.
            uriMatcher.addURI(AUTHORITY, Continents.PATH, Continents.TOKEN);
            uriMatcher.addURI(AUTHORITY, Continents.PATH_ID, Continents.TOKEN_ID);
            uriMatcher.addURI(AUTHORITY, Continents.PATH_COUNTRIES, Continents.TOKEN_COUNTRIES);
            uriMatcher.addURI(AUTHORITY, Continents.PATH_COUNTRIES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_AVAILABLE_MAPS);
            uriMatcher.addURI(AUTHORITY, Continents.PATH_COUNTRIES_CATEGORIES, Continents.TOKEN_COUNTRIES_CATEGORIES);
            uriMatcher.addURI(AUTHORITY, Continents.PATH_COUNTRIES_CATEGORIES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS);
            uriMatcher.addURI(AUTHORITY, Continents.PATH_COUNTRIES_STATES, Continents.TOKEN_COUNTRIES_STATES);
            uriMatcher.addURI(AUTHORITY, Continents.PATH_COUNTRIES_STATES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS);
            uriMatcher.addURI(AUTHORITY, Continents.PATH_COUNTRIES_STATES_CATEGORIES, Continents.TOKEN_COUNTRIES_STATES_CATEGORIES);
            uriMatcher.addURI(AUTHORITY, Continents.PATH_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS);

            // Country routes mirror the continent routes without the continent prefix, running
            // from countries/# down to countries/#/categories/#/availablemaps (204). The route
            // countries/#/states (205) lists states and has no deeper route beneath it.
            uriMatcher.addURI(AUTHORITY, Countries.PATH, Countries.TOKEN);
            uriMatcher.addURI(AUTHORITY, Countries.PATH_ID, Countries.TOKEN_ID);
            uriMatcher.addURI(AUTHORITY, Countries.PATH_AVAILABLE_MAPS, Countries.TOKEN_AVAILABLE_MAPS);
            uriMatcher.addURI(AUTHORITY, Countries.PATH_CATEGORIES, Countries.TOKEN_CATEGORIES);
            uriMatcher.addURI(AUTHORITY, Countries.PATH_CATEGORIES_AVAILABLE_MAPS, Countries.TOKEN_CATEGORIES_AVAILABLE_MAPS);
            uriMatcher.addURI(AUTHORITY, Countries.PATH_STATES, Countries.TOKEN_STATES);

            // State routes cover states/# and below. Available maps are reachable either directly
            // (302) or through a category (304).
            uriMatcher.addURI(AUTHORITY, States.PATH, States.TOKEN);
            uriMatcher.addURI(AUTHORITY, States.PATH_ID, States.TOKEN_ID);
            uriMatcher.addURI(AUTHORITY, States.PATH_AVAILABLE_MAPS, States.TOKEN_AVAILABLE_MAPS);
            uriMatcher.addURI(AUTHORITY, States.PATH_CATEGORIES, States.TOKEN_CATEGORIES);
            uriMatcher.addURI(AUTHORITY, States.PATH_CATEGORIES_AVAILABLE_MAPS, States.TOKEN_CATEGORIES_AVAILABLE_MAPS);

            uriMatcher.addURI(AUTHORITY, Categories.PATH, Categories.TOKEN);
            uriMatcher.addURI(AUTHORITY, Categories.PATH_ID, Categories.TOKEN_ID);

            // Available-map routes lead from one map to its related rows:
            // availablemaps/#/countries, /states and /categories return 502, 503 and 504.
            uriMatcher.addURI(AUTHORITY, AvailableMaps.PATH, AvailableMaps.TOKEN);
            uriMatcher.addURI(AUTHORITY, AvailableMaps.PATH_ID, AvailableMaps.TOKEN_ID);
            uriMatcher.addURI(AUTHORITY, AvailableMaps.PATH_COUNTRIES, AvailableMaps.TOKEN_COUNTRIES);
            uriMatcher.addURI(AUTHORITY, AvailableMaps.PATH_STATES, AvailableMaps.TOKEN_STATES);
            uriMatcher.addURI(AUTHORITY, AvailableMaps.PATH_CATEGORIES, AvailableMaps.TOKEN_CATEGORIES);

            // Shapes and bounding boxes each register only a whole-table route and a single-id
            // route. The number in the single-id route is a map id, since both tables key their
            // rows by MAP_ID.
            uriMatcher.addURI(AUTHORITY, Shapes.PATH, Shapes.TOKEN);
            uriMatcher.addURI(AUTHORITY, Shapes.PATH_ID, Shapes.TOKEN_ID);

            uriMatcher.addURI(AUTHORITY, BoundingBoxes.PATH, BoundingBoxes.TOKEN);
            uriMatcher.addURI(AUTHORITY, BoundingBoxes.PATH_ID, BoundingBoxes.TOKEN_ID);

            // The route mapcoversmap/# returns 801; MapCoversMap.getCoveredMapId reads its number
            // as the covered map's id.
            uriMatcher.addURI(AUTHORITY, MapCoversMap.PATH, MapCoversMap.TOKEN);
            uriMatcher.addURI(AUTHORITY, MapCoversMap.PATH_COVERING_MAPS, MapCoversMap.TOKEN_COVERING_MAPS);
        }
        return uriMatcher;
    }
    /**
     * Built once by getUriMatcher and then shared by every caller, including
     * Continents.getCategoryId and Continents.getStateId, which match URIs against it.
     */
    private static UriMatcher uriMatcher;

    /**
     * Private constructor, since the contract exposes only static members and nested types.
     */
    private AvailableMapsContract() {}

    /**
     * Names the MAPS_COUNTRIES table, whose rows pair a map id with a country id. It has no URI,
     * path or token, so it only supplies qualified names such as MAPS_COUNTRIES.MAP_ID for use in
     * SQL.
     */
    static class MapsCountries {
        final static String TABLE = "MAPS_COUNTRIES";

        public interface Cols {
            String MAP_ID = TABLE + ".MAP_ID";
            String COUNTRY_ID = TABLE + ".COUNTRY_ID";
        }
    }

    /**
     * Pairs of maps stored in MAP_COVERS_MAP as COVERING_MAP_ID and COVERED_MAP_ID. Only a
     * directory MIME type is defined. Its URIs use token 800 for the whole table and 801 for one
     * covered map id.
     */
    public static class MapCoversMap {
        private static Uri contentUri;
        private static String contentType;
        final static String PATH = "mapcoversmap";
        /**
         * The "#" accepts one numeric segment, as in mapcoversmap/15.
         */
        final static String PATH_COVERING_MAPS = PATH+"/#";
        final static int TOKEN = 800;
        final static int TOKEN_COVERING_MAPS = TOKEN + 1;
        final static String TABLE = "MAP_COVERS_MAP";

        /**
         * Appends PATH to the base URI once and caches the result. The method is synchronized on
         * MapCoversMap, so concurrent first calls store a single instance; the same pattern
         * repeats in every nested table class.
         */
        synchronized static Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }
        /**
         * Directory MIME type in Android's vnd.android.cursor.dir form, with
         * vnd.<authority>.mapcoversmap after the slash. It is built once from the authority.
         */
        synchronized static String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        /**
         * Builds <base>/mapcoversmap/<mapId>, which the matcher maps to TOKEN_COVERING_MAPS. For
         * example, mapId 15 gives the path segments [mapcoversmap, 15].
         */
        static Uri buildUriForCoveredMapId(int mapId) {
            return getContentUri().buildUpon().appendPath(String.valueOf(mapId)).build();
        }

        /**
         * Reads path segment 1, the number after mapcoversmap, so .../mapcoversmap/15 returns 15.
         * A URI with fewer than two segments makes get(1) throw IndexOutOfBoundsException, and a
         * non-numeric segment makes Integer.valueOf throw NumberFormatException. Pass only URIs
         * that matched TOKEN_COVERING_MAPS.
         */
        static int getCoveredMapId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        public interface Cols {
            String COVERING_MAP_ID = TABLE + ".COVERING_MAP_ID";
            String COVERED_MAP_ID = TABLE + ".COVERED_MAP_ID";
        }

        /**
         * The column order here sets the cursor indices below. COVERED_MAP_ID is at index 0 even
         * though Cols declares COVERING_MAP_ID first, so read cursors by these constants, not by
         * the order in Cols.
         */
        public interface Projection {
            String[] projection = {
                    Cols.COVERED_MAP_ID,
                    Cols.COVERING_MAP_ID
            };

            int COVERED_MAP_ID = 0;
            int COVERING_MAP_ID = 1;
        }
    }

    /**
     * Per-map bounding boxes in BOUNDING_BOXES, keyed by MAP_ID. The list URI gets token 700 and
     * boundingboxes/<mapId> gets 701. Only a directory MIME type is defined, with no item type.
     */
    public static class BoundingBoxes {
        private static Uri contentUri;
        private static String contentType;
        final static int TOKEN = 700;
        final static int TOKEN_ID = TOKEN + 1;
        final static String TABLE = "BOUNDING_BOXES";
        final static String PATH = "boundingboxes";
        final static String PATH_ID = PATH + "/#";

        synchronized static Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        synchronized static String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        /**
         * Builds boundingboxes/<mapId>. The appended number is a map id because this table's ID
         * column is MAP_ID; for example, 9 gives boundingboxes/9.
         */
        public static Uri buildUri(final int mapId) {
        return BoundingBoxes.getContentUri().buildUpon()
                .appendPath(String.valueOf(mapId))
                .build();
    }

        /**
         * Returns path segment 1, for example 9 from boundingboxes/9. A short path throws
         * IndexOutOfBoundsException and a non-numeric segment throws NumberFormatException.
         */
        public static int getId(final Uri uri) {
        return Integer.valueOf(uri.getPathSegments().get(1));
    }

    /**
     * Every name is qualified with BOUNDING_BOXES. This matters because AvailableMaps.Projection
     * selects these columns in the same query as MAPS.MAP_ID, and both tables have a MAP_ID
     * column.
     */
    public interface Cols {
        String ID = TABLE + ".MAP_ID";
        String MIN_LAT = TABLE + ".MIN_LAT";
        String MIN_LNG = TABLE + ".MIN_LNG";
        String MAX_LAT = TABLE + ".MAX_LAT";
        String MAX_LNG = TABLE + ".MAX_LNG";
    }

    /**
     * Indices 0 to 4 follow the array order. When adding a column, append both the array entry and
     * its index together.
     */
    public interface Projection {
        String[] projection = {
                Cols.ID,
                Cols.MIN_LAT,
                Cols.MIN_LNG,
                Cols.MAX_LAT,
                Cols.MAX_LNG
        };

        int ID = 0;
        int MIN_LAT = 1;
        int MIN_LNG = 2;
        int MAX_LAT = 3;
        int MAX_LNG = 4;
    }
}

    /**
     * Per-map shape data in SHAPES, keyed by MAP_ID. It uses token 600 for the list and 601 for
     * one map id, and defines both list and item MIME types.
     */
    public static class Shapes {
        private static Uri contentUri;
        private static String contentType;
        private static String contentTypeItem;
        final static int TOKEN = 600;
        final static int TOKEN_ID = TOKEN + 1;
        final static String TABLE = "SHAPES";
        final static String PATH = "shapes";
        final static String PATH_ID = PATH + "/#";

        synchronized static Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        synchronized static String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        /**
         * Item MIME type in the vnd.android.cursor.item form, which Android uses for URIs that
         * address a single row, such as shapes/<mapId>.
         */
        synchronized static String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Builds shapes/<mapId>, which the matcher maps to TOKEN_ID (601).
         */
        public static Uri buildUri(final int mapId) {
            return Shapes.getContentUri().buildUpon()
                    .appendPath(String.valueOf(mapId))
                    .build();
        }

        /**
         * Returns path segment 1 as the map id. A shorter path or a non-numeric segment throws, as
         * with the other id readers.
         */
        public static int getId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        public interface Cols {
            /**
             * SHAPE is also selected by AvailableMaps.Projection at index 28, so renaming this
             * column also changes that projection.
             */
            String ID = TABLE + ".MAP_ID";
            String SHAPE = TABLE + ".SHAPE";
        }

        public interface Projection {
            String[] projection = {
                    Cols.ID,
                    Cols.SHAPE
            };

            int ID = 0;
            int SHAPE = 1;
        }
    }
    /**
     * The MAPS table of downloadable maps. Tokens 500 to 504 cover the list, one map, and the
     * countries, states and categories linked to one map. Besides URIs, the class supplies name,
     * download size and wiki article expressions chosen by UI language, plus two projections whose
     * index constants must stay in step with their arrays.
     */
    public static class AvailableMaps {
        private static Uri contentUri;
        private static String contentType;
        private static String contentTypeItem;
        final static int TOKEN = 500;
        final static int TOKEN_ID = TOKEN + 1;
        final static int TOKEN_COUNTRIES = TOKEN + 2;
        final static int TOKEN_STATES = TOKEN + 3;
        final static int TOKEN_CATEGORIES = TOKEN +4;
        final static String TABLE = "MAPS";
        final static String PATH = "availablemaps";
        final static String PATH_ID = PATH + "/#";
        /**
         * The sub-paths hang off PATH_ID, as in availablemaps/12/countries, so the map id stays at
         * segment 1 and getId works for every map URI.
         */
        final static String PATH_COUNTRIES = PATH_ID + "/countries";
        final static String PATH_STATES = PATH_ID + "/states";
        final static String PATH_CATEGORIES = PATH_ID + "/categories";


        public synchronized static Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        synchronized static String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        synchronized static String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Builds availablemaps/<mapId>, which matches TOKEN_ID (501). The three sub-path builders
         * below chain onto this method.
         */
        public static Uri buildUri(final int mapId) {
            return getContentUri().buildUpon()
                .appendPath(String.valueOf(mapId))
                .build();
        }

        /**
         * Chains onto buildUri, so mapId 12 gives availablemaps/12/countries, which matches
         * TOKEN_COUNTRIES (502).
         */
        static Uri buildCountriesUri(final int mapId) {
            return buildUri(mapId).buildUpon()
                .appendPath("countries")
                .build();
        }

        /**
         * For example, mapId 12 gives availablemaps/12/states, which matches TOKEN_STATES (503).
         */
        static Uri buildStatesUri(final int mapId) {
            return buildUri(mapId).buildUpon()
                .appendPath("states")
                .build();
        }

        /**
         * For example, mapId 12 gives availablemaps/12/categories, which matches TOKEN_CATEGORIES
         * (504).
         */
        static Uri buildCategoriesUri(final int mapId) {
            return buildUri(mapId).buildUpon()
                .appendPath("categories")
                .build();
        }

        /**
         * Returns segment 1, which holds the map id in all four single-map URI forms, so 12 comes
         * back from both availablemaps/12 and availablemaps/12/categories.
         */
        public static int getId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Returns an ORDER BY expression for the current UI language, which is read on every call
         * rather than cached. For "de" it returns coalesce(MAPS.NAME_DE,MAPS.NAME_EN), so maps
         * without a German name still sort by their English name instead of as null. Any other
         * code, including "en", sorts on MAPS.NAME_EN alone.
         */
        public static String getDefaultSortOrder() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return COALESCE + "(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";

                case FRENCH:
                    return COALESCE + "(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";

                case SPANISH:
                    return COALESCE + "(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";

                case ITALIAN:
                    return COALESCE + "(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";

                default:
                    return Cols.NAME_EN;
            }
        }

        /**
         * Returns the bare localized name column with no fallback, so rows whose column for that
         * language is null give null here. getLocalizedNameClause adds the English fallback.
         */
        static String getLocalizedNameColumn() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return AvailableMaps.Cols.NAME_DE;

                case FRENCH:
                    return AvailableMaps.Cols.NAME_FR;

                case SPANISH:
                    return AvailableMaps.Cols.NAME_ES;

                case ITALIAN:
                    return AvailableMaps.Cols.NAME_IT;

                default:
                    return AvailableMaps.Cols.NAME_EN;
            }
        }
        /**
         * Wraps the chosen column in COALESCE with NAME_EN. For "fr" the text is
         * coalesce(MAPS.NAME_FR,MAPS.NAME_EN). For a language without its own column, both
         * arguments are MAPS.NAME_EN, so the clause reduces to that column.
         */
        static String getLocalizedNameClause() {
            return COALESCE + "(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
        }

        /**
         * Download sizes are stored once per language, so this applies the same language switch as
         * the name column and falls back to the English column for any other language.
         */
        static String getLocalizedDownloadSizeColumn() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return AvailableMaps.Cols.DOWNLOAD_SIZE_DE;

                case FRENCH:
                    return AvailableMaps.Cols.DOWNLOAD_SIZE_FR;

                case SPANISH:
                    return AvailableMaps.Cols.DOWNLOAD_SIZE_ES;

                case ITALIAN:
                    return AvailableMaps.Cols.DOWNLOAD_SIZE_IT;

                default:
                    return AvailableMaps.Cols.DOWNLOAD_SIZE_EN;
            }
        }
        /**
         * For example, "es" gives coalesce(MAPS.DOWNLOAD_SIZE_ES,MAPS.DOWNLOAD_SIZE_EN), which
         * uses the English size wherever the Spanish one is null.
         */
        static String getLocalizedDownloadSizeClause() {
            return COALESCE + "(" + getLocalizedDownloadSizeColumn() + "," + Cols.DOWNLOAD_SIZE_EN + ")";
        }

        /**
         * Chooses the wiki article column for the UI language, with the same four languages and
         * the same English default as the name columns.
         */
        static String getLocalizedWikiArticleColumn() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return AvailableMaps.Cols.WIKI_ARTICLE_DE;

                case FRENCH:
                    return AvailableMaps.Cols.WIKI_ARTICLE_FR;

                case SPANISH:
                    return AvailableMaps.Cols.WIKI_ARTICLE_ES;

                case ITALIAN:
                    return AvailableMaps.Cols.WIKI_ARTICLE_IT;

                default:
                    return AvailableMaps.Cols.WIKI_ARTICLE_EN;
            }
        }
        /**
         * For example, "it" gives coalesce(MAPS.WIKI_ARTICLE_IT,MAPS.WIKI_ARTICLE_EN).
         */
        static String getLocalizedWikiArticleClause() {
            return COALESCE + "(" + getLocalizedWikiArticleColumn() + "," + Cols.WIKI_ARTICLE_EN + ")";
        }

        /**
         * Chooses the wiki download size column for the UI language, pairing with
         * getLocalizedWikiArticleColumn under the same language.
         */
        static String getLocalizedWikiDownloadSizeColumn() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_DE;

                case FRENCH:
                    return AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_FR;

                case SPANISH:
                    return AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_ES;

                case ITALIAN:
                    return AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_IT;

                default:
                    return AvailableMaps.Cols.WIKI_DOWNLOAD_SIZE_EN;
            }
        }
        /**
         * For example, "de" gives coalesce(MAPS.WIKI_DOWNLOAD_SIZE_DE,MAPS.WIKI_DOWNLOAD_SIZE_EN).
         */
        static String getLocalizedWikiDownloadSizeClause() {
            return COALESCE + "(" + getLocalizedWikiDownloadSizeColumn() + "," + Cols.WIKI_DOWNLOAD_SIZE_EN + ")";
        }

        /**
         * Plain names are qualified as MAPS.<column>. The *_LOCALIZED names have no dot and are
         * not qualified column references, so any query that uses these projections must produce
         * result columns under exactly those names.
         */
        public interface Cols {
            String ID = TABLE + ".MAP_ID";
            String NAME_EN = TABLE + ".NAME_EN";
            String NAME_DE = TABLE + ".NAME_DE";
            String NAME_FR = TABLE + ".NAME_FR";
            String NAME_ES = TABLE + ".NAME_ES";
            String NAME_IT = TABLE + ".NAME_IT";
            String NAME_LOCALIZED = TABLE + "_name_localized";
            String DOWNLOAD_SIZE_EN = TABLE + ".DOWNLOAD_SIZE_EN";
            String DOWNLOAD_SIZE_DE = TABLE + ".DOWNLOAD_SIZE_DE";
            String DOWNLOAD_SIZE_FR = TABLE + ".DOWNLOAD_SIZE_FR";
            String DOWNLOAD_SIZE_ES = TABLE + ".DOWNLOAD_SIZE_ES";
            String DOWNLOAD_SIZE_IT = TABLE + ".DOWNLOAD_SIZE_IT";
            String DOWNLOAD_SIZE_LOCALIZED = TABLE + "_download_size_localized";
            String WIKI_ARTICLE_EN = TABLE + ".WIKI_ARTICLE_EN";
            String WIKI_ARTICLE_DE = TABLE + ".WIKI_ARTICLE_DE";
            String WIKI_ARTICLE_FR = TABLE + ".WIKI_ARTICLE_FR";
            String WIKI_ARTICLE_ES = TABLE + ".WIKI_ARTICLE_ES";
            String WIKI_ARTICLE_IT = TABLE + ".WIKI_ARTICLE_IT";
            String WIKI_ARTICLE_LOCALIZED = TABLE + "_wiki_article_localized";
            String WIKI_DOWNLOAD_SIZE_EN = TABLE + ".WIKI_DOWNLOAD_SIZE_EN";
            String WIKI_DOWNLOAD_SIZE_DE = TABLE + ".WIKI_DOWNLOAD_SIZE_DE";
            String WIKI_DOWNLOAD_SIZE_FR = TABLE + ".WIKI_DOWNLOAD_SIZE_FR";
            String WIKI_DOWNLOAD_SIZE_ES = TABLE + ".WIKI_DOWNLOAD_SIZE_ES";
            String WIKI_DOWNLOAD_SIZE_IT = TABLE + ".WIKI_DOWNLOAD_SIZE_IT";
            String WIKI_DOWNLOAD_SIZE_LOCALIZED = TABLE + "_wiki_download_size_localized";
            /**
             * A map row holds a single STATE_ID and a single CATEGORY_ID. Country links are kept
             * separately in MAPS_COUNTRIES as MAP_ID and COUNTRY_ID pairs.
             */
            String STATE_ID = TABLE + ".STATE_ID";
            String CATEGORY_ID = TABLE + ".CATEGORY_ID";
            /**
             * Written as a literal instead of TABLE plus a suffix, but it follows the same MAPS_
             * prefix as the other unqualified localized names.
             */
            String PRIMARY_COUNTRY_NAME_LOCALIZED = "MAPS_primary_country_name_localized";
        }

        /**
         * Holds 34 columns at indices 0 to 33: the 28 MAPS columns, then SHAPES.SHAPE at 28 and
         * the five BOUNDING_BOXES columns at 29 to 33. A query selecting it must therefore include
         * both tables. MAPS.MAP_ID (0) and BOUNDING_BOXES.MAP_ID (29) share a column name, so
         * reading them by index avoids relying on how the database names duplicated result
         * columns.
         */
        public interface Projection {
            String[] projection = {
                    Cols.ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED,
                    Cols.STATE_ID,
                    Cols.CATEGORY_ID,
                    Cols.PRIMARY_COUNTRY_NAME_LOCALIZED,
                    Cols.DOWNLOAD_SIZE_EN,
                    Cols.DOWNLOAD_SIZE_DE,
                    Cols.DOWNLOAD_SIZE_FR,
                    Cols.DOWNLOAD_SIZE_ES,
                    Cols.DOWNLOAD_SIZE_IT,
                    Cols.DOWNLOAD_SIZE_LOCALIZED,
                    Cols.WIKI_ARTICLE_EN,
                    Cols.WIKI_ARTICLE_DE,
                    Cols.WIKI_ARTICLE_FR,
                    Cols.WIKI_ARTICLE_ES,
                    Cols.WIKI_ARTICLE_IT,
                    Cols.WIKI_ARTICLE_LOCALIZED,
                    Cols.WIKI_DOWNLOAD_SIZE_EN,
                    Cols.WIKI_DOWNLOAD_SIZE_DE,
                    Cols.WIKI_DOWNLOAD_SIZE_FR,
                    Cols.WIKI_DOWNLOAD_SIZE_ES,
                    Cols.WIKI_DOWNLOAD_SIZE_IT,
                    Cols.WIKI_DOWNLOAD_SIZE_LOCALIZED,
                    Shapes.Cols.SHAPE,
                    BoundingBoxes.Cols.ID,
                    BoundingBoxes.Cols.MIN_LAT,
                    BoundingBoxes.Cols.MIN_LNG,
                    BoundingBoxes.Cols.MAX_LAT,
                    BoundingBoxes.Cols.MAX_LNG
            };

            int ID = 0;
            int NAME_EN = 1;
            int NAME_DE = 2;
            int NAME_FR = 3;
            int NAME_ES = 4;
            int NAME_IT = 5;
            int NAME_LOCALIZED = 6;
            int STATE_ID = 7;
            int CATEGORY_ID = 8;
            int PRIMARY_COUNTRY_NAME_LOCALIZED = 9;
            int DOWNLOAD_SIZE_EN = 10;
            int DOWNLOAD_SIZE_DE = 11;
            int DOWNLOAD_SIZE_FR = 12;
            int DOWNLOAD_SIZE_ES = 13;
            int DOWNLOAD_SIZE_IT = 14;
            int DOWNLOAD_SIZE_LOCALIZED = 15;
            int WIKI_ARTICLE_EN = 16;
            int WIKI_ARTICLE_DE = 17;
            int WIKI_ARTICLE_FR = 18;
            int WIKI_ARTICLE_ES = 19;
            int WIKI_ARTICLE_IT = 20;
            int WIKI_ARTICLE_LOCALIZED = 21;
            int WIKI_DOWNLOAD_SIZE_EN = 22;
            int WIKI_DOWNLOAD_SIZE_DE = 23;
            int WIKI_DOWNLOAD_SIZE_FR = 24;
            int WIKI_DOWNLOAD_SIZE_ES = 25;
            int WIKI_DOWNLOAD_SIZE_IT = 26;
            int WIKI_DOWNLOAD_SIZE_LOCALIZED = 27;
            /**
             * The SHAPE and bounding-box indices continue straight after the 28 MAPS entries, so
             * inserting a MAPS column before them shifts all six.
             */
            int SHAPE = 28;
            int BOUNDINGBOX_ID = 29;
            int BOUNDINGBOX_MIN_LAT = 30;
            int BOUNDINGBOX_MIN_LNG = 31;
            int BOUNDINGBOX_MAX_LAT = 32;
            int BOUNDINGBOX_MAX_LNG = 33;
        }

        /**
         * Uses the same first 28 MAPS columns at the same indices as Projection, so code reading
         * indices 0 to 27 works with either array. After them come 12 COUNTRIES columns (28 to
         * 39), 8 STATES columns (40 to 47) and 12 CATEGORIES columns (48 to 59), 60 in all, so the
         * query must include all four tables.
         */
        public interface ProjectionWithCountryStateCategory {
            String[] projection = {
                    Cols.ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED,
                    Cols.STATE_ID,
                    Cols.CATEGORY_ID,
                    Cols.PRIMARY_COUNTRY_NAME_LOCALIZED,
                    Cols.DOWNLOAD_SIZE_EN,
                    Cols.DOWNLOAD_SIZE_DE,
                    Cols.DOWNLOAD_SIZE_FR,
                    Cols.DOWNLOAD_SIZE_ES,
                    Cols.DOWNLOAD_SIZE_IT,
                    Cols.DOWNLOAD_SIZE_LOCALIZED,
                    Cols.WIKI_ARTICLE_EN,
                    Cols.WIKI_ARTICLE_DE,
                    Cols.WIKI_ARTICLE_FR,
                    Cols.WIKI_ARTICLE_ES,
                    Cols.WIKI_ARTICLE_IT,
                    Cols.WIKI_ARTICLE_LOCALIZED,
                    Cols.WIKI_DOWNLOAD_SIZE_EN,
                    Cols.WIKI_DOWNLOAD_SIZE_DE,
                    Cols.WIKI_DOWNLOAD_SIZE_FR,
                    Cols.WIKI_DOWNLOAD_SIZE_ES,
                    Cols.WIKI_DOWNLOAD_SIZE_IT,
                    Cols.WIKI_DOWNLOAD_SIZE_LOCALIZED,
                    Countries.Cols.ID,
                    Countries.Cols.NAME_EN,
                    Countries.Cols.NAME_DE,
                    Countries.Cols.NAME_FR,
                    Countries.Cols.NAME_ES,
                    Countries.Cols.NAME_IT,
                    Countries.Cols.NAME_LOCALIZED,
                    Countries.Cols.ISO_CODE,
                    Countries.Cols.ADDRESS_FORMAT,
                    Countries.Cols.ADDRESS_POSITION,
                    Countries.Cols.CONTINENT1,
                    Countries.Cols.CONTINENT2,
                    States.Cols.COUNTRY_ID,
                    States.Cols.ABBREVIATION,
                    States.Cols.NAME_EN,
                    States.Cols.NAME_DE,
                    States.Cols.NAME_FR,
                    States.Cols.NAME_ES,
                    States.Cols.NAME_IT,
                    States.Cols.NAME_LOCALIZED,
                    Categories.Cols.NAME_EN,
                    Categories.Cols.NAME_DE,
                    Categories.Cols.NAME_FR,
                    Categories.Cols.NAME_ES,
                    Categories.Cols.NAME_IT,
                    Categories.Cols.NAME_LOCALIZED,
                    Categories.Cols.NAME_EN_SINGULAR,
                    Categories.Cols.NAME_DE_SINGULAR,
                    Categories.Cols.NAME_FR_SINGULAR,
                    Categories.Cols.NAME_ES_SINGULAR,
                    Categories.Cols.NAME_IT_SINGULAR,
                    Categories.Cols.NAME_LOCALIZED_SINGULAR
            };

            int ID = 0;
            int NAME_EN = 1;
            int NAME_DE = 2;
            int NAME_FR = 3;
            int NAME_ES = 4;
            int NAME_IT = 5;
            int NAME_LOCALIZED = 6;
            int STATE_ID = 7;
            int CATEGORY_ID = 8;
            int PRIMARY_COUNTRY_NAME_LOCALIZED = 9;
            int DOWNLOAD_SIZE_EN = 10;
            int DOWNLOAD_SIZE_DE = 11;
            int DOWNLOAD_SIZE_FR = 12;
            int DOWNLOAD_SIZE_ES = 13;
            int DOWNLOAD_SIZE_IT = 14;
            int DOWNLOAD_SIZE_LOCALIZED = 15;
            int WIKI_ARTICLE_EN = 16;
            int WIKI_ARTICLE_DE = 17;
            int WIKI_ARTICLE_FR = 18;
            int WIKI_ARTICLE_ES = 19;
            int WIKI_ARTICLE_IT = 20;
            int WIKI_ARTICLE_LOCALIZED = 21;
            int WIKI_DOWNLOAD_SIZE_EN = 22;
            int WIKI_DOWNLOAD_SIZE_DE = 23;
            int WIKI_DOWNLOAD_SIZE_FR = 24;
            int WIKI_DOWNLOAD_SIZE_ES = 25;
            int WIKI_DOWNLOAD_SIZE_IT = 26;
            int WIKI_DOWNLOAD_SIZE_LOCALIZED = 27;
            /**
             * Index 28 is COUNTRIES.COUNTRY_ID here but SHAPES.SHAPE in Projection, so the two
             * projections differ from this index onward and a cursor must be read with the
             * constants of the projection that produced it.
             */
            int COUNTRY_ID = 28;
            int COUNTRY_NAME_EN = 29;
            int COUNTRY_NAME_DE = 30;
            int COUNTRY_NAME_FR = 31;
            int COUNTRY_NAME_ES = 32;
            int COUNTRY_NAME_IT = 33;
            int COUNTRY_NAME_LOCALIZED = 34;
            int COUNTRY_ISO_CODE = 35;
            int COUNTRY_ADDRESS_FORMAT = 36;
            int COUNTRY_ADDRESS_POSITION = 37;
            int COUNTRY_CONTINENT1 = 38;
            int COUNTRY_CONTINENT2 = 39;
            /**
             * STATE_COUNTRY_ID reads STATES.COUNTRY_ID, and STATE_ABBREVIATION reads the column
             * named STATES.STATE_ID.
             */
            int STATE_COUNTRY_ID = 40;
            int STATE_ABBREVIATION = 41;
            int STATE_NAME_EN = 42;
            int STATE_NAME_DE = 43;
            int STATE_NAME_FR = 44;
            int STATE_NAME_ES = 45;
            int STATE_NAME_IT = 46;
            int STATE_NAME_LOCALIZED = 47;
            int CATEGORY_NAME_EN = 48;
            int CATEGORY_NAME_DE = 49;
            int CATEGORY_NAME_FR = 50;
            int CATEGORY_NAME_ES = 51;
            int CATEGORY_NAME_IT = 52;
            int CATEGORY_NAME_LOCALIZED = 53;
            int CATEGORY_NAME_EN_SINGULAR = 54;
            int CATEGORY_NAME_DE_SINGULAR = 55;
            int CATEGORY_NAME_FR_SINGULAR = 56;
            int CATEGORY_NAME_ES_SINGULAR = 57;
            int CATEGORY_NAME_IT_SINGULAR = 58;
            int CATEGORY_NAME_LOCALIZED_SINGULAR = 59;
        }
    }

    /**
     * The COUNTRIES table, with tokens 200 to 205 for the list, one country, its available maps,
     * its categories, the maps of one category within it, and its states. It defines list and item
     * MIME types and the same language-dependent name helpers as the other tables.
     */
    public static class Countries {
        private static Uri contentUri;
        final static String TABLE = "COUNTRIES";
        final static String PATH = "countries";
        final static String PATH_ID = PATH + "/#";
        /**
         * Every sub-path hangs off PATH_ID, so the country id stays at segment 1.
         */
        final static String PATH_AVAILABLE_MAPS = PATH_ID + "/availablemaps";
        final static String PATH_CATEGORIES = PATH_ID + "/categories";
        /**
         * Contains two numeric segments,
         * countries/<countryId>/categories/<categoryId>/availablemaps, with the category id at
         * segment 3.
         */
        final static String PATH_CATEGORIES_AVAILABLE_MAPS = PATH_CATEGORIES + "/#/availablemaps";
        final static String PATH_STATES = PATH_ID + "/states";
        final static int TOKEN = 200;
        final static int TOKEN_ID = TOKEN + 1;
        final static int TOKEN_AVAILABLE_MAPS = TOKEN + 2;
        final static int TOKEN_CATEGORIES = TOKEN + 3;
        final static int TOKEN_CATEGORIES_AVAILABLE_MAPS = TOKEN + 4;
        final static int TOKEN_STATES = TOKEN + 5;
        private static String contentType;
        private static String contentTypeItem;

        public synchronized static Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        synchronized static String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        synchronized static String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Builds countries/<countryId>; the builders below extend this URI.
         */
        public static Uri buildUri(final int countryId) {
            return Countries.getContentUri().buildUpon()
                .appendPath(String.valueOf(countryId))
                .build();
        }

        static Uri buildAvailableMapsUri(final int countryId) {
            return buildUri(countryId).buildUpon().appendPath("availablemaps").build();
        }

        static Uri buildCategoriesUri(final int countryId) {
            return buildUri(countryId).buildUpon().appendPath("categories").build();
        }

        /**
         * For example, (42, 5) gives countries/42/categories/5/availablemaps, which matches
         * TOKEN_CATEGORIES_AVAILABLE_MAPS (204). From it, getId returns 42 and getCategoryId
         * returns 5.
         */
        static Uri buildCategoriesAvailableMapsUri(final int countryId, final int categoryId) {
            return buildCategoriesUri(countryId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath("availablemaps").build();
        }

        static Uri buildStatesUri(final int countryId) {
            return buildUri(countryId).buildUpon().appendPath("states").build();
        }

        /**
         * The country id is at segment 1 in every countries/... URI.
         */
        public static int getId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Segment 3 holds a category id only in countries/#/categories/#/availablemaps. On
         * countries/42/categories it throws IndexOutOfBoundsException, because that path has only
         * three segments.
         */
        static int getCategoryId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(3));
        }

        /**
         * Same scheme as the maps sort order: a language-specific name with an English fallback
         * for the four listed languages, and COUNTRIES.NAME_EN alone otherwise.
         */
        public static String getDefaultSortOrder() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return COALESCE + "(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";

                case FRENCH:
                    return COALESCE + "(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";

                case SPANISH:
                    return COALESCE + "(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";

                case ITALIAN:
                    return COALESCE + "(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";

                default:
                    return Cols.NAME_EN;
            }
        }

        /**
         * Returns the bare column for the UI language with no fallback; getLocalizedNameClause
         * adds the English fallback.
         */
        static String getLocalizedNameColumn() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return Countries.Cols.NAME_DE;

                case FRENCH:
                    return Countries.Cols.NAME_FR;

                case SPANISH:
                    return Countries.Cols.NAME_ES;

                case ITALIAN:
                    return Countries.Cols.NAME_IT;

                default:
                    return Countries.Cols.NAME_EN;
            }
        }
        /**
         * For example, "de" gives coalesce(COUNTRIES.NAME_DE,COUNTRIES.NAME_EN).
         */
        static String getLocalizedNameClause() {
            return COALESCE + "(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
    }


        /**
         * Each country row holds two continent references, continent1 and continent2, whose names
         * are lower case, unlike the other column names.
         */
        public interface Cols {
            String ID = TABLE + ".COUNTRY_ID";
            String NAME_EN = TABLE + ".NAME_EN";
            String NAME_DE = TABLE + ".NAME_DE";
            String NAME_FR = TABLE + ".NAME_FR";
            String NAME_ES = TABLE + ".NAME_ES";
            String NAME_IT = TABLE + ".NAME_IT";
            String NAME_LOCALIZED = TABLE + "_name_localized";
            String ISO_CODE = TABLE + ".ISO_CODE";
            String ADDRESS_FORMAT = TABLE + ".ADDRESS_FORMAT";
            String ADDRESS_POSITION = TABLE + ".ADDRESS_POSITION";
            String CONTINENT1 = TABLE + ".continent1";
            String CONTINENT2 = TABLE + ".continent2";
        }

        /**
         * The same 12 columns appear, in the same order, in
         * AvailableMaps.ProjectionWithCountryStateCategory at indices 28 to 39. Index i here is
         * 28+i there, so ISO_CODE 7 becomes COUNTRY_ISO_CODE 35.
         */
        public interface Projection {
            String[] projection = {
                    Cols.ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED,
                    Cols.ISO_CODE,
                    Cols.ADDRESS_FORMAT,
                    Cols.ADDRESS_POSITION,
                    Cols.CONTINENT1,
                    Cols.CONTINENT2
            };

            int ID = 0;
            int NAME_EN = 1;
            int NAME_DE = 2;
            int NAME_FR = 3;
            int NAME_ES = 4;
            int NAME_IT = 5;
            int NAME_LOCALIZED = 6;
            int ISO_CODE = 7;
            int ADDRESS_FORMAT = 8;
            int ADDRESS_POSITION = 9;
            int CONTINENT1 = 10;
            int CONTINENT2 = 11;
        }
    }

    /**
     * The CATEGORIES table, with tokens 400 for the list and 401 for one category. Each category
     * carries plural and singular names in five languages, each with its own language chooser and
     * COALESCE clause.
     */
    public static class Categories {
        private static Uri contentUri;
        private static String contentType;
        private static String contentTypeItem;
        final static int TOKEN = 400;
        final static int TOKEN_ID = TOKEN + 1;
        final static String TABLE = "CATEGORIES";
        final static String PATH = "categories";
        final static String PATH_ID = PATH + "/#";

        synchronized static Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        synchronized static String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        synchronized static String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        public static Uri buildUri(final int categoryId) {
            return Categories.getContentUri().buildUpon()
                    .appendPath(String.valueOf(categoryId))
                    .build();
        }

        public static int getId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Sorts by the plural name: coalesce(CATEGORIES.NAME_xx,CATEGORIES.NAME_EN) for de, fr, es
         * and it, and CATEGORIES.NAME_EN alone for any other language.
         */
        public static String getDefaultSortOrder() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return COALESCE + "(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";

                case FRENCH:
                    return COALESCE + "(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";

                case SPANISH:
                    return COALESCE + "(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";

                case ITALIAN:
                    return COALESCE + "(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";

                default:
                    return Cols.NAME_EN;
            }
        }

        static String getLocalizedNameColumn() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return Cols.NAME_DE;

                case FRENCH:
                    return Cols.NAME_FR;

                case SPANISH:
                    return Cols.NAME_ES;

                case ITALIAN:
                    return Cols.NAME_IT;

                default:
                    return Cols.NAME_EN;
            }
        }

        /**
         * For example, "es" gives coalesce(CATEGORIES.NAME_ES,CATEGORIES.NAME_EN).
         */
        static String getLocalizedNameClause() {
            return COALESCE + "(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
        }

        /**
         * Chooses among the *_SINGULAR columns with the same language switch used for the plural
         * names.
         */
        static String getLocalizedSingularNameColumn() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return Cols.NAME_DE_SINGULAR;

                case FRENCH:
                    return Cols.NAME_FR_SINGULAR;

                case SPANISH:
                    return Cols.NAME_ES_SINGULAR;

                case ITALIAN:
                    return Cols.NAME_IT_SINGULAR;

                default:
                    return Cols.NAME_EN_SINGULAR;
            }
        }

        /**
         * For example, "it" gives
         * coalesce(CATEGORIES.NAME_IT_SINGULAR,CATEGORIES.NAME_EN_SINGULAR), so the English
         * singular fills in where the Italian one is null.
         */
        static String getLocalizedSingularNameClause() {
            return COALESCE + "(" + getLocalizedSingularNameColumn() + "," + Cols.NAME_EN_SINGULAR + ")";
        }

        public interface Cols {
            String ID = TABLE + ".CATEGORY_ID";
            String NAME_EN = TABLE + ".NAME_EN";
            String NAME_DE = TABLE + ".NAME_DE";
            String NAME_FR = TABLE + ".NAME_FR";
            String NAME_ES = TABLE + ".NAME_ES";
            String NAME_IT = TABLE + ".NAME_IT";
            String NAME_EN_SINGULAR = TABLE + ".NAME_EN_SINGULAR";
            String NAME_DE_SINGULAR = TABLE + ".NAME_DE_SINGULAR";
            String NAME_FR_SINGULAR = TABLE + ".NAME_FR_SINGULAR";
            String NAME_ES_SINGULAR = TABLE + ".NAME_ES_SINGULAR";
            String NAME_IT_SINGULAR = TABLE + ".NAME_IT_SINGULAR";
            String NAME_LOCALIZED = TABLE + "_name_localized";
            String NAME_LOCALIZED_SINGULAR = TABLE + "_name_localized_singular";
        }

        /**
         * Holds 13 columns at indices 0 to 12. ProjectionWithCountryStateCategory includes entries
         * 1 to 12 in the same order at 48 to 59, so index i here is 47+i there; for example,
         * NAME_LOCALIZED_SINGULAR 12 becomes 59.
         */
        public interface Projection {
            String[] projection = {
                    Cols.ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED,
                    Cols.NAME_EN_SINGULAR,
                    Cols.NAME_DE_SINGULAR,
                    Cols.NAME_FR_SINGULAR,
                    Cols.NAME_ES_SINGULAR,
                    Cols.NAME_IT_SINGULAR,
                    Cols.NAME_LOCALIZED_SINGULAR
            };

            int ID = 0;
            int NAME_EN = 1;
            int NAME_DE = 2;
            int NAME_FR = 3;
            int NAME_ES = 4;
            int NAME_IT = 5;
            int NAME_LOCALIZED = 6;
            int NAME_EN_SINGULAR = 7;
            int NAME_DE_SINGULAR = 8;
            int NAME_FR_SINGULAR = 9;
            int NAME_ES_SINGULAR = 10;
            int NAME_IT_SINGULAR = 11;
            int NAME_LOCALIZED_SINGULAR = 12;
        }
    }

    /**
     * The STATES table, with tokens 300 to 304 for the list, one state, its available maps, its
     * categories, and the maps of one category within it. Its URI builders and id readers follow
     * the same segment layout as Countries.
     */
    public static class States {
        private static Uri contentUri;
        final static String TABLE = "STATES";
        private static String contentType;
        private static String contentTypeItem;
        final static String PATH = "states";
        final static String PATH_ID = PATH + "/#";
        final static String PATH_AVAILABLE_MAPS = PATH_ID + "/availablemaps";
        final static String PATH_CATEGORIES = PATH_ID + "/categories";
        final static String PATH_CATEGORIES_AVAILABLE_MAPS = PATH_CATEGORIES + "/#/availablemaps";

        final static int TOKEN = 300;
        final static int TOKEN_ID = TOKEN + 1;
        final static int TOKEN_AVAILABLE_MAPS = TOKEN + 2;
        final static int TOKEN_CATEGORIES = TOKEN + 3;
        final static int TOKEN_CATEGORIES_AVAILABLE_MAPS = TOKEN + 4;

        static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        synchronized static String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        synchronized static String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        public static Uri buildUri(final int stateId) {
            return States.getContentUri().buildUpon()
                    .appendPath(String.valueOf(stateId))
                    .build();
        }

        static Uri buildCategoriesUri(final int stateId) {
            return buildUri(stateId).buildUpon().appendPath("categories").build();
        }

        /**
         * For example, (7, 5) gives states/7/categories/5/availablemaps, which matches
         * TOKEN_CATEGORIES_AVAILABLE_MAPS (304). From it, getId returns 7 and getCategoryId
         * returns 5.
         */
        static Uri buildCategoriesAvailableMapsUri(final int stateId, final int categoryId) {
            return buildCategoriesUri(stateId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath("availablemaps").build();
        }

        /**
         * Builds states/<stateId>/availablemaps, which matches TOKEN_AVAILABLE_MAPS (302).
         */
        static Uri buildAvailableMapsUri(final int stateId) {
            return buildUri(stateId).buildUpon().appendPath("availablemaps").build();
        }

        public static int getId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Segment 3 holds a category id only in states/#/categories/#/availablemaps; on the
         * three-segment states/7/categories it throws IndexOutOfBoundsException.
         */
        static int getCategoryId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(3));
        }

        /**
         * Same scheme as the other name sort orders: coalesce with STATES.NAME_EN for the four
         * listed languages, and NAME_EN alone otherwise.
         */
        public static String getDefaultSortOrder() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return COALESCE + "(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";

                case FRENCH:
                    return COALESCE + "(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";

                case SPANISH:
                    return COALESCE + "(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";

                case ITALIAN:
                    return COALESCE + "(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";

                default:
                    return Cols.NAME_EN;
            }
        }

        static String getLocalizedNameColumn() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return States.Cols.NAME_DE;

                case FRENCH:
                    return States.Cols.NAME_FR;

                case SPANISH:
                    return States.Cols.NAME_ES;

                case ITALIAN:
                    return States.Cols.NAME_IT;

                default:
                    return States.Cols.NAME_EN;
            }
        }

        /**
         * For example, "fr" gives coalesce(STATES.NAME_FR,STATES.NAME_EN).
         */
        static String getLocalizedNameClause() {
            return COALESCE + "(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
        }

        /**
         * ID is the numeric column STATE_ID_NUMERICAL, while ABBREVIATION maps to the column
         * actually named STATE_ID. Keep the two apart when writing selections.
         */
        public interface Cols {
            String ID = TABLE + ".STATE_ID_NUMERICAL";
            String COUNTRY_ID = TABLE + ".COUNTRY_ID";
            String ABBREVIATION = TABLE + ".STATE_ID";
            String NAME_EN = TABLE + ".NAME_EN";
            String NAME_DE = TABLE + ".NAME_DE";
            String NAME_FR = TABLE + ".NAME_FR";
            String NAME_ES = TABLE + ".NAME_ES";
            String NAME_IT = TABLE + ".NAME_IT";
            String NAME_LOCALIZED= TABLE + "_name_localized";
        }

        /**
         * Holds 9 columns at indices 0 to 8. ProjectionWithCountryStateCategory includes entries 1
         * to 8, all except ID, at 40 to 47, so index i here is 39+i there; for example,
         * ABBREVIATION 2 becomes STATE_ABBREVIATION 41.
         */
        public interface Projection {
            String[] projection = {
                    Cols.ID,
                    Cols.COUNTRY_ID,
                    Cols.ABBREVIATION,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED
            };

            int ID = 0;
            int COUNTRY_ID = 1;
            int ABBREVIATION = 2;
            int NAME_EN = 3;
            int NAME_DE = 4;
            int NAME_FR = 5;
            int NAME_ES = 6;
            int NAME_IT = 7;
            int NAME_LOCALIZED = 8;
        }
    }

    /**
     * The CONTINENTS table, which roots the deepest URI tree, with tokens 100 to 109. Its builders
     * nest country, state and category ids under one continent id. getCountryId reads them back
     * from fixed segment positions, while getStateId and getCategoryId first ask the UriMatcher
     * which path form the URI has.
     */
    public static class Continents {
        private static Uri contentUri;
        final static String TABLE = "CONTINENTS";
        private static String contentType;
        private static String contentTypeItem;
        final static String PATH = "continents";
        final static String PATH_ID = PATH + "/#";
        final static String PATH_COUNTRIES = PATH_ID + "/countries";
        /**
         * Each "/#/" inserts the id of the next level down. The deepest path,
         * continents/#/countries/#/states/#/categories/#/availablemaps, therefore carries four ids
         * at segments 1, 3, 5 and 7.
         */
        final static String PATH_COUNTRIES_AVAILABLE_MAPS = PATH_COUNTRIES + "/#/availablemaps";
        final static String PATH_COUNTRIES_CATEGORIES = PATH_COUNTRIES + "/#/categories";
        final static String PATH_COUNTRIES_CATEGORIES_AVAILABLE_MAPS = PATH_COUNTRIES_CATEGORIES + "/#/availablemaps";
        final static String PATH_COUNTRIES_STATES = PATH_COUNTRIES + "/#/states";
        final static String PATH_COUNTRIES_STATES_AVAILABLE_MAPS = PATH_COUNTRIES_STATES + "/#/availablemaps";
        final static String PATH_COUNTRIES_STATES_CATEGORIES = PATH_COUNTRIES_STATES + "/#/categories";
        final static String PATH_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS = PATH_COUNTRIES_STATES_CATEGORIES + "/#/availablemaps";

        final static int TOKEN = 100;
        final static int TOKEN_ID = TOKEN + 1;
        final static int TOKEN_COUNTRIES = TOKEN + 2;
        final static int TOKEN_COUNTRIES_AVAILABLE_MAPS = TOKEN + 3;
        final static int TOKEN_COUNTRIES_CATEGORIES = TOKEN + 4;
        final static int TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS = TOKEN + 5;
        final static int TOKEN_COUNTRIES_STATES = TOKEN + 6;
        final static int TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS = TOKEN + 7;
        final static int TOKEN_COUNTRIES_STATES_CATEGORIES = TOKEN + 8;
        final static int TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS = TOKEN + 9;

        public synchronized static Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        synchronized static String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        synchronized static String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        public static Uri buildUri(final int continentId) {
            return Continents.getContentUri().buildUpon()
                .appendPath(String.valueOf(continentId))
                .build();
        }

        /**
         * Builds continents/<continentId>/countries, which matches TOKEN_COUNTRIES (102); the
         * deeper builders append a country id to this URI.
         */
        public static Uri buildCountriesUri(final int continentId) {
            return buildUri(continentId).buildUpon().appendPath("countries").build();
        }

        public static Uri buildCountriesAvailableMapsUri(final int continentId, final int countryId) {
            return buildCountriesUri(continentId).buildUpon().appendPath(String.valueOf(countryId)).appendPath("availablemaps").build();
        }

        public static Uri buildCountriesCategoriesUri(final int continentId, final int countryId) {
            return buildCountriesUri(continentId).buildUpon().appendPath(String.valueOf(countryId)).appendPath("categories").build();
        }

        /**
         * For example, (3, 42, 5) gives continents/3/countries/42/categories/5/availablemaps,
         * which matches token 105.
         */
        public static Uri buildCountriesCategoriesAvailableMapsUri(final int continentId, final int countryId, final int categoryId) {
            return buildCountriesCategoriesUri(continentId, countryId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath("availablemaps").build();
        }

        public static Uri buildCountriesStatesUri(final int continentId, final int countryId) {
            return buildCountriesUri(continentId).buildUpon().appendPath(String.valueOf(countryId)).appendPath("states").build();
        }

        public static Uri buildCountriesStatesAvailableMapsUri(final int continentId, final int countryId, final int stateId) {
            return buildCountriesStatesUri(continentId, countryId).buildUpon().appendPath(String.valueOf(stateId)).appendPath("availablemaps").build();
        }

        public static Uri buildCountriesStatesCategoriesUri(final int continentId, final int countryId, final int stateId) {
            return buildCountriesStatesUri(continentId, countryId).buildUpon().appendPath(String.valueOf(stateId)).appendPath("categories").build();
        }

        /**
         * For example, (3, 42, 7, 5) gives
         * continents/3/countries/42/states/7/categories/5/availablemaps, which matches token 109.
         * Its ids sit at segments 1, 3, 5 and 7.
         */
        public static Uri buildCountriesStatesCategoriesAvailableMapsUri(final int continentId, final int countryId, final int stateId, final int categoryId) {
            return buildCountriesStatesCategoriesUri(continentId, countryId, stateId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath("availablemaps").build();
        }

        /**
         * The continent id is at segment 1 in every continents/... URI.
         */
        public static int getId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Segment 3 holds the country id in every continent path from continents/#/countries/#
         * downward. On the three-segment continents/3/countries it throws
         * IndexOutOfBoundsException.
         */
        public static int getCountryId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(3));
        }

        /**
         * The category id's segment depends on whether a state level is present, so the matcher
         * token decides where to look. continents/3/countries/42/categories/5/availablemaps (105)
         * reads segment 5, giving 5, and .../countries/42/states/7/categories/5/availablemaps
         * (109) reads segment 7, also giving 5. Any other URI, including .../states/7/categories
         * (108), returns -1.
         */
        static int getCategoryId(final Uri uri) {
            int categoryId = -1;

            switch (getUriMatcher().match(uri)) {
                case Continents.TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS:
                    categoryId = Integer.valueOf(uri.getPathSegments().get(5));
                    break;

                case TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS:
                    categoryId = Integer.valueOf(uri.getPathSegments().get(7));
                    break;
            }

            return categoryId;
        }

        /**
         * For the three tokens whose path contains states/<id>, the state id is at segment 5,
         * giving 7 for continents/3/countries/42/states/7/availablemaps. The route
         * continents/#/countries/#/states (106) names no single state, so it returns -1, as does
         * any other URI.
         */
        public static int getStateId(final Uri uri) {
            int stateId = -1;

            switch (getUriMatcher().match(uri)) {
                case TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS:
                case TOKEN_COUNTRIES_STATES_CATEGORIES:
                case TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS:
                    stateId = Integer.valueOf(uri.getPathSegments().get(5));
                    break;
            }

            return stateId;
        }

        static String getLocalizedNameColumn() {
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case GERMAN:
                    return Continents.Cols.NAME_DE;

                case FRENCH:
                    return Continents.Cols.NAME_FR;

                case SPANISH:
                    return Continents.Cols.NAME_ES;

                case ITALIAN:
                    return Continents.Cols.NAME_IT;

                default:
                    return Continents.Cols.NAME_EN;
            }
        }

        /**
         * For example, "es" gives coalesce(CONTINENTS.NAME_ES,CONTINENTS.NAME_EN).
         */
        static String getLocalizedNameClause() {
            return COALESCE + "(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
        }

        /**
         * Continents sort by the stored DISPLAY_ORDER column rather than by a localized name, so
         * their order is the same in every UI language.
         */
        public static String getDefaultSortOrder() {
            return Cols.DISPLAY_ORDER;
        }

        public interface Cols {
            String ID = TABLE + ".CONTINENT_ID";
            String DISPLAY_ORDER = TABLE + ".DISPLAY_ORDER";
            String NAME_EN = TABLE + ".NAME_EN";
            String NAME_DE = TABLE + ".NAME_DE";
            String NAME_FR = TABLE + ".NAME_FR";
            String NAME_ES = TABLE + ".NAME_ES";
            String NAME_IT = TABLE + ".NAME_IT";
            String NAME_LOCALIZED = TABLE + "_name_localized";
        }

        /**
         * DISPLAY_ORDER at index 1 pushes the name columns to indices 2 to 7, whereas in the other
         * tables NAME_EN is at index 1.
         */
        public interface Projection {
            String[] projection = {
                    Cols.ID,
                    Cols.DISPLAY_ORDER,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED
            };

            int ID = 0;
            int DISPLAY_ORDER = 1;
            int NAME_EN = 2;
            int NAME_DE = 3;
            int NAME_FR = 4;
            int NAME_ES = 5;
            int NAME_IT = 6;
            int NAME_LOCALIZED = 7;
        }
    }
}
