/*
 * Describes a content provider whose authority is the application id plus ".hub". For each stored
 * entity it gives the table name, URI path patterns, matcher codes, MIME types, bare and
 * table-qualified column names, and a fixed column order with matching cursor indexes. The
 * authority, base URI, per-entity URIs and MIME types are built on first request and cached in
 * static fields behind class-level locks. All of them derive from getContentAuthority, so once it
 * is cached none of them is recomputed. getUriMatcher registers the path patterns on one shared
 * matcher, and the nested getId and build*Uri helpers produce and parse URIs of those same shapes.
 */
package com.elbedor.android.lib.hub.database;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

/**
 * Holds only static members and nested per-entity classes. Every path, code and MIME type that the
 * nested classes hand out is built on the authority and base URI defined at this level, so any
 * change to how the authority is formed moves all of them together.
 */
public class HubContract {

    /**
     * Kept private so the contract is never instantiated; every member is reached statically
     * through the class or its nested classes.
     */
    private HubContract() {
    }

    /**
     * Holds the authority once it has been computed. It stays null until the first call to the
     * no-argument getContentAuthority, and every later value built from it assumes that it never
     * changes afterwards.
     */
    private static String contentAuthority;
    private static Uri baseContentUri;
    /**
     * Caches the directory MIME type of the root URI and is filled on first use, like the other
     * cached fields here.
     */
    private static String contentType;
    /**
     * Holds the single matcher built by getUriMatcher; null means its patterns have not been
     * registered yet.
     */
    private static UriMatcher uriMatcher;

    /**
     * Computes the authority lazily under the HubContract class lock, so two threads racing on the
     * first call cannot both store a value. For an application id of "com.example.app" the result
     * is "com.example.app.hub", and that string is reused for the rest of the process.
     */
    public static synchronized String getContentAuthority() {
        if (contentAuthority == null) {
            String packageName = ElbedorBuildConfig.getApplicationId();
            // Delegates to the one-argument overload so that the ".hub" suffix is defined in one
            // place only.
            contentAuthority = getContentAuthority(packageName);
        }
        return contentAuthority;
    }

    /**
     * Neither cached nor synchronized: it simply appends ".hub" to whatever package name it is
     * given, so callers can derive the authority for a package other than the running one without
     * touching the cached value.
     */
    public static String getContentAuthority(String packageName) {
        return packageName + ".hub";
    }

    public static synchronized Uri getBaseContentUri() {
        if (baseContentUri == null) {
            baseContentUri = Uri.parse("content://" + getContentAuthority());
        }
        return baseContentUri;
    }

    /**
     * Returns "vnd.android.cursor.dir/" plus "vnd." plus the authority, the Android form for a
     * type that covers many rows. It is package-private, so only code in this package can read it.
     */
    static synchronized String getContentType() {
        if (contentType == null) {
            contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority();
        }
        return contentType;
    }

    /**
     * Match code for the bare authority URI with no path. It is kept apart from the entity codes,
     * which start at 100, so a zero result cannot be confused with any table.
     */
    static final int TOKEN = 0;

    /**
     * Builds the matcher once, under the class lock, and returns the same instance on every call.
     * Any addURI a caller makes on the returned object therefore changes matching for everyone.
     * Each entity's codes follow a block of hundreds, for example 100 and 101 for users and 1000
     * to 1005 for lists, so each code returned by match identifies exactly one path shape.
     */
    static synchronized UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            // UriMatcher.NO_MATCH is the code given to the root node, so a URI that fits no
            // registered pattern makes match return NO_MATCH instead of a table code.
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            String authority = getContentAuthority();
            uriMatcher.addURI(authority, null, TOKEN);
            uriMatcher.addURI(authority, Users.PATH, Users.TOKEN);
            // The "#" in PATH_ID matches only a segment made entirely of digits. As a result,
            // users/42 gives TOKEN_ID, while users/abc matches nothing.
            uriMatcher.addURI(authority, Users.PATH_ID, Users.TOKEN_ID);
            uriMatcher.addURI(authority, Properties.PATH, Properties.TOKEN);
            uriMatcher.addURI(authority, Properties.PATH_ID, Properties.TOKEN_ID);
            uriMatcher.addURI(authority, DownsyncTimestamps.PATH, DownsyncTimestamps.TOKEN);
            uriMatcher.addURI(authority, DownsyncTimestamps.PATH_ID, DownsyncTimestamps.TOKEN_ID);
            uriMatcher.addURI(authority, Tags.PATH, Tags.TOKEN);
            uriMatcher.addURI(authority, Tags.PATH_ID, Tags.TOKEN_ID);
            // The literal segment "usertags" can never be taken for the numeric "#" pattern, so
            // tags/usertags and tags/7 go to different codes whichever of the two is registered
            // first.
            uriMatcher.addURI(authority, Tags.PATH_USER_TAGS, Tags.TOKEN_USER_TAGS);
            uriMatcher.addURI(authority, Tags.PATH_ID_USER_TAGS, Tags.TOKEN_ID_USER_TAGS);
            uriMatcher.addURI(authority, UserTags.PATH, UserTags.TOKEN);
            uriMatcher.addURI(authority, UserTags.PATH_ID, UserTags.TOKEN_ID);
            uriMatcher.addURI(authority, Messages.PATH, Messages.TOKEN);
            uriMatcher.addURI(authority, Messages.PATH_ID, Messages.TOKEN_ID);
            uriMatcher.addURI(authority, Messages.PATH_USER_MESSAGES, Messages.TOKEN_USER_MESSAGES);
            uriMatcher.addURI(authority, Messages.PATH_ID_USER_MESSAGES, Messages.TOKEN_ID_USER_MESSAGES);
            uriMatcher.addURI(authority, UserMessages.PATH, UserMessages.TOKEN);
            uriMatcher.addURI(authority, UserMessages.PATH_ID, UserMessages.TOKEN_ID);
            uriMatcher.addURI(authority, Places.PATH, Places.TOKEN);
            uriMatcher.addURI(authority, Places.PATH_ID, Places.TOKEN_ID);
            uriMatcher.addURI(authority, Places.PATH_USERPLACES, Places.TOKEN_USERPLACES);
            uriMatcher.addURI(authority, Places.PATH_ID_USERPLACES, Places.TOKEN_ID_USERPLACES);
            uriMatcher.addURI(authority, UserPlaces.PATH, UserPlaces.TOKEN);
            uriMatcher.addURI(authority, UserPlaces.PATH_ID, UserPlaces.TOKEN_ID);
            uriMatcher.addURI(authority, Lists.PATH, Lists.TOKEN);
            uriMatcher.addURI(authority, Lists.PATH_ID, Lists.TOKEN_ID);
            uriMatcher.addURI(authority, Lists.PATH_LIST_PLACES, Lists.TOKEN_LIST_PLACES);
            uriMatcher.addURI(authority, Lists.PATH_ID_LIST_PLACES, Lists.TOKEN_ID_LIST_PLACES);
            // Place annotations under a list are registered only in the per-list form
            // lists/#/placeannotations. A bare lists/placeannotations does not match.
            uriMatcher.addURI(authority, Lists.PATH_ID_PLACEANNOTATIONS, Lists.TOKEN_ID_PLACEANNOTATIONS);
            // Like place annotations, primary category ids are reachable only below one list id.
            // PrimaryCategoryIds itself has no match code or content URI of its own.
            uriMatcher.addURI(authority, Lists.PATH_ID_PRIMARYCATEGORYIDS, Lists.TOKEN_ID_PRIMARYCATEGORYIDS);
            uriMatcher.addURI(authority, ListPlaces.PATH, ListPlaces.TOKEN);
            uriMatcher.addURI(authority, ListPlaces.PATH_ID, ListPlaces.TOKEN_ID);
            // These top-level placeannotations patterns share the PlaceAnnotations codes 1200 and
            // 1201, which differ from the Lists code 1004 used for the nested form.
            uriMatcher.addURI(authority, PlaceAnnotations.PATH, PlaceAnnotations.TOKEN);
            uriMatcher.addURI(authority, PlaceAnnotations.PATH_ID, PlaceAnnotations.TOKEN_ID);
        }
        return uriMatcher;
    }

    /**
     * Defines the users table: its path and codes, cached URI and MIME types, column names, and a
     * fixed read order with matching indexes. The other entity classes below follow the same
     * layout, so a change to the pattern here usually belongs in all of them.
     */
    public static class Users {
        /**
         * The table name and the path segment are equal strings but separate constants. Cols
         * builds on TABLE while URIs and MIME types build on PATH, so renaming one does not rename
         * the other.
         */
        static final String TABLE = "users";
        static final String PATH = "users";
        /**
         * Produces "users/#", the numeric-id pattern that UriMatcher recognises. getId reads the
         * same digit segment back out at position 1.
         */
        static final String PATH_ID = PATH + "/#";
        /**
         * TOKEN matches the whole users collection and TOKEN_ID matches a single row.
         * getUriMatcher registers both.
         */
        static final int TOKEN = 100;
        static final int TOKEN_ID = 101;

        /**
         * These three cached values fill independently on first use. contentUri needs the base
         * URI, and the two MIME strings need the authority.
         */
        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Gives "vnd.android.cursor.dir/vnd.<authority>.users", the Android form for a result that
         * holds many rows.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        /**
         * Same as the directory type but with "vnd.android.cursor.item", the Android form for a
         * single row, for example vnd.android.cursor.item/vnd.com.example.app.hub.users.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Holds bare column names, suited to places where the table is already implied, such as a
         * single-table statement or ContentValues keys.
         */
        public interface ColNames {
            /**
             * BaseColumns._ID is "_id", the id column name that Android cursor adapters look for.
             */
            String ID = BaseColumns._ID;
            String HUB_ID = "hub_id";
            String NAME = "name";
            String ABOUT = "about";
            String WEBSITE = "website";
            String LOCATION = "location";
            String GENDER = "gender";
            String STANDARD_PICTURE = "standardPicture";
            String PIC_URL_PREVIEW = "picUrlPreview";
            String PIC_URL_LARGE = "picUrlLarge";
            String AUTHENTICATED = "authenticated";
            String META = "meta";
            String EMAIL = "email";
            String PHONE = "phone";
            String NO_OF_DEVICES = "noOfDevices";
            String FACEBOOK_USER_ID = "facebookUserId";
            String DELETED = "deleted";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        /**
         * Each constant here hides the bare one of the same name from ColNames, prefixing it with
         * "users.". So Cols.NAME is "users.name" while ColNames.NAME stays "name". The qualified
         * form keeps columns that several tables share, such as deleted or createDate, unambiguous
         * in joined queries.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String HUB_ID = TABLE + "." + ColNames.HUB_ID;
            String NAME = TABLE + "." + ColNames.NAME;
            String ABOUT = TABLE + "." + ColNames.ABOUT;
            String WEBSITE = TABLE + "." + ColNames.WEBSITE;
            String LOCATION = TABLE + "." + ColNames.LOCATION;
            String GENDER = TABLE + "." + ColNames.GENDER;
            String STANDARD_PICTURE = TABLE + "." + ColNames.STANDARD_PICTURE;
            String PIC_URL_PREVIEW = TABLE + "." + ColNames.PIC_URL_PREVIEW;
            String PIC_URL_LARGE = TABLE + "." + ColNames.PIC_URL_LARGE;
            String AUTHENTICATED = TABLE + "." + ColNames.AUTHENTICATED;
            String META = TABLE + "." + ColNames.META;
            String EMAIL = TABLE + "." + ColNames.EMAIL;
            String PHONE = TABLE + "." + ColNames.PHONE;
            String NO_OF_DEVICES = TABLE + "." + ColNames.NO_OF_DEVICES;
            String FACEBOOK_USER_ID = TABLE + "." + ColNames.FACEBOOK_USER_ID;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;

        }

        /**
         * Each index is the position of that column in the projection array below, so a cursor
         * read with getString(Projection.NAME) returns users.name. Adding, removing or reordering
         * a column means changing both the index list and the array together.
         */
        public interface Projection {
            int ID = 0;
            int HUB_ID = 1;
            int NAME = 2;
            int ABOUT = 3;
            int WEBSITE = 4;
            int LOCATION = 5;
            int GENDER = 6;
            int STANDARD_PICTURE = 7;
            int PIC_URL_PREVIEW = 8;
            int PIC_URL_LARGE = 9;
            int AUTHENTICATED = 10;
            int META = 11;
            int EMAIL = 12;
            int PHONE = 13;
            int NO_OF_DEVICES = 14;
            int FACEBOOK_USER_ID = 15;
            int DELETED = 16;
            int CREATE_DATE = 17;
            int MODIFY_DATE = 18;

            /**
             * The array has 19 entries matching indexes 0 to 18. SYNC_DATE exists in Cols but is
             * left out, so cursors built with this projection carry no sync date.
             */
            public static final String[] projection = {Cols.ID,
                    Cols.HUB_ID,
                    Cols.NAME,
                    Cols.ABOUT,
                    Cols.WEBSITE,
                    Cols.LOCATION,
                    Cols.GENDER,
                    Cols.STANDARD_PICTURE,
                    Cols.PIC_URL_PREVIEW,
                    Cols.PIC_URL_LARGE,
                    Cols.AUTHENTICATED,
                    Cols.META,
                    Cols.EMAIL,
                    Cols.PHONE,
                    Cols.NO_OF_DEVICES,
                    Cols.FACEBOOK_USER_ID,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }


        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

    }

    /**
     * Defines the properties table: key-value rows with a numeric and a string value slot, plus
     * the usual deleted flag and date columns.
     */
    public static class Properties {
        /**
         * Unlike the users table name, this one is public, so code outside the package can build
         * qualified column names or raw queries against it.
         */
        public static final String TABLE = "properties";
        static final String PATH = "properties";
        static final String PATH_ID = PATH + "/#";
        static final int TOKEN = 200;
        static final int TOKEN_ID = 201;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Each row has a key with both numberValue and stringValue columns. Which slot a given key
         * uses is decided by the code that writes it, not here.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String KEY = "key";
            String NUMBERVALUE = "numberValue";
            String STRINGVALUE = "stringValue";
            String DELETED = "deleted";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String KEY = TABLE + "." + ColNames.KEY;
            String NUMBERVALUE = TABLE + "." + ColNames.NUMBERVALUE;
            String STRINGVALUE = TABLE + "." + ColNames.STRINGVALUE;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
        }

        /**
         * Indexes 0 to 6 follow the projection array order. As with users, syncDate is absent from
         * the read set.
         */
        public interface Projection {
            int ID = 0;
            int KEY = 1;
            int NUMBERVALUE = 2;
            int STRINGVALUE = 3;
            int DELETED = 4;
            int CREATE_DATE = 5;
            int MODIFY_DATE = 6;

            public static final String[] projection = {Cols.ID,
                    Cols.KEY,
                    Cols.NUMBERVALUE,
                    Cols.STRINGVALUE,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Reads properties/<id> back into a long in the same way as Users.getId. For properties/5
         * it returns 5, and it throws if the second segment is missing or not numeric.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        /**
         * Builds properties/<id> on the cached collection URI, the form matched by TOKEN_ID 201.
         */
        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

    }

    /**
     * Defines the downsynctimestamps table, whose rows pair a table name with a timestamp value.
     * Its path, codes, URI and MIME types follow the same lazy pattern as Users.
     */
    public static class DownsyncTimestamps {
        static final String TABLE = "downsynctimestamps";
        static final String PATH = "downsynctimestamps";
        static final String PATH_ID = PATH + "/#";
        static final int TOKEN = 300;
        static final int TOKEN_ID = 301;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;

        /**
         * Lazily appends "downsynctimestamps" to the base URI under this class's lock, and returns
         * the cached Uri from then on.
         */
        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Unlike most tables here it has no deleted column, so its rows carry no soft-delete flag.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            /**
             * Stored as the column "table_name"; each row keys its timestamp by this text value.
             */
            String TABLE_NAME = "table_name";
            String TIMESTAMP = "timestamp";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String TABLE_NAME = TABLE + "." + ColNames.TABLE_NAME;
            String TIMESTAMP = TABLE + "." + ColNames.TIMESTAMP;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
        }

        /**
         * Five indexes in array order. syncDate is declared but not read.
         */
        public interface Projection {
            int ID = 0;
            int TABLE_NAME = 1;
            int TIMESTAMP = 2;
            int CREATE_DATE = 3;
            int MODIFY_DATE = 4;

            public static final String[] projection = {Cols.ID,
                    Cols.TABLE_NAME,
                    Cols.TIMESTAMP,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Parses downsynctimestamps/<id>. For example downsynctimestamps/3 yields 3.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

    }

    /**
     * Defines the tags table. Besides the usual collection and item paths, it exposes
     * tags/usertags and tags/#/usertags, which reach tag rows together with user-tag data and use
     * the wider ProjectionWithUserTags column set.
     */
    public static class Tags {
        public static final String TABLE = "tags";
        static final String PATH = "tags";
        static final String PATH_ID = PATH + "/#";
        /**
         * The literal "usertags" written here has to stay equal to UserTags.PATH, which
         * buildUserTagsUri appends. Otherwise the URIs that are built would no longer match this
         * pattern.
         */
        static final String PATH_USER_TAGS = PATH + "/usertags";
        static final String PATH_ID_USER_TAGS = PATH + "/#/usertags";
        /**
         * 400 and 401 are the plain collection and item codes, while 402 and 403 are the user-tag
         * forms without and with a tag id.
         */
        static final int TOKEN = 400;
        static final int TOKEN_ID = 401;
        static final int TOKEN_USER_TAGS = 402;
        static final int TOKEN_ID_USER_TAGS = 403;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;
        /**
         * Caches the MIME type for the user-tag collection paths; it is filled independently of
         * the other three fields.
         */
        private static String contentTypeUserTags;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Joins the Tags and UserTags path names with a slash, giving
         * vnd.android.cursor.dir/vnd.<authority>.tags/usertags. It is a directory type because
         * both user-tag path forms can return many rows.
         */
        static synchronized String getContentTypeUserTags() {
            if (contentTypeUserTags == null) {
                contentTypeUserTags = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH + "/" + UserTags.PATH;
            }
            return contentTypeUserTags;
        }

        /**
         * Holds one name column per supported UI language (en, de, fr, es, it), with
         * getLocalizedNameColumn choosing between them. order_index and syncDate are declared but
         * appear in neither projection below.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String TYPE = "type";
            String LEVEL = "level";
            String NAME_EN = "name_en";
            String NAME_DE = "name_de";
            String NAME_FR = "name_fr";
            String NAME_ES = "name_es";
            String NAME_IT = "name_it";
            String HASHTAG = "hashtag";
            String IMAGE_ID = "image_id";
            String MAP_IDS = "map_ids";
            String DELETED = "deleted";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String ORDER_INDEX = "order_index";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String TYPE = TABLE + "." + ColNames.TYPE;
            String LEVEL = TABLE + "." + ColNames.LEVEL;
            String NAME_EN = TABLE + "." + ColNames.NAME_EN;
            String NAME_DE = TABLE + "." + ColNames.NAME_DE;
            String NAME_FR = TABLE + "." + ColNames.NAME_FR;
            String NAME_ES = TABLE + "." + ColNames.NAME_ES;
            String NAME_IT = TABLE + "." + ColNames.NAME_IT;
            String HASHTAG = TABLE + "." + ColNames.HASHTAG;
            String IMAGE_ID = TABLE + "." + ColNames.IMAGE_ID;
            String MAP_IDS = TABLE + "." + ColNames.MAP_IDS;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String ORDER_INDEX = TABLE + "." + ColNames.ORDER_INDEX;
        }

        /**
         * Fourteen entries with indexes 0 to 13. ORDER_INDEX and SYNC_DATE have column names but
         * no position here.
         */
        public interface Projection {
            int ID = 0;
            int TYPE = 1;
            int LEVEL = 2;
            int NAME_EN = 3;
            int NAME_DE = 4;
            int NAME_FR = 5;
            int NAME_ES = 6;
            int NAME_IT = 7;
            int HASHTAG = 8;
            int IMAGE_ID = 9;
            int MAP_IDS = 10;
            int DELETED = 11;
            int CREATE_DATE = 12;
            int MODIFY_DATE = 13;

            public static final String[] projection = {Cols.ID,
                    Cols.TYPE,
                    Cols.LEVEL,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.HASHTAG,
                    Cols.IMAGE_ID,
                    Cols.MAP_IDS,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Reuses indexes 0 to 13 from Projection, so code that reads the plain tag fields works
         * with either projection. The user-tag fields follow at 14 to 18.
         */
        public interface ProjectionWithUserTags {
            int ID = Projection.ID;
            int TYPE = Projection.TYPE;
            int LEVEL = Projection.LEVEL;
            int NAME_EN = Projection.NAME_EN;
            int NAME_DE = Projection.NAME_DE;
            int NAME_FR = Projection.NAME_FR;
            int NAME_ES = Projection.NAME_ES;
            int NAME_IT = Projection.NAME_IT;
            int HASHTAG = Projection.HASHTAG;
            int IMAGE_ID = Projection.IMAGE_ID;
            int MAP_IDS = Projection.MAP_IDS;
            int DELETED = Projection.DELETED;
            int CREATE_DATE = Projection.CREATE_DATE;
            int MODIFY_DATE = Projection.MODIFY_DATE;
            int USER_TAG_ID = 14;
            int USER_TAG_UPDATE_SOURCE = 15;
            int USER_TAG_DELETED = 16;
            int USER_TAG_CREATE_DATE = 17;
            int USER_TAG_MODIFY_DATE = 18;

            /**
             * The last five entries are qualified with "usertags.", so any query using this array
             * must have the usertags table in its FROM clause next to tags.
             */
            public static final String[] projection = {Cols.ID,
                    Cols.TYPE,
                    Cols.LEVEL,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.HASHTAG,
                    Cols.IMAGE_ID,
                    Cols.MAP_IDS,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    UserTags.Cols.ID,
                    UserTags.Cols.UPDATE_SOURCE,
                    UserTags.Cols.DELETED,
                    UserTags.Cols.CREATE_DATE,
                    UserTags.Cols.MODIFY_DATE};
        }

        /**
         * Works for tags/7 and for tags/7/usertags, since both carry the id in the second segment
         * and give 7. For tags/usertags the second segment is "usertags", so Long.valueOf throws
         * NumberFormatException.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        /**
         * Maps the current UI language to one of the qualified name columns. For example "de"
         * gives tags.name_de, and any unlisted code such as "pt" gives tags.name_en.
         */
        public static String getLocalizedNameColumn() {
            // The language string must not be null, because a Java switch on a null String throws
            // NullPointerException.
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            String nameColumn;
            switch (language) {
                case "en":
                    nameColumn = Cols.NAME_EN;
                    break;
                case "de":
                    nameColumn = Cols.NAME_DE;
                    break;
                case "fr":
                    nameColumn = Cols.NAME_FR;
                    break;
                case "es":
                    nameColumn = Cols.NAME_ES;
                    break;
                case "it":
                    nameColumn = Cols.NAME_IT;
                    break;
                // Unsupported languages fall back to the English column, the same result as the
                // explicit "en" case.
                default:
                    nameColumn = Cols.NAME_EN;
                    break;
            }
            return nameColumn;
        }

        /**
         * Wraps the chosen column in coalesce with the English column, so rows with no name in the
         * current language still show a name. For "fr" the result is
         * coalesce(tags.name_fr,tags.name_en); for "en" both arguments are the same column.
         */
        public static String getLocalizedNameClause() {
            return "coalesce(" + getLocalizedNameColumn() + "," + Cols.NAME_EN + ")";
        }

        /**
         * Produces tags/<id>; buildUserTagsUri(long) builds on it.
         */
        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Produces the collection form tags/usertags, which getUriMatcher maps to TOKEN_USER_TAGS
         * 402.
         */
        public static Uri buildUserTagsUri() {
            return getContentUri().buildUpon().appendPath(UserTags.PATH).build();
        }

        /**
         * Builds tags/<id>/usertags, for example tags/7/usertags, by appending to buildUri. It
         * matches TOKEN_ID_USER_TAGS 403.
         */
        public static Uri buildUserTagsUri(long id) {
            return buildUri(id).buildUpon().appendPath(UserTags.PATH).build();
        }

    }

    /**
     * Defines the usertags table. Its own rows live at usertags and usertags/#, while its columns
     * are also pulled into Tags.ProjectionWithUserTags.
     */
    public static class UserTags {
        public static final String TABLE = "usertags";
        static final String PATH = "usertags";
        static final String PATH_ID = PATH + "/#";
        static final int TOKEN = 500;
        static final int TOKEN_ID = 501;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Holds an update_source column plus the usual deleted flag and dates. The columns that
         * link a user tag to its tag are not declared in this contract.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String UPDATE_SOURCE = "update_source";
            String DELETED = "deleted";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String UPDATE_SOURCE = TABLE + "." + ColNames.UPDATE_SOURCE;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
        }

        /**
         * Indexes 0 to 4 in array order, again without syncDate.
         */
        public interface Projection {
            int ID = 0;
            int UPDATE_SOURCE = 1;
            int DELETED = 2;
            int CREATE_DATE = 3;
            int MODIFY_DATE = 4;

            public static final String[] projection = {Cols.ID,
                    Cols.UPDATE_SOURCE,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Parses usertags/<id>. For usertags/12 it returns 12.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

    }

    /**
     * Defines the messages table, whose text fields come in one column per UI language. The
     * messages/usermessages paths return message rows together with per-user state through
     * ProjectionWithUserMessages.
     */
    public static class Messages {
        public static final String TABLE = "messages";
        static final String PATH = "messages";
        static final String PATH_ID = PATH + "/#";
        /**
         * The literal "usermessages" must stay equal to UserMessages.PATH, which
         * buildUserMessagesUri appends. Otherwise the built URIs would stop matching this pattern.
         */
        static final String PATH_USER_MESSAGES = PATH + "/usermessages";
        static final String PATH_ID_USER_MESSAGES = PATH + "/#/usermessages";
        /**
         * 600 and 601 cover the plain collection and item, while 602 and 603 are the user-message
         * forms without and with a message id.
         */
        static final int TOKEN = 600;
        static final int TOKEN_ID = 601;
        static final int TOKEN_USER_MESSAGES = 602;
        static final int TOKEN_ID_USER_MESSAGES = 603;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;
        private static String contentTypeUserMessages;

        /**
         * Lazily appends "messages" to the base URI and caches the result under the Messages class
         * lock.
         */
        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Gives vnd.android.cursor.dir/vnd.<authority>.messages/usermessages, a directory type for
         * both user-message path forms.
         */
        static synchronized String getContentTypeUserMessages() {
            if (contentTypeUserMessages == null) {
                contentTypeUserMessages = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH + "/" + UserMessages.PATH;
            }
            return contentTypeUserMessages;
        }

        /**
         * Title, subtitle, feedback URL, badge, text and location description each come in five
         * language columns. There is no deleted column on this table, and no helper here picks a
         * language column for messages.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String TYPE = "type";
            String TITLE_EN = "title_en";
            String TITLE_DE = "title_de";
            String TITLE_FR = "title_fr";
            String TITLE_ES = "title_es";
            String TITLE_IT = "title_it";
            String SUB_TITLE_EN = "sub_title_en";
            String SUB_TITLE_DE = "sub_title_de";
            String SUB_TITLE_FR = "sub_title_fr";
            String SUB_TITLE_ES = "sub_title_es";
            String SUB_TITLE_IT = "sub_title_it";
            String BG_COLOR = "bg_color";
            String BG_IMAGE_URL = "bg_image_url";
            String FEEDBACK_URL_EN = "feedback_url_en";
            String FEEDBACK_URL_DE = "feedback_url_de";
            String FEEDBACK_URL_FR = "feedback_url_fr";
            String FEEDBACK_URL_ES = "feedback_url_es";
            String FEEDBACK_URL_IT = "feedback_url_it";
            String BADGE_EN = "badge_en";
            String BADGE_DE = "badge_de";
            String BADGE_FR = "badge_fr";
            String BADGE_ES = "badge_es";
            String BADGE_IT = "badge_it";
            String TEXT_EN = "text_en";
            String TEXT_DE = "text_de";
            String TEXT_FR = "text_fr";
            String TEXT_ES = "text_es";
            String TEXT_IT = "text_it";
            String URL = "url";
            String TAG_IDS = "tag_ids";
            String UNIQUE_IDS = "unique_ids";
            String LOCATION_DESC_EN = "locationDescriptionEn";
            String LOCATION_DESC_DE = "locationDescriptionDe";
            String LOCATION_DESC_FR = "locationDescriptionFr";
            String LOCATION_DESC_ES = "locationDescriptionEs";
            String LOCATION_DESC_IT = "locationDescriptionIt";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String TYPE = TABLE + "." + ColNames.TYPE;
            String TITLE_EN = TABLE + "." + ColNames.TITLE_EN;
            String TITLE_DE = TABLE + "." + ColNames.TITLE_DE;
            String TITLE_FR = TABLE + "." + ColNames.TITLE_FR;
            String TITLE_ES = TABLE + "." + ColNames.TITLE_ES;
            String TITLE_IT = TABLE + "." + ColNames.TITLE_IT;
            String SUB_TITLE_EN = TABLE + "." + ColNames.SUB_TITLE_EN;
            String SUB_TITLE_DE = TABLE + "." + ColNames.SUB_TITLE_DE;
            String SUB_TITLE_FR = TABLE + "." + ColNames.SUB_TITLE_FR;
            String SUB_TITLE_ES = TABLE + "." + ColNames.SUB_TITLE_ES;
            String SUB_TITLE_IT = TABLE + "." + ColNames.SUB_TITLE_IT;
            String BG_COLOR = TABLE + "." + ColNames.BG_COLOR;
            String BG_IMAGE_URL = TABLE + "." + ColNames.BG_IMAGE_URL;
            String FEEDBACK_URL_EN = TABLE + "." + ColNames.FEEDBACK_URL_EN;
            String FEEDBACK_URL_DE = TABLE + "." + ColNames.FEEDBACK_URL_DE;
            String FEEDBACK_URL_FR = TABLE + "." + ColNames.FEEDBACK_URL_FR;
            String FEEDBACK_URL_ES = TABLE + "." + ColNames.FEEDBACK_URL_ES;
            String FEEDBACK_URL_IT = TABLE + "." + ColNames.FEEDBACK_URL_IT;
            String BADGE_EN = TABLE + "." + ColNames.BADGE_EN;
            String BADGE_DE = TABLE + "." + ColNames.BADGE_DE;
            String BADGE_FR = TABLE + "." + ColNames.BADGE_FR;
            String BADGE_ES = TABLE + "." + ColNames.BADGE_ES;
            String BADGE_IT = TABLE + "." + ColNames.BADGE_IT;
            String TEXT_EN = TABLE + "." + ColNames.TEXT_EN;
            String TEXT_DE = TABLE + "." + ColNames.TEXT_DE;
            String TEXT_FR = TABLE + "." + ColNames.TEXT_FR;
            String TEXT_ES = TABLE + "." + ColNames.TEXT_ES;
            String TEXT_IT = TABLE + "." + ColNames.TEXT_IT;
            String URL = TABLE + "." + ColNames.URL;
            String TAG_IDS = TABLE + "." + ColNames.TAG_IDS;
            String UNIQUE_IDS = TABLE + "." + ColNames.UNIQUE_IDS;
            String LOCATION_DESC_EN = TABLE + "." + ColNames.LOCATION_DESC_EN;
            String LOCATION_DESC_DE = TABLE + "." + ColNames.LOCATION_DESC_DE;
            String LOCATION_DESC_FR = TABLE + "." + ColNames.LOCATION_DESC_FR;
            String LOCATION_DESC_ES = TABLE + "." + ColNames.LOCATION_DESC_ES;
            String LOCATION_DESC_IT = TABLE + "." + ColNames.LOCATION_DESC_IT;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
        }

        /**
         * Thirty-nine entries with indexes 0 to 38. syncDate is the one declared column that is
         * left out.
         */
        public interface Projection {
            int ID = 0;
            int TYPE = 1;
            int TITLE_EN = 2;
            int TITLE_DE = 3;
            int TITLE_FR = 4;
            int TITLE_ES = 5;
            int TITLE_IT = 6;
            int SUB_TITLE_EN = 7;
            int SUB_TITLE_DE = 8;
            int SUB_TITLE_FR = 9;
            int SUB_TITLE_ES = 10;
            int SUB_TITLE_IT = 11;
            int BG_COLOR = 12;
            int BG_IMAGE_URL = 13;
            int FEEDBACK_URL_EN = 14;
            int FEEDBACK_URL_DE = 15;
            int FEEDBACK_URL_FR = 16;
            int FEEDBACK_URL_ES = 17;
            int FEEDBACK_URL_IT = 18;
            int BADGE_EN = 19;
            int BADGE_DE = 20;
            int BADGE_FR = 21;
            int BADGE_ES = 22;
            int BADGE_IT = 23;
            int TEXT_EN = 24;
            int TEXT_DE = 25;
            int TEXT_FR = 26;
            int TEXT_ES = 27;
            int TEXT_IT = 28;
            int URL = 29;
            int TAG_IDS = 30;
            int UNIQUE_IDS = 31;
            int LOCATION_DESC_EN = 32;
            int LOCATION_DESC_DE = 33;
            int LOCATION_DESC_FR = 34;
            int LOCATION_DESC_ES = 35;
            int LOCATION_DESC_IT = 36;
            int CREATE_DATE = 37;
            int MODIFY_DATE = 38;

            public static final String[] projection = {Cols.ID,
                    Cols.TYPE,
                    Cols.TITLE_EN,
                    Cols.TITLE_DE,
                    Cols.TITLE_FR,
                    Cols.TITLE_ES,
                    Cols.TITLE_IT,
                    Cols.SUB_TITLE_EN,
                    Cols.SUB_TITLE_DE,
                    Cols.SUB_TITLE_FR,
                    Cols.SUB_TITLE_ES,
                    Cols.SUB_TITLE_IT,
                    Cols.BG_COLOR,
                    Cols.BG_IMAGE_URL,
                    Cols.FEEDBACK_URL_EN,
                    Cols.FEEDBACK_URL_DE,
                    Cols.FEEDBACK_URL_FR,
                    Cols.FEEDBACK_URL_ES,
                    Cols.FEEDBACK_URL_IT,
                    Cols.BADGE_EN,
                    Cols.BADGE_DE,
                    Cols.BADGE_FR,
                    Cols.BADGE_ES,
                    Cols.BADGE_IT,
                    Cols.TEXT_EN,
                    Cols.TEXT_DE,
                    Cols.TEXT_FR,
                    Cols.TEXT_ES,
                    Cols.TEXT_IT,
                    Cols.URL,
                    Cols.TAG_IDS,
                    Cols.UNIQUE_IDS,
                    Cols.LOCATION_DESC_EN,
                    Cols.LOCATION_DESC_DE,
                    Cols.LOCATION_DESC_FR,
                    Cols.LOCATION_DESC_ES,
                    Cols.LOCATION_DESC_IT,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Keeps indexes 0 to 38 identical to Projection so plain message readers still work, and
         * adds the per-user fields at 39 to 46.
         */
        public interface ProjectionWithUserMessages {
            int ID = Projection.ID;
            int TYPE = Projection.TYPE;
            int TITLE_EN = Projection.TITLE_EN;
            int TITLE_DE = Projection.TITLE_DE;
            int TITLE_FR = Projection.TITLE_FR;
            int TITLE_ES = Projection.TITLE_ES;
            int TITLE_IT = Projection.TITLE_IT;
            int SUB_TITLE_EN = Projection.SUB_TITLE_EN;
            int SUB_TITLE_DE = Projection.SUB_TITLE_DE;
            int SUB_TITLE_FR = Projection.SUB_TITLE_FR;
            int SUB_TITLE_ES = Projection.SUB_TITLE_ES;
            int SUB_TITLE_IT = Projection.SUB_TITLE_IT;
            int BG_COLOR = Projection.BG_COLOR;
            int BG_IMAGE_URL = Projection.BG_IMAGE_URL;
            int FEEDBACK_URL_EN = Projection.FEEDBACK_URL_EN;
            int FEEDBACK_URL_DE = Projection.FEEDBACK_URL_DE;
            int FEEDBACK_URL_FR = Projection.FEEDBACK_URL_FR;
            int FEEDBACK_URL_ES = Projection.FEEDBACK_URL_ES;
            int FEEDBACK_URL_IT = Projection.FEEDBACK_URL_IT;
            int BADGE_EN = Projection.BADGE_EN;
            int BADGE_DE = Projection.BADGE_DE;
            int BADGE_FR = Projection.BADGE_FR;
            int BADGE_ES = Projection.BADGE_ES;
            int BADGE_IT = Projection.BADGE_IT;
            int TEXT_EN = Projection.TEXT_EN;
            int TEXT_DE = Projection.TEXT_DE;
            int TEXT_FR = Projection.TEXT_FR;
            int TEXT_ES = Projection.TEXT_ES;
            int TEXT_IT = Projection.TEXT_IT;
            int URL = Projection.URL;
            int TAG_IDS = Projection.TAG_IDS;
            int UNIQUE_IDS = Projection.UNIQUE_IDS;
            int LOCATION_DESC_EN = Projection.LOCATION_DESC_EN;
            int LOCATION_DESC_DE = Projection.LOCATION_DESC_DE;
            int LOCATION_DESC_FR = Projection.LOCATION_DESC_FR;
            int LOCATION_DESC_ES = Projection.LOCATION_DESC_ES;
            int LOCATION_DESC_IT = Projection.LOCATION_DESC_IT;
            int CREATE_DATE = Projection.CREATE_DATE;
            int MODIFY_DATE = Projection.MODIFY_DATE;
            int USERMESSAGES_ID = 39;
            int USERMESSAGES_TRIGGER_ID = 40;
            int USERMESSAGES_LIKED = 41;
            int USERMESSAGES_OPENED_ON = 42;
            int USERMESSAGES_SEEN_ON = 43;
            int USERMESSAGES_DELETED = 44;
            int USERMESSAGES_CREATE_DATE = 45;
            int USERMESSAGES_MODIFY_DATE = 46;

            /**
             * The last eight entries are qualified with "usermessages.", so a query using this
             * array must include the usermessages table together with messages.
             */
            public static final String[] projection = {Cols.ID,
                    Cols.TYPE,
                    Cols.TITLE_EN,
                    Cols.TITLE_DE,
                    Cols.TITLE_FR,
                    Cols.TITLE_ES,
                    Cols.TITLE_IT,
                    Cols.SUB_TITLE_EN,
                    Cols.SUB_TITLE_DE,
                    Cols.SUB_TITLE_FR,
                    Cols.SUB_TITLE_ES,
                    Cols.SUB_TITLE_IT,
                    Cols.BG_COLOR,
                    Cols.BG_IMAGE_URL,
                    Cols.FEEDBACK_URL_EN,
                    Cols.FEEDBACK_URL_DE,
                    Cols.FEEDBACK_URL_FR,
                    Cols.FEEDBACK_URL_ES,
                    Cols.FEEDBACK_URL_IT,
                    Cols.BADGE_EN,
                    Cols.BADGE_DE,
                    Cols.BADGE_FR,
                    Cols.BADGE_ES,
                    Cols.BADGE_IT,
                    Cols.TEXT_EN,
                    Cols.TEXT_DE,
                    Cols.TEXT_FR,
                    Cols.TEXT_ES,
                    Cols.TEXT_IT,
                    Cols.URL,
                    Cols.TAG_IDS,
                    Cols.UNIQUE_IDS,
                    Cols.LOCATION_DESC_EN,
                    Cols.LOCATION_DESC_DE,
                    Cols.LOCATION_DESC_FR,
                    Cols.LOCATION_DESC_ES,
                    Cols.LOCATION_DESC_IT,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    UserMessages.Cols.ID,
                    UserMessages.Cols.TRIGGER_ID,
                    UserMessages.Cols.LIKED,
                    UserMessages.Cols.OPENED_ON,
                    UserMessages.Cols.SEEN_ON,
                    UserMessages.Cols.DELETED,
                    UserMessages.Cols.CREATE_DATE,
                    UserMessages.Cols.MODIFY_DATE};
        }

        /**
         * Parses messages/<id> and also messages/<id>/usermessages, since both keep the id second;
         * messages/9 gives 9.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Produces messages/usermessages, the code-602 path for all messages with their user
         * state.
         */
        public static Uri buildUserMessagesUri() {
            return getContentUri().buildUpon().appendPath(UserMessages.PATH).build();
        }

        /**
         * Produces messages/<id>/usermessages, for example messages/9/usermessages, which matches
         * code 603.
         */
        public static Uri buildUserMessagesUri(long id) {
            return buildUri(id).buildUpon().appendPath(UserMessages.PATH).build();
        }

    }

    /**
     * Defines the usermessages table, which holds per-user state for a message such as liked,
     * opened and seen values. Its table name is package-private, unlike the messages table name.
     */
    public static class UserMessages {
        static final String TABLE = "usermessages";
        static final String PATH = "usermessages";
        static final String PATH_ID = PATH + "/#";
        static final int TOKEN = 700;
        static final int TOKEN_ID = 701;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Holds per-user message state plus a deleted flag and dates. The column linking a row to
         * its message is not declared in this contract.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String TRIGGER_ID = "trigger_id";
            String LIKED = "liked";
            String OPENED_ON = "opened_on";
            String SEEN_ON = "seen_on";
            String DELETED = "deleted";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String TRIGGER_ID = TABLE + "." + ColNames.TRIGGER_ID;
            String LIKED = TABLE + "." + ColNames.LIKED;
            String OPENED_ON = TABLE + "." + ColNames.OPENED_ON;
            String SEEN_ON = TABLE + "." + ColNames.SEEN_ON;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
        }

        /**
         * Indexes 0 to 7 in the same order as the projection array below.
         */
        public interface Projection {
            int ID = 0;
            int TRIGGER_ID = 1;
            int LIKED = 2;
            int OPENED_ON = 3;
            int SEEN_ON = 4;
            int DELETED = 5;
            int CREATE_DATE = 6;
            int MODIFY_DATE = 7;

            public static final String[] projection = {Cols.ID,
                    Cols.TRIGGER_ID,
                    Cols.LIKED,
                    Cols.OPENED_ON,
                    Cols.SEEN_ON,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Parses usermessages/<id>, for example usermessages/4 to 4.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

    }

    /**
     * Defines the places table, the widest one here, with localized names and location
     * descriptions, booking fields, address parts and amenity flags. The places/userplaces paths
     * pair place rows with user-place fields through ProjectionWithUserPlaces.
     */
    public static class Places {
        public static final String TABLE = "places";
        static final String PATH = "places";
        static final String PATH_ID = PATH + "/#";
        /**
         * "userplaces" is written out as a literal and must stay equal to UserPlaces.PATH, which
         * buildUserPlacesUri appends.
         */
        static final String PATH_USERPLACES = PATH + "/userplaces";
        static final String PATH_ID_USERPLACES = PATH + "/#/userplaces";
        /**
         * 800 and 801 cover the plain collection and item, while 802 and 803 are the user-place
         * forms without and with a place id.
         */
        static final int TOKEN = 800;
        static final int TOKEN_ID = 801;
        static final int TOKEN_USERPLACES = 802;
        static final int TOKEN_ID_USERPLACES = 803;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;
        private static String contentTypeUserPlaces;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Gives vnd.android.cursor.dir/vnd.<authority>.places/userplaces, shared by both
         * user-place path forms.
         */
        static synchronized String getContentTypeUserPlaces() {
            if (contentTypeUserPlaces == null) {
                contentTypeUserPlaces = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH + "/" + UserPlaces.PATH;
            }
            return contentTypeUserPlaces;
        }

        /**
         * Unlike the tag and message tables, these column names are camelCase, for example nameDe
         * instead of name_de. Any clause builder that selects a localized place name has to use
         * these exact strings.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String HUB_ID = "hubId";
            String UNIQUE_ID = "uniqueId";
            String PRIVATE_AUTHOR_ID = "privateAuthorId";
            String TYPE = "type";
            String MODEL_VERSION = "modelVersion";
            String NAME = "name";
            String LATITUDE = "latitude";
            String LONGITUDE = "longitude";
            String OFFLINE_CATEGORY_ID = "offlineCategoryId";
            String NAME_EN = "nameEn";
            String NAME_DE = "nameDe";
            String NAME_FR = "nameFr";
            String NAME_ES = "nameEs";
            String NAME_IT = "nameIt";
            String PHONE = "phone";
            String WEBSITE = "website";
            String OPENING_HOURS = "openingHours";
            String STREET = "street";
            String SCORE = "score";
            String SEARCH_RANKING_SCORE = "searchRankingScore";
            String WIKI_SCORE = "wikiScore";
            String LOCATION_DESC = "locationDescription";
            String LOCATION_DESC_EN = "locationDescriptionEn";
            String LOCATION_DESC_DE = "locationDescriptionDe";
            String LOCATION_DESC_FR = "locationDescriptionFr";
            String LOCATION_DESC_ES = "locationDescriptionEs";
            String LOCATION_DESC_IT = "locationDescriptionIt";
            String LOCATION_DESC_GLOBAL = "locationDescriptionGlobal";
            String LOCATION_DESC_GLOBAL_EN = "locationDescriptionGlobalEn";
            String LOCATION_DESC_GLOBAL_DE = "locationDescriptionGlobalDe";
            String LOCATION_DESC_GLOBAL_FR = "locationDescriptionGlobalFr";
            String LOCATION_DESC_GLOBAL_ES = "locationDescriptionGlobalEs";
            String LOCATION_DESC_GLOBAL_IT = "locationDescriptionGlobalIt";
            String BOOKING_ID = "bookingId";
            String BOOKING_PRICE_MIN = "bookingPriceMin";
            String BOOKING_PRICE_MAX = "bookingPriceMax";
            String BOOKING_URL = "bookingUrl";
            String BOOKING_CURRENCY = "bookingCurrency";
            String BOOKING_RATING = "bookingRating";
            String BOOKING_REVIEWS_NUMBER = "bookingReviewsNumber";
            String BOOKING_REVIEWS_SCORE = "bookingReviewsScore";
            String ONLINE_CATEGORY_IDS = "onlineCategoyIds";
            String ADDRESS = "address";
            String CITY = "city";
            String STATE = "state";
            String COUNTRY_CODE = "countryCode";
            String PRICE_LEVEL = "priceLevel";
            String TWITTER = "twitter";
            String FACEBOOK = "facebook";
            String GYG_ID = "gygId";
            String TAKES_RESERVATIONS = "reservations";
            String TAKES_CREDIT_CARDS = "creditCards";
            String HAS_OUTDOOR_SEATS = "outdoorSeats";
            String HAS_PARKING_LOT = "parking";
            String HAS_STREET_PARKING = "streetParking";
            String HAS_VALET_PARKING = "valetParking";
            String HAS_WIFI = "wifi";
            String HAS_MUSIC = "music";
            String HAS_COATCHECK = "coatcheck";
            String HAS_RESTROOM = "restroom";
            String IS_WHEELCHAIR_ACCESSIBLE = "wheelchairAccessible";
            String EXTRA_WIFI_INFO = "wifiInfo";
            String DATA_SOURCE_MAP = "dataSourceMap";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String HUB_ID = TABLE + "." + ColNames.HUB_ID;
            String UNIQUE_ID = TABLE + "." + ColNames.UNIQUE_ID;
            String PRIVATE_AUTHOR_ID = TABLE + "." + ColNames.PRIVATE_AUTHOR_ID;
            String TYPE = TABLE + "." + ColNames.TYPE;
            String MODEL_VERSION = TABLE + "." + ColNames.MODEL_VERSION;
            String NAME = TABLE + "." + ColNames.NAME;
            String LATITUDE = TABLE + "." + ColNames.LATITUDE;
            String LONGITUDE = TABLE + "." + ColNames.LONGITUDE;
            String OFFLINE_CATEGORY_ID = TABLE + "." + ColNames.OFFLINE_CATEGORY_ID;
            String NAME_EN = TABLE + "." + ColNames.NAME_EN;
            String NAME_DE = TABLE + "." + ColNames.NAME_DE;
            String NAME_FR = TABLE + "." + ColNames.NAME_FR;
            String NAME_ES = TABLE + "." + ColNames.NAME_ES;
            String NAME_IT = TABLE + "." + ColNames.NAME_IT;
            String PHONE = TABLE + "." + ColNames.PHONE;
            String WEBSITE = TABLE + "." + ColNames.WEBSITE;
            String OPENING_HOURS = TABLE + "." + ColNames.OPENING_HOURS;
            String STREET = TABLE + "." + ColNames.STREET;
            String SCORE = TABLE + "." + ColNames.SCORE;
            String SEARCH_RANKING_SCORE = TABLE + "." + ColNames.SEARCH_RANKING_SCORE;
            String WIKI_SCORE = TABLE + "." + ColNames.WIKI_SCORE;
            String LOCATION_DESC = TABLE + "." + ColNames.LOCATION_DESC;
            String LOCATION_DESC_EN = TABLE + "." + ColNames.LOCATION_DESC_EN;
            String LOCATION_DESC_DE = TABLE + "." + ColNames.LOCATION_DESC_DE;
            String LOCATION_DESC_FR = TABLE + "." + ColNames.LOCATION_DESC_FR;
            String LOCATION_DESC_ES = TABLE + "." + ColNames.LOCATION_DESC_ES;
            String LOCATION_DESC_IT = TABLE + "." + ColNames.LOCATION_DESC_IT;
            String LOCATION_DESC_GLOBAL = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL;
            String LOCATION_DESC_GLOBAL_EN = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_EN;
            String LOCATION_DESC_GLOBAL_DE = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_DE;
            String LOCATION_DESC_GLOBAL_FR = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_FR;
            String LOCATION_DESC_GLOBAL_ES = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_ES;
            String LOCATION_DESC_GLOBAL_IT = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_IT;
            String BOOKING_ID = TABLE + "." + ColNames.BOOKING_ID;
            String BOOKING_PRICE_MIN = TABLE + "." + ColNames.BOOKING_PRICE_MIN;
            String BOOKING_PRICE_MAX = TABLE + "." + ColNames.BOOKING_PRICE_MAX;
            String BOOKING_URL = TABLE + "." + ColNames.BOOKING_URL;
            String BOOKING_CURRENCY = TABLE + "." + ColNames.BOOKING_CURRENCY;
            String BOOKING_RATING = TABLE + "." + ColNames.BOOKING_RATING;
            String BOOKING_REVIEWS_NUMBER = TABLE + "." + ColNames.BOOKING_REVIEWS_NUMBER;
            String BOOKING_REVIEWS_SCORE = TABLE + "." + ColNames.BOOKING_REVIEWS_SCORE;
            String ONLINE_CATEGORY_IDS = TABLE + "." + ColNames.ONLINE_CATEGORY_IDS;
            String ADDRESS = TABLE + "." + ColNames.ADDRESS;
            String CITY = TABLE + "." + ColNames.CITY;
            String STATE = TABLE + "." + ColNames.STATE;
            String COUNTRY_CODE = TABLE + "." + ColNames.COUNTRY_CODE;
            String PRICE_LEVEL = TABLE + "." + ColNames.PRICE_LEVEL;
            String TWITTER = TABLE + "." + ColNames.TWITTER;
            String FACEBOOK = TABLE + "." + ColNames.FACEBOOK;
            String GYG_ID = TABLE + "." + ColNames.GYG_ID;
            String TAKES_RESERVATIONS = TABLE + "." + ColNames.TAKES_RESERVATIONS;
            String TAKES_CREDIT_CARDS = TABLE + "." + ColNames.TAKES_CREDIT_CARDS;
            String HAS_OUTDOOR_SEATS = TABLE + "." + ColNames.HAS_OUTDOOR_SEATS;
            String HAS_PARKING_LOT = TABLE + "." + ColNames.HAS_PARKING_LOT;
            String HAS_STREET_PARKING = TABLE + "." + ColNames.HAS_STREET_PARKING;
            String HAS_VALET_PARKING = TABLE + "." + ColNames.HAS_VALET_PARKING;
            String HAS_WIFI = TABLE + "." + ColNames.HAS_WIFI;
            String HAS_MUSIC = TABLE + "." + ColNames.HAS_MUSIC;
            String HAS_COATCHECK = TABLE + "." + ColNames.HAS_COATCHECK;
            String HAS_RESTROOM = TABLE + "." + ColNames.HAS_RESTROOM;
            String IS_WHEELCHAIR_ACCESSIBLE = TABLE + "." + ColNames.IS_WHEELCHAIR_ACCESSIBLE;
            String EXTRA_WIFI_INFO = TABLE + "." + ColNames.EXTRA_WIFI_INFO;
            String DATA_SOURCE_MAP = TABLE + "." + ColNames.DATA_SOURCE_MAP;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
        }

        /**
         * Sixty-six entries with indexes 0 to 65, in the same order as the column names above.
         * syncDate is the only declared column that is left out.
         */
        public interface Projection {
            int ID = 0;
            int HUB_ID = 1;
            int UNIQUE_ID = 2;
            int PRIVATE_AUTHOR_ID = 3;
            int TYPE = 4;
            int MODEL_VERSION = 5;
            int NAME = 6;
            int LATITUDE = 7;
            int LONGITUDE = 8;
            int OFFLINE_CATEGORY_ID = 9;
            int NAME_EN = 10;
            int NAME_DE = 11;
            int NAME_FR = 12;
            int NAME_ES = 13;
            int NAME_IT = 14;
            int PHONE = 15;
            int WEBSITE = 16;
            int OPENING_HOURS = 17;
            int STREET = 18;
            int SCORE = 19;
            int SEARCH_RANKING_SCORE = 20;
            int WIKI_SCORE = 21;
            int LOCATION_DESC = 22;
            int LOCATION_DESC_EN = 23;
            int LOCATION_DESC_DE = 24;
            int LOCATION_DESC_FR = 25;
            int LOCATION_DESC_ES = 26;
            int LOCATION_DESC_IT = 27;
            int LOCATION_DESC_GLOBAL = 28;
            int LOCATION_DESC_GLOBAL_EN = 29;
            int LOCATION_DESC_GLOBAL_DE = 30;
            int LOCATION_DESC_GLOBAL_FR = 31;
            int LOCATION_DESC_GLOBAL_ES = 32;
            int LOCATION_DESC_GLOBAL_IT = 33;
            int BOOKING_ID = 34;
            int BOOKING_PRICE_MIN = 35;
            int BOOKING_PRICE_MAX = 36;
            int BOOKING_URL = 37;
            int BOOKING_CURRENCY = 38;
            int BOOKING_RATING = 39;
            int BOOKING_REVIEWS_NUMBER = 40;
            int BOOKING_REVIEWS_SCORE = 41;
            int ONLINE_CATEGORY_IDS = 42;
            int ADDRESS = 43;
            int CITY = 44;
            int STATE = 45;
            int COUNTRY_CODE = 46;
            int PRICE_LEVEL = 47;
            int TWITTER = 48;
            int FACEBOOK = 49;
            int GYG_ID = 50;
            int TAKES_RESERVATIONS = 51;
            int TAKES_CREDIT_CARDS = 52;
            int HAS_OUTDOOR_SEATS = 53;
            int HAS_PARKING_LOT = 54;
            int HAS_STREET_PARKING = 55;
            int HAS_VALET_PARKING = 56;
            int HAS_WIFI = 57;
            int HAS_MUSIC = 58;
            int HAS_COATCHECK = 59;
            int HAS_RESTROOM = 60;
            int IS_WHEELCHAIR_ACCESSIBLE = 61;
            int EXTRA_WIFI_INFO = 62;
            int DATA_SOURCE_MAP = 63;
            int CREATE_DATE = 64;
            int MODIFY_DATE = 65;

            public static final String[] projection = {Cols.ID,
                    Cols.HUB_ID,
                    Cols.UNIQUE_ID,
                    Cols.PRIVATE_AUTHOR_ID,
                    Cols.TYPE,
                    Cols.MODEL_VERSION,
                    Cols.NAME,
                    Cols.LATITUDE,
                    Cols.LONGITUDE,
                    Cols.OFFLINE_CATEGORY_ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.PHONE,
                    Cols.WEBSITE,
                    Cols.OPENING_HOURS,
                    Cols.STREET,
                    Cols.SCORE,
                    Cols.SEARCH_RANKING_SCORE,
                    Cols.WIKI_SCORE,
                    Cols.LOCATION_DESC,
                    Cols.LOCATION_DESC_EN,
                    Cols.LOCATION_DESC_DE,
                    Cols.LOCATION_DESC_FR,
                    Cols.LOCATION_DESC_ES,
                    Cols.LOCATION_DESC_IT,
                    Cols.LOCATION_DESC_GLOBAL,
                    Cols.LOCATION_DESC_GLOBAL_EN,
                    Cols.LOCATION_DESC_GLOBAL_DE,
                    Cols.LOCATION_DESC_GLOBAL_FR,
                    Cols.LOCATION_DESC_GLOBAL_ES,
                    Cols.LOCATION_DESC_GLOBAL_IT,
                    Cols.BOOKING_ID,
                    Cols.BOOKING_PRICE_MIN,
                    Cols.BOOKING_PRICE_MAX,
                    Cols.BOOKING_URL,
                    Cols.BOOKING_CURRENCY,
                    Cols.BOOKING_RATING,
                    Cols.BOOKING_REVIEWS_NUMBER,
                    Cols.BOOKING_REVIEWS_SCORE,
                    Cols.ONLINE_CATEGORY_IDS,
                    Cols.ADDRESS,
                    Cols.CITY,
                    Cols.STATE,
                    Cols.COUNTRY_CODE,
                    Cols.PRICE_LEVEL,
                    Cols.TWITTER,
                    Cols.FACEBOOK,
                    Cols.GYG_ID,
                    Cols.TAKES_RESERVATIONS,
                    Cols.TAKES_CREDIT_CARDS,
                    Cols.HAS_OUTDOOR_SEATS,
                    Cols.HAS_PARKING_LOT,
                    Cols.HAS_STREET_PARKING,
                    Cols.HAS_VALET_PARKING,
                    Cols.HAS_WIFI,
                    Cols.HAS_MUSIC,
                    Cols.HAS_COATCHECK,
                    Cols.HAS_RESTROOM,
                    Cols.IS_WHEELCHAIR_ACCESSIBLE,
                    Cols.EXTRA_WIFI_INFO,
                    Cols.DATA_SOURCE_MAP,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Indexes 0 to 65 mirror Projection exactly. The user-place fields start at 66, so one
         * cursor reader can handle either projection for the place part.
         */
        public interface ProjectionWithUserPlaces {
            int ID = Projection.ID;
            int HUB_ID = Projection.HUB_ID;
            int UNIQUE_ID = Projection.UNIQUE_ID;
            int PRIVATE_AUTHOR_ID = Projection.PRIVATE_AUTHOR_ID;
            int TYPE = Projection.TYPE;
            int MODEL_VERSION = Projection.MODEL_VERSION;
            int NAME = Projection.NAME;
            int LATITUDE = Projection.LATITUDE;
            int LONGITUDE = Projection.LONGITUDE;
            int OFFLINE_CATEGORY_ID = Projection.OFFLINE_CATEGORY_ID;
            int NAME_EN = Projection.NAME_EN;
            int NAME_DE = Projection.NAME_DE;
            int NAME_FR = Projection.NAME_FR;
            int NAME_ES = Projection.NAME_ES;
            int NAME_IT = Projection.NAME_IT;
            int PHONE = Projection.PHONE;
            int WEBSITE = Projection.WEBSITE;
            int OPENING_HOURS = Projection.OPENING_HOURS;
            int STREET = Projection.STREET;
            int SCORE = Projection.SCORE;
            int SEARCH_RANKING_SCORE = Projection.SEARCH_RANKING_SCORE;
            int WIKI_SCORE = Projection.WIKI_SCORE;
            int LOCATION_DESC = Projection.LOCATION_DESC;
            int LOCATION_DESC_EN = Projection.LOCATION_DESC_EN;
            int LOCATION_DESC_DE = Projection.LOCATION_DESC_DE;
            int LOCATION_DESC_FR = Projection.LOCATION_DESC_FR;
            int LOCATION_DESC_ES = Projection.LOCATION_DESC_ES;
            int LOCATION_DESC_IT = Projection.LOCATION_DESC_IT;
            int LOCATION_DESC_GLOBAL = Projection.LOCATION_DESC_GLOBAL;
            int LOCATION_DESC_GLOBAL_EN = Projection.LOCATION_DESC_GLOBAL_EN;
            int LOCATION_DESC_GLOBAL_DE = Projection.LOCATION_DESC_GLOBAL_DE;
            int LOCATION_DESC_GLOBAL_FR = Projection.LOCATION_DESC_GLOBAL_FR;
            int LOCATION_DESC_GLOBAL_ES = Projection.LOCATION_DESC_GLOBAL_ES;
            int LOCATION_DESC_GLOBAL_IT = Projection.LOCATION_DESC_GLOBAL_IT;
            int BOOKING_ID = Projection.BOOKING_ID;
            int BOOKING_PRICE_MIN = Projection.BOOKING_PRICE_MIN;
            int BOOKING_PRICE_MAX = Projection.BOOKING_PRICE_MAX;
            int BOOKING_URL = Projection.BOOKING_URL;
            int BOOKING_CURRENCY = Projection.BOOKING_CURRENCY;
            int BOOKING_RATING = Projection.BOOKING_RATING;
            int BOOKING_REVIEWS_NUMBER = Projection.BOOKING_REVIEWS_NUMBER;
            int BOOKING_REVIEWS_SCORE = Projection.BOOKING_REVIEWS_SCORE;
            int ONLINE_CATEGORY_IDS = Projection.ONLINE_CATEGORY_IDS;
            int ADDRESS = Projection.ADDRESS;
            int CITY = Projection.CITY;
            int STATE = Projection.STATE;
            int COUNTRY_CODE = Projection.COUNTRY_CODE;
            int PRICE_LEVEL = Projection.PRICE_LEVEL;
            int TWITTER = Projection.TWITTER;
            int FACEBOOK = Projection.FACEBOOK;
            int GYG_ID = Projection.GYG_ID;
            int TAKES_RESERVATIONS = Projection.TAKES_RESERVATIONS;
            int TAKES_CREDIT_CARDS = Projection.TAKES_CREDIT_CARDS;
            int HAS_OUTDOOR_SEATS = Projection.HAS_OUTDOOR_SEATS;
            int HAS_PARKING_LOT = Projection.HAS_PARKING_LOT;
            int HAS_STREET_PARKING = Projection.HAS_STREET_PARKING;
            int HAS_VALET_PARKING = Projection.HAS_VALET_PARKING;
            int HAS_WIFI = Projection.HAS_WIFI;
            int HAS_MUSIC = Projection.HAS_MUSIC;
            int HAS_COATCHECK = Projection.HAS_COATCHECK;
            int HAS_RESTROOM = Projection.HAS_RESTROOM;
            int IS_WHEELCHAIR_ACCESSIBLE = Projection.IS_WHEELCHAIR_ACCESSIBLE;
            int EXTRA_WIFI_INFO = Projection.EXTRA_WIFI_INFO;
            int DATA_SOURCE_MAP = Projection.DATA_SOURCE_MAP;
            int CREATE_DATE = Projection.CREATE_DATE;
            int MODIFY_DATE = Projection.MODIFY_DATE;
            int USERPLACE_ID = 66;
            /**
             * In the array below, positions 67 and 68 are filled by Cols.UNIQUE_ID and
             * Cols.HUB_ID, which resolve to Places.Cols inside this interface. They therefore
             * return the same places.uniqueId and places.hubId values as indexes 2 and 1.
             */
            int USERPLACE_UNIQUE_ID = 67;
            int USERPLACE_HUB_PLACE_ID = 68;
            int USERPLACE_NOTE = 69;
            int USERPLACE_COLOR = 70;
            int USERPLACE_VISIT_DATE = 71;
            int USERPLACE_IMAGE_ID = 72;
            int USERPLACE_MESSAGE_ID = 73;
            int USERPLACE_CREATE_DATE = 74;
            int USERPLACE_MODIFY_DATE = 75;

            /**
             * Of the ten entries after the place columns, seven are qualified with "userplaces.",
             * so queries using this array must join userplaces onto places.
             */
            public static final String[] projection = {Cols.ID,
                    Cols.HUB_ID,
                    Cols.UNIQUE_ID,
                    Cols.PRIVATE_AUTHOR_ID,
                    Cols.TYPE,
                    Cols.MODEL_VERSION,
                    Cols.NAME,
                    Cols.LATITUDE,
                    Cols.LONGITUDE,
                    Cols.OFFLINE_CATEGORY_ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.PHONE,
                    Cols.WEBSITE,
                    Cols.OPENING_HOURS,
                    Cols.STREET,
                    Cols.SCORE,
                    Cols.SEARCH_RANKING_SCORE,
                    Cols.WIKI_SCORE,
                    Cols.LOCATION_DESC,
                    Cols.LOCATION_DESC_EN,
                    Cols.LOCATION_DESC_DE,
                    Cols.LOCATION_DESC_FR,
                    Cols.LOCATION_DESC_ES,
                    Cols.LOCATION_DESC_IT,
                    Cols.LOCATION_DESC_GLOBAL,
                    Cols.LOCATION_DESC_GLOBAL_EN,
                    Cols.LOCATION_DESC_GLOBAL_DE,
                    Cols.LOCATION_DESC_GLOBAL_FR,
                    Cols.LOCATION_DESC_GLOBAL_ES,
                    Cols.LOCATION_DESC_GLOBAL_IT,
                    Cols.BOOKING_ID,
                    Cols.BOOKING_PRICE_MIN,
                    Cols.BOOKING_PRICE_MAX,
                    Cols.BOOKING_URL,
                    Cols.BOOKING_CURRENCY,
                    Cols.BOOKING_RATING,
                    Cols.BOOKING_REVIEWS_NUMBER,
                    Cols.BOOKING_REVIEWS_SCORE,
                    Cols.ONLINE_CATEGORY_IDS,
                    Cols.ADDRESS,
                    Cols.CITY,
                    Cols.STATE,
                    Cols.COUNTRY_CODE,
                    Cols.PRICE_LEVEL,
                    Cols.TWITTER,
                    Cols.FACEBOOK,
                    Cols.GYG_ID,
                    Cols.TAKES_RESERVATIONS,
                    Cols.TAKES_CREDIT_CARDS,
                    Cols.HAS_OUTDOOR_SEATS,
                    Cols.HAS_PARKING_LOT,
                    Cols.HAS_STREET_PARKING,
                    Cols.HAS_VALET_PARKING,
                    Cols.HAS_WIFI,
                    Cols.HAS_MUSIC,
                    Cols.HAS_COATCHECK,
                    Cols.HAS_RESTROOM,
                    Cols.IS_WHEELCHAIR_ACCESSIBLE,
                    Cols.EXTRA_WIFI_INFO,
                    Cols.DATA_SOURCE_MAP,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    UserPlaces.Cols.ID,
                    Cols.UNIQUE_ID,
                    Cols.HUB_ID,
                    UserPlaces.Cols.NOTE,
                    UserPlaces.Cols.COLOR,
                    UserPlaces.Cols.VISIT_DATE,
                    UserPlaces.Cols.IMAGE_ID,
                    UserPlaces.Cols.MESSAGE_ID,
                    UserPlaces.Cols.CREATE_DATE,
                    UserPlaces.Cols.MODIFY_DATE};
        }

        /**
         * Parses places/<id> and places/<id>/userplaces alike; places/31 gives 31.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Produces places/userplaces, matched by TOKEN_USERPLACES 802.
         */
        public static Uri buildUserPlacesUri() {
            return getContentUri().buildUpon().appendPath(UserPlaces.PATH).build();
        }

        /**
         * Produces places/<id>/userplaces, for example places/31/userplaces, matched by code 803.
         */
        public static Uri buildUserPlacesUri(long id) {
            return buildUri(id).buildUpon().appendPath(UserPlaces.PATH).build();
        }

    }

    /**
     * Defines the userplaces table, which holds a user's note, color, visit date, image and
     * message for a place. Its own Projection borrows the place identifiers from the places table.
     */
    public static class UserPlaces {
        public static final String TABLE = "userplaces";
        static final String PATH = "userplaces";
        static final String PATH_ID = PATH + "/#";
        static final int TOKEN = 900;
        static final int TOKEN_ID = 901;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * This table has neither a unique id, a hub id nor a deleted column. Those identifiers are
         * read from places instead, as the projection below shows.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String NOTE = "note";
            String COLOR = "color";
            String VISIT_DATE = "visitDate";
            String IMAGE_ID = "imageId";
            String MESSAGE_ID = "messageId";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String NOTE = TABLE + "." + ColNames.NOTE;
            String COLOR = TABLE + "." + ColNames.COLOR;
            String VISIT_DATE = TABLE + "." + ColNames.VISIT_DATE;
            String IMAGE_ID = TABLE + "." + ColNames.IMAGE_ID;
            String MESSAGE_ID = TABLE + "." + ColNames.MESSAGE_ID;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
        }

        /**
         * Positions 1 and 2 hold places.uniqueId and places.hubId rather than userplaces columns,
         * so the matching indexes are named UNIQUE_ID and HUB_PLACE_ID.
         */
        public interface Projection {
            int ID = 0;
            int UNIQUE_ID = 1;
            int HUB_PLACE_ID = 2;
            int NOTE = 3;
            int COLOR = 4;
            int VISIT_DATE = 5;
            int IMAGE_ID = 6;
            int MESSAGE_ID = 7;
            int CREATE_DATE = 8;
            int MODIFY_DATE = 9;

            /**
             * Because it mixes "places." and "userplaces." columns, this array only works with a
             * query that joins the places table onto userplaces.
             */
            public static final String[] projection = {Cols.ID,
                    Places.Cols.UNIQUE_ID,
                    Places.Cols.HUB_ID,
                    Cols.NOTE,
                    Cols.COLOR,
                    Cols.VISIT_DATE,
                    Cols.IMAGE_ID,
                    Cols.MESSAGE_ID,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Parses userplaces/<id>, for example userplaces/8 to 8.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

    }

    /**
     * Defines the lists table. Besides the usual paths it offers lists/listplaces,
     * lists/#/listplaces, and two per-list derived views, lists/#/placeannotations and
     * lists/#/primarycategoryids, which take their columns from the PlaceAnnotations and
     * PrimaryCategoryIds classes.
     */
    public static class Lists {
        public static final String TABLE = "lists";
        static final String PATH = "lists";
        static final String PATH_ID = PATH + "/#";
        /**
         * The nested segments are literals and must stay equal to ListPlaces.PATH,
         * PlaceAnnotations.PATH and PrimaryCategoryIds.PATH, which the build*Uri methods below
         * append.
         */
        static final String PATH_LIST_PLACES = PATH + "/listplaces";
        static final String PATH_ID_LIST_PLACES = PATH + "/#/listplaces";
        static final String PATH_ID_PLACEANNOTATIONS = PATH + "/#/placeannotations";
        static final String PATH_ID_PRIMARYCATEGORYIDS = PATH + "/#/primarycategoryids";
        /**
         * Codes 1000 to 1005 run in the same order as the path constants above, from the plain
         * collection up to the per-list primary category ids.
         */
        static final int TOKEN = 1000;
        static final int TOKEN_ID = 1001;
        static final int TOKEN_LIST_PLACES = 1002;
        static final int TOKEN_ID_LIST_PLACES = 1003;
        static final int TOKEN_ID_PLACEANNOTATIONS = 1004;
        static final int TOKEN_ID_PRIMARYCATEGORYIDS = 1005;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;
        private static String contentTypeListPlaces;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Gives vnd.android.cursor.dir/vnd.<authority>.lists/listplaces for the list-place path
         * forms. The placeannotations and primarycategoryids paths get their types from their own
         * classes.
         */
        static synchronized String getContentTypeListPlaces() {
            if (contentTypeListPlaces == null) {
                contentTypeListPlaces = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH + "/" + ListPlaces.PATH;
            }
            return contentTypeListPlaces;
        }

        /**
         * Holds list settings such as color, icon, map visibility, sorting and a boundary id with
         * its boundaryIdDirty flag, plus the usual deleted flag and dates.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String HUB_ID = "hubId";
            String TYPE = "type";
            String NAME = "name";
            String USER_ID = "userId";
            String IMAGE_ID = "imageId";
            String COLOR = "color";
            String ICON_ID = "iconId";
            String SHOWN_ON_MAP = "shownOnMap";
            String SHOW_VISITED = "showVisited";
            String LAST_INTERACTION = "lastInteraction";
            String LIST_SORT = "listSort";
            String BOUNDARY_ID = "boundaryId";
            String BOUNDARY_ID_DIRTY = "boundaryIdDirty";
            String DELETED = "deleted";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String HUB_ID = TABLE + "." + ColNames.HUB_ID;
            String TYPE = TABLE + "." + ColNames.TYPE;
            String NAME = TABLE + "." + ColNames.NAME;
            String USER_ID = TABLE + "." + ColNames.USER_ID;
            String IMAGE_ID = TABLE + "." + ColNames.IMAGE_ID;
            String COLOR = TABLE + "." + ColNames.COLOR;
            String ICON_ID = TABLE + "." + ColNames.ICON_ID;
            String SHOWN_ON_MAP = TABLE + "." + ColNames.SHOWN_ON_MAP;
            String SHOW_VISITED = TABLE + "." + ColNames.SHOW_VISITED;
            String LAST_INTERACTION = TABLE + "." + ColNames.LAST_INTERACTION;
            String LIST_SORT = TABLE + "." + ColNames.LIST_SORT;
            String BOUNDARY_ID = TABLE + "." + ColNames.BOUNDARY_ID;
            String BOUNDARY_ID_DIRTY = TABLE + "." + ColNames.BOUNDARY_ID_DIRTY;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
        }

        /**
         * Seventeen entries with indexes 0 to 16 in array order; syncDate is not read.
         */
        public interface Projection {
            int ID = 0;
            int HUB_ID = 1;
            int TYPE = 2;
            int NAME = 3;
            int USER_ID = 4;
            int IMAGE_ID = 5;
            int COLOR = 6;
            int ICON_ID = 7;
            int SHOWN_ON_MAP = 8;
            int SHOW_VISITED = 9;
            int LAST_INTERACTION = 10;
            int LIST_SORT = 11;
            int BOUNDARY_ID = 12;
            int BOUNDARY_ID_DIRTY = 13;
            int DELETED = 14;
            int CREATE_DATE = 15;
            int MODIFY_DATE = 16;

            public static final String[] projection = {Cols.ID,
                    Cols.HUB_ID,
                    Cols.TYPE,
                    Cols.NAME,
                    Cols.USER_ID,
                    Cols.IMAGE_ID,
                    Cols.COLOR,
                    Cols.ICON_ID,
                    Cols.SHOWN_ON_MAP,
                    Cols.SHOW_VISITED,
                    Cols.LAST_INTERACTION,
                    Cols.LIST_SORT,
                    Cols.BOUNDARY_ID,
                    Cols.BOUNDARY_ID_DIRTY,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Reuses indexes 0 to 16 from Projection and places the list-place fields at 17 to 29.
         */
        public interface ProjectionWithListPlaces {
            int ID = Projection.ID;
            int HUB_ID = Projection.HUB_ID;
            int TYPE = Projection.TYPE;
            int NAME = Projection.NAME;
            int USER_ID = Projection.USER_ID;
            int IMAGE_ID = Projection.IMAGE_ID;
            int COLOR = Projection.COLOR;
            int ICON_ID = Projection.ICON_ID;
            int SHOWN_ON_MAP = Projection.SHOWN_ON_MAP;
            int SHOW_VISITED = Projection.SHOW_VISITED;
            int LAST_INTERACTION = Projection.LAST_INTERACTION;
            int LIST_SORT = Projection.LIST_SORT;
            int BOUNDARY_ID = Projection.BOUNDARY_ID;
            int BOUNDARY_ID_DIRTY = Projection.BOUNDARY_ID_DIRTY;
            int DELETED = Projection.DELETED;
            int CREATE_DATE = Projection.CREATE_DATE;
            int MODIFY_DATE = Projection.MODIFY_DATE;
            int LIST_PLACES_ID = 17;
            int LIST_PLACES_LIST_ID = 18;
            /**
             * Position 19 in the array is Cols.HUB_ID, which here resolves to Lists.Cols.HUB_ID,
             * so LIST_PLACES_HUB_LIST_ID returns the same lists.hubId value as index 1.
             */
            int LIST_PLACES_HUB_LIST_ID = 19;
            int LIST_PLACES_PLACE_ID = 20;
            int LIST_PLACES_HUB_PLACE_ID = 21;
            int LIST_PLACES_UNIQUE_ID = 22;
            int LIST_PLACES_LATITUDE = 23;
            int LIST_PLACES_LONGITUDE = 24;
            int USER_PLACES_VISIT_DATE = 25;
            int LIST_PLACES_USER_ID = 26;
            int LIST_PLACES_DELETED = 27;
            int LIST_PLACES_CREATE_DATE = 28;
            int LIST_PLACES_MODIFY_DATE = 29;

            /**
             * This array reads from four tables (lists, listplaces, places and userplaces), so the
             * query behind it must join all of them.
             */
            public static final String[] projection = {Cols.ID,
                    Cols.HUB_ID,
                    Cols.TYPE,
                    Cols.NAME,
                    Cols.USER_ID,
                    Cols.IMAGE_ID,
                    Cols.COLOR,
                    Cols.ICON_ID,
                    Cols.SHOWN_ON_MAP,
                    Cols.SHOW_VISITED,
                    Cols.LAST_INTERACTION,
                    Cols.LIST_SORT,
                    Cols.BOUNDARY_ID,
                    Cols.BOUNDARY_ID_DIRTY,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    ListPlaces.Cols.ID,
                    ListPlaces.Cols.LIST_ID,
                    Cols.HUB_ID,
                    ListPlaces.Cols.PLACE_ID,
                    Places.Cols.HUB_ID,
                    Places.Cols.UNIQUE_ID,
                    Places.Cols.LATITUDE,
                    Places.Cols.LONGITUDE,
                    UserPlaces.Cols.VISIT_DATE,
                    ListPlaces.Cols.USER_ID,
                    ListPlaces.Cols.DELETED,
                    ListPlaces.Cols.CREATE_DATE,
                    ListPlaces.Cols.MODIFY_DATE};
        }

        /**
         * Parses lists/<id> and every nested per-list path, since all of them keep the list id
         * second; lists/5/placeannotations gives 5.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Produces lists/listplaces, code 1002.
         */
        public static Uri buildListPlacesUri() {
            return getContentUri().buildUpon().appendPath(ListPlaces.PATH).build();
        }

        /**
         * Produces lists/<id>/listplaces, for example lists/5/listplaces, code 1003.
         */
        public static Uri buildListPlacesUri(long id) {
            return buildUri(id).buildUpon().appendPath(ListPlaces.PATH).build();
        }

        /**
         * Produces lists/<id>/placeannotations, matched by TOKEN_ID_PLACEANNOTATIONS 1004 rather
         * than by PlaceAnnotations' own codes.
         */
        public static Uri buildPlaceAnnotationsUri(long id) {
            return buildUri(id).buildUpon().appendPath(PlaceAnnotations.PATH).build();
        }

        /**
         * Produces lists/<id>/primarycategoryids, code 1005, the only URI form in this contract
         * that reaches PrimaryCategoryIds.
         */
        public static Uri buildPrimaryCategoryIdsUri(long id) {
            return buildUri(id).buildUpon().appendPath(PrimaryCategoryIds.PATH).build();
        }

    }

    /**
     * Defines the listplaces table, whose rows link a list to a place for a user. Its projection
     * also reads the list hub id, place coordinates and the user-place visit date.
     */
    public static class ListPlaces {
        public static final String TABLE = "listplaces";
        /**
         * Public, unlike most PATH constants, so code outside the package can append it; Lists
         * uses it when building its listplaces URIs.
         */
        public static final String PATH = "listplaces";
        static final String PATH_ID = PATH + "/#";
        static final int TOKEN = 1100;
        static final int TOKEN_ID = 1101;

        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        public interface ColNames {
            String ID = BaseColumns._ID;
            String LIST_ID = "listId";
            String PLACE_ID = "placeId";
            String USER_ID = "userId";
            String DELETED = "deleted";
            String SYNC_DATE = "syncDate";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String LIST_ID = TABLE + "." + ColNames.LIST_ID;
            String PLACE_ID = TABLE + "." + ColNames.PLACE_ID;
            String USER_ID = TABLE + "." + ColNames.USER_ID;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
        }

        /**
         * The indexes follow the array below, where positions 2, 4 to 7 and 9 come from lists,
         * places and userplaces. HUB_LIST_ID is lists.hubId, for example, and VISIT_DATE is
         * userplaces.visitDate.
         */
        public interface Projection {
            int ID = 0;
            int LIST_ID = 1;
            int HUB_LIST_ID = 2;
            int PLACE_ID = 3;
            int HUB_PLACE_ID = 4;
            int UNIQUE_ID = 5;
            int LATITUDE = 6;
            int LONGITUDE = 7;
            int USER_ID = 8;
            int VISIT_DATE = 9;
            int DELETED = 10;
            int CREATE_DATE = 11;
            int MODIFY_DATE = 12;

            /**
             * Thirteen entries from four tables, so a query using this array must join lists,
             * places and userplaces onto listplaces.
             */
            public static final String[] projection = {Cols.ID,
                    Cols.LIST_ID,
                    Lists.Cols.HUB_ID,
                    Cols.PLACE_ID,
                    Places.Cols.HUB_ID,
                    Places.Cols.UNIQUE_ID,
                    Places.Cols.LATITUDE,
                    Places.Cols.LONGITUDE,
                    Cols.USER_ID,
                    UserPlaces.Cols.VISIT_DATE,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Parses listplaces/<id>, for example listplaces/17 to 17.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

    }

    /**
     * Describes a derived view of place annotations with no stored columns of its own. Each row
     * combines place fields, list color and icon, the user visit date and computed values from the
     * clause builders below, which select a localized name, a leading slice of the online category
     * ids, and combined create and modify dates.
     */
    public static class PlaceAnnotations {
        /**
         * Codes 1200 and 1201 are registered for placeannotations and placeannotations/#, apart
         * from the Lists code used for the per-list form.
         */
        static final int TOKEN = 1200;
        static final int TOKEN_ID = 1201;
        public static final String TABLE = "placeannotations";
        public static final String PATH = "placeannotations";
        static final String PATH_ID = PATH + "/#";
        private static String contentType;
        private static String contentTypeItem;
        private static Uri contentUri;

        /**
         * There is no id column: the row id in the projection comes from places._id.
         */
        public interface ColNames {
            String NAME_LOCALIZED = "name_localized";
            String PRIMARY_ONLINE_CATEGORY = "primary_online_category";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
        }

        /**
         * These are joined with an underscore instead of a dot, so they form single identifiers
         * such as placeannotations_name_localized rather than table.column references. No table in
         * this contract declares them.
         */
        public interface Cols extends ColNames {
            String NAME_LOCALIZED = TABLE + "_" + ColNames.NAME_LOCALIZED;
            String PRIMARY_ONLINE_CATEGORY = TABLE + "_" + ColNames.PRIMARY_ONLINE_CATEGORY;
            String CREATE_DATE = TABLE + "_" + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "_" + ColNames.MODIFY_DATE;
        }

        public interface Projection {
            /**
             * Takes its value from ListPlaces.Projection.ID, which is 0, and matches
             * Places.Cols.ID at position 0 of the array. Changing that other constant would shift
             * this index away from the array.
             */
            int PLACE_ID = ListPlaces.Projection.ID;
            int UNIQUE_ID = 1;
            int PLACE_LATITUDE = 2;
            int PLACE_LONGITUDE = 3;
            int PLACE_NAME_LOCALIZED = 4;
            int PLACE_PRIMARY_ONLINE_CATEGORY = 5;
            int PLACE_OFFLINE_CATEGORY_ID = 6;
            int LIST_COLOR = 7;
            int LIST_ICON_ID = 8;
            int USERPLACE_VISIT_DATE = 9;
            int CREATE_DATE = 10;
            int MODIFY_DATE = 11;

            /**
             * The twelve entries mix places, lists and userplaces columns with the four underscore
             * names. The query that uses this array has to supply all of those tables, plus
             * expressions aliased to those four names.
             */
            public static final String[] projection = {Places.Cols.ID,
                    Places.Cols.UNIQUE_ID,
                    Places.Cols.LATITUDE,
                    Places.Cols.LONGITUDE,
                    Cols.NAME_LOCALIZED,
                    Cols.PRIMARY_ONLINE_CATEGORY,
                    Places.Cols.OFFLINE_CATEGORY_ID,
                    Lists.Cols.COLOR,
                    Lists.Cols.ICON_ID,
                    UserPlaces.Cols.VISIT_DATE,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE};
        }

        /**
         * Chooses a localized column from places (camelCase nameEn, nameDe and so on) instead of
         * tags. For "it" it returns places.nameIt, and an unlisted language falls back to
         * places.nameEn. A null language string throws NullPointerException from the switch.
         */
        static String getLocalizedNameColumn() {
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            String nameColumn;
            switch (language) {
                case "en":
                    nameColumn = Places.Cols.NAME_EN;
                    break;
                case "de":
                    nameColumn = Places.Cols.NAME_DE;
                    break;
                case "fr":
                    nameColumn = Places.Cols.NAME_FR;
                    break;
                case "es":
                    nameColumn = Places.Cols.NAME_ES;
                    break;
                case "it":
                    nameColumn = Places.Cols.NAME_IT;
                    break;
                default:
                    nameColumn = Places.Cols.NAME_EN;
                    break;
            }
            return nameColumn;
        }

        /**
         * Falls back to places.name rather than the English column. For "de" the result is
         * coalesce(places.nameDe,places.name), so a place without a German name shows its plain
         * name.
         */
        static String getLocalizedNameClause() {
            return "coalesce(" + getLocalizedNameColumn() + "," + Places.Cols.NAME + ")";
        }

        /**
         * Combines the list-place and user-place create dates with a two-argument min. For values
         * 1000 and 2000 the expression yields 1000.
         */
        static String getCreateDateClause() {
            return "min(" + ListPlaces.Cols.CREATE_DATE + "," + UserPlaces.Cols.CREATE_DATE + ")";
        }

        /**
         * Takes a multi-argument max over the modify dates of all four joined tables, so a change
         * to any of them counts. For 10, 40, 20 and 30 the result is 40.
         */
        static String getModifyDateClause() {
            return "max(" + Places.Cols.MODIFY_DATE + "," + Lists.Cols.MODIFY_DATE + "," + ListPlaces.Cols.MODIFY_DATE + "," + UserPlaces.Cols.MODIFY_DATE + ")";
        }

        /**
         * Keeps only a leading slice of places.onlineCategoyIds, starting at position 0 with a
         * length of 25, so the category value is a prefix of the stored id list.
         */
        static String getPrimaryOnlineCategoryClause() {
            return "substr(" + Places.Cols.ONLINE_CATEGORY_IDS + ",0,25)";
        }

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Gives vnd.android.cursor.dir/vnd.<authority>.placeannotations. The same string is
         * returned whether the request came through this class's own path or through the Lists
         * nested path.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Reads placeannotations/<id> back as a long, for example placeannotations/3 to 3. It
         * throws if the segment is missing or not numeric.
         */
        public static long getId(Uri uri) {
            String segment = uri.getPathSegments().get(1);
            return Long.valueOf(segment);
        }

    }

    /**
     * Describes a derived two-column result for the per-list primarycategoryids path. It has no
     * match code or content URI of its own and is reached only through
     * lists/<id>/primarycategoryids.
     */
    public static class PrimaryCategoryIds {
        public static final String TABLE = "primarycategoryids";
        public static final String PATH = "primarycategoryids";
        private static String contentType;

        /**
         * Gives vnd.android.cursor.dir/vnd.<authority>.primarycategoryids. There is no item type
         * because the contract has no single-row form for this view.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        /**
         * Builds the same expression as PlaceAnnotations.getPrimaryOnlineCategoryClause, a
         * substring of places.onlineCategoyIds from position 0 with length 25.
         */
        static String getPrimaryOnlineCategoryClause() {
            return "substr(" + Places.Cols.ONLINE_CATEGORY_IDS + ",0,25)";
        }

        /**
         * Yields the offline category only when a place has no online category ids. With
         * onlineCategoyIds null and offlineCategoryId 7 the result is 7; with any non-null online
         * ids it is null.
         */
        static String getFallbackOfflineCategoryClause() {
            return "case when " + Places.Cols.ONLINE_CATEGORY_IDS + " is not null then null else " + Places.Cols.OFFLINE_CATEGORY_ID + " end";
        }

        /**
         * Holds the bare names of the two computed values; there is no id column.
         */
        public interface ColNames {
            String PRIMARY_ONLINE_CATEGORY = "primary_online_category";
            String FALLBACK_OFFLINE_CATEGORY = "fallback_offline_category";
        }

        /**
         * Uses underscores in the same way as PlaceAnnotations.Cols, so the names are single
         * identifiers like primarycategoryids_primary_online_category, to be used as aliases for
         * the clauses above.
         */
        public interface Cols extends ColNames {
            String PRIMARY_ONLINE_CATEGORY = TABLE + "_" + ColNames.PRIMARY_ONLINE_CATEGORY;
            String FALLBACK_OFFLINE_CATEGORY = TABLE + "_" + ColNames.FALLBACK_OFFLINE_CATEGORY;
        }

        /**
         * Index 0 reads the primary online category and index 1 the fallback offline category, in
         * the same order as the two-element array.
         */
        public interface Projection {
            int PRIMARY_ONLINE_CATEGORY = 0;
            int FALLBACK_OFFLINE_CATEGORY = 1;

            public static final String[] projection = {Cols.PRIMARY_ONLINE_CATEGORY,
                    Cols.FALLBACK_OFFLINE_CATEGORY};
        }

    }

}
