package com.elbedor.android.lib.hub.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.collection.LongSparseArray;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubUser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Owns one database file named by DATABASE_NAME and versioned by DATABASE_VERSION.
 * SQLiteOpenHelper reads the stored version to choose between onCreate and onUpgrade, and calls
 * onConfigure before either. onCreate runs only when no version is stored, so a schema change
 * needs both an edit to the CREATE_* strings for new installs and a new onUpgrade block for
 * existing files.
 */
public class HubDatabase extends SQLiteOpenHelper {

    /**
     * Also used by exportDatabase and importDatabase as the name of the copy in the app's external
     * files directory, so the export and the live file share one name.
     */
    public static final String DATABASE_NAME = "hub.sqlite";
    /**
     * SQLiteOpenHelper stores this in the file's user_version. Raising it makes the next open call
     * onUpgrade, whose last block is guarded by dbVersion < 23. A new block guarded by dbVersion <
     * 24 therefore does nothing until this constant is raised to 24.
     */
    private static final int DATABASE_VERSION = 23;
    private static final int BUSY_TIMEOUT_MS = 5000;

    /**
     * SQL expression for the current time in epoch milliseconds, built as text. strftime('%s')
     * gives whole seconds, and strftime('%f') gives seconds with three decimals as 'SS.SSS', whose
     * characters from position 4 onward are the milliseconds. For seconds '1000' and '%f' of
     * '07.250' it yields '1000' || '250' = '1000250'. The same expression is inlined as the
     * DEFAULT of every createDate and modifyDate column, and INTEGER affinity stores that digit
     * string as a number.
     */
    private static final String MILLISECOND_TIMESTAMP = "(strftime('%s','now') || substr(strftime('%f','now'),4))";

    /**
     * Builds a trigger that maintains modifyDate whenever one of the given columns changes.
     */
    private static String createModTimeTrigger(String table, String... columns) {
        // Both timestamp column names are held here so they can be filtered out of the tracked
        // list below and referenced in the trigger body.
        String modifyDate = "modifyDate";
        String syncDate = "syncDate";
        StringBuilder triggerBuilder = new StringBuilder();
        // The trigger is named <table>ModTimeTrgr, for example usersModTimeTrgr, which is the name
        // onUpgrade drops before it rebuilds a table. It fires before an UPDATE whose new row
        // differs from the old one in modifyDate or in any tracked column. IS NOT treats NULL as a
        // comparable value, so a change from NULL to 5 counts, while NULL to NULL does not.
        triggerBuilder.append(String.format("CREATE TRIGGER %1$sModTimeTrgr BEFORE UPDATE ON %1$s WHEN OLD.%2$s IS NOT NEW.%2$s", table, modifyDate));
        // A null varargs array produces a trigger whose WHEN clause checks only modifyDate itself.
        if (columns != null) {
            for (String column : columns) {
                // modifyDate is already in the WHEN clause, and syncDate is left out of it on
                // purpose, so an UPDATE that changes only syncDate does not fire the trigger and
                // leaves modifyDate as stored.
                if (!modifyDate.equals(column) && !syncDate.equals(column)) {
                    triggerBuilder.append(String.format(" OR OLD.%1$s IS NOT NEW.%1$s", column));
                }
            }
        }
        // The body rewrites modifyDate of the same row, matched by rowid, and picks one of three
        // cases. If the caller sets a lower modifyDate than the stored one, RAISE(IGNORE) skips
        // that row's whole update: stored 500, new 400. A higher value is kept: new 600 stays 600.
        // If modifyDate is unchanged but syncDate moved along with a tracked column, it becomes
        // the larger of old modifyDate and new syncDate: MAX(500, 700) = 700. Otherwise it becomes
        // the current millisecond time.
        triggerBuilder.append(String.format(" BEGIN UPDATE %1$s SET %2$s=" +
                                                    "(CASE " +
                                                    "WHEN OLD.%2$s IS NOT NEW.%2$s " +
                                                    "  THEN (CASE WHEN OLD.%2$s > NEW.%2$s THEN RAISE(IGNORE) ELSE NEW.%2$s END) " +
                                                    " WHEN OLD.%3$s IS NOT NEW.%3$s " +
                                                    "  THEN MAX(OLD.%2$s, NEW.%3$s) " +
                                                    "ELSE %4$s END) " +
                                                    "WHERE rowid=NEW.rowid; END;",
                                            table,
                                            modifyDate,
                                            syncDate,
                                            MILLISECOND_TIMESTAMP
        ));
        return triggerBuilder.toString();
    }

    /**
     * The current users shape, with millisecond defaults and syncDate defaulting to 0, which is
     * below any modifyDate the defaults produce. onCreate seeds row _id 0, and upgrade block 14
     * re-keys the row flagged self=1 to _id 0.
     */
    private static final String CREATE_TABLE_USERS = "CREATE TABLE users(_id INTEGER PRIMARY KEY,hub_id INTEGER,name TEXT,about TEXT,website TEXT,location TEXT,gender INTEGER,standardPicture INTEGER,picUrlPreview TEXT,picUrlLarge TEXT,authenticated INTEGER,meta TEXT,email TEXT,phone TEXT,noOfDevices INTEGER,facebookUserId TEXT,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0);";

    /**
     * Tracks every users column except _id, createDate and the two timestamps. A change to any of
     * the 16 data columns, deleted included, therefore fires the trigger.
     */
    private static final String CREATE_TRIGGER_MODTIME_USERS = createModTimeTrigger("users",
                                                                                    "hub_id",
                                                                                    "name",
                                                                                    "about",
                                                                                    "website",
                                                                                    "location",
                                                                                    "gender",
                                                                                    "standardPicture",
                                                                                    "picUrlPreview",
                                                                                    "picUrlLarge",
                                                                                    "authenticated",
                                                                                    "meta",
                                                                                    "email",
                                                                                    "phone",
                                                                                    "noOfDevices",
                                                                                    "facebookUserId",
                                                                                    "deleted");

    /**
     * key is UNIQUE, so the table holds at most one row per key. Upgrade block 17 rebuilt the
     * table to add this constraint and kept the most recently created row for each key.
     */
    private static final String CREATE_TABLE_PROPERTIES = "CREATE TABLE properties(_id INTEGER PRIMARY KEY,key TEXT UNIQUE NOT NULL,numberValue INTEGER,stringValue TEXT,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0);";

    /**
     * Tracks key, both value columns and deleted, which is every column except _id, createDate and
     * the two timestamps.
     */
    private static final String CREATE_TRIGGER_MODTIME_PROPERTIES = createModTimeTrigger("properties",
                                                                                         "key",
                                                                                         "numberValue",
                                                                                         "stringValue",
                                                                                         "deleted");

    /**
     * Holds a timestamp per table_name. Upgrade block 14 fills it for 'tags' and 'messages' with
     * the old values multiplied by 1000, and blocks 19, 20 and 22 set it to 0 for 'tags' or
     * 'userplaces'. table_name is not UNIQUE, so the schema itself does not stop two rows for one
     * name.
     */
    private static final String CREATE_TABLE_DOWNSYNC_TIMESTAMPS = "CREATE TABLE downsynctimestamps(_id INTEGER PRIMARY KEY,table_name TEXT NOT NULL,timestamp INTEGER NOT NULL,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0);";

    /**
     * Tracks table_name and timestamp, the only two data columns.
     */
    private static final String CREATE_TRIGGER_MODTIME_DOWNSYNC_TIMESTAMPS = createModTimeTrigger("downsynctimestamps",
                                                                                                  "table_name",
                                                                                                  "timestamp");


    /**
     * tags._id is the tag's own id, not a local counter: onCreate seeds ids such as 246 and 21,
     * and upgrade block 14 copied the old tag_id into _id. name_en is the only required name, and
     * order_index runs from 0 to 20 for the seeded rows.
     */
    private static final String CREATE_TABLE_TAGS = "CREATE TABLE tags(_id INTEGER PRIMARY KEY,type INTEGER NOT NULL,level INTEGER,name_en TEXT NOT NULL,name_de TEXT,name_fr TEXT,name_es TEXT,name_it TEXT,hashtag TEXT,image_id INTEGER,map_ids TEXT,order_index INTEGER,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0);";

    /**
     * Tracks every tags column except _id, createDate and the two timestamps, including level,
     * hashtag, image_id and map_ids.
     */
    private static final String CREATE_TRIGGER_MODTIME_TAGS = createModTimeTrigger("tags",
                                                                                   "type",
                                                                                   "level",
                                                                                   "name_en",
                                                                                   "name_de",
                                                                                   "name_fr",
                                                                                   "name_es",
                                                                                   "name_it",
                                                                                   "hashtag",
                                                                                   "image_id",
                                                                                   "map_ids",
                                                                                   "order_index",
                                                                                   "deleted");

    /**
     * A tag has a row here only when it has user data, and the row's _id equals tags._id. The
     * foreign key cascades an update or delete of the tag to this row. Because it is DEFERRABLE
     * INITIALLY DEFERRED, it is checked only at commit, so parent and child can be written in
     * either order inside one transaction. update_source defaults to -1.
     */
    private static final String CREATE_TABLE_USER_TAGS = "CREATE TABLE usertags(_id INTEGER PRIMARY KEY,update_source INTEGER NOT NULL DEFAULT -1,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(_id) REFERENCES tags(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED);";

    /**
     * Tracks update_source and deleted.
     */
    private static final String CREATE_TRIGGER_MODTIME_USER_TAGS = createModTimeTrigger("usertags",
                                                                                        "update_source",
                                                                                        "deleted");

    /**
     * Message content with five language variants per text field, keyed by the message's own id;
     * there is no deleted column here, and usermessages carries one. onCreate adds row _id 0 of
     * the Tutorial type with every timestamp set to 0.
     */
    private static final String CREATE_TABLE_MESSAGES = "CREATE TABLE messages(_id INTEGER PRIMARY KEY,type INTEGER NOT NULL,title_en TEXT,title_de TEXT,title_fr TEXT,title_it TEXT,title_es TEXT,sub_title_en TEXT,sub_title_de TEXT,sub_title_fr TEXT,sub_title_it TEXT,sub_title_es TEXT,bg_color TEXT,bg_image_url TEXT,feedback_url_en TEXT,feedback_url_de TEXT,feedback_url_fr TEXT,feedback_url_it TEXT,feedback_url_es TEXT,badge_en TEXT,badge_de TEXT,badge_fr TEXT,badge_it TEXT,badge_es TEXT,text_en TEXT,text_de TEXT,text_fr TEXT,text_it TEXT,text_es TEXT,url TEXT,tag_ids TEXT,unique_ids TEXT,locationDescriptionEn TEXT, locationDescriptionDe TEXT, locationDescriptionFr TEXT, locationDescriptionEs TEXT, locationDescriptionIt TEXT, createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0);";

    /**
     * Tracks type, the per-language title, subtitle, feedback URL, badge and location description
     * columns, plus bg_color, bg_image_url, url, tag_ids and unique_ids.
     */
    private static final String CREATE_TRIGGER_MODTIME_MESSAGES = createModTimeTrigger("messages",
                                                                                       "type",
                                                                                       "title_en",
                                                                                       "title_de",
                                                                                       "title_fr",
                                                                                       "title_es",
                                                                                       "title_it",
                                                                                       "sub_title_en",
                                                                                       "sub_title_de",
                                                                                       "sub_title_fr",
                                                                                       "sub_title_es",
                                                                                       "sub_title_it",
                                                                                       "bg_color",
                                                                                       "bg_image_url",
                                                                                       "feedback_url_en",
                                                                                       "feedback_url_de",
                                                                                       "feedback_url_fr",
                                                                                       "feedback_url_es",
                                                                                       "feedback_url_it",
                                                                                       "badge_en",
                                                                                       "badge_de",
                                                                                       "badge_fr",
                                                                                       "badge_es",
                                                                                       "badge_it",
                                                                                       "url",
                                                                                       "tag_ids",
                                                                                       "unique_ids",
                                                                                       "locationDescriptionEn",
                                                                                       "locationDescriptionDe",
                                                                                       "locationDescriptionFr",
                                                                                       "locationDescriptionEs",
                                                                                       "locationDescriptionIt");

    /**
     * Per-message state keyed by the message's _id, with the same deferred, cascading foreign key
     * pattern as usertags. liked and deleted default to 0, while opened_on, seen_on and trigger_id
     * start as NULL.
     */
    private static final String CREATE_TABLE_USER_MESSAGES = "CREATE TABLE usermessages(_id INTEGER PRIMARY KEY,trigger_id INTEGER,liked INTEGER NOT NULL DEFAULT 0,opened_on INTEGER,seen_on INTEGER,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(_id) REFERENCES messages(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED);";

    /**
     * Tracks every state column: trigger_id, liked, opened_on, seen_on and deleted.
     */
    private static final String CREATE_TRIGGER_MODTIME_USER_MESSAGES = createModTimeTrigger("usermessages",
                                                                                            "trigger_id",
                                                                                            "liked",
                                                                                            "opened_on",
                                                                                            "seen_on",
                                                                                            "deleted");

    /**
     * hubId and uniqueId are each UNIQUE but nullable. SQLite lets any number of rows hold NULL in
     * a UNIQUE column, which is why upgrade block 15 turns 0 into NULL before copying rows. type
     * defaults to 3, and name, latitude and longitude are required.
     */
    private static final String CREATE_TABLE_PLACES = "CREATE TABLE places(_id INTEGER PRIMARY KEY,hubId INTEGER UNIQUE,uniqueId INTEGER UNIQUE,privateAuthorId INTEGER,type INTEGER NOT NULL DEFAULT 3,modelVersion INTEGER,name TEXT NOT NULL,latitude REAL NOT NULL,longitude REAL NOT NULL,offlineCategoryId INTEGER,nameEn TEXT,nameDe TEXT,nameFr TEXT,nameEs TEXT,nameIt TEXT,phone TEXT,website TEXT,openingHours TEXT,street TEXT,score REAL,searchRankingScore REAL,wikiScore REAL,locationDescription TEXT,locationDescriptionEn TEXT,locationDescriptionDe TEXT,locationDescriptionFr TEXT,locationDescriptionEs TEXT,locationDescriptionIt TEXT,locationDescriptionGlobal TEXT,locationDescriptionGlobalEn TEXT,locationDescriptionGlobalDe TEXT,locationDescriptionGlobalFr TEXT,locationDescriptionGlobalEs TEXT,locationDescriptionGlobalIt TEXT,bookingId INTEGER,bookingPriceMin REAL,bookingPriceMax REAL,bookingUrl TEXT,bookingCurrency TEXT,bookingRating REAL,bookingReviewsNumber INTEGER,bookingReviewsScore REAL,onlineCategoyIds TEXT,address TEXT,city TEXT,state TEXT,countryCode TEXT,priceLevel INTEGER,twitter TEXT,facebook TEXT,gygId TEXT,reservations INTEGER,creditCards INTEGER,outdoorSeats INTEGER,parking INTEGER,streetParking INTEGER,valetParking INTEGER,wifi INTEGER,music INTEGER,coatcheck INTEGER,restroom INTEGER,wheelchairAccessible INTEGER,wifiInfo INTEGER,dataSourceMap INTEGER,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0);";

    /**
     * Created together with places in onCreate, and again when upgrade block 15 rebuilds places,
     * so lookups by type can use an index.
     */
    private static final String CREATE_INDEX_PLACES_TYPE = "CREATE INDEX places_type ON places(type);";

    /**
     * Tracks every places column except _id, hubId, uniqueId, privateAuthorId, createDate and the
     * two timestamps. An update that changes only one of those three id columns therefore leaves
     * modifyDate unchanged.
     */
    private static final String CREATE_TRIGGER_MODTIME_PLACES = createModTimeTrigger("places",
                                                                                     "type",
                                                                                     "modelVersion",
                                                                                     "name",
                                                                                     "latitude",
                                                                                     "longitude",
                                                                                     "offlineCategoryId",
                                                                                     "nameEn",
                                                                                     "nameDe",
                                                                                     "nameFr",
                                                                                     "nameEs",
                                                                                     "nameIt",
                                                                                     "phone",
                                                                                     "website",
                                                                                     "openingHours",
                                                                                     "street",
                                                                                     "score",
                                                                                     "searchRankingScore",
                                                                                     "wikiScore",
                                                                                     "locationDescription",
                                                                                     "locationDescriptionEn",
                                                                                     "locationDescriptionDe",
                                                                                     "locationDescriptionFr",
                                                                                     "locationDescriptionEs",
                                                                                     "locationDescriptionIt",
                                                                                     "locationDescriptionGlobal",
                                                                                     "locationDescriptionGlobalEn",
                                                                                     "locationDescriptionGlobalDe",
                                                                                     "locationDescriptionGlobalFr",
                                                                                     "locationDescriptionGlobalEs",
                                                                                     "locationDescriptionGlobalIt",
                                                                                     "bookingId",
                                                                                     "bookingPriceMin",
                                                                                     "bookingPriceMax",
                                                                                     "bookingUrl",
                                                                                     "bookingCurrency",
                                                                                     "bookingRating",
                                                                                     "bookingReviewsNumber",
                                                                                     "bookingReviewsScore",
                                                                                     "onlineCategoyIds",
                                                                                     "address",
                                                                                     "city",
                                                                                     "state",
                                                                                     "countryCode",
                                                                                     "priceLevel",
                                                                                     "twitter",
                                                                                     "facebook",
                                                                                     "gygId",
                                                                                     "reservations",
                                                                                     "creditCards",
                                                                                     "outdoorSeats",
                                                                                     "parking",
                                                                                     "streetParking",
                                                                                     "valetParking",
                                                                                     "wifi",
                                                                                     "music",
                                                                                     "coatcheck",
                                                                                     "restroom",
                                                                                     "wheelchairAccessible",
                                                                                     "wifiInfo",
                                                                                     "dataSourceMap");


    /**
     * Per-place user data sharing _id with places, through a deferred foreign key that cascades
     * when a place is updated or deleted. The timestamps are NOT NULL with defaults, while saved,
     * note, color, visitDate, imageId and messageId are all nullable.
     */
    private static final String CREATE_TABLE_USER_PLACES = "CREATE TABLE userplaces(_id INTEGER PRIMARY KEY,saved INTEGER,note TEXT,color INTEGER,visitDate INTEGER,imageId INTEGER,messageId INTEGER,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(_id) REFERENCES places(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED);";

    /**
     * Tracks note, color, visitDate, imageId and messageId. saved is not in the list, so an update
     * that changes only saved leaves modifyDate unchanged.
     */
    private static final String CREATE_TRIGGER_MODTIME_USER_PLACES = createModTimeTrigger("userplaces",
                                                                                          "note",
                                                                                          "color",
                                                                                          "visitDate",
                                                                                          "imageId",
                                                                                          "messageId");

    /**
     * hubId is UNIQUE. shownOnMap, showVisited and boundaryIdDirty default to 1, and
     * lastInteraction and listSort default to 0. boundaryId and boundaryIdDirty arrived with
     * upgrade block 23, so lists that existed before it read boundaryIdDirty 1 and boundaryId
     * NULL.
     */
    private static final String CREATE_TABLE_LISTS = "CREATE TABLE lists(_id INTEGER PRIMARY KEY,hubId INTEGER UNIQUE,type INTEGER NOT NULL DEFAULT 1,name TEXT NOT NULL,userId INTEGER,imageId INTEGER,color INTEGER,iconId INTEGER,shownOnMap INTEGER NOT NULL DEFAULT 1,showVisited INTEGER NOT NULL DEFAULT 1,lastInteraction INTEGER NOT NULL DEFAULT 0,listSort INTEGER NOT NULL DEFAULT 0,boundaryId INTEGER,boundaryIdDirty INTEGER NOT NULL DEFAULT 1,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0);";

    /**
     * Tracks the list's data and display columns and deleted. hubId, userId, boundaryId and
     * boundaryIdDirty are not tracked.
     */
    private static final String CREATE_TRIGGER_MODTIME_LISTS = createModTimeTrigger("lists",
                                                                                    "type",
                                                                                    "name",
                                                                                    "imageId",
                                                                                    "color",
                                                                                    "iconId",
                                                                                    "shownOnMap",
                                                                                    "showVisited",
                                                                                    "lastInteraction",
                                                                                    "listSort",
                                                                                    "deleted");

    /**
     * Links lists to places through listId and placeId, each a deferred, cascading foreign key, so
     * deleting a list or a place deletes its link rows. UNIQUE(listId,placeId) has no conflict
     * clause, so inserting a pair that already exists fails unless the statement itself names one,
     * such as INSERT OR REPLACE.
     */
    private static final String CREATE_TABLE_LIST_PLACES = "CREATE TABLE listplaces(_id INTEGER PRIMARY KEY,listId INTEGER NOT NULL,placeId INTEGER NOT NULL,userId INTEGER,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(listId) REFERENCES lists(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED FOREIGN KEY(placeId) REFERENCES places(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED UNIQUE(listId,placeId));";

    /**
     * Tracks listId, placeId and deleted.
     */
    private static final String CREATE_TRIGGER_MODTIME_LIST_PLACES = createModTimeTrigger("listplaces",
                                                                                          "listId",
                                                                                          "placeId",
                                                                                          "deleted");

    /**
     * The file is not opened here. SQLiteOpenHelper opens it, and runs onConfigure followed by
     * onCreate or onUpgrade, at the first getReadableDatabase or getWritableDatabase call.
     */
    public HubDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Drops all eleven tables and rebuilds the current schema with its seed rows through onCreate,
     * inside one transaction, so a failure leaves the previous tables in place. Each child table
     * is dropped before the table it references, for example listplaces before lists and places,
     * and userplaces before places. None of the DROP statements uses IF EXISTS, so every table
     * must exist when this is called.
     */
    void reset(SQLiteDatabase db) {
        // drop all tables and recreate the current schema
        db.beginTransaction();
        try {
            db.execSQL("drop table listplaces");
            db.execSQL("drop table lists");
            db.execSQL("drop table userplaces");
            db.execSQL("drop table places");
            db.execSQL("drop table usermessages");
            db.execSQL("drop table messages");
            db.execSQL("drop table usertags");
            db.execSQL("drop table tags");
            db.execSQL("drop table downsynctimestamps");
            db.execSQL("drop table properties");
            db.execSQL("drop table users");

            // Dropping a table also drops its trigger, so onCreate can create triggers with the
            // same names again.
            onCreate(db);
            // Reached only when every DROP and onCreate have finished. Any exception skips this
            // line, and endTransaction then rolls back everything done since beginTransaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        execPragma(db, "PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS + ";");
        // Needed by the mod-time triggers: each one updates a row of the table it watches, and
        // with recursive triggers on, that inner UPDATE could fire the same trigger again.
        execPragma(db, "PRAGMA recursive_triggers = OFF;");
        // Turns on enforcement of the REFERENCES clauses and their ON UPDATE and ON DELETE CASCADE
        // actions, which propagate changes from tags, messages, places and lists to the tables
        // that point at them.
        execPragma(db, "PRAGMA foreign_keys = ON;");
    }

    /** Runs a PRAGMA: rawQuery only prepares it, stepping its cursor runs it. */
    static void execPragma(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
        } finally {
            // Closing in finally releases the statement even when moveToFirst throws.
            cursor.close();
        }
    }

    /**
     * Runs only for a file with no stored version, inside the transaction SQLiteOpenHelper opens
     * around it. Each table comes before the tables that reference it: tags before usertags,
     * messages before usermessages, places before userplaces, and lists and places before
     * listplaces.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create tables
        db.execSQL(CREATE_TABLE_USERS);
        // Seeds the local user as row _id 0, with authenticated set to the ordinal of
        // AuthenticationStatus.ANONYMOUS. The stored number is a position in that enum, so
        // reordering its constants changes what existing rows mean. An INSERT does not fire the
        // BEFORE UPDATE trigger created next.
        db.execSQL("INSERT INTO users (_id,authenticated) VALUES (0," + HubUser.AuthenticationStatus.ANONYMOUS.ordinal() + ")");
        db.execSQL(CREATE_TRIGGER_MODTIME_USERS);
        db.execSQL(CREATE_TABLE_PROPERTIES);
        db.execSQL(CREATE_TRIGGER_MODTIME_PROPERTIES);
        db.execSQL(CREATE_TABLE_DOWNSYNC_TIMESTAMPS);
        db.execSQL(CREATE_TRIGGER_MODTIME_DOWNSYNC_TIMESTAMPS);
        db.execSQL(CREATE_TABLE_TAGS);
        db.execSQL(CREATE_TRIGGER_MODTIME_TAGS);
        // Seeds 21 tags of type 2 with fixed ids, names in five languages and order_index values 0
        // to 20. An apostrophe inside a name is doubled, as in l''histoire, because that is how a
        // single-quoted SQL literal escapes a quote. Upgrade blocks 5 and 14 use the same ids and
        // ordering.
        db.execSQL("" + "INSERT INTO tags (_id,type,name_en,name_de,name_es,name_fr,name_it,order_index"
                           + ") VALUES"
                           + " (246, 2, 'Food & Drink', 'Essen & Trinken', 'Gastronomía y copas', 'Restos, bistrots et marchés', 'Mangiare e bere', 0),"
                           + " (263, 2, 'Nightlife', 'Nachtleben', 'Vida nocturna', 'Vie nocturne', 'Vita notturna', 1),"
                           + " (21, 2, 'Shopping', 'Shopping', 'Compras', 'Shopping', 'Shopping', 2),"
                           + " (244, 2, 'Events & Activities', 'Events & Aktivitäten', 'Eventos y actividades', 'Activités et événements', 'Eventi e attività', 3),"
                           + " (262, 2, 'Art & Culture', 'Kunst & Kultur', 'Arte y cultura', 'Arts et culture', 'Arte e cultura', 4),"
                           + " (234, 2, 'Historical Architecture', 'Historische Architektur', 'Arquitectura clásica', 'Architecture historique', 'Architettura storica', 5),"
                           + " (235, 2, 'Modern Architecture', 'Moderne Architektur', 'Arquitectura moderna', 'Architecture moderne', 'Architettura moderna', 6),"
                           + " (239, 2, 'Hotels & Guesthouses', 'Hotels & Pensionen', 'Hoteles y pensiones', 'Hôtels et pensions de famille', 'Hotel e pensioni', 7),"
                           + " (241, 2, 'Hostels', 'Hostels', 'Albergues', 'Hébergement : foyers', 'Ostelli', 8),"
                           + " (373, 2, 'Budget Travel $', 'Budget Reisen $', 'Viaje económico $', 'Voyage sur un budget $', 'Viaggio economico $', 9),"
                           + " (374, 2, 'Luxury Travel $$$', 'Luxus Reisen $$$', 'Viaje exclusivo $$$', 'Voyage de luxe $$$', 'Viaggio di lusso $$$', 10),"
                           + " (255, 2, 'The Beauty of Nature', 'Naturschönheiten', 'Parajes naturales', 'La beauté de la nature', 'La bellezza della natura', 11),"
                           + " (253, 2, 'City & Urban Life', 'Stadtleben', 'Ciudad y vida urbana', 'Ville et vie citadine', 'Città e vita urbana', 12),"
                           + " (243, 2, 'Authentic Experience', 'Authentisch Reisen', 'Experiencia auténtica', 'Expérience authentique', 'Esperienza autentica', 13),"
                           + " (264, 2, 'Hidden Gems', 'Neues Entdecken', 'Tesoros ocultos', 'Joyaux cachés', 'Perle nascoste', 14),"
                           + " (245, 2, 'Road Trips', 'Road Trips', 'Viajes por carretera', 'Voyage par la route', 'Viaggi in auto', 15),"
                           + " (266, 2, 'Interested in History', 'Interessiert an Geschichte ', 'Amante de la historia', 'Attrait pour l''histoire', 'Interessato in storia', 16),"
                           + " (254, 2, 'Spots of Serenity', 'Orte der Ruhe', 'Oasis de tranquilidad', 'Lieux de sérénité', 'Posti tranquilli', 17),"
                           + " (267, 2, 'Sports', 'Sportlich Aktiv', 'Deporte', 'Sports', 'Sport', 18),"
                           + " (248, 2, 'Veggie & Vegan', 'Vegan & Vegetarisch', 'Cocina vegetariana', 'Cuisine végétarienne', 'Cibo vegetariano', 19),"
                           + " (259, 2, 'Family Friendly', 'Für die ganze Familie ', 'Vacaciones en familia', 'Ambiance familiale', 'Per famiglie', 20)");

        // Created after tags because its foreign key references tags._id.
        db.execSQL(CREATE_TABLE_USER_TAGS);
        db.execSQL(CREATE_TRIGGER_MODTIME_USER_TAGS);


        db.execSQL(CREATE_TABLE_MESSAGES);
        db.execSQL(CREATE_TRIGGER_MODTIME_MESSAGES);

        db.execSQL(CREATE_TABLE_USER_MESSAGES);
        db.execSQL(CREATE_TRIGGER_MODTIME_USER_MESSAGES);
        // Seeds message _id 0 of the Tutorial type with createDate, modifyDate and syncDate all
        // set to 0, overriding the millisecond defaults. Its type value is the token returned by
        // HubMessage.MessageType.Tutorial.getToken(), concatenated into the SQL text.
        db.execSQL("INSERT INTO messages (_id,type,title_en,createDate,modifyDate,syncDate) VALUES (0,"
                           + HubMessage.MessageType.Tutorial.getToken()
                           + ",\"Tutorial Story\""
                           + ",0,0,0)");
        // The matching usermessages row for message 0, also with zero timestamps. All other state
        // columns take their defaults: liked 0, deleted 0, and NULL opened_on and seen_on.
        db.execSQL("INSERT INTO usermessages (_id,createDate,modifyDate,syncDate) VALUES (0,0,0,0)");

        // places and its type index come before userplaces and listplaces, whose foreign keys
        // point at places._id.
        db.execSQL(CREATE_TABLE_PLACES);
        db.execSQL(CREATE_INDEX_PLACES_TYPE);
        db.execSQL(CREATE_TRIGGER_MODTIME_PLACES);

        db.execSQL(CREATE_TABLE_USER_PLACES);
        db.execSQL(CREATE_TRIGGER_MODTIME_USER_PLACES);

        // lists is created before listplaces, which references both lists._id and places._id.
        db.execSQL(CREATE_TABLE_LISTS);
        db.execSQL(CREATE_TRIGGER_MODTIME_LISTS);

        db.execSQL(CREATE_TABLE_LIST_PLACES);
        db.execSQL(CREATE_TRIGGER_MODTIME_LIST_PLACES);
    }

    /**
     * Runs inside the SQLiteOpenHelper transaction whenever the stored version is below
     * DATABASE_VERSION, so an exception from any block, including the foreign key check in block
     * 15, rolls back the whole call. A block runs when the stored version is below its number and
     * the target is at or above it. Blocks therefore apply in ascending order and stack: a file at
     * 20 opened with target 23 runs blocks 21, 22 and 23 only.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reads user_version from the file. This equals the oldVersion passed in, because the
        // helper writes the new version only after onUpgrade returns.
        int dbVersion = db.getVersion();

        // Adds the singular user table, which block 14 copies into users and then drops. IF NOT
        // EXISTS makes the statement do nothing when the table is already there.
        if (dbVersion < 2 && newVersion >= 2) {
            final String sql = "CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY,user_hub_id INTEGER,name TEXT,about TEXT,website TEXT,location TEXT,gender INTEGER,standardPicture INTEGER,picUrlPreview TEXT,picUrlLarge TEXT,authenticated INTEGER,meta TEXT,email TEXT,phone TEXT,noOfDevices INTEGER,self INTEGER,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,deleted INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
            db.execSQL(sql);
        }

        // feature holds key/value rows; block 14 folds it into properties, keeping only rows with
        // deleted=0.
        if (dbVersion < 3 && newVersion >= 3) {
            final String sql = "CREATE TABLE IF NOT EXISTS feature (_id INTEGER PRIMARY KEY,key TEXT NOT NULL,numberValue INTEGER,stringValue TEXT,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,deleted INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
            db.execSQL(sql);
        }

        // Adds modifyDate to both usage event tables and fills it from createDate, so existing
        // rows do not keep the column default of 0. Block 21 drops both tables.
        if (dbVersion < 4 && newVersion >= 4) {
            db.execSQL("ALTER TABLE userusageEvent ADD COLUMN modifyDate INTEGER NOT NULL DEFAULT 0");
            db.execSQL("UPDATE userusageEvent SET modifyDate=createDate");
            db.execSQL("ALTER TABLE userusageEventAttribute ADD COLUMN modifyDate INTEGER NOT NULL DEFAULT 0");
            db.execSQL("UPDATE userusageEventAttribute SET modifyDate=createDate");
        }

        // Creates the singular tag table and inserts the 21 interest tags, with local _id values 1
        // to 21 and the tag id in tag_id. Block 14 later copies tag_id into tags._id.
        if (dbVersion < 5 && newVersion >= 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tag (_id INTEGER PRIMARY KEY,tag_id INTEGER NOT NULL,type INTEGER NOT NULL,image_name TEXT,name_en TEXT NOT NULL,name_de TEXT,name_es TEXT,name_fr TEXT,name_it TEXT,selected INTEGER NO NULL,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,deleted INTEGER NOT NULL,syncDate INTEGER NOT NULL)");
            // A single value captured once, so every seeded row gets identical createDate,
            // modifyDate and syncDate in milliseconds.
            long now = System.currentTimeMillis();
            // Each row gives all 14 columns by position: local _id, tag_id, type 2, an image name
            // built from the tag id, five names, selected 0, createDate, modifyDate, deleted 0 and
            // syncDate.
            String sql = "INSERT INTO tag VALUES"
                    + "(1, 246, 2, 'ic_interest_246', 'Food & Drink', 'Essen & Trinken', 'Gastronomía y copas', 'Restos, bistrots et marchés', 'Mangiare e bere', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(2, 263, 2, 'ic_interest_263', 'Nightlife', 'Nachtleben', 'Vida nocturna', 'Vie nocturne', 'Vita notturna', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(3, 21, 2, 'ic_interest_21', 'Shopping', 'Shopping', 'Compras', 'Shopping', 'Shopping', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(4, 244, 2, 'ic_interest_244', 'Events & Activities', 'Events & Aktivitäten', 'Eventos y actividades', 'Activités et événements', 'Eventi e attività', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(5, 262, 2, 'ic_interest_262', 'Art & Culture', 'Kunst & Kultur', 'Arte y cultura', 'Arts et culture', 'Arte e cultura', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(6, 234, 2, 'ic_interest_234', 'Historical Architecture', 'Historische Architektur', 'Arquitectura clásica', 'Architecture historique', 'Architettura storica', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(7, 235, 2, 'ic_interest_235', 'Modern Architecture', 'Moderne Architektur', 'Arquitectura moderna', 'Architecture moderne', 'Architettura moderna', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(8, 239, 2, 'ic_interest_239', 'Hotels & Guesthouses', 'Hotels & Pensionen', 'Hoteles y pensiones', 'Hôtels et pensions de famille', 'Hotel e pensioni', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(9, 241, 2, 'ic_interest_241', 'Hostels', 'Hostels', 'Albergues', 'Hébergement : foyers', 'Ostelli', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(10, 373, 2, 'ic_interest_373', 'Budget Travel $', 'Budget Reisen $', 'Viaje económico $', 'Voyage sur un budget $', 'Viaggio economico $', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(11, 374, 2, 'ic_interest_374', 'Luxury Travel $$$', 'Luxus Reisen $$$', 'Viaje exclusivo $$$', 'Voyage de luxe $$$', 'Viaggio di lusso $$$', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(12, 255, 2, 'ic_interest_255', 'The Beauty of Nature', 'Naturschönheiten', 'Parajes naturales', 'La beauté de la nature', 'La bellezza della natura', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(13, 253, 2, 'ic_interest_253', 'City & Urban Life', 'Stadtleben', 'Ciudad y vida urbana', 'Ville et vie citadine', 'Città e vita urbana', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(14, 243, 2, 'ic_interest_243', 'Authentic Experience', 'Authentisch Reisen', 'Experiencia auténtica', 'Expérience authentique', 'Esperienza autentica', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(15, 264, 2, 'ic_interest_264', 'Hidden Gems', 'Neues Entdecken', 'Tesoros ocultos', 'Joyaux cachés', 'Perle nascoste', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(16, 245, 2, 'ic_interest_245', 'Road Trips', 'Road Trips', 'Viajes por carretera', 'Voyage par la route', 'Viaggi in auto', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(17, 266, 2, 'ic_interest_266', 'Interested in History', 'Interessiert an Geschichte ', 'Amante de la historia', 'Attrait pour l''histoire', 'Interessato in storia', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(18, 254, 2, 'ic_interest_254', 'Spots of Serenity', 'Orte der Ruhe', 'Oasis de tranquilidad', 'Lieux de sérénité', 'Posti tranquilli', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(19, 267, 2, 'ic_interest_267', 'Sports', 'Sportlich Aktiv', 'Deporte', 'Sports', 'Sport', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(20, 248, 2, 'ic_interest_248', 'Veggie & Vegan', 'Vegan & Vegetarisch', 'Cocina vegetariana', 'Cuisine végétarienne', 'Cibo vegetariano', 0," + now + "," + now + ", 0, " + now + "),"
                    + "(21, 259, 2, 'ic_interest_259', 'Family Friendly', 'Für die ganze Familie ', 'Vacaciones en familia', 'Ambiance familiale', 'Per famiglie', 0," + now + "," + now + ", 0, " + now + ")"
                    + ";";
            db.execSQL(sql);
        }

        // message keeps content and per-user state in one row keyed by a local _id, with
        // message_id and user_id as separate columns; timestamp keeps one row per table name.
        // Block 14 splits message into messages and usermessages and moves timestamp into
        // downsynctimestamps.
        if (dbVersion < 6 && newVersion >= 6) {
            String sql = "CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY,user_id INTEGER NOT NULL,message_id INTEGER NOT NULL,type INTEGER NOT NULL,title_en TEXT,title_de TEXT,title_fr TEXT,title_it TEXT,title_es TEXT,sub_title_en TEXT,sub_title_de TEXT,sub_title_fr TEXT,sub_title_it TEXT,sub_title_es TEXT,bg_color TEXT,bg_image_url TEXT,feedback_url_en TEXT,feedback_url_de TEXT,feedback_url_fr TEXT,feedback_url_it TEXT,feedback_url_es TEXT,badge_en TEXT,badge_de TEXT,badge_fr TEXT,badge_it TEXT,badge_es TEXT,url TEXT,liked INTEGER NOT NULL,opened INTEGER NOT NULL,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,deleted INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS timestamp (_id INTEGER PRIMARY KEY,table_name TEXT,timestamp INTEGER NOT NULL,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,deleted INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
            db.execSQL(sql);
        }

        // Adds targeting and state columns to message. mapObject is rebuilt rather than altered
        // because its columns change: poiId becomes uniqueId, addressId and wikiId are kept as
        // addressId_deprecated and wikiId_deprecated, and mabObjType is derived from the data.
        if (dbVersion < 7 && newVersion >= 7) {
            db.execSQL("ALTER TABLE message ADD COLUMN tag_ids TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN unique_ids TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN trigger_id INTEGER");
            db.execSQL("ALTER TABLE message ADD COLUMN seen_on INTEGER");
            db.execSQL("ALTER TABLE message ADD COLUMN opened_on INTEGER");

            // DEFAULT -1 fills every existing tag row with -1, the same default usertags later
            // uses for update_source.
            db.execSQL("ALTER TABLE tag ADD COLUMN update_source INTEGER DEFAULT -1");

            // Renaming first keeps the old rows readable under a new name for the copy below, so
            // the new table can take the original name.
            db.execSQL("ALTER TABLE mapObject RENAME TO mapObject_TMP");
            String sql = "CREATE TABLE IF NOT EXISTS mapObject (_id INTEGER PRIMARY KEY,hubId INTEGER,uniqueId INTEGER,addressId_deprecated INTEGER,wikiId_deprecated INTEGER, privateAuthorId INTEGER,modelVersion INTEGER,name TEXT,latitude REAL,longitude REAL,mabObjType INTEGER,categoryId INTEGER,nameEn TEXT,nameDe TEXT,nameFr TEXT,nameEs TEXT,nameIt TEXT,phone TEXT,website TEXT, openingHours TEXT,street TEXT,score REAL,wikiScore REAL,locationDescription TEXT, locationDescriptionEn TEXT,locationDescriptionDe TEXT,locationDescriptionFr TEXT,locationDescriptionEs TEXT,locationDescriptionIt TEXT, locationDescriptionGlobal TEXT, locationDescriptionGlobalEn TEXT,locationDescriptionGlobalDe TEXT,locationDescriptionGlobalFr TEXT,locationDescriptionGlobalEs TEXT,locationDescriptionGlobalIt TEXT, bookingId INTEGER,bookingPriceMin REAL,bookingPriceMax REAL,bookingUrl TEXT,bookingCurrency TEXT,bookingRating REAL,bookingReviewsNumber INTEGER,bookingReviewsScore REAL,saved INTEGER,deleted INTEGER NOT NULL,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
            db.execSQL(sql);

            // mabObjType is derived from poiId: a row with poiId 42 gets 0, and a row with poiId 0
            // gets 3. A NULL poiId makes the comparison NULL, so its CASE also falls through to 3.
            // Columns not listed here start as NULL in the new table.
            sql = "INSERT INTO mapObject (_id,hubId,uniqueId,addressId_deprecated,wikiId_deprecated,name,latitude,longitude,mabObjType,saved,deleted,createDate,modifyDate,syncDate) SELECT _id,hubId,poiId,addressId,wikiId,name,latitude,longitude,CASE WHEN poiId <> 0 THEN 0 ELSE 3 END,saved,deleted,createDate,modifyDate,syncDate FROM mapObject_TMP";
            db.execSQL(sql);

            // The temporary copy and the mapObjectLabel table are dropped only after the INSERT
            // has read every row.
            sql = "DROP TABLE IF EXISTS mapObject_TMP";
            db.execSQL(sql);
            sql = "DROP TABLE IF EXISTS mapObjectLabel";
            db.execSQL(sql);

            db.execSQL("ALTER TABLE message ADD COLUMN text_en TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN text_de TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN text_fr TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN text_it TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN text_es TEXT");
        }

        // Multiplies syncDate and opened_on by 1000, and the order of the two message updates
        // matters. The first scales every opened_on below 2147483647 and skips rows holding
        // exactly 2147483647; the second then sets those rows to seen_on, unscaled. In the reverse
        // order, the copied seen_on values would be scaled as well. Both updates set modifyDate to
        // the same captured time.
        if (dbVersion < 8 && newVersion >= 8) {
            long now = System.currentTimeMillis();
            db.execSQL("UPDATE userusageEvent SET syncDate=syncDate*1000");
            db.execSQL("UPDATE userusageEventAttribute SET syncDate=syncDate*1000");
            db.execSQL("UPDATE message SET opened_on=opened_on*1000, modifyDate=" + now + " WHERE opened_on<2147483647");
            db.execSQL("UPDATE message SET opened_on=seen_on, modifyDate=" + now + " WHERE opened_on=2147483647");
        }

        if (dbVersion < 9 && newVersion >= 9) {
            db.execSQL("ALTER TABLE user ADD COLUMN userAdId TEXT");
        }

        // Adds the extra place columns one statement at a time, because SQLite's ALTER TABLE ADD
        // COLUMN takes a single column. Every new column reads NULL on existing rows.
        if (dbVersion < 10 && newVersion >= 10) {
            db.execSQL("ALTER TABLE mapObject ADD COLUMN note TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN onlineCategoyIds TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN address TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN city TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN state TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN countryCode TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN priceLevel INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN twitter TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN facebook TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN gygId TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN reservations INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN creditCards INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN outdoorSeats INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN parking INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN streetParking INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN valetParking INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN wifi INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN music INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN coatcheck INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN restroom INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN wheelchairAccessible INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN wifiInfo INTEGER");
        }

        // Adds the five location description columns to message; they start as NULL on existing
        // rows.
        if (dbVersion < 11 && newVersion >= 11) {
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionEn TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionDe TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionFr TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionEs TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionIt TEXT");
        }

        if (dbVersion < 12 && newVersion >= 12) {
            db.execSQL("ALTER TABLE mapObject ADD COLUMN dataSourceMap INTEGER");
        }

        if (dbVersion < 13 && newVersion >= 13) {
            db.execSQL("ALTER TABLE user ADD COLUMN timezone INTEGER");
        }

        // Moves each singular table into its plural successor: create the new table, copy the
        // rows, then drop the old table. The new tables get millisecond DEFAULTs for createDate
        // and modifyDate. No mod-time triggers exist yet; block 16 adds them.
        if (dbVersion < 14 && newVersion >= 14) {
            // users
            db.execSQL("CREATE TABLE users(_id INTEGER PRIMARY KEY,hub_id INTEGER,name TEXT,about TEXT,website TEXT,location TEXT,gender INTEGER,standardPicture INTEGER,picUrlPreview TEXT,picUrlLarge TEXT,authenticated INTEGER,meta TEXT,email TEXT,phone TEXT,noOfDevices INTEGER,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0)");
            // user_hub_id becomes hub_id, and _id values are kept unchanged.
            db.execSQL("insert into users(_id,hub_id,name,about,website,location,gender,standardPicture,picUrlPreview,picUrlLarge,authenticated,meta,email,phone,noOfDevices,deleted,createDate,modifyDate,syncDate) select _id,user_hub_id,name,about,website,location,gender,standardPicture,picUrlPreview,picUrlLarge,authenticated,meta,email,phone,noOfDevices,deleted,createDate,modifyDate,syncDate from user");
            // The row flagged self=1, the first one found because of LIMIT 1, is re-keyed to _id
            // 0, the id onCreate gives the local user. The subquery reads the old user table,
            // which is why the drop comes after this statement.
            db.execSQL("update users set _id=0 where _id in (select _id from user where self=1 limit 1)");
            db.execSQL("drop table user");
            // properties
            db.execSQL("CREATE TABLE properties(_id INTEGER PRIMARY KEY,key TEXT NOT NULL,numberValue INTEGER,stringValue TEXT,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0)");
            // Only rows not flagged deleted are carried over, and _id is assigned afresh because
            // it is not in the column list.
            db.execSQL("insert into properties(key,numberValue,stringValue,createDate,modifyDate,syncDate) select key,numberValue,stringValue,createDate,modifyDate,syncDate from feature where deleted=0");
            db.execSQL("drop table feature");
            // downsynctimestamps
            db.execSQL("CREATE TABLE downsynctimestamps(_id INTEGER PRIMARY KEY,table_name TEXT NOT NULL,timestamp INTEGER NOT NULL,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0)");
            // Renames the keys tag_all to tags and message to messages, multiplies timestamp by
            // 1000, and starts syncDate at 0. LIMIT 1 carries at most one row per name, even when
            // the old table held several.
            db.execSQL("insert into downsynctimestamps(table_name,timestamp,createDate,modifyDate,syncDate) select \"tags\",timestamp*1000,createDate,modifyDate,0 from timestamp where table_name=\"tag_all\" limit 1");
            db.execSQL("insert into downsynctimestamps(table_name,timestamp,createDate,modifyDate,syncDate) select \"messages\",timestamp*1000,createDate,modifyDate,0 from timestamp where table_name=\"message\" limit 1");
            db.execSQL("drop table timestamp");
            // tags
            db.execSQL("CREATE TABLE tags(_id INTEGER PRIMARY KEY,type INTEGER NOT NULL,name_en TEXT NOT NULL,name_de TEXT,name_fr TEXT,name_es TEXT,name_it TEXT,order_index INTEGER,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0)");
            // tag_id becomes _id, and INSERT OR IGNORE keeps the first row for each tag_id while
            // skipping later rows that would break the primary key. image_name and selected are
            // not copied here; selection moves to usertags below.
            db.execSQL("insert or ignore into tags(_id,type,name_en,name_de,name_fr,name_es,name_it,createDate,modifyDate,syncDate) select tag_id,type,name_en,name_de,name_fr,name_es,name_it,createDate,modifyDate,syncDate from tag");
            // Restores order_index for the 21 seeded ids, with the same values onCreate uses. Tags
            // with any other id keep NULL.
            db.execSQL("update tags set order_index= 0 where _id=246");
            db.execSQL("update tags set order_index= 1 where _id=263");
            db.execSQL("update tags set order_index= 2 where _id= 21");
            db.execSQL("update tags set order_index= 3 where _id=244");
            db.execSQL("update tags set order_index= 4 where _id=262");
            db.execSQL("update tags set order_index= 5 where _id=234");
            db.execSQL("update tags set order_index= 6 where _id=235");
            db.execSQL("update tags set order_index= 7 where _id=239");
            db.execSQL("update tags set order_index= 8 where _id=241");
            db.execSQL("update tags set order_index= 9 where _id=373");
            db.execSQL("update tags set order_index=10 where _id=374");
            db.execSQL("update tags set order_index=11 where _id=255");
            db.execSQL("update tags set order_index=12 where _id=253");
            db.execSQL("update tags set order_index=13 where _id=243");
            db.execSQL("update tags set order_index=14 where _id=264");
            db.execSQL("update tags set order_index=15 where _id=245");
            db.execSQL("update tags set order_index=16 where _id=266");
            db.execSQL("update tags set order_index=17 where _id=254");
            db.execSQL("update tags set order_index=18 where _id=267");
            db.execSQL("update tags set order_index=19 where _id=248");
            db.execSQL("update tags set order_index=20 where _id=259");
            // usertags
            db.execSQL("CREATE TABLE usertags(_id INTEGER PRIMARY KEY,update_source INTEGER NOT NULL DEFAULT -1,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(_id) REFERENCES tags(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)");
            // Only tags with selected=1 become usertags rows, keyed by tag id, so a row in
            // usertags stands for selected=1 in the old table. OR IGNORE drops repeated tag ids.
            db.execSQL("insert or ignore into usertags(_id,update_source,createDate,modifyDate,syncDate) select tag_id,update_source,createDate,modifyDate,syncDate from tag where selected=1");
            db.execSQL("drop table tag");
            // messages
            db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY,type INTEGER NOT NULL,title_en TEXT,title_de TEXT,title_fr TEXT,title_it TEXT,title_es TEXT,sub_title_en TEXT,sub_title_de TEXT,sub_title_fr TEXT,sub_title_it TEXT,sub_title_es TEXT,bg_color TEXT,bg_image_url TEXT,feedback_url_en TEXT,feedback_url_de TEXT,feedback_url_fr TEXT,feedback_url_it TEXT,feedback_url_es TEXT,badge_en TEXT,badge_de TEXT,badge_fr TEXT,badge_it TEXT,badge_es TEXT,text_en TEXT,text_de TEXT,text_fr TEXT,text_it TEXT,text_es TEXT,url TEXT,tag_ids TEXT,unique_ids TEXT,locationDescriptionEn TEXT, locationDescriptionDe TEXT, locationDescriptionFr TEXT, locationDescriptionEs TEXT, locationDescriptionIt TEXT, createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0)");
            // message_id becomes _id, and only the content columns are copied; the local _id and
            // user_id are left behind. OR IGNORE keeps the first row for each message_id.
            db.execSQL("insert or ignore into messages(_id,type,title_en,title_de,title_fr,title_es,title_it,sub_title_en,sub_title_de,sub_title_fr,sub_title_es,sub_title_it,bg_color,bg_image_url,feedback_url_en,feedback_url_de,feedback_url_fr,feedback_url_es,feedback_url_it,badge_en,badge_de,badge_fr,badge_es,badge_it,text_en,text_de,text_fr,text_es,text_it,url,tag_ids,unique_ids,locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt,createDate,modifyDate,syncDate) select message_id,type,title_en,title_de,title_fr,title_es,title_it,sub_title_en,sub_title_de,sub_title_fr,sub_title_es,sub_title_it,bg_color,bg_image_url,feedback_url_en,feedback_url_de,feedback_url_fr,feedback_url_es,feedback_url_it,badge_en,badge_de,badge_fr,badge_es,badge_it,text_en,text_de,text_fr,text_es,text_it,url,tag_ids,unique_ids,locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt,createDate,modifyDate,syncDate from message");
            // user messages
            db.execSQL("CREATE TABLE usermessages(_id INTEGER PRIMARY KEY,trigger_id INTEGER,liked INTEGER NOT NULL DEFAULT 0,opened_on INTEGER,seen_on INTEGER,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(_id) REFERENCES messages(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)");
            // The state columns of the same rows go to usermessages under the same message_id,
            // with the same first-row-wins rule.
            db.execSQL("insert or ignore into usermessages(_id,trigger_id,liked,opened_on,seen_on,deleted,createDate,modifyDate,syncDate) select message_id, trigger_id, liked, opened_on, seen_on, deleted, createDate, modifyDate, syncDate from message");
            db.execSQL("drop table message");
            // tutorial message
            db.execSQL("INSERT INTO messages (_id,type,title_en,createDate,modifyDate,syncDate) VALUES (0,"
                               + HubMessage.MessageType.Tutorial.getToken()
                               + ",\"Tutorial Story\""
                               + ",0,0,0)");
            db.execSQL("INSERT INTO usermessages (_id,createDate,modifyDate,syncDate) VALUES (0,0,0,0)");
            // places
            db.execSQL("CREATE TABLE places(_id INTEGER PRIMARY KEY,hubId INTEGER,uniqueId INTEGER, privateAuthorId INTEGER, type INTEGER NOT NULL DEFAULT 3,modelVersion INTEGER, name TEXT NOT NULL,latitude REAL NOT NULL,longitude REAL NOT NULL,offlineCategoryId INTEGER,nameEn TEXT,nameDe TEXT,nameFr TEXT, nameEs TEXT, nameIt TEXT, phone TEXT, website TEXT, openingHours TEXT, street TEXT, score REAL, wikiScore REAL, locationDescription TEXT, locationDescriptionEn TEXT, locationDescriptionDe TEXT, locationDescriptionFr TEXT, locationDescriptionEs TEXT, locationDescriptionIt TEXT, locationDescriptionGlobal TEXT, locationDescriptionGlobalEn TEXT, locationDescriptionGlobalDe TEXT, locationDescriptionGlobalFr TEXT, locationDescriptionGlobalEs TEXT, locationDescriptionGlobalIt TEXT, bookingId INTEGER, bookingPriceMin REAL, bookingPriceMax REAL, bookingUrl TEXT, bookingCurrency TEXT, bookingRating REAL, bookingReviewsNumber INTEGER, bookingReviewsScore REAL, onlineCategoyIds TEXT, address TEXT, city TEXT, state TEXT, countryCode TEXT, priceLevel INTEGER, twitter TEXT, facebook TEXT, gygId TEXT, reservations INTEGER, creditCards INTEGER, outdoorSeats INTEGER, parking INTEGER, streetParking INTEGER, valetParking INTEGER, wifi INTEGER, music INTEGER, coatcheck INTEGER, restroom INTEGER, wheelchairAccessible INTEGER, wifiInfo INTEGER, dataSourceMap INTEGER, createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("insert into places(_id,hubId,uniqueId,privateAuthorId,type,modelVersion,name,latitude,longitude,offlineCategoryId,nameEn,nameDe,nameFr,nameEs,nameIt,phone,website,openingHours,street,score,wikiScore,locationDescription,locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt,locationDescriptionGlobal,locationDescriptionGlobalEn,locationDescriptionGlobalDe,locationDescriptionGlobalFr,locationDescriptionGlobalEs,locationDescriptionGlobalIt,bookingId,bookingPriceMin,bookingPriceMax,bookingUrl,bookingCurrency,bookingRating,bookingReviewsNumber,bookingReviewsScore,onlineCategoyIds,address,city,state,countryCode,priceLevel,twitter,facebook,gygId,reservations,creditCards,outdoorSeats,parking,streetParking,valetParking,wifi,music,coatcheck,restroom,wheelchairAccessible,wifiInfo,dataSourceMap,createDate,modifyDate,syncDate) select _id,hubId,uniqueId,privateAuthorId,mabObjType,modelVersion,name,latitude,longitude,categoryId,nameEn,nameDe,nameFr,nameEs,nameIt,phone,website,openingHours,street,score,wikiScore,locationDescription,locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt,locationDescriptionGlobal,locationDescriptionGlobalEn,locationDescriptionGlobalDe,locationDescriptionGlobalFr,locationDescriptionGlobalEs,locationDescriptionGlobalIt,bookingId,bookingPriceMin,bookingPriceMax,bookingUrl,bookingCurrency,bookingRating,bookingReviewsNumber,bookingReviewsScore,onlineCategoyIds,address,city,state,countryCode,priceLevel,twitter,facebook,gygId,reservations,creditCards,outdoorSeats,parking,streetParking,valetParking,wifi,music,coatcheck,restroom,wheelchairAccessible,wifiInfo,dataSourceMap,createDate,modifyDate,syncDate from mapObject");
            // user places
            db.execSQL("CREATE TABLE userplaces(_id INTEGER PRIMARY KEY,saved INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(_id) REFERENCES places(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)");
            // A place gets a userplaces row only when saved is not NULL, and a userplaceattributes
            // row only when note is not NULL. Block 15 merges the two tables back into one.
            db.execSQL("insert into userplaces(_id,saved,createDate,modifyDate,syncDate) select _id,saved,createDate,modifyDate,syncDate from mapObject where saved is not null");
            db.execSQL("CREATE TABLE userplaceattributes(_id INTEGER PRIMARY KEY,note TEXT,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(_id) REFERENCES places(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)");
            db.execSQL("insert into userplaceattributes(_id,note,createDate,modifyDate,syncDate) select _id,note,createDate,modifyDate,syncDate from mapObject where note is not null");
            // Dropped last because places, userplaces and userplaceattributes are all copied from
            // it.
            db.execSQL("drop table mapObject");
        }


        // Removes duplicate places by hubId and uniqueId, merges userplaces with
        // userplaceattributes, and moves user data from removed duplicates onto the kept row. It
        // then adds lists and listplaces and checks every foreign key, throwing if any reference
        // is left unresolved. The numbered Logger.v calls trace each stage at verbose level.
        if (dbVersion < 15 && newVersion >= 15) {
            // Issued before any table is renamed or rebuilt; step 10 issues the matching ON after
            // the foreign key check passes.
            db.execSQL("PRAGMA foreign_keys=OFF;");
            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "1. Disable foreign key handling");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2. Migrate places");
            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.1 rename places to places_old");
            // The old rows stay available as places_old for the copy and the duplicate search;
            // step 8 drops that table.
            db.execSQL("ALTER TABLE places RENAME TO places_old;");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.2 create places with latest create query");
            // hubId and uniqueId are UNIQUE ON CONFLICT REPLACE in this version of the table;
            // block 17 rebuilds places with plain UNIQUE.
            db.execSQL("CREATE TABLE places(_id INTEGER PRIMARY KEY,hubId INTEGER UNIQUE ON CONFLICT REPLACE,uniqueId INTEGER UNIQUE ON CONFLICT REPLACE,privateAuthorId INTEGER, type INTEGER NOT NULL DEFAULT 3,modelVersion INTEGER, name TEXT NOT NULL,latitude REAL NOT NULL,longitude REAL NOT NULL,offlineCategoryId INTEGER,nameEn TEXT,nameDe TEXT,nameFr TEXT, nameEs TEXT, nameIt TEXT, phone TEXT, website TEXT, openingHours TEXT, street TEXT, score REAL, wikiScore REAL, locationDescription TEXT, locationDescriptionEn TEXT, locationDescriptionDe TEXT, locationDescriptionFr TEXT, locationDescriptionEs TEXT, locationDescriptionIt TEXT, locationDescriptionGlobal TEXT, locationDescriptionGlobalEn TEXT, locationDescriptionGlobalDe TEXT, locationDescriptionGlobalFr TEXT, locationDescriptionGlobalEs TEXT, locationDescriptionGlobalIt TEXT, bookingId INTEGER, bookingPriceMin REAL, bookingPriceMax REAL, bookingUrl TEXT, bookingCurrency TEXT, bookingRating REAL, bookingReviewsNumber INTEGER, bookingReviewsScore REAL, onlineCategoyIds TEXT, address TEXT, city TEXT, state TEXT, countryCode TEXT, priceLevel INTEGER, twitter TEXT, facebook TEXT, gygId TEXT, reservations INTEGER, creditCards INTEGER, outdoorSeats INTEGER, parking INTEGER, streetParking INTEGER, valetParking INTEGER, wifi INTEGER, music INTEGER, coatcheck INTEGER, restroom INTEGER, wheelchairAccessible INTEGER, wifiInfo INTEGER, dataSourceMap INTEGER, createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0);");
            db.execSQL(CREATE_INDEX_PLACES_TYPE);

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.3 copy over all rows that don't conflict the new unique clauses on hubId and uniqueId");
            // Zero ids become NULL first. UNIQUE allows many rows to share NULL, but many rows
            // holding 0 would all collide, and only one of them would survive the copy.
            db.execSQL("UPDATE places_old SET hubId=null WHERE hubId=0;");
            db.execSQL("UPDATE places_old SET uniqueId=null WHERE uniqueId=0;");
            // INSERT OR IGNORE overrides the columns' ON CONFLICT REPLACE for this statement, and
            // ORDER BY _id ASC makes the lowest _id win. Example: old rows 5 and 9 share hubId 77,
            // so row 5 is copied and row 9 is skipped. The query below finds exactly the skipped
            // rows.
            db.execSQL("INSERT OR IGNORE INTO places SELECT * FROM places_old ORDER BY places_old._id ASC;");

            // Maps each skipped old _id to the kept place _id it matched, or to null when
            // candidates existed but none matched. LongSparseArray keeps its keys sorted, so step
            // 4 visits the skipped ids in ascending order.
            LongSparseArray<Long> duplicates = new LongSparseArray<>();
            Cursor cursor = null;
            Cursor cursor2 = null;
            try {
                String[] projectionIn = new String[]{
                        "places_old._id",
                        "places_old.hubId",
                        "places_old.uniqueId",
                        "places_old.name",
                        "places_old.latitude",
                        "places_old.longitude"
                };
                // Selects the old rows whose _id is not in the new table, which after the copy
                // above are the rows a unique id collision skipped.
                cursor = db.query("places_old", projectionIn, "places_old._id NOT IN (SELECT places._id FROM places)", null, null, null, null);
                // A null or empty cursor means every old row was copied, so duplicates stays empty
                // and step 4 has nothing to do.
                if (cursor == null || !cursor.moveToFirst()) {
                    Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.4 there were no rows that were not copied from places_old");
                } else {
                    Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.4 for each row that was not copied from places_old");
                    while (!cursor.isAfterLast()) {
                        if (!cursor.isNull(0)) {
                            long dupId = cursor.getLong(0);
                            Long dupHubId = cursor.isNull(1) ? null : cursor.getLong(1);
                            Long dupUniqueId = cursor.isNull(2) ? null : cursor.getLong(2);
                            String dupName = cursor.isNull(3) ? null : cursor.getString(3);
                            Double dupLat = cursor.isNull(4) ? null : cursor.getDouble(4);
                            Double dupLng = cursor.isNull(5) ? null : cursor.getDouble(5);

                            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.4.1 search for rows in places that match by hubId OR uniqueId to get candidates (dupl_id=" + dupId + ")");
                            StringBuilder clause = new StringBuilder("");
                            ArrayList<String> clauseParams = new ArrayList<>();
                            // Builds 'places.uniqueId=? or places.hubId=?' from whichever ids are
                            // not NULL, adding the bind arguments in the same order as the
                            // placeholders.
                            if (dupUniqueId != null) {
                                clause.append("places.uniqueId=?");
                                clauseParams.add(Long.toString(dupUniqueId));
                            }
                            if (dupHubId != null) {
                                if (clause.length() > 0) {
                                    clause.append(" or ");
                                }
                                clause.append("places.hubId=?");
                                clauseParams.add(Long.toString(dupHubId));
                            }
                            String selection = clause.toString();
                            String[] selectionArgs = clauseParams.toArray(new String[0]);
                            String[] projection = new String[]{
                                    "places._id",
                                    "places.name",
                                    "places.latitude",
                                    "places.longitude"
                            };
                            cursor2 = db.query("places", projection, selection, selectionArgs, null, null, null);
                            // Candidates are places already in the new table that share the
                            // skipped row's uniqueId or hubId, and they are checked in cursor
                            // order.
                            if (cursor2 != null && cursor2.moveToFirst()) {
                                boolean isMatch = false;
                                while (!cursor2.isAfterLast()) {
                                    if (!cursor2.isNull(0)) {
                                        long id = cursor2.getLong(0);
                                        Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.4.2 for each candidate (dupl_id=" + dupId + ") (id=" + id + ")");

                                        String name = cursor2.isNull(1) ? null : cursor2.getString(1);
                                        Double lat = cursor2.isNull(2) ? null : cursor2.getDouble(2);
                                        Double lng = cursor2.isNull(3) ? null : cursor2.getDouble(3);

                                        Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.4.2.1. check the name/lat/lng columns. (dupl_id=" + dupId + ") (id=" + id + ")");
                                        // A candidate matches when the names are equal ignoring
                                        // case, or both NULL, and latitude and longitude each
                                        // differ by less than 0.1, or are both NULL. Example:
                                        // 'Cafe' at 48.10, 11.50 matches 'cafe' at 48.15, 11.52,
                                        // with differences 0.05 and 0.02, but not 'cafe' at 48.25,
                                        // where the difference is 0.15. The first match is
                                        // recorded and ends the scan.
                                        if ((name == null && dupName == null || name != null && name.equalsIgnoreCase(dupName))
                                                && (lat == null && dupLat == null || (lat != null && dupLat != null && Math.abs(lat - dupLat) < 0.1))
                                                && (lng == null && dupLng == null || (lng != null && dupLng != null && Math.abs(lng - dupLng) < 0.1))) {
                                            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.4.2.1. found a match. (dupl_id=" + dupId + ") (id=" + id + ")");
                                            duplicates.put(dupId, id);
                                            isMatch = true;
                                            break;
                                        } else {
                                            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.4.2.1. doesn't match. (dupl_id=" + dupId + ") (id=" + id + ")");
                                        }
                                    }
                                    cursor2.moveToNext();
                                }
                                Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.4.3. if there was no match. (dupl_id=" + dupId + ")");
                                // Candidates existed but none matched, so the id is stored with a
                                // null target and step 4 deletes its userplaces row; the unmatched
                                // place is also reported through TrackingManager. When no
                                // candidate was found at all, the id is not stored anywhere.
                                if (!isMatch) {
                                    Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "2.4.3.1. remember the id of the non-matching place with a null-match id (dupl_id=" + dupId + ")");
                                    duplicates.put(dupId, null);

                                    TrackingManager.getInstance().logException(new SQLiteException("Could not migrate stored Place! dupl_id=" + dupId + ", dupl_hubId=" + dupHubId + ", dupl_uniqueId=" + dupUniqueId + ", dupl_name=" + dupName + ", dupl_lat=" + dupLat + ", dupl_lng=" + dupLng));
                                }
                            }
                        }

                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (cursor2 != null) {
                    cursor2.close();
                }
            }

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "3.1. rename userplaces to userplaces_old");
            // Renamed so the new userplaces, built from the current CREATE_TABLE_USER_PLACES with
            // saved, note and the later columns, can take the name.
            db.execSQL("ALTER TABLE userplaces RENAME TO userplaces_old;");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "3.2. create userplaces with latest create table + the removed \"saved\" column!");
            db.execSQL(CREATE_TABLE_USER_PLACES);

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "3.3. fill userplaces from a full outer join of userplaces_old and userplaceattributes");
            // Emulates a full outer join of userplaces_old and userplaceattributes as the UNION
            // ALL of two left joins, one from each side, so a place present in either table yields
            // a row. createDate and syncDate take the smaller of the two sides, or the side that
            // exists: MIN(COALESCE(100,80), COALESCE(80,100)) = 80, and with the first side NULL,
            // MIN(80,80) = 80. Rows present in both tables come out twice with equal values;
            // DISTINCT and INSERT OR REPLACE on _id collapse them.
            String userplaceSync = "INSERT OR REPLACE INTO userplaces(    _id,    saved,    note,    createDate,    modifyDate,    syncDate)"
                    + "    SELECT DISTINCT"
                    + "        _id,"
                    + "        saved,"
                    + "        note,"
                    + "        MIN(COALESCE(userplaces_createDate,userplaceattributes_createDate), COALESCE(userplaceattributes_createDate,userplaces_createDate)) AS createDate,"
                    + "        (strftime('%s','now') || substr(strftime('%f','now'),4)) AS modifyDate,"
                    + "        MIN(COALESCE(userplaces_syncDate,userplaceattributes_syncDate), COALESCE(userplaceattributes_syncDate,userplaces_syncDate)) AS syncDate"
                    + "    FROM ("
                    + "        SELECT"
                    + "            userplaces_old._id AS _id,"
                    + "            userplaces_old.saved AS saved,"
                    + "            userplaceattributes.note AS note,"
                    + "            userplaces_old.createDate AS userplaces_createDate,"
                    + "            userplaceattributes.createDate AS userplaceattributes_createDate,"
                    + "            userplaces_old.syncDate AS userplaces_syncDate,"
                    + "            userplaceattributes.syncDate AS userplaceattributes_syncDate"
                    + "        FROM"
                    + "            userplaces_old LEFT JOIN userplaceattributes ON userplaces_old._id=userplaceattributes._id"
                    + "        UNION ALL"
                    + "        SELECT"
                    + "            userplaceattributes._id AS _id,"
                    + "            userplaces_old.saved AS saved,"
                    + "            userplaceattributes.note AS note,"
                    + "            userplaces_old.createDate AS userplaces_createDate,"
                    + "            userplaceattributes.createDate AS userplaceattributes_createDate,"
                    + "            userplaces_old.syncDate AS userplaces_syncDate,"
                    + "            userplaceattributes.syncDate AS userplaceattributes_syncDate"
                    + "        FROM"
                    + "            userplaceattributes LEFT JOIN userplaces_old ON userplaceattributes._id=userplaces_old._id"
                    + "    ) ORDER BY _id;";
            db.execSQL(userplaceSync);

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "4. for each match from step 2.3.2.1 (removedId->Id pair)");
            // Moves user data from each skipped duplicate, shown here for the pair 9→5. With no
            // userplaces row for 9, nothing happens. If the target is null, row 9 is deleted. If
            // rows exist for both 9 and 5, they are merged into 5 and row 9 is deleted. If only
            // row 9 exists, its _id becomes 5.
            for (int i = 0; i < duplicates.size(); i++) {
                long dupId = duplicates.keyAt(i);
                Long id = duplicates.valueAt(i);
                Cursor cursor3 = null;
                Cursor cursor4 = null;
                try {
                    Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "4.1. if there is a row for the removedId in userplaces (dupl_id=" + dupId + ") (id=" + id + ")");
                    String[] projection = new String[]{"_id"};
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{Long.toString(dupId)};
                    cursor3 = db.query("userplaces", projection, selection, selectionArgs, null, null, null);
                    if (cursor3 != null && cursor3.moveToFirst()) {
                        Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "4.1.1. if the Id is null (dupl_id=" + dupId + ") (id=" + id + ")");
                        if (id == null) {
                            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "4.1.1.1. remove any row with removedId from userplaces (dupl_id=" + dupId + ") (id=" + id + ")");
                            db.execSQL("DELETE FROM userplaces WHERE _id=" + dupId);
                        } else {
                            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "4.1.2. else (if the Id was not null) (dupl_id=" + dupId + ") (id=" + id + ")");

                            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "if there is a row for the new id in userplaces (dupl_id=" + dupId + ") (id=" + id + ")");
                            projection = new String[]{"_id"};
                            selection = "_id=?";
                            selectionArgs = new String[]{Long.toString(id)};
                            cursor4 = db.query("userplaces", projection, selection, selectionArgs, null, null, null);
                            if (cursor4 != null && cursor4.moveToFirst()) {
                                Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "4.1.2.1.1. update the row (dupl_id=" + dupId + ") (id=" + id + ")");
                                // there is an object in userplaces for this id AND for the removed id
                                StringBuilder update = new StringBuilder();
                                update.append("UPDATE userplaces SET");
                                // Merges into the kept row. saved becomes the larger of the two
                                // values, counting NULL as 0, so a 1 on either side gives 1. note
                                // comes from the duplicate when it has one; otherwise the kept
                                // note stays. The subqueries read row dupId, which is why its
                                // delete comes after this update.
                                update.append(" saved = ").append("MAX((SELECT COALESCE(saved,0) FROM userplaces WHERE _id=" + dupId + "), ").append("COALESCE(saved,0))");
                                update.append(", note = ").append("COALESCE((SELECT note FROM userplaces WHERE _id=" + dupId + "), ").append("note").append(")");
                                update.append(", modifyDate = ").append(MILLISECOND_TIMESTAMP);
                                update.append(" WHERE _id=").append(id).append(";");
                                db.execSQL(update.toString());

                                Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "4.1.2.1.2. delete the row with the removedId (dupl_id=" + dupId + ") (id=" + id + ")");
                                // remove the remaining object with the dupId
                                db.execSQL("DELETE FROM userplaces WHERE _id=" + dupId + ";");
                            } else {
                                Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "4.1.2.1. else (there is no row for id): update the row with removedId to have the new id (dupl_id=" + dupId + ") (id=" + id + ")");
                                // there is an object in userplaces for the removedId, but none for id
                                // -> change the id of the object
                                db.execSQL("UPDATE userplaces SET _id=" + id + " WHERE _id=" + dupId + ";");
                            }
                        }

                    } else {
                        Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "4.1. there is no row for the removedId in userplaces (dupl_id=" + dupId + ") (id=" + id + ")");
                    }
                } finally {
                    if (cursor3 != null) {
                        cursor3.close();
                    }
                    if (cursor4 != null) {
                        cursor4.close();
                    }
                }
            }

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "5. set all userplaces that don't have a note to synced");
            // Rows without a note get syncDate equal to modifyDate. Rows with a note keep the
            // older syncDate chosen in step 3.
            db.execSQL("UPDATE userplaces SET syncDate=modifyDate WHERE note IS NULL;");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "6. add the new lists table");
            db.execSQL("CREATE TABLE lists(_id INTEGER PRIMARY KEY,hubId INTEGER UNIQUE,type INTEGER NOT NULL DEFAULT 1,name TEXT NOT NULL,userId INTEGER,imageId INTEGER,color INTEGER,iconId INTEGER,shownOnMap INTEGER NOT NULL DEFAULT 1,showVisited INTEGER NOT NULL DEFAULT 1,lastInteraction INTEGER NOT NULL DEFAULT 0,listSort INTEGER NOT NULL DEFAULT 0,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0)");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "7. add the new listplaces table");
            // This listplaces version declares UNIQUE(listId,placeId) ON CONFLICT REPLACE, so
            // inserting an existing pair replaces that row. Block 17 rebuilds the table from the
            // current constant, which has no conflict clause.
            db.execSQL("CREATE TABLE listplaces(_id INTEGER PRIMARY KEY,listId INTEGER NOT NULL,placeId INTEGER NOT NULL,userId INTEGER,deleted INTEGER NOT NULL DEFAULT 0,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(listId) REFERENCES lists(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED FOREIGN KEY(placeId) REFERENCES places(_id) ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED UNIQUE(listId,placeId) ON CONFLICT REPLACE)");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "8. delete obsolete tables");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "8.1. delete userplaces_old");
            db.execSQL("DROP TABLE userplaces_old;");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "8.2. delete userplaceattributes");
            db.execSQL("DROP TABLE userplaceattributes;");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "8.3. delete places_old");
            db.execSQL("DROP TABLE places_old");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "8.3. delete places that are not referenced in the userplaces table");
            // Only places that have a userplaces row are kept. listplaces was created empty just
            // above, so no link rows are affected by this delete.
            db.execSQL("DELETE FROM places WHERE _id NOT IN (SELECT DISTINCT _id FROM userplaces)");

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "9. do a PRAGMA schema.foreign_key_check to verify we didn't fuck it up");
            Cursor fkCheckCursor = null;
            try {
                fkCheckCursor = db.rawQuery("PRAGMA foreign_key_check", null);
                StringBuilder errorDump = new StringBuilder();
                if (fkCheckCursor != null && fkCheckCursor.moveToFirst()) {
                    int columnCount = fkCheckCursor.isAfterLast() ? 0 : fkCheckCursor.getColumnCount();
                    if (!fkCheckCursor.isAfterLast()) {
                        // Dump column headers
                        columnCount = fkCheckCursor.getColumnCount();
                        errorDump.append("|");
                        for (int i = 0; i < columnCount; i++) {
                            errorDump.append(fkCheckCursor.getColumnName(i));
                            errorDump.append("|");
                        }
                        errorDump.append("\n");
                    }
                    while (!fkCheckCursor.isAfterLast()) {
                        errorDump.append("|");
                        for (int i = 0; i < columnCount; i++) {
                            errorDump.append(fkCheckCursor.getString(i));
                            errorDump.append("|");
                        }
                        errorDump.append("\n");

                        fkCheckCursor.moveToNext();
                    }
                }
                if (errorDump.length() > 0) {
                    // Any violation stops the upgrade, and the dump goes into the exception
                    // message. The exception leaves onUpgrade, so the helper's transaction is not
                    // marked successful and rolls back.
                    throw new SQLiteException("foreign_key_check failed:\n" + errorDump.toString());
                }
            } finally {
                if (fkCheckCursor != null) {fkCheckCursor.close();}
            }

            Logger.v("HubDatabase.onUpgrade(" + 15 + ")", "10. enable foreign key handling");
            db.execSQL("PRAGMA foreign_keys=ON;");
        }

        // Adds a mod-time trigger to each of the eleven tables. For users, properties and tags,
        // the column lists are written out here from the columns those tables have at this
        // version; the other eight tables use the shared constants.
        if (dbVersion < 16 && newVersion >= 16) {
            db.execSQL(createModTimeTrigger("users", "hub_id", "name", "about", "website", "location",
                                            "gender", "standardPicture", "picUrlPreview", "picUrlLarge", "authenticated", "meta", "email",
                                            "phone", "noOfDevices", "deleted"));
            db.execSQL(createModTimeTrigger("properties", "key", "numberValue", "stringValue"));
            db.execSQL(CREATE_TRIGGER_MODTIME_DOWNSYNC_TIMESTAMPS);
            db.execSQL(createModTimeTrigger("tags", "type", "name_en", "name_de", "name_fr", "name_es",
                                            "name_it", "order_index"));
            db.execSQL(CREATE_TRIGGER_MODTIME_USER_TAGS);
            db.execSQL(CREATE_TRIGGER_MODTIME_MESSAGES);
            db.execSQL(CREATE_TRIGGER_MODTIME_USER_MESSAGES);
            db.execSQL(CREATE_TRIGGER_MODTIME_PLACES);
            db.execSQL(CREATE_TRIGGER_MODTIME_USER_PLACES);
            db.execSQL(CREATE_TRIGGER_MODTIME_LISTS);
            db.execSQL(CREATE_TRIGGER_MODTIME_LIST_PLACES);
        }

        // Rebuilds properties, users, places, listplaces and userplaces in their current shapes.
        // Each rebuild drops the table's trigger first, because a renamed table keeps its trigger
        // under the name <table>ModTimeTrgr, and creating the new trigger with that name would
        // otherwise clash.
        if (dbVersion < 17 && newVersion >= 17) {
            // saved can already exist, since block 15 builds userplaces from the current constant,
            // which includes it. Only SQLite's 'duplicate column' error is swallowed here; any
            // other error is rethrown.
            try {
                db.execSQL("ALTER TABLE userplaces ADD COLUMN saved INTEGER;");
            } catch (SQLiteException ex) {
                if (ex.getMessage() != null && ex.getMessage().contains("duplicate column")) {
                    // the column already exists
                } else {
                    throw ex;
                }
            }

            // recreate properties with a unique key
            db.execSQL("DROP TRIGGER propertiesModTimeTrgr;");
            db.execSQL("ALTER TABLE properties RENAME TO properties_old;");
            db.execSQL(CREATE_TABLE_PROPERTIES);
            // Rows are inserted in ascending createDate order under INSERT OR REPLACE, so when a
            // key appears twice, the later-created row replaces the earlier one: key 'x' created
            // at 100 and again at 200 keeps the row from 200. syncDate is reset to 0 on every row.
            db.execSQL("INSERT OR REPLACE INTO properties (key,numberValue,stringValue,createDate,modifyDate,syncDate) SELECT key,numberValue,stringValue,createDate,modifyDate,0 FROM properties_old ORDER BY createDate ASC");
            // A property that has neither a number nor a string value gets numberValue 1.
            db.execSQL("UPDATE properties SET numberValue=1 WHERE numberValue IS NULL AND stringValue IS NULL;");
            db.execSQL(CREATE_TRIGGER_MODTIME_PROPERTIES);

            // recreate users with the facebookUserId column
            db.execSQL("DROP TRIGGER usersModTimeTrgr;");
            db.execSQL("ALTER TABLE users RENAME TO users_old;");
            db.execSQL(CREATE_TABLE_USERS);
            // Every column of users_old is copied by name, and the one column the current schema
            // adds is left NULL on every row.
            db.execSQL("INSERT OR REPLACE INTO users (_id,hub_id,name,about,website,location,gender,standardPicture,picUrlPreview,picUrlLarge,authenticated,meta,email,phone,noOfDevices,deleted,createDate,modifyDate,syncDate) SELECT _id,hub_id,name,about,website,location,gender,standardPicture,picUrlPreview,picUrlLarge,authenticated,meta,email,phone,noOfDevices,deleted,createDate,modifyDate,syncDate FROM users_old ORDER BY createDate ASC");
            db.execSQL(CREATE_TRIGGER_MODTIME_USERS);

            // recreate places and clear privateAuthorId values of 0
            db.execSQL("DROP TRIGGER placesModTimeTrgr;");
            db.execSQL("ALTER TABLE places RENAME TO places_old;");
            db.execSQL("CREATE TABLE places(_id INTEGER PRIMARY KEY,hubId INTEGER UNIQUE,uniqueId INTEGER UNIQUE,privateAuthorId INTEGER,type INTEGER NOT NULL DEFAULT 3,modelVersion INTEGER,name TEXT NOT NULL,latitude REAL NOT NULL,longitude REAL NOT NULL,offlineCategoryId INTEGER,nameEn TEXT,nameDe TEXT,nameFr TEXT,nameEs TEXT,nameIt TEXT,phone TEXT,website TEXT,openingHours TEXT,street TEXT,score REAL,wikiScore REAL,locationDescription TEXT,locationDescriptionEn TEXT,locationDescriptionDe TEXT,locationDescriptionFr TEXT,locationDescriptionEs TEXT,locationDescriptionIt TEXT,locationDescriptionGlobal TEXT,locationDescriptionGlobalEn TEXT,locationDescriptionGlobalDe TEXT,locationDescriptionGlobalFr TEXT,locationDescriptionGlobalEs TEXT,locationDescriptionGlobalIt TEXT,bookingId INTEGER,bookingPriceMin REAL,bookingPriceMax REAL,bookingUrl TEXT,bookingCurrency TEXT,bookingRating REAL,bookingReviewsNumber INTEGER,bookingReviewsScore REAL,onlineCategoyIds TEXT,address TEXT,city TEXT,state TEXT,countryCode TEXT,priceLevel INTEGER,twitter TEXT,facebook TEXT,gygId TEXT,reservations INTEGER,creditCards INTEGER,outdoorSeats INTEGER,parking INTEGER,streetParking INTEGER,valetParking INTEGER,wifi INTEGER,music INTEGER,coatcheck INTEGER,restroom INTEGER,wheelchairAccessible INTEGER,wifiInfo INTEGER,dataSourceMap INTEGER,createDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now') || substr(strftime('%f','now'),4)),syncDate INTEGER NOT NULL DEFAULT 0);");
            db.execSQL("INSERT INTO places (_id,hubId,uniqueId,privateAuthorId,type,modelVersion,name,latitude,longitude,offlineCategoryId,nameEn,nameDe,nameFr,nameEs,nameIt,phone,website,openingHours,street,score,wikiScore,locationDescription,locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt,locationDescriptionGlobal,locationDescriptionGlobalEn,locationDescriptionGlobalDe,locationDescriptionGlobalFr,locationDescriptionGlobalEs,locationDescriptionGlobalIt,bookingId,bookingPriceMin,bookingPriceMax,bookingUrl,bookingCurrency,bookingRating,bookingReviewsNumber,bookingReviewsScore,onlineCategoyIds,address,city,state,countryCode,priceLevel,twitter,facebook,gygId,reservations,creditCards,outdoorSeats,parking,streetParking,valetParking,wifi,music,coatcheck,restroom,wheelchairAccessible,wifiInfo,dataSourceMap,createDate,modifyDate,syncDate) SELECT _id,hubId,uniqueId,privateAuthorId,type,modelVersion,name,latitude,longitude,offlineCategoryId,nameEn,nameDe,nameFr,nameEs,nameIt,phone,website,openingHours,street,score,wikiScore,locationDescription,locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt,locationDescriptionGlobal,locationDescriptionGlobalEn,locationDescriptionGlobalDe,locationDescriptionGlobalFr,locationDescriptionGlobalEs,locationDescriptionGlobalIt,bookingId,bookingPriceMin,bookingPriceMax,bookingUrl,bookingCurrency,bookingRating,bookingReviewsNumber,bookingReviewsScore,onlineCategoyIds,address,city,state,countryCode,priceLevel,twitter,facebook,gygId,reservations,creditCards,outdoorSeats,parking,streetParking,valetParking,wifi,music,coatcheck,restroom,wheelchairAccessible,wifiInfo,dataSourceMap,createDate,modifyDate,syncDate FROM places_old");
            // Sets privateAuthorId to NULL wherever it was 0.
            db.execSQL("UPDATE places SET privateAuthorId = null WHERE privateAuthorId = 0");
            // The column list here omits searchRankingScore, which block 18 adds afterwards; the
            // shared constant names that column.
            db.execSQL(createModTimeTrigger("places", "type", "modelVersion", "name", "latitude", "longitude",
                                            "offlineCategoryId", "nameEn", "nameDe", "nameFr", "nameEs", "nameIt", "phone", "website",
                                            "openingHours", "street", "score", "wikiScore", "locationDescription", "locationDescriptionEn",
                                            "locationDescriptionDe", "locationDescriptionFr", "locationDescriptionEs",
                                            "locationDescriptionIt", "locationDescriptionGlobal", "locationDescriptionGlobalEn",
                                            "locationDescriptionGlobalDe", "locationDescriptionGlobalFr", "locationDescriptionGlobalEs",
                                            "locationDescriptionGlobalIt", "bookingId", "bookingPriceMin", "bookingPriceMax", "bookingUrl",
                                            "bookingCurrency", "bookingRating", "bookingReviewsNumber", "bookingReviewsScore",
                                            "onlineCategoyIds", "address", "city", "state", "countryCode", "priceLevel", "twitter",
                                            "facebook", "gygId", "reservations", "creditCards", "outdoorSeats", "parking", "streetParking",
                                            "valetParking", "wifi", "music", "coatcheck", "restroom", "wheelchairAccessible", "wifiInfo",
                                            "dataSourceMap"));

            // recreate listplaces
            db.execSQL("DROP TRIGGER listplacesModTimeTrgr;");
            db.execSQL("ALTER TABLE listplaces RENAME TO listplaces_old;");
            db.execSQL(CREATE_TABLE_LIST_PLACES);
            // Rows are copied with their own _id, listId and placeId unchanged.
            db.execSQL("INSERT INTO listplaces (_id,listId,placeId,userId,deleted,createDate,modifyDate,syncDate) SELECT _id,listId,placeId,userId,deleted,createDate,modifyDate,syncDate FROM listplaces_old");
            db.execSQL(CREATE_TRIGGER_MODTIME_LIST_PLACES);

            // recreate userplaces
            db.execSQL("DROP TRIGGER userplacesModTimeTrgr;");
            db.execSQL("ALTER TABLE userplaces RENAME TO userplaces_old;");
            db.execSQL(CREATE_TABLE_USER_PLACES);
            // Every column is copied by name, so each row keeps its _id and therefore its link to
            // places.
            db.execSQL("INSERT INTO userplaces (_id,saved,note,color,visitDate,imageId,messageId,createDate,modifyDate,syncDate) SELECT _id,saved,note,color,visitDate,imageId,messageId,createDate,modifyDate,syncDate FROM userplaces_old");
            db.execSQL(CREATE_TRIGGER_MODTIME_USER_PLACES);

            // drop all the _old tables
            db.execSQL("DROP TABLE properties_old;");
            db.execSQL("DROP TABLE users_old;");
            db.execSQL("DROP TABLE places_old;");
            db.execSQL("DROP TABLE listplaces_old;");
            db.execSQL("DROP TABLE userplaces_old;");
        }

        if (dbVersion < 18 && newVersion >= 18) {
            db.execSQL("ALTER TABLE places ADD COLUMN searchRankingScore REAL;");
            // Existing places start with searchRankingScore equal to their score.
            db.execSQL("UPDATE places SET searchRankingScore = score;");
        }

        if (dbVersion < 19 && newVersion >= 19) {
            // those will be NULL for all existing tags
            db.execSQL("ALTER TABLE tags ADD COLUMN level INTEGER;");
            db.execSQL("ALTER TABLE tags ADD COLUMN hashtag TEXT;");
            db.execSQL("ALTER TABLE tags ADD COLUMN image_id INTEGER;");
            db.execSQL("ALTER TABLE tags ADD COLUMN map_ids TEXT;");

            // reset the downsyncTimestamp of tags to ensure all tags are synced again
            db.execSQL("UPDATE downsynctimestamps SET timestamp=0 WHERE table_name=\"tags\";");
        }

        if (dbVersion < 20 && newVersion >= 20) {
            // flag (isDeleted)
            db.execSQL("ALTER TABLE tags ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");

            // reset the downsyncTimestamp of tags to ensure all tags are synced again
            db.execSQL("UPDATE downsynctimestamps SET timestamp=0 WHERE table_name=\"tags\";");
        }

        if (dbVersion < 21 && newVersion >= 21) {
            // drop outdated tables
            db.execSQL("DROP TABLE IF EXISTS label;");
            db.execSQL("DROP TABLE IF EXISTS userusageEvent;");
            db.execSQL("DROP TABLE IF EXISTS userusageEventAttribute;");
        }

        if (dbVersion < 22 && newVersion >= 22) {
            // Sets the userplaces download timestamp to 0. If no row exists for userplaces, the
            // UPDATE changes nothing.
            db.execSQL("UPDATE downsynctimestamps SET timestamp=0 WHERE table_name=\"userplaces\";");
        }

        if (dbVersion < 23 && newVersion >= 23) {
            db.execSQL("ALTER TABLE lists ADD COLUMN boundaryId INTEGER;");
            // NOT NULL DEFAULT 1 is accepted by ADD COLUMN because of the default, so every
            // existing list gets boundaryIdDirty 1 alongside a NULL boundaryId.
            db.execSQL("ALTER TABLE lists ADD COLUMN boundaryIdDirty INTEGER NOT NULL DEFAULT 1;");
        }
    }

    /**
     * Logs a query's result at verbose level: one line of column names, then one pipe-separated
     * line per row, such as '|_id|name|' followed by '|5|Cafe|'. An empty result logs nothing, and
     * the cursor is closed in finally.
     */
    private void dumpCursor(SQLiteDatabase db, String query, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                int columnCount = cursor.isAfterLast() ? 0 : cursor.getColumnCount();
                if (!cursor.isAfterLast()) {
                    // Dump column headers
                    columnCount = cursor.getColumnCount();
                    StringBuilder dumpBuilder = new StringBuilder();
                    dumpBuilder.append("|");
                    for (int i = 0; i < columnCount; i++) {
                        dumpBuilder.append(cursor.getColumnName(i));
                        dumpBuilder.append("|");
                    }
                    Logger.v("HubDatabase.dumpCursor", dumpBuilder.toString());
                }
                while (!cursor.isAfterLast()) {
                    StringBuilder dumpBuilder = new StringBuilder();
                    dumpBuilder.append("|");
                    for (int i = 0; i < columnCount; i++) {
                        // getString returns each value as text; a NULL value comes back as null,
                        // which StringBuilder.append writes as 'null'.
                        dumpBuilder.append(cursor.getString(i));
                        dumpBuilder.append("|");
                    }
                    Logger.v("HubDatabase.dumpCursor", dumpBuilder.toString());

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies the database file byte for byte to DATABASE_NAME in the app's external files
     * directory. getReadableDatabase is called to get the file path, and it also creates or
     * upgrades the file first. The connection is closed before copying, so none of this helper's
     * connections has the file open during the copy. Any failure is logged and swallowed.
     */
    private void exportDatabase(Context context) {
        SQLiteDatabase db = null;
        BufferedInputStream inputStream = null;
        try {
            db = getReadableDatabase();
            if (db != null) {
                File dbFile = new File(db.getPath());
                // Setting db to null right after closing it keeps the later close calls from
                // running on this connection again.
                db.close();
                db = null;

                inputStream = new BufferedInputStream(new FileInputStream(dbFile));

                // getExternalFilesDir(null) is the app's own directory on external storage, so the
                // copy lives outside the private database directory.
                File copy = new File(context.getExternalFilesDir(null), DATABASE_NAME);
                FileHelper.copy(inputStream, copy);

                inputStream.close();
                inputStream = null;
            }

            // On the normal path db is already null here, so this close, and the one in finally,
            // act only when an exception came between getReadableDatabase and the explicit close.
            if (db != null) {
                db.close();
            }
        } catch (Throwable ex) {
            Logger.e("HubDatabase.exportDatabase", "Could not export Database", ex);
        } finally {
            if (db != null) {
                db.close();
            }

            // Reached only when the copy threw before the explicit close. An error while closing
            // is ignored because the failure has already been logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The reverse of exportDatabase: overwrites this helper's database file with DATABASE_NAME
     * from the external files directory. The connection is closed first. The next
     * getReadableDatabase or getWritableDatabase opens the copied file and runs onUpgrade if its
     * stored version is older. A missing source file makes FileInputStream throw before anything
     * is written; the error is logged, and the live file stays unchanged.
     */
    private void importDatabase(Context context) {
        SQLiteDatabase db = null;
        BufferedInputStream inputStream = null;
        try {
            db = getReadableDatabase();
            if (db != null) {
                File dbFile = new File(db.getPath());
                db.close();
                db = null;

                File importSource = new File(context.getExternalFilesDir(null), DATABASE_NAME);
                inputStream = new BufferedInputStream(new FileInputStream(importSource));

                FileHelper.copy(inputStream, dbFile);

                inputStream.close();
                inputStream = null;
            }

            if (db != null) {
                db.close();
            }
        } catch (Throwable ex) {
            Logger.e("HubDatabase.importDatabase", "Could not import Database", ex);
        } finally {
            if (db != null) {
                db.close();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * FROM-clause fragments for reading a base table together with its companion table. Each uses
     * LEFT OUTER JOIN, so every row of the left table appears once per match, with NULLs in the
     * right table's columns when there is no match. Longer fragments extend shorter ones by string
     * concatenation, so a change to LIST_PLACES_JOIN_PLACES carries into both fragments built from
     * it.
     */
    interface Joins {
        /**
         * userplaces and places share _id, so this join is one-to-one; because rows come from
         * userplaces, only places with user data are returned.
         */
        String USER_PLACES_JOIN_PLACES = "userplaces left outer join places on userplaces._id = places._id";
        /**
         * Starts from places, so a place with no userplaces row still appears, with NULL user
         * columns.
         */
        String PLACES_JOIN_USER_PLACES = "places left outer join userplaces on places._id = userplaces._id";
        String TAGS_JOIN_USER_TAGS = "tags left outer join usertags on tags._id = usertags._id";
        String MESSAGES_JOIN_USER_MESSAGES = "messages left outer join usermessages on messages._id = usermessages._id";
        String LIST_PLACES_JOIN_PLACES = "listplaces left outer join places on listplaces.placeId = places._id";
        /**
         * Adds the owning list of each link row through listId.
         */
        String LIST_PLACES_JOIN_PLACES_JOIN_LISTS = LIST_PLACES_JOIN_PLACES + " left outer join lists on listplaces.listId = lists._id";
        /**
         * Adds the userplaces row for each linked place, so per-place user data comes back
         * together with list membership.
         */
        String LIST_PLACES_JOIN_PLACES_JOIN_LISTS_JOIN_USERPLACES = LIST_PLACES_JOIN_PLACES_JOIN_LISTS + " left outer join userplaces on places._id = userplaces._id";
        /**
         * Starts from lists, so a list with no places appears once with NULL place columns, while
         * a list with three places appears three times.
         */
        String LISTS_JOIN_LIST_PLACES_JOIN_PLACES = "lists left outer join listplaces on lists._id = listplaces.listId left outer join places on listplaces.placeId = places._id";
        String LISTS_JOIN_LIST_PLACES_JOIN_PLACES_JOIN_USER_PLACES = LISTS_JOIN_LIST_PLACES_JOIN_PLACES + " left outer join userplaces on places._id = userplaces._id";
    }
}
