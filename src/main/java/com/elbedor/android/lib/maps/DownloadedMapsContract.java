/*
 * Defines the content-provider contract for downloaded maps and their bounding boxes: the
 * authority, content URIs, MIME types, a UriMatcher that maps paths to integer tokens, column
 * names, and fixed projections with matching index constants. The authority is the application id
 * plus ".downloadedmaps". Each derived value is built on the first call under a class lock and
 * then cached in a static field, so later calls return the same object. Language helpers read the
 * current UI language to choose which per-language column a query should use. Columns are
 * qualified with their table name so that maps and bounding box columns can share one projection.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

/**
 * Holds only static members, and the private constructor below blocks instances, so the class is
 * used purely as a namespace.
 */
public class DownloadedMapsContract {
  /**
   * Stays null until getContentAuthority first runs. The URI, type and matcher builders all derive
   * from it, so it is computed once and reused.
   */
  private static String contentAuthority;
  private static Uri baseContentUri;
  private static UriMatcher uriMatcher;
  /**
   * Locks on DownloadedMapsContract.class, so concurrent first calls build the string only once.
   * For an application id "a.b" the authority is "a.b.downloadedmaps".
   */
  private synchronized static String getContentAuthority() {
    if (contentAuthority == null) contentAuthority = ElbedorBuildConfig.getApplicationId() + ".downloadedmaps";
    return contentAuthority;
  }

  private synchronized static Uri getBaseContentUri() {
    if (baseContentUri == null) baseContentUri = Uri.parse("content://" + getContentAuthority());
    return baseContentUri;
  }

  /**
   * Built lazily with NO_MATCH as the root, so any URI not registered here returns
   * UriMatcher.NO_MATCH (-1). "#" matches one numeric segment: ".../maps" gives 100, ".../maps/7"
   * gives 101 and ".../boundingboxes/3" gives 201. Package-private, so only code in this package
   * can resolve tokens.
   */
  synchronized static UriMatcher getUriMatcher() {
    if (uriMatcher == null) {
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      String authority = getContentAuthority();
      uriMatcher.addURI(authority, DownloadedMaps.PATH, DownloadedMaps.TOKEN);
      uriMatcher.addURI(authority, DownloadedMaps.PATH_ID, DownloadedMaps.TOKEN_ID);
      uriMatcher.addURI(authority, BoundingBoxes.PATH, BoundingBoxes.TOKEN);
      uriMatcher.addURI(authority, BoundingBoxes.PATH_ID, BoundingBoxes.TOKEN_ID);
    }
    return uriMatcher;
  }

  /**
   * Private so the contract cannot be instantiated.
   */
  private DownloadedMapsContract() {
  }

  /**
   * Groups the URIs, MIME types, matcher tokens, column names and language-dependent column
   * choices for the maps table.
   */
  public static class DownloadedMaps {
    /**
     * PATH is both the URI segment and the table prefix used by Cols, which is why TABLE holds the
     * same text.
     */
    final static String PATH = "maps";
    final static String PATH_ID = "maps/#";
    final static String TABLE = "maps";

    /**
     * Cached per nested class. The synchronized getters below lock on DownloadedMaps.class, but
     * then call getBaseContentUri, which takes the outer class lock as well.
     */
    private static Uri contentUri;
    private static String contentType;
    private static String contentTypeItem;

    public synchronized static Uri getContentUri() {
      if (contentUri == null)
        contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
      return contentUri;
    }

    /**
     * Uses the Android cursor directory base type, producing
     * "vnd.android.cursor.dir/vnd.<authority>.maps" for URIs that return many rows.
     */
    synchronized static String getContentType() {
      if (contentType == null) contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + ".maps";
      return contentType;
    }

    /**
     * Same suffix as the directory type, but with the single-row cursor base type
     * "vnd.android.cursor.item".
     */
    synchronized static String getContentTypeItem() {
      if (contentTypeItem == null)
        contentTypeItem = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + getContentAuthority() + ".maps";
      return contentTypeItem;
    }

    /**
     * Tokens returned by getUriMatcher for the list URI (100) and the single-row URI (101). They
     * must stay distinct from the BoundingBoxes tokens 200 and 201.
     */
    final static int TOKEN = 100;
    final static int TOKEN_ID = 101;

    public static Uri buildUri(long map_id) {
      return getContentUri().buildUpon().appendPath(String.valueOf(map_id)).build();
    }

    /**
     * Reads path segment 1, the id after "maps". A collection URI with only one segment throws
     * IndexOutOfBoundsException, and a non-numeric segment or an id outside int range throws
     * NumberFormatException.
     */
    public static int getId(Uri uri) {
      return Integer.valueOf(uri.getPathSegments().get(1));
    }


    /* returns the sort order for the user's language: the localized name,
    * falling back to the english name */
    static String getDefaultSortOrder() {
      // coalesce takes its first non-null argument, so rows with no localized name sort by their
      // English name. For "fr" the result is "coalesce(maps.name_fr,maps.name_en)". Languages not
      // listed share the "en" branch and sort by maps.name_en alone.
      String order = null;
      switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
        case "en":
        default:
          order = Cols.NAME_EN;
          break;
        case "es":
          order = "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";
          break;
        case "fr":
          order = "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
          break;
        case "it":
          order = "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
          break;
        case "de":
          order = "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
          break;
      }
      return order;
    }

    /* returns the localized name column, depending on the user language */
    static String getLocalizedNameColumn() {
      // Returns a single table-qualified column with no English fallback. For "de" this is
      // "maps.name_de", and any language not listed gets "maps.name_en".
      String nameColumn = null;
      switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
        case "en":
        default:
          nameColumn = Cols.NAME_EN;
          break;
        case "es":
          nameColumn = Cols.NAME_ES;
          break;
        case "fr":
          nameColumn = Cols.NAME_FR;
          break;
        case "it":
          nameColumn = Cols.NAME_IT;
          break;
        case "de":
          nameColumn = Cols.NAME_DE;
          break;
      }
      return nameColumn;
    }

    /* returns the localized state name column, depending on the user language */
    static String getLocalizedStateNameColumn() {
      // Follows the same language switch as the name column. For "it" it returns
      // "maps.state_name_it", and it returns "maps.state_name_en" otherwise.
      String stateNameColumn = null;
      switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
        case "en":
        default:
          stateNameColumn = Cols.STATE_NAME_EN;
          break;
        case "es":
          stateNameColumn = Cols.STATE_NAME_ES;
          break;
        case "fr":
          stateNameColumn = Cols.STATE_NAME_FR;
          break;
        case "it":
          stateNameColumn = Cols.STATE_NAME_IT;
          break;
        case "de":
          stateNameColumn = Cols.STATE_NAME_DE;
          break;
      }
      return stateNameColumn;
    }

    /* returns the localized country name column, depending on the user language */
    static String getLocalizedCountryNameColumn() {
      // Picks the country name column by UI language. For "es" it returns "maps.country_name_es",
      // and languages not listed fall back to "maps.country_name_en".
      String countryNameColumn = null;
      switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
        case "en":
        default:
          countryNameColumn = Cols.COUNTRY_NAME_EN;
          break;
        case "es":
          countryNameColumn = Cols.COUNTRY_NAME_ES;
          break;
        case "fr":
          countryNameColumn = Cols.COUNTRY_NAME_FR;
          break;
        case "it":
          countryNameColumn = Cols.COUNTRY_NAME_IT;
          break;
        case "de":
          countryNameColumn = Cols.COUNTRY_NAME_DE;
          break;
      }
      return countryNameColumn;
    }


    /* returns the localized wiki article column, depending on the user language */
    static String getLocalizedWikiArticleColumn() {
      // Picks the wiki article column by UI language. For "fr" it returns "maps.wiki_article_fr",
      // and it returns the English column for "en" or any language not listed.
      String wikiArticleColumn = null;
      switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
        case "en":
        default:
          wikiArticleColumn = Cols.WIKI_ARTICLE_EN;
          break;
        case "es":
          wikiArticleColumn = Cols.WIKI_ARTICLE_ES;
          break;
        case "fr":
          wikiArticleColumn = Cols.WIKI_ARTICLE_FR;
          break;
        case "it":
          wikiArticleColumn = Cols.WIKI_ARTICLE_IT;
          break;
        case "de":
          wikiArticleColumn = Cols.WIKI_ARTICLE_DE;
          break;
      }
      return wikiArticleColumn;
    }

    /* returns the localized wiki-is-downloaded column, depending on the user language */
    static String getLocalizedWikiIsDownloadedColumn() {
      // Picks the downloaded-flag column for the wiki in the same UI language, so that it matches
      // the article column from getLocalizedWikiArticleColumn. Languages not listed get
      // "maps.wiki_is_downloaded_en".
      String wikiIsDownloadedColumn = null;
      switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
        case "en":
        default:
          wikiIsDownloadedColumn = Cols.WIKI_IS_DOWNLOADED_EN;
          break;
        case "es":
          wikiIsDownloadedColumn = Cols.WIKI_IS_DOWNLOADED_ES;
          break;
        case "fr":
          wikiIsDownloadedColumn = Cols.WIKI_IS_DOWNLOADED_FR;
          break;
        case "it":
          wikiIsDownloadedColumn = Cols.WIKI_IS_DOWNLOADED_IT;
          break;
        case "de":
          wikiIsDownloadedColumn = Cols.WIKI_IS_DOWNLOADED_DE;
          break;
      }
      return wikiIsDownloadedColumn;
    }

    /**
     * Bare column names as they appear in the maps table. ID is BaseColumns._ID ("_id"), and
     * CREATE_DATE and MODIFY_DATE repeat names used by the bounding box table.
     */
    public interface ColNames {
      String ID = BaseColumns._ID;
      String NAME_EN = "name_en";
      String NAME_DE = "name_de";
      String NAME_FR = "name_fr";
      String NAME_ES = "name_es";
      String NAME_IT = "name_it";
      String STATE_ABBREVIATION = "state_abbreviation";
      String STATE_NAME_EN = "state_name_en";
      String STATE_NAME_DE = "state_name_de";
      String STATE_NAME_FR = "state_name_fr";
      String STATE_NAME_ES = "state_name_es";
      String STATE_NAME_IT = "state_name_it";
      String COUNTRY_NAME_EN = "country_name_en";
      String COUNTRY_NAME_DE = "country_name_de";
      String COUNTRY_NAME_FR = "country_name_fr";
      String COUNTRY_NAME_ES = "country_name_es";
      String COUNTRY_NAME_IT = "country_name_it";
      String COUNTRY_ISO_CODE = "country_iso_code";
      String COUNTRY_ADDRESS_FORMAT = "country_address_format";
      String COUNTRY_ADDRESS_POSITION = "country_address_position";
      String WIKI_ARTICLE_EN = "wiki_article_en";
      String WIKI_ARTICLE_DE = "wiki_article_de";
      String WIKI_ARTICLE_FR = "wiki_article_fr";
      String WIKI_ARTICLE_ES = "wiki_article_es";
      String WIKI_ARTICLE_IT = "wiki_article_it";
      String WIKI_INTENDED = "wiki_intended";
      String WIKI_EVER_INTENDED = "wiki_ever_intended";
      String WIKI_IS_DOWNLOADED_EN = "wiki_is_downloaded_en";
      String WIKI_IS_DOWNLOADED_FR = "wiki_is_downloaded_fr";
      String WIKI_IS_DOWNLOADED_DE = "wiki_is_downloaded_de";
      String WIKI_IS_DOWNLOADED_IT = "wiki_is_downloaded_it";
      String WIKI_IS_DOWNLOADED_ES = "wiki_is_downloaded_es";
      String ROOT_DIRECTORY = "root_directory";
      String VERSION = "version";
      String BUCKET_VERSION = "bucket_version";
      String DOWNLOADED_INDEX_LANGUAGE = "downloaded_index_language";
      String SHAPE = "shape";
      String STATUS = "status";
      String CREATE_DATE = "createDate";
      String MODIFY_DATE = "modifyDate";
      String SYNC_DATE = "syncDate";
    }

    /**
     * Redeclares each ColNames field with a "maps." prefix, hiding the bare names when accessed
     * through Cols. This keeps columns unambiguous where bounding box columns with the same bare
     * names, such as "_id" and "createDate", are also selected. The *_LOCALIZED entries have no
     * table prefix and no counterpart in ColNames.
     */
    public interface Cols extends ColNames {
      String ID = PATH + "." + ColNames.ID;
      String NAME_EN = PATH + "." + ColNames.NAME_EN;
      String NAME_DE = PATH + "." + ColNames.NAME_DE;
      String NAME_FR = PATH + "." + ColNames.NAME_FR;
      String NAME_ES = PATH + "." + ColNames.NAME_ES;
      String NAME_IT = PATH + "." + ColNames.NAME_IT;
      String NAME_LOCALIZED = "maps_name_localized";
      String STATE_ABBREVIATION = PATH + "." + ColNames.STATE_ABBREVIATION;
      String STATE_NAME_EN = PATH + "." + ColNames.STATE_NAME_EN;
      String STATE_NAME_DE = PATH + "." + ColNames.STATE_NAME_DE;
      String STATE_NAME_FR = PATH + "." + ColNames.STATE_NAME_FR;
      String STATE_NAME_ES = PATH + "." + ColNames.STATE_NAME_ES;
      String STATE_NAME_IT = PATH + "." + ColNames.STATE_NAME_IT;
      String STATE_NAME_LOCALIZED = "maps_state_name_localized";
      String COUNTRY_NAME_EN = PATH + "." + ColNames.COUNTRY_NAME_EN;
      String COUNTRY_NAME_DE = PATH + "." + ColNames.COUNTRY_NAME_DE;
      String COUNTRY_NAME_FR = PATH + "." + ColNames.COUNTRY_NAME_FR;
      String COUNTRY_NAME_ES = PATH + "." + ColNames.COUNTRY_NAME_ES;
      String COUNTRY_NAME_IT = PATH + "." + ColNames.COUNTRY_NAME_IT;
      String COUNTRY_NAME_LOCALIZED = "maps_country_name_localized";
      String COUNTRY_ISO_CODE = PATH + "." + ColNames.COUNTRY_ISO_CODE;
      String COUNTRY_ADDRESS_FORMAT = PATH + "." + ColNames.COUNTRY_ADDRESS_FORMAT;
      String COUNTRY_ADDRESS_POSITION = PATH + "." + ColNames.COUNTRY_ADDRESS_POSITION;
      String WIKI_ARTICLE_EN = PATH + "." + ColNames.WIKI_ARTICLE_EN;
      String WIKI_ARTICLE_DE = PATH + "." + ColNames.WIKI_ARTICLE_DE;
      String WIKI_ARTICLE_FR = PATH + "." + ColNames.WIKI_ARTICLE_FR;
      String WIKI_ARTICLE_ES = PATH + "." + ColNames.WIKI_ARTICLE_ES;
      String WIKI_ARTICLE_IT = PATH + "." + ColNames.WIKI_ARTICLE_IT;
      String WIKI_ARTICLE_LOCALIZED = "maps_wiki_article_localized";
      String WIKI_INTENDED = PATH + "." + ColNames.WIKI_INTENDED;
      String WIKI_EVER_INTENDED = PATH + "." + ColNames.WIKI_EVER_INTENDED;
      String WIKI_IS_DOWNLOADED_EN = PATH + "." + ColNames.WIKI_IS_DOWNLOADED_EN;
      String WIKI_IS_DOWNLOADED_FR = PATH + "." + ColNames.WIKI_IS_DOWNLOADED_FR;
      String WIKI_IS_DOWNLOADED_DE = PATH + "." + ColNames.WIKI_IS_DOWNLOADED_DE;
      String WIKI_IS_DOWNLOADED_IT = PATH + "." + ColNames.WIKI_IS_DOWNLOADED_IT;
      String WIKI_IS_DOWNLOADED_ES = PATH + "." + ColNames.WIKI_IS_DOWNLOADED_ES;
      String WIKI_IS_DOWNLOADED_LOCALIZED = "maps_wiki_is_downloaded_localized";
      String ROOT_DIRECTORY = PATH + "." + ColNames.ROOT_DIRECTORY;
      String VERSION = PATH + "." + ColNames.VERSION;
      String BUCKET_VERSION = PATH + "." + ColNames.BUCKET_VERSION;
      String DOWNLOADED_INDEX_LANGUAGE = PATH + "." + ColNames.DOWNLOADED_INDEX_LANGUAGE;
      String SHAPE = PATH + "." + ColNames.SHAPE;
      String STATUS = PATH + "." + ColNames.STATUS;
      String CREATE_DATE = PATH + "." + ColNames.CREATE_DATE;
      String MODIFY_DATE = PATH + "." + ColNames.MODIFY_DATE;
      String SYNC_DATE = PATH + "." + ColNames.SYNC_DATE;
    }

    /**
     * Each constant is the position of its column in the projection array below, so
     * cursor.getString(Projection.NAME_DE) reads index 2, "maps.name_de". Adding or reordering an
     * entry in the array means renumbering every later constant. Indexes 45 to 52 hold the
     * bounding box columns.
     */
    public interface Projection {
      int ID = 0;
      int NAME_EN = 1;
      int NAME_DE = 2;
      int NAME_FR = 3;
      int NAME_ES = 4;
      int NAME_IT = 5;
      int NAME_LOCALIZED = 6;
      int STATE_ABBREVIATION = 7;
      int STATE_NAME_EN = 8;
      int STATE_NAME_DE = 9;
      int STATE_NAME_FR = 10;
      int STATE_NAME_ES = 11;
      int STATE_NAME_IT = 12;
      int STATE_NAME_LOCALIZED = 13;
      int COUNTRY_NAME_EN = 14;
      int COUNTRY_NAME_DE = 15;
      int COUNTRY_NAME_FR = 16;
      int COUNTRY_NAME_ES = 17;
      int COUNTRY_NAME_IT = 18;
      int COUNTRY_NAME_LOCALIZED = 19;
      int COUNTRY_ISO_CODE = 20;
      int COUNTRY_ADDRESS_FORMAT = 21;
      int COUNTRY_ADDRESS_POSITION = 22;
      int WIKI_ARTICLE_EN = 23;
      int WIKI_ARTICLE_DE = 24;
      int WIKI_ARTICLE_FR = 25;
      int WIKI_ARTICLE_ES = 26;
      int WIKI_ARTICLE_IT = 27;
      int WIKI_ARTICLE_LOCALIZED = 28;
      int WIKI_INTENDED = 29;
      int WIKI_EVER_INTENDED = 30;
      int WIKI_IS_DOWNLOADED_EN = 31;
      int WIKI_IS_DOWNLOADED_DE = 32;
      int WIKI_IS_DOWNLOADED_FR = 33;
      int WIKI_IS_DOWNLOADED_ES = 34;
      int WIKI_IS_DOWNLOADED_IT = 35;
      int WIKI_IS_DOWNLOADED_LOCALIZED = 36;
      int ROOT_DIRECTORY = 37;
      int VERSION = 38;
      int BUCKET_VERSION = 39;
      int DOWNLOADED_INDEX_LANGUAGE = 40;
      int SHAPE = 41;
      int STATUS = 42;
      int CREATE_DATE = 43;
      int MODIFY_DATE = 44;
      int BOUNDINGBOX_ID = 45;
      int BOUNDINGBOX_MAP_ID = 46;
      int BOUNDINGBOX_MIN_LAT = 47;
      int BOUNDINGBOX_MIN_LNG = 48;
      int BOUNDINGBOX_MAX_LAT = 49;
      int BOUNDINGBOX_MAX_LNG = 50;
      int BOUNDINGBOX_CREATE_DATE = 51;
      int BOUNDINGBOX_MODIFY_DATE = 52;
      /**
       * Holds 53 entries: 45 maps columns followed by 8 boundingboxes columns, in index order.
       * SYNC_DATE from either table is not selected. The *_LOCALIZED names carry no table prefix,
       * so they resolve only if the query supplies columns under those names.
       */
      String[] projection = new String[]{
          Cols.ID,
          Cols.NAME_EN,
          Cols.NAME_DE,
          Cols.NAME_FR,
          Cols.NAME_ES,
          Cols.NAME_IT,
          Cols.NAME_LOCALIZED,
          Cols.STATE_ABBREVIATION,
          Cols.STATE_NAME_EN,
          Cols.STATE_NAME_DE,
          Cols.STATE_NAME_FR,
          Cols.STATE_NAME_ES,
          Cols.STATE_NAME_IT,
          Cols.STATE_NAME_LOCALIZED,
          Cols.COUNTRY_NAME_EN,
          Cols.COUNTRY_NAME_DE,
          Cols.COUNTRY_NAME_FR,
          Cols.COUNTRY_NAME_ES,
          Cols.COUNTRY_NAME_IT,
          Cols.COUNTRY_NAME_LOCALIZED,
          Cols.COUNTRY_ISO_CODE,
          Cols.COUNTRY_ADDRESS_FORMAT,
          Cols.COUNTRY_ADDRESS_POSITION,
          Cols.WIKI_ARTICLE_EN,
          Cols.WIKI_ARTICLE_DE,
          Cols.WIKI_ARTICLE_FR,
          Cols.WIKI_ARTICLE_ES,
          Cols.WIKI_ARTICLE_IT,
          Cols.WIKI_ARTICLE_LOCALIZED,
          Cols.WIKI_INTENDED,
          Cols.WIKI_EVER_INTENDED,
          Cols.WIKI_IS_DOWNLOADED_EN,
          Cols.WIKI_IS_DOWNLOADED_DE,
          Cols.WIKI_IS_DOWNLOADED_FR,
          Cols.WIKI_IS_DOWNLOADED_ES,
          Cols.WIKI_IS_DOWNLOADED_IT,
          Cols.WIKI_IS_DOWNLOADED_LOCALIZED,
          Cols.ROOT_DIRECTORY,
          Cols.VERSION,
          Cols.BUCKET_VERSION,
          Cols.DOWNLOADED_INDEX_LANGUAGE,
          Cols.SHAPE,
          Cols.STATUS,
          Cols.CREATE_DATE,
          Cols.MODIFY_DATE,
          BoundingBoxes.Cols.ID,
          BoundingBoxes.Cols.MAP_ID,
          BoundingBoxes.Cols.MIN_LAT,
          BoundingBoxes.Cols.MIN_LNG,
          BoundingBoxes.Cols.MAX_LAT,
          BoundingBoxes.Cols.MAX_LNG,
          BoundingBoxes.Cols.CREATE_DATE,
          BoundingBoxes.Cols.MODIFY_DATE};
    }
  }


  /**
   * Mirrors DownloadedMaps for the boundingboxes table, where each row carries a map id and
   * minimum and maximum latitude and longitude.
   */
  public static class BoundingBoxes {
    final static String PATH = "boundingboxes";
    /**
     * Builds "boundingboxes/#", so only a numeric id segment after the path matches TOKEN_ID.
     */
    final static String PATH_ID = PATH + "/#";
    final static String TABLE = "boundingboxes";

    /**
     * Cached lazily like the maps fields, under the BoundingBoxes class lock.
     */
    private static Uri contentUri;
    private static String contentType;
    private static String contentTypeItem;

    public synchronized static Uri getContentUri() {
      if (contentUri == null)
        contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
      return contentUri;
    }

    synchronized static String getContentType() {
      // Builds the suffix from PATH, giving
      // "vnd.android.cursor.dir/vnd.<authority>.boundingboxes".
      if (contentType == null) contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + getContentAuthority() + "." + PATH;
      return contentType;
    }

    synchronized static String getContentTypeItem() {
      // Same suffix with the single-row base type, used for ".../boundingboxes/<id>" URIs.
      if (contentTypeItem == null)
        contentTypeItem = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + getContentAuthority() + "." + PATH;
      return contentTypeItem;
    }

    /**
     * Matcher tokens for the bounding box collection (200) and single-row (201) URIs, kept apart
     * from the maps tokens 100 and 101.
     */
    final static int TOKEN = 200;
    final static int TOKEN_ID = 201;

    public static Uri buildUri(long boundingbox_id) {
      return getContentUri().buildUpon().appendPath(String.valueOf(boundingbox_id)).build();
    }

    /**
     * Takes path segment 1 as the id and has the same failure modes as DownloadedMaps.getId: too
     * few segments, a non-numeric segment, or a value outside int range.
     */
    public static int getId(Uri uri) {
      return Integer.valueOf(uri.getPathSegments().get(1));
    }

    /**
     * Bare column names of the boundingboxes table. The mapId column holds the value that links a
     * box to a maps row.
     */
    public interface ColNames {
      String ID = BaseColumns._ID;
      String MAP_ID = "mapId";
      String MIN_LAT = "minLat";
      String MIN_LNG = "minLng";
      String MAX_LAT = "maxLat";
      String MAX_LNG = "maxLng";
      String CREATE_DATE = "createDate";
      String MODIFY_DATE = "modifyDate";
      String SYNC_DATE = "syncDate";
    }

    /**
     * Prefixes every name with "boundingboxes.", so these columns stay distinct from the maps
     * columns of the same bare name within DownloadedMaps.Projection.
     */
    public interface Cols extends ColNames {
      String ID = PATH + "." + ColNames.ID;
      String MAP_ID = PATH + "." + ColNames.MAP_ID;
      String MIN_LAT = PATH + "." + ColNames.MIN_LAT;
      String MIN_LNG = PATH + "." + ColNames.MIN_LNG;
      String MAX_LAT = PATH + "." + ColNames.MAX_LAT;
      String MAX_LNG = PATH + "." + ColNames.MAX_LNG;
      String CREATE_DATE = PATH + "." + ColNames.CREATE_DATE;
      String MODIFY_DATE = PATH + "." + ColNames.MODIFY_DATE;
      String SYNC_DATE = PATH + "." + ColNames.SYNC_DATE;
    }

    /**
     * Indexes 0 to 7 apply only to this eight-column array, which covers bounding boxes queried
     * alone. Inside DownloadedMaps.Projection the same columns sit at 45 to 52, so the two sets of
     * constants are not interchangeable.
     */
    public interface Projection {
      int ID = 0;
      int MAP_ID = 1;
      int MIN_LAT = 2;
      int MIN_LNG = 3;
      int MAX_LAT = 4;
      int MAX_LNG = 5;
      int CREATE_DATE = 6;
      int MODIFY_DATE = 7;
      /**
       * Lists the columns in the order of the index constants above, and SYNC_DATE is left out
       * just as it is in the maps projection.
       */
      String[] projection = new String[]{
          Cols.ID,
          Cols.MAP_ID,
          Cols.MIN_LAT,
          Cols.MIN_LNG,
          Cols.MAX_LAT,
          Cols.MAX_LNG,
          Cols.CREATE_DATE,
          Cols.MODIFY_DATE
      };

    }

  }

}
