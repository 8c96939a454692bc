/*
 * Defines the content URIs, MIME types, table and column names and cursor column indexes shared by
 * the events provider and its database. The authority is built once from the application id. Every
 * lazily built URI, type string and the URI matcher reuse it, so they all agree. Each nested class
 * pairs a table name with its URI path, matcher tokens and column sets, and the provider maps a
 * matched token back to a table, a join or a MIME type. The getters are synchronized, so each
 * cached value is built at most once across threads.
 */
package com.elbedor.android.lib.hub.database;

import android.content.UriMatcher;
import android.net.Uri;

import com.elbedor.android.lib.ElbedorBuildConfig;

public class EventsContract
{
    /* package */ static final int TOKEN = 0;

    /**
     * Built on first call and then cached. For an application id such as com.example.app, the
     * authority is com.example.app.events.
     */
    private static String contentAuthority;

    public static synchronized String getContentAuthority()
    {
        if (contentAuthority == null)
            contentAuthority = ElbedorBuildConfig.getApplicationId() + ".events";
        return contentAuthority;
    }

    private static Uri baseContentUri;

    public static synchronized Uri getBaseContentUri()
    {
        if (baseContentUri == null)
            baseContentUri = Uri.parse("content://" + getContentAuthority());
        return baseContentUri;
    }

    /**
     * Directory MIME type that getType returns for the root authority URI.
     */
    private static String contentType;

    /* package */ static synchronized String getContentType()
    {
        if (contentType == null)
            contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority();
        return contentType;
    }

    /**
     * Built once with seven patterns. UriMatcher returns NO_MATCH (-1) for any other URI, and the
     * provider has no case for -1, so such URIs fall into its unknown-uri branches and throw.
     */
    private static UriMatcher uriMatcher;

    /* package */ static synchronized UriMatcher getUriMatcher()
    {
        if (uriMatcher == null)
        {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            final String authority = getContentAuthority();

            uriMatcher.addURI(authority, null, TOKEN);
            uriMatcher.addURI(authority, Events.PATH, Events.TOKEN);
            // The # wildcard matches a single numeric segment only, so events/42 matches TOKEN_ID
            // while events/abc matches nothing.
            uriMatcher.addURI(authority, Events.PATH_ID, Events.TOKEN_ID);
            uriMatcher.addURI(authority, Events.PATH_ATTRIBUTES, Events.TOKEN_ATTRIBUTES);
            // In events/42/attributes the id sits in the same segment as in events/42, which lets
            // Events.getId read both forms.
            uriMatcher.addURI(authority, Events.PATH_ID_ATTRIBUTES, Events.TOKEN_ID_ATTRIBUTES);
            uriMatcher.addURI(authority, Attributes.PATH, Attributes.TOKEN);
            uriMatcher.addURI(authority, Attributes.PATH_ID, Attributes.TOKEN_ID);
        }
        return uriMatcher;
    }


    private EventsContract()
    {
    }


    /**
     * Names, URI paths, matcher tokens and column layout of the events table, plus the
     * events-with-attributes join served under its attributes paths.
     */
    public static class Events
	{
		/* package */ static final String TABLE = "events";

        /* package */ static final String PATH = TABLE;
        /* package */ static final String PATH_ID = PATH + "/#";
        /* package */ static final String PATH_ATTRIBUTES = PATH + "/attributes";
        /* package */ static final String PATH_ID_ATTRIBUTES = PATH_ID + "/attributes";

        /* package */ static final int TOKEN = 100;
        /* package */ static final int TOKEN_ID = 101;
        /* package */ static final int TOKEN_ATTRIBUTES = 102;
        /* package */ static final int TOKEN_ID_ATTRIBUTES = 103;

        private static Uri contentUri;

		public static synchronized Uri getContentUri()
		{
            if (contentUri == null)
                contentUri = EventsContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
            return contentUri;
		}

        /**
         * Directory type for events; the single-row form below differs only in its cursor.item
         * prefix.
         */
        private static String contentType;

        /* package */ static synchronized String getContentType()
        {
            if (contentType == null)
                contentType = "vnd.android.cursor.dir/vnd." + EventsContract.getContentAuthority() + "." + PATH;
            return contentType;
        }

        private static String contentTypeItem;

        /* package */ static synchronized String getContentTypeItem()
        {
            if (contentTypeItem == null)
                contentTypeItem = "vnd.android.cursor.item/vnd." + EventsContract.getContentAuthority() + "." + PATH;
            return contentTypeItem;
        }

        private static String contentTypeAttributes;

        /* package */ static synchronized String getContentTypeAttributes()
        {
            // Shared by both join URIs, events/attributes and events/#/attributes, since each
            // returns a list of joined rows.
            if (contentTypeAttributes == null)
                contentTypeAttributes = "vnd.android.cursor.dir/vnd." + EventsContract.getContentAuthority() + "." + PATH_ATTRIBUTES;
            return contentTypeAttributes;
        }

        /**
         * Appends the id as a path segment, giving a URI that matches TOKEN_ID; id 42 gives
         * .../events/42. Insert returns this form with the new row id.
         */
        public static Uri buildUri(long id)
        {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Attributes.PATH has the same text as the attributes suffix in PATH_ATTRIBUTES, so the
         * result, .../events/attributes, matches TOKEN_ATTRIBUTES.
         */
        public static Uri buildAttributesUri()
        {
            return getContentUri().buildUpon().appendPath(Attributes.PATH).build();
        }

        /**
         * Id 42 gives .../events/42/attributes, which matches TOKEN_ID_ATTRIBUTES.
         */
        public static Uri buildAttributesUri(long id)
        {
            return buildUri(id).buildUpon().appendPath(Attributes.PATH).build();
        }

        /**
         * Reads the second path segment, the one after events, so .../events/42 and
         * .../events/42/attributes both give 42. Fewer than two segments throws
         * IndexOutOfBoundsException, and a non-numeric segment throws NumberFormatException.
         */
        public static long getId(Uri uri)
		{
			return Long.valueOf(uri.getPathSegments().get(1));
		}
	


		/**
		 * Table-qualified names, needed wherever both tables are joined. Both tables have _id,
		 * createDate, modifyDate and syncDate columns, which would otherwise be ambiguous.
		 */
		public interface Cols extends ColNames
		{
			String ID = TABLE + "." + ColNames.ID;
			String UUID = TABLE + "." + ColNames.UUID;
			String EVENT_NAME = TABLE + "." + ColNames.EVENT_NAME;
			String EVENT_TIME = TABLE + "." + ColNames.EVENT_TIME;
			String APP_VERSION_CODE = TABLE + "." + ColNames.APP_VERSION_CODE;
			String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
			String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
			String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
		}

		/**
		 * Bare column names, as used in CREATE TABLE and as ContentValues keys for insert and
		 * update.
		 */
		public interface ColNames
		{
			String ID = "_id";
			String UUID = "uuid";
			String EVENT_NAME = "eventName";
			String EVENT_TIME = "eventTime";
			String APP_VERSION_CODE = "appVersionCode";
			String CREATE_DATE = "createDate";
			String MODIFY_DATE = "modifyDate";
			String SYNC_DATE = "syncDate";
		}

		/**
		 * Each index constant must match its position in the projection array; EVENT_TIME 3 is the
		 * fourth entry. Reorder both together.
		 */
		public interface Projection
		{
			int ID = 0;
			int UUID = 1;
			int EVENT_NAME = 2;
			int EVENT_TIME = 3;
            int APP_VERSION_CODE = 4;
			int CREATE_DATE = 5;
			int MODIFY_DATE = 6;
			int SYNC_DATE = 7;

			String[] projection =
			{
					Cols.ID,
					Cols.UUID,
					Cols.EVENT_NAME,
					Cols.EVENT_TIME,
                    Cols.APP_VERSION_CODE,
					Cols.CREATE_DATE,
					Cols.MODIFY_DATE,
					Cols.SYNC_DATE,
			};
		}

        public interface ProjectionWithAttributes
        {
            int ID = 0;
            int UUID = 1;
            int EVENT_NAME = 2;
            int EVENT_TIME = 3;
            int APP_VERSION_CODE = 4;
            int CREATE_DATE = 5;
            int MODIFY_DATE = 6;
            int SYNC_DATE = 7;
            // attribute columns follow the event columns; the attribute's event id is not included
            int ATTRIBUTES_ID = SYNC_DATE + 1 + Attributes.Projection.ID;
            int ATTRIBUTES_ATTRIBUTE_NAME = SYNC_DATE + Attributes.Projection.ATTRIBUTE_NAME;
            int ATTRIBUTES_ATTRIBUTE_VALUE = SYNC_DATE + Attributes.Projection.ATTRIBUTE_VALUE;
            int ATTRIBUTES_CREATE_DATE = SYNC_DATE + Attributes.Projection.CREATE_DATE;
            int ATTRIBUTES_MODIFY_DATE = SYNC_DATE + Attributes.Projection.MODIFY_DATE;
            int ATTRIBUTES_SYNC_DATE = SYNC_DATE + Attributes.Projection.SYNC_DATE;

            /**
             * Rows come from a left outer join, so for an event with no attributes, columns 8 to
             * 13 are null.
             */
            String[] projection =
                {
                        Cols.ID, //0
                        Cols.UUID, //1
                        Cols.EVENT_NAME, //2
                        Cols.EVENT_TIME, //3
                        Cols.APP_VERSION_CODE, //4
                        Cols.CREATE_DATE, //5
                        Cols.MODIFY_DATE, //6
                        Cols.SYNC_DATE, //7
                        Attributes.Cols.ID, //8
                        Attributes.Cols.KEY, //9
                        Attributes.Cols.VALUE, //10
                        Attributes.Cols.CREATE_DATE, //11
                        Attributes.Cols.MODIFY_DATE, //12
                        Attributes.Cols.SYNC_DATE, //13
                };
        }
    }

    /**
     * Names, paths and columns of the attributes table, whose rows point to an event through
     * eventId.
     */
    public static class Attributes
	{
        /* package */ static final String TABLE = "attributes";
        /* package */ static final String PATH = TABLE;
        /* package */ static final String PATH_ID = PATH + "/#";

        /* package */ static final int TOKEN = 200;
        /* package */ static final int TOKEN_ID = 201;

        private static Uri contentUri;

        public static synchronized Uri getContentUri()
        {
            if (contentUri == null)
                contentUri = EventsContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
            return contentUri;
        }

        private static String contentType;

        /* package */ static synchronized String getContentType()
        {
            if (contentType == null)
                contentType = "vnd.android.cursor.dir/vnd." + EventsContract.getContentAuthority() + "." + PATH;
            return contentType;
        }

        private static String contentTypeItem;

        /* package */ static synchronized String getContentTypeItem()
        {
            if (contentTypeItem == null)
                contentTypeItem = "vnd.android.cursor.item/vnd." + EventsContract.getContentAuthority() + "." + PATH;
            return contentTypeItem;
        }

        /**
         * Gives attributes/<id>, which matches Attributes.TOKEN_ID; insert returns this form with
         * the new row id.
         */
        public static Uri buildUri(long id)
        {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Same second-segment rule as Events.getId: .../attributes/7 gives 7.
         */
        public static long getId(Uri uri)
        {
            return Long.valueOf(uri.getPathSegments().get(1));
        }



        /**
         * Qualified with PATH, which holds the same text as TABLE, so each name reads
         * attributes.<column>.
         */
        public interface Cols extends ColNames
        {
            String ID = PATH + "." + ColNames.ID;
            String EVENT_ID = PATH + "." + ColNames.EVENT_ID;
            String KEY = PATH + "." + ColNames.KEY;
            String VALUE = PATH + "." + ColNames.VALUE;
            String CREATE_DATE = PATH + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = PATH + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = PATH + "." + ColNames.SYNC_DATE;
        }

        /**
         * The Java names KEY and VALUE map to the columns attrName and attrValue.
         */
        public interface ColNames
        {
            String ID = "_id";
            String EVENT_ID = "eventId";
            String KEY = "attrName";
            String VALUE = "attrValue";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * ProjectionWithAttributes derives its attribute indexes from these, so changing one here
         * also shifts the joined layout.
         */
        public interface Projection
        {
            int ID = 0;
            int EVENT_ID = 1;
            int ATTRIBUTE_NAME = 2;
            int ATTRIBUTE_VALUE = 3;
            int CREATE_DATE = 4;
            int MODIFY_DATE = 5;
            int SYNC_DATE = 6;

            String[] projection =
                {
                        Cols.ID,
                        Cols.EVENT_ID,
                        Cols.KEY,
                        Cols.VALUE,
                        Cols.CREATE_DATE,
                        Cols.MODIFY_DATE,
                        Cols.SYNC_DATE,
                };
        }
    }
}
