/*
 * Represents one hub message: a typed record with title, subtitle, badge, text, feedback URL and
 * location description in English, German, French, Spanish and Italian, plus colors, URLs and
 * comma-joined id lists. It is paired with a HubUserMessage that holds per-user state such as
 * trigger, seen, opened, liked and deleted. Static queries read rows through a content provider
 * join of messages and user messages and keep each built entity in a shared 500-entry cache. The
 * same fields travel through a Cursor, ContentValues, Gson and a Parcel, and each path must keep
 * its own field order in step. Persisting writes the message first and then its user message.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

import io.gsonfire.PostProcessor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Basic Message
 */
public class HubMessage extends Persistable implements Parcelable {

    /**
     * Each constant carries an integer token, and that token is what the type field stores and
     * what the database and JSON carry. Token 4 belongs to no constant.
     */
    public enum MessageType
    {
        MultiPoi(1),
        SinglePoi(2),
        InterestSelection(3),
        Tutorial(5),
        Feedback(6),
        Monetization(7),
        Web(8),
        NativeAd(9);

        private int token;

        MessageType(int token)
        {
            this.token = token;
        }

        public int getToken()
        {
            return this.token;
        }

        /**
         * Maps a stored token back to its constant. Any token without a case, such as 4 or 0,
         * yields null, so getType can return null.
         */
        public static MessageType fromToken(int token)
        {
            switch (token) {
                case 1:
                    return MultiPoi;
                case 2:
                    return SinglePoi;
                case 3:
                    return InterestSelection;
                case 5:
                    return Tutorial;
                case 6:
                    return Feedback;
                case 7:
                    return Monetization;
                case 8:
                    return Web;
                case 9:
                    return NativeAd;
                default:
                    return null;
            }
        }
    }

    /**
     * enum of triggers from which the message could be triggered; it is the place/reason where the message came from
     */
    public enum MessageTrigger {
        /**
         * fromOrdinal decodes by position, so inserting or reordering constants changes which
         * constant an existing ordinal maps to.
         */
        UNKNOWN,
        SCHEDULER,
        GEOFENCE,
        DEFAULT_MESSAGES,
        DEFAULT_MESSAGES_EXTRA,
        GET_MESSAGE_BY_ID_CALL,
        SEND_MESSAGE_BY_USER_URL_CALL,
        BROWSE_BY_DESTINATION,
        RECOMMENDED_IN,
        IMPLICIT_BY_POI_SAVE;

        /**
         * Returns null for any ordinal outside 0 to values().length - 1, for example -1 or 10 with
         * the ten constants declared here.
         */
        public static MessageTrigger fromOrdinal(int ordinal) {
            if (ordinal >= 0 && ordinal < values().length) {
                return values()[ordinal];
            }
            else {
                return null;
            }
        }
    }

    //
    // factories
    //

    public static Collection<HubMessage> query(ContentResolver contentResolver, String where, String[] selectionArgs, String order) {
        // Runs a query against the joined message and user-message URI with the caller's where
        // clause, arguments and order. It builds one HubMessage per row and stores each in
        // messageCache under its id. The result is empty when the cursor is null or has no rows.
        Collection<HubMessage> entities = new ArrayList<HubMessage>();

        // The projection must be ProjectionWithUserMessages, because the cursor constructor
        // rejects any other column count and reads columns by fixed index.
        Cursor cursor = contentResolver.query(HubContract.Messages.buildUserMessagesUri(),
                HubContract.Messages.ProjectionWithUserMessages.projection, where, selectionArgs, order
        );

        try {
            // moveToFirst returns false on an empty cursor, so the loop is skipped and the empty
            // list is returned.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HubMessage entity =new HubMessage(cursor);
                    // Every message read here replaces any earlier cache entry with the same id,
                    // so the cache follows the latest query.
                    messageCache.put(entity.getId(), entity);
                    entities.add(entity);

                    cursor.moveToNext();
                }
            }
        }
        finally {
            // The finally block closes the cursor even if a row fails to build, for example when
            // the column count check throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return entities;
    }

    public static Collection<HubMessage> queryVisible(ContentResolver contentResolver) {
        // In SQL, a NULL deleted column never satisfies the comparison, so messages joined to no
        // user-message row are left out as well as those marked deleted. Newest messages come
        // first.
        return query(contentResolver, "usermessages.deleted<>?", new String[]{ "1" }, "usermessages.createDate DESC");
    }

    public static Collection<HubMessage> queryLiked(ContentResolver contentResolver) {
        // Only rows whose liked column equals "1" match, newest first.
        return query(contentResolver, "usermessages.liked=?", new String[]{ "1" }, "usermessages.createDate DESC");
    }



    /**
     * The cache is static and shared by every caller in the process. Once 500 messages are held,
     * the least recently used entry is dropped.
     */
    private static LruCache<Long, HubMessage> messageCache = new LruCache<Long, HubMessage>(500);
    /**
     * Looks the message up in three tiers: the Persistable cache for the messages content URI,
     * then messageCache, then the database by messages._id. It returns null when none has it. A
     * database hit also fills messageCache through query.
     */
    public static HubMessage queryByLocalId(ContentResolver contentResolver, long id) {
        // The cast holds as long as the Persistable cache stores only HubMessage instances under
        // the messages content URI.
        HubMessage entity = (HubMessage) Persistable.getFromCache(HubContract.Messages.getContentUri(), id);
        if (entity != null) {
            return entity;
        }

        entity = messageCache.get(id);
        if (entity == null) {
            Collection<HubMessage> entities = HubMessage.query(
                    contentResolver, "messages._id=?", new String[]{Long.toString(id)}, null
            );
            // messages._id is matched, so at most the first row is taken if several are returned.
            entity = entities.isEmpty() ? null : entities.iterator().next();
        }
        return entity;
    }


    /**
     * Counts messages that have no seen_on value and are not marked deleted. Only the _id column
     * is projected, since only the row count is used.
     */
    public static int queryNumberOfUnseenMessages(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(
                HubContract.Messages.buildUserMessagesUri(), new String[]{ "messages._id" },
                "usermessages.seen_on is null and usermessages.deleted<>?",
            new String[] {"1"}, null
        );

        try {
            // getCount gives the total rows, for example 3 unseen messages gives 3. When there are
            // no rows, or the cursor is null, the method falls through to return 0.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }




    /**
     * Copies every content field and the user-message state from a newer instance of the same
     * message. It throws when the ids differ. The persisted flag is not copied.
     */
    public void updateFrom(HubMessage source) {
        if (this.id != source.id) {
            throw new RuntimeException("update from a different property id? not a good idea at all!");
        }

        super.updateFrom(source);

        type = source.type;
        title_en = source.title_en;
        title_de = source.title_de;
        title_fr = source.title_fr;
        title_es = source.title_es;
        title_it = source.title_it;
        subTitle_en = source.subTitle_en;
        subTitle_de = source.subTitle_de;
        subTitle_fr = source.subTitle_fr;
        subTitle_es = source.subTitle_es;
        subTitle_it = source.subTitle_it;
        bgColor = source.bgColor;
        bgImageUrl = source.bgImageUrl;
        feedbackUrl_en = source.feedbackUrl_en;
        feedbackUrl_de = source.feedbackUrl_de;
        feedbackUrl_fr = source.feedbackUrl_fr;
        feedbackUrl_es = source.feedbackUrl_es;
        feedbackUrl_it = source.feedbackUrl_it;
        badgeText_en = source.badgeText_en;
        badgeText_de = source.badgeText_de;
        badgeText_fr = source.badgeText_fr;
        badgeText_es = source.badgeText_es;
        badgeText_it = source.badgeText_it;
        text_en = source.text_en;
        text_de = source.text_de;
        text_fr = source.text_fr;
        text_es = source.text_es;
        text_it = source.text_it;
        url = source.url;
        // The lists are assigned, not copied, so after this call both instances share the same
        // List objects.
        tagIds = source.tagIds;
        uniqueIds = source.uniqueIds;
        locationDescription_en = source.locationDescription_en;
        locationDescription_de = source.locationDescription_de;
        locationDescription_fr = source.locationDescription_fr;
        locationDescription_es = source.locationDescription_es;
        locationDescription_it = source.locationDescription_it;

        // The user-message state is copied into this instance's existing user message, not by
        // swapping in the source's object.
        userMessage.updateFrom(source.userMessage);
    }





    /**
     * Called back with the item URI after persistence. A null URI leaves the state unchanged. A
     * URI whose id differs from this message's id throws. A matching one marks the message
     * persisted, which makes getItemContentUri non-null and drops _id from toContentValues.
     */
    @Override
    protected void setItemContentUri(final Uri itemContentUri) {
        if (itemContentUri == null) {
            return;
        }
        if (this.id != HubContract.Messages.getId(itemContentUri)) {
            throw new RuntimeException("got different id back from persistence?!");
        }
        persisted = true;
    }

    @Override
    public Uri getItemContentUri() {
        // An unpersisted message has no item URI, even though its id may already be set.
        return persisted ? HubContract.Messages.buildUri(id) : null;
    }

    @Override
    public Uri getContentUri() {
        return HubContract.Messages.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // _id is only included while the message is not yet persisted, so the values for an
        // already stored row carry no id column.
        if (!this.persisted) {
            contentValues.put("_id", this.getId());
        }

        contentValues.put("type", this.type);
        contentValues.put("title_en", this.getTitle_en());
        contentValues.put("title_de", this.getTitle_de());
        contentValues.put("title_fr", this.getTitle_fr());
        contentValues.put("title_es", this.getTitle_es());
        contentValues.put("title_it", this.getTitle_it());
        contentValues.put("sub_title_en", this.getSubTitle_en());
        contentValues.put("sub_title_de", this.getSubTitle_de());
        contentValues.put("sub_title_fr", this.getSubTitle_fr());
        contentValues.put("sub_title_es", this.getSubTitle_es());
        contentValues.put("sub_title_it", this.getSubTitle_it());
        contentValues.put("bg_color", this.getBgColor());
        contentValues.put("bg_image_url", this.getBgImageUrl());
        contentValues.put("feedback_url_en", this.getFeedbackUrl_en());
        contentValues.put("feedback_url_de", this.getFeedbackUrl_de());
        contentValues.put("feedback_url_fr", this.getFeedbackUrl_fr());
        contentValues.put("feedback_url_es", this.getFeedbackUrl_es());
        contentValues.put("feedback_url_it", this.getFeedbackUrl_it());
        contentValues.put("badge_en", this.getBadgeText_en());
        contentValues.put("badge_de", this.getBadgeText_de());
        contentValues.put("badge_fr", this.getBadgeText_fr());
        contentValues.put("badge_es", this.getBadgeText_es());
        contentValues.put("badge_it", this.getBadgeText_it());
        contentValues.put("text_en", this.getText_en());
        contentValues.put("text_de", this.getText_de());
        contentValues.put("text_fr", this.getText_fr());
        contentValues.put("text_es", this.getText_es());
        contentValues.put("text_it", this.getText_it());
        contentValues.put("url", this.getUrl());
        // Lists are joined with commas, for example [3, 7] becomes "3,7". The cursor constructor
        // splits them back at the same separator.
        contentValues.put("tag_ids", StringHelper.implode(this.getTagIds(), ","));
        contentValues.put("unique_ids", StringHelper.implode(this.getUniqueIds(), ","));
        contentValues.put("locationDescriptionEn", this.getLocationDescription_en());
        contentValues.put("locationDescriptionDe", this.getLocationDescription_de());
        contentValues.put("locationDescriptionFr", this.getLocationDescription_fr());
        contentValues.put("locationDescriptionEs", this.getLocationDescription_es());
        contentValues.put("locationDescriptionIt", this.getLocationDescription_it());

        return contentValues;
    }

    @Override
    protected DeletionMode getDeletionMode() {
        return DeletionMode.NOT;
    }

    //
    // remember if this is persisted or not
    //
    private boolean persisted = false;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    protected void setId(final long id) {
        this.id = id;
    }

    /**
     * Checks whether a row with this id already exists, and if so marks the message persisted. It
     * then adopts the stored user message when there is one. If nothing is found, both the flag
     * and the current user message stay as they were.
     */
    public void loadFromDb(final ContentResolver contentResolver)
    {
        HubMessage local = HubMessage.queryByLocalId(contentResolver, id);
        if (local != null) {
            this.persisted = true;

            HubUserMessage userMessage = HubUserMessage.queryByLocalId(contentResolver, id);
            if (userMessage != null) {
                this.userMessage = userMessage;
            }
        }
    }

    /**
     * Applies the deleted flag both to the base entity and to the paired user message, so the two
     * stay in step when persisted together.
     */
    @Override
    public void setDeleted(boolean deleted){
        super.setDeleted(deleted);
        if (this.userMessage != null) {
            this.userMessage.setDeleted(deleted);
        }
    }


    /**
     * This and the following accessors delegate to the paired user message, so they need
     * userMessage to be non-null.
     */
    public void setTrigger(MessageTrigger trigger) {
        userMessage.setTrigger(trigger);
    }

    public MessageTrigger getTrigger() {
        return userMessage.getTrigger();
    }

    public boolean isOpened() {
        return userMessage.isOpened();
    }

    public void setOpenedOn(Date openedOn) {
        userMessage.setOpenedOn(openedOn);
    }

    public boolean isSeen() {
        return userMessage.isSeen();
    }

    public void setSeenOn(Date seenOn) {
        userMessage.setSeenOn(seenOn);
    }

    public boolean isLiked() {
        return userMessage.isLiked();
    }

    public void setLiked(boolean liked) {
        userMessage.setLiked(liked);
    }

    // persists the message together with its user message
    @Override
    public synchronized Uri persist(ContentResolver contentResolver, Date timestamp, boolean setTimestamps) {
        // The message row is written before the user-message row, and the returned URI is the
        // message's. The method is synchronized, so two threads cannot interleave the two writes
        // on the same instance.
        Uri uri = super.persist(contentResolver, timestamp, setTimestamps);
        userMessage.persist(contentResolver, timestamp, setTimestamps);
        return uri;
    }

    /**
     * Registered with Gson Fire to run after Gson fills a message from JSON.
     */
    public static class GsonPostProcessor implements PostProcessor<HubMessage> {

        @Override
        public void postDeserialize(HubMessage message, JsonElement jsonElement, Gson gson) {
            // set the message's id on the UserMessage
            if (message != null) {
                // Gson sets id from the "messageId" property, but the user message built by the
                // no-arg constructor still has no id. This line copies it across so the user
                // message will persist under the same key.
                message.userMessage.setId(message.id);
            }
        }

        @Override
        public void postSerialize(JsonElement jsonElement, HubMessage message, Gson gson) {
            // nothing to do
        }
    }



    //
    // instance construction
    //
    private HubMessage() {
        // No-argument constructor that Gson can use through reflection. It creates an empty user
        // message so the post processor and the delegating accessors have an object to work on.
        super(null);
        this.userMessage = new HubUserMessage();
    }

    /**
     * Builds a message from one row of the joined projection. Message columns are at indexes 1 to
     * 36, and indexes 0, 37 and 38 are handed to the Persistable constructor. The user-message
     * columns start at 39.
     */
    public HubMessage(final Cursor cursor) {
        super(cursor, 0, 37, 38, -1);
        // The fixed indexes below only line up with ProjectionWithUserMessages, so any other
        // projection fails fast here instead of reading wrong columns.
        if (cursor.getColumnCount() != HubContract.Messages.ProjectionWithUserMessages.projection.length) {
            throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " + HubContract.Messages.ProjectionWithUserMessages.projection.length);
        }
        // Set after super returns. The field's "= false" initializer runs only once the super
        // constructor has finished, so a flag set earlier would be reset.
        this.persisted = true;

        this.type = cursor.getInt(1);
        this.title_en = cursor.getString(2);
        this.title_de = cursor.getString(3);
        this.title_fr = cursor.getString(4);
        this.title_es = cursor.getString(5);
        this.title_it = cursor.getString(6);
        this.subTitle_en = cursor.getString(7);
        this.subTitle_de = cursor.getString(8);
        this.subTitle_fr = cursor.getString(9);
        this.subTitle_es = cursor.getString(10);
        this.subTitle_it = cursor.getString(11);
        this.bgColor = cursor.getString(12);
        this.bgImageUrl = cursor.getString(13);
        this.feedbackUrl_en = cursor.getString(14);
        this.feedbackUrl_de = cursor.getString(15);
        this.feedbackUrl_fr = cursor.getString(16);
        this.feedbackUrl_es = cursor.getString(17);
        this.feedbackUrl_it = cursor.getString(18);
        this.badgeText_en = cursor.getString(19);
        this.badgeText_de = cursor.getString(20);
        this.badgeText_fr = cursor.getString(21);
        this.badgeText_es = cursor.getString(22);
        this.badgeText_it = cursor.getString(23);
        this.text_en = cursor.getString(24);
        this.text_de = cursor.getString(25);
        this.text_fr = cursor.getString(26);
        this.text_es = cursor.getString(27);
        this.text_it = cursor.getString(28);
        this.url = cursor.getString(29);

        // Splits the stored comma list and skips empty pieces, for example "3,,7" becomes [3, 7].
        // Long.valueOf throws NumberFormatException on a non-numeric piece. When split returns
        // null, tagIds stays null.
        List<String> explodedTRIds = StringHelper.split(cursor.getString(30), ",");
        if (explodedTRIds != null) {
            this.tagIds = new ArrayList<Long>(explodedTRIds.size());
            for (String tagId : explodedTRIds) {
                if (!StringHelper.isEmpty(tagId)) {
                    this.tagIds.add(Long.valueOf(tagId));
                }
            }
        }

        List<String> explodedUniqueIds = StringHelper.split(cursor.getString(31), ",");
        if (explodedUniqueIds != null) {
            this.uniqueIds = new ArrayList<Long>(explodedUniqueIds.size());
            for (String uniqueId : explodedUniqueIds) {
                if (!StringHelper.isEmpty(uniqueId)) {
                    this.uniqueIds.add(Long.valueOf(uniqueId));
                }
            }
        }

        this.locationDescription_en = cursor.getString(32);
        this.locationDescription_de = cursor.getString(33);
        this.locationDescription_fr = cursor.getString(34);
        this.locationDescription_es = cursor.getString(35);
        this.locationDescription_it = cursor.getString(36);

        // the user message columns are null when there is no user message row
        if (!cursor.isNull(39)) {
            // Both branches key the user message by this.id, so the pair always shares one id,
            // even when the join found no user-message row.
            this.userMessage = new HubUserMessage(cursor, this.id);
        } else {
            this.userMessage = new HubUserMessage(this.id);
        }
    }

    /**
     * used for Parcel
     */
    private HubMessage(Parcel source) {
        // Reads in exactly the order writeToParcel writes, starting with the base-class data. Any
        // field added to one side must be added at the same place on the other, or every later
        // field is read shifted.
        super(source);
        this.persisted = source.readByte() == (byte)1;
        this.id = source.readLong();
        this.type = source.readInt();
        this.title_en = ParcelHelper.readStringFromParcel(source);
        this.title_de = ParcelHelper.readStringFromParcel(source);
        this.title_fr = ParcelHelper.readStringFromParcel(source);
        this.title_es = ParcelHelper.readStringFromParcel(source);
        this.title_it = ParcelHelper.readStringFromParcel(source);
        this.subTitle_en = ParcelHelper.readStringFromParcel(source);
        this.subTitle_de = ParcelHelper.readStringFromParcel(source);
        this.subTitle_fr = ParcelHelper.readStringFromParcel(source);
        this.subTitle_es = ParcelHelper.readStringFromParcel(source);
        this.subTitle_it = ParcelHelper.readStringFromParcel(source);
        this.bgColor = ParcelHelper.readStringFromParcel(source);
        this.bgImageUrl = ParcelHelper.readStringFromParcel(source);
        this.feedbackUrl_en = ParcelHelper.readStringFromParcel(source);
        this.feedbackUrl_de = ParcelHelper.readStringFromParcel(source);
        this.feedbackUrl_fr = ParcelHelper.readStringFromParcel(source);
        this.feedbackUrl_es = ParcelHelper.readStringFromParcel(source);
        this.feedbackUrl_it = ParcelHelper.readStringFromParcel(source);
        this.badgeText_en = ParcelHelper.readStringFromParcel(source);
        this.badgeText_de = ParcelHelper.readStringFromParcel(source);
        this.badgeText_fr = ParcelHelper.readStringFromParcel(source);
        this.badgeText_es = ParcelHelper.readStringFromParcel(source);
        this.badgeText_it = ParcelHelper.readStringFromParcel(source);
        this.text_en = ParcelHelper.readStringFromParcel(source);
        this.text_de = ParcelHelper.readStringFromParcel(source);
        this.text_fr = ParcelHelper.readStringFromParcel(source);
        this.text_es = ParcelHelper.readStringFromParcel(source);
        this.text_it = ParcelHelper.readStringFromParcel(source);
        this.url = ParcelHelper.readStringFromParcel(source);
        this.tagIds = ParcelHelper.readSerializableListFromParcel(source, Long.class.getClassLoader());
        this.uniqueIds = ParcelHelper.readSerializableListFromParcel(source, Long.class.getClassLoader());
        this.locationDescription_en = ParcelHelper.readStringFromParcel(source);
        this.locationDescription_de = ParcelHelper.readStringFromParcel(source);
        this.locationDescription_fr = ParcelHelper.readStringFromParcel(source);
        this.locationDescription_es = ParcelHelper.readStringFromParcel(source);
        this.locationDescription_it = ParcelHelper.readStringFromParcel(source);
        this.userMessage = source.readParcelable(HubUserMessage.class.getClassLoader());
    }

    /**
     * Used by subclasses to build a new, unpersisted message of a given type. The type must be
     * non-null because its token is read right away.
     */
    protected HubMessage(
        final MessageType type,
        final HubUserMessage userMessage
    ) {
        super(null);
        this.type = type.getToken();
        this.userMessage = userMessage;
    }



    //
    // Message / user message stuff
    //

    private HubUserMessage userMessage;





    //
    // attributes
    //

    @Expose
    @SerializedName("messageId")
    private long id;

    /**
     * @see com.elbedor.android.lib.hub.entities.HubMessage.MessageType
     */
    @Expose
    private int type;

    /**
     * Each localized text comes as five fields, _en, _de, _fr, _es and _it. The composite getters
     * pick one by UI language and fall back to the _en field.
     */
    @Expose
    private String title_en;
    @Expose
    private String title_de;
    @Expose
    private String title_fr;
    @Expose
    private String title_es;
    @Expose
    private String title_it;

    @Expose
    private String subTitle_en;
    @Expose
    private String subTitle_de;
    @Expose
    private String subTitle_fr;
    @Expose
    private String subTitle_es;
    @Expose
    private String subTitle_it;

    @Expose
    private String bgColor;
    @Expose
    private String bgImageUrl;

    @Expose
    private String feedbackUrl_en;
    @Expose
    private String feedbackUrl_de;
    @Expose
    private String feedbackUrl_fr;
    @Expose
    private String feedbackUrl_es;
    @Expose
    private String feedbackUrl_it;

    @Expose
    private String badgeText_en;
    @Expose
    private String badgeText_de;
    @Expose
    private String badgeText_fr;
    @Expose
    private String badgeText_es;
    @Expose
    private String badgeText_it;

    @Expose
    private String text_en;
    @Expose
    private String text_de;
    @Expose
    private String text_fr;
    @Expose
    private String text_es;
    @Expose
    private String text_it;

    @Expose
    private String url;

    /**
     * Ids joined with commas in the tag_ids column. The tag lookups in getFirstDestinationTag walk
     * them in list order.
     */
    @Expose
    private List<Long> tagIds;

    @Expose
    private List<Long> uniqueIds;

    @Expose
    private String locationDescription_en;
    @Expose
    private String locationDescription_de;
    @Expose
    private String locationDescription_fr;
    @Expose
    private String locationDescription_es;
    @Expose
    private String locationDescription_it;





    //
    // access to stuff
    //

    public MessageType getType() {
        // Decodes the stored token each time. It returns null for tokens with no constant.
        return MessageType.fromToken(this.type);
    }

    /**
     * Empty strings are reported as null here and in the other per-language getters, which is what
     * lets the composite getters fall back to English.
     */
    public String getTitle_en() {
        return StringHelper.isEmpty(this.title_en) ? null : this.title_en;
    }

    private String getTitle_de() {
        return StringHelper.isEmpty(this.title_de) ? null : this.title_de;
    }

    private String getTitle_fr() {
        return StringHelper.isEmpty(this.title_fr) ? null : this.title_fr;
    }

    private String getTitle_es() {
        return StringHelper.isEmpty(this.title_es) ? null : this.title_es;
    }

    private String getTitle_it() {
        return StringHelper.isEmpty(this.title_it) ? null : this.title_it;
    }

    /**
     * Picks the title for the current UI language. For German, French, Spanish or Italian it reads
     * that language's field, and if that is empty or null it uses the English one. For example,
     * with a German UI and title_de set to "", getTitle_de returns null and title_en is returned.
     * Any other language goes straight to English.
     */
    public String getTitle() {
        final Language language = DeviceHelper.getCurrentUILanguageConstant();
        String title = null;

        if (language == Language.DE) {
            title = this.getTitle_de();
        }
        if (language == Language.FR) {
            title = this.getTitle_fr();
        }
        if (language == Language.ES) {
            title = this.getTitle_es();
        }
        if (language == Language.IT) {
            title = this.getTitle_it();
        }

        // The English fallback can itself be null, in which case the method returns null.
        if (title == null) {
            title = this.getTitle_en();
        }

        return title;
    }

    /**
     * Collapses every run of whitespace, including line breaks, to one space and trims the ends.
     * For example, "  Big\n  Sale " becomes "Big Sale". A null title stays null.
     */
    String getTrimmedTitle()
    {
        String title = this.getTitle();
        return title != null ? title.replaceAll("\\s+", " ").trim() : title;
    }

    private String getSubTitle_en() {
        return StringHelper.isEmpty(this.subTitle_en) ? null : this.subTitle_en;
    }

    private String getSubTitle_de() {
        return StringHelper.isEmpty(this.subTitle_de) ? null : this.subTitle_de;
    }

    private String getSubTitle_fr() {
        return StringHelper.isEmpty(this.subTitle_fr) ? null : this.subTitle_fr;
    }

    private String getSubTitle_es() {
        return StringHelper.isEmpty(this.subTitle_es) ? null : this.subTitle_es;
    }

    private String getSubTitle_it() {
        return StringHelper.isEmpty(this.subTitle_it) ? null : this.subTitle_it;
    }

    /**
     * Same language choice and English fallback as getTitle, applied to the subtitle fields.
     */
    public String getSubTitle() {
        final Language language = DeviceHelper.getCurrentUILanguageConstant();
        String subTitle = null;

        if (language == Language.DE) {
            subTitle = this.getSubTitle_de();
        }
        if (language == Language.FR) {
            subTitle = this.getSubTitle_fr();
        }
        if (language == Language.ES) {
            subTitle = this.getSubTitle_es();
        }
        if (language == Language.IT) {
            subTitle = this.getSubTitle_it();
        }

        if (subTitle == null) {
            subTitle = this.getSubTitle_en();
        }

        return subTitle;
    }

    private String getBgColor() {
        return StringHelper.isEmpty(this.bgColor) ? null : this.bgColor;
    }

    public String getBgImageUrl() {
        return this.bgImageUrl != null ? this.bgImageUrl.replaceAll("^http://", "https://") : null;
    }

    private String getFeedbackUrl_en() {
        return StringHelper.isEmpty(this.feedbackUrl_en) ? null : this.feedbackUrl_en;
    }

    private String getFeedbackUrl_de() {
        return StringHelper.isEmpty(this.feedbackUrl_de) ? null : this.feedbackUrl_de;
    }

    private String getFeedbackUrl_fr() {
        return StringHelper.isEmpty(this.feedbackUrl_fr) ? null : this.feedbackUrl_fr;
    }

    private String getFeedbackUrl_es() {
        return StringHelper.isEmpty(this.feedbackUrl_es) ? null : this.feedbackUrl_es;
    }

    private String getFeedbackUrl_it() {
        return StringHelper.isEmpty(this.feedbackUrl_it) ? null : this.feedbackUrl_it;
    }

    /**
     * Same language choice and English fallback as getTitle, applied to the feedback URL fields.
     */
    public String getFeedbackUrl() {
        final Language language = DeviceHelper.getCurrentUILanguageConstant();
        String feedbackUrl = null;

        if (language == Language.DE) {
            feedbackUrl = this.getFeedbackUrl_de();
        }
        if (language == Language.FR) {
            feedbackUrl = this.getFeedbackUrl_fr();
        }
        if (language == Language.ES) {
            feedbackUrl = this.getFeedbackUrl_es();
        }
        if (language == Language.IT) {
            feedbackUrl = this.getFeedbackUrl_it();
        }

        if (feedbackUrl == null) {
            feedbackUrl = this.getFeedbackUrl_en();
        }

        return feedbackUrl;
    }

    private String getBadgeText_en() {
        return StringHelper.isEmpty(this.badgeText_en) ? null : this.badgeText_en;
    }

    private String getBadgeText_de() {
        return StringHelper.isEmpty(this.badgeText_de) ? null : this.badgeText_de;
    }

    private String getBadgeText_fr() {
        return StringHelper.isEmpty(this.badgeText_fr) ? null : this.badgeText_fr;
    }

    private String getBadgeText_es() {
        return StringHelper.isEmpty(this.badgeText_es) ? null : this.badgeText_es;
    }

    private String getBadgeText_it() {
        return StringHelper.isEmpty(this.badgeText_it) ? null : this.badgeText_it;
    }

    /**
     * Same language choice and English fallback as getTitle, applied to the badge text fields.
     */
    public String getBadgeText() {
        final Language language = DeviceHelper.getCurrentUILanguageConstant();
        String badgeText = null;

        if (language == Language.DE) {
            badgeText = this.getBadgeText_de();
        }
        if (language == Language.FR) {
            badgeText = this.getBadgeText_fr();
        }
        if (language == Language.ES) {
            badgeText = this.getBadgeText_es();
        }
        if (language == Language.IT) {
            badgeText = this.getBadgeText_it();
        }

        if (badgeText == null) {
            badgeText = this.getBadgeText_en();
        }

        return badgeText;
    }

    private String getText_en() {
        return StringHelper.isEmpty(this.text_en) ? null : this.text_en;
    }

    private String getText_de() {
        return StringHelper.isEmpty(this.text_de) ? null : this.text_de;
    }

    private String getText_fr() {
        return StringHelper.isEmpty(this.text_fr) ? null : this.text_fr;
    }

    private String getText_es() {
        return StringHelper.isEmpty(this.text_es) ? null : this.text_es;
    }

    private String getText_it() {
        return StringHelper.isEmpty(this.text_it) ? null : this.text_it;
    }

    /**
     * Same language choice and English fallback as getTitle, applied to the body text fields.
     */
    public String getText() {
        final Language language = DeviceHelper.getCurrentUILanguageConstant();
        String text = null;

        if (language == Language.DE) {
            text = this.getText_de();
        }
        if (language == Language.FR) {
            text = this.getText_fr();
        }
        if (language == Language.ES) {
            text = this.getText_es();
        }
        if (language == Language.IT) {
            text = this.getText_it();
        }

        if (text == null) {
            text = this.getText_en();
        }

        return text;
    }

    public String getUrl() {
        return StringHelper.isEmpty(this.url) ? null : this.url;
    }

    public String extractUrlHost() {
        if (this.url == null) {
            return null;
        }

        try {
            URL url = new URL(this.url);
            return url.getHost();
        } catch (MalformedURLException e) {
            // A string that cannot be parsed as a URL is returned whole rather than failing.
            return this.url;
        }
    }

    /**
     * Returns the live internal list, which may be null. Changes made by a caller alter this
     * message.
     */
    public List<Long> getTagIds() {
        return this.tagIds;
    }

    public List<Long> getUniqueIds() {
        return uniqueIds;
    }

    private String getLocationDescription_en() {
        return StringHelper.isEmpty(this.locationDescription_en) ? null : this.locationDescription_en;
    }

    private String getLocationDescription_de() {
        return StringHelper.isEmpty(this.locationDescription_de) ? null : this.locationDescription_de;
    }

    private String getLocationDescription_fr() {
        return StringHelper.isEmpty(this.locationDescription_fr) ? null : this.locationDescription_fr;
    }

    private String getLocationDescription_es() {
        return StringHelper.isEmpty(this.locationDescription_es) ? null : this.locationDescription_es;
    }

    private String getLocationDescription_it() {
        return StringHelper.isEmpty(this.locationDescription_it) ? null : this.locationDescription_it;
    }

    /**
     * Same language choice and English fallback as getTitle, applied to the location description
     * fields.
     */
    public String getLocationDescription() {
        final Language language = DeviceHelper.getCurrentUILanguageConstant();
        String locationDescription = null;

        if (language == Language.DE) {
            locationDescription = this.getLocationDescription_de();
        }
        if (language == Language.FR) {
            locationDescription = this.getLocationDescription_fr();
        }
        if (language == Language.ES) {
            locationDescription = this.getLocationDescription_es();
        }
        if (language == Language.IT) {
            locationDescription = this.getLocationDescription_it();
        }

        if (locationDescription == null) {
            locationDescription = this.getLocationDescription_en();
        }

        return locationDescription;
    }






    /**
     * Replaces the paired user message without checking its id. The delegating accessors and
     * persist need it to stay non-null.
     */
    public void setUserMessage(final HubUserMessage userMessage) {
        this.userMessage = userMessage;
    }

    public HubUserMessage getUserMessage() {
        return this.userMessage;
    }


    /**
     * Looks each tag id up in list order, one query per id, and returns the first tag of
     * Destination type. Returns null when tagIds is null, empty or holds no destination.
     */
    public HubTag getFirstDestinationTag(ContentResolver contentResolver) {
        if (this.tagIds != null) {
            for (Long tagId : this.tagIds) {
                HubTag tag = HubTag.queryByLocalId(contentResolver, tagId);
                if (tag != null && tag.getType() == HubTag.TagType.Destination) {
                    return tag;
                }
            }
        }

        return null;
    }

    public long getFirstDestinationTagId(ContentResolver contentResolver) {
        final HubTag tag = this.getFirstDestinationTag(contentResolver);

        // 0 stands for "no destination tag".
        return tag != null ? tag.getId() : 0;
    }





    @Override
    protected boolean shouldCache() {
        return true;
    }



    //
    // Parcelable stuff
    //
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the base-class data first and then every field in the fixed order the Parcel
     * constructor reads. The flags are passed on to the nested user message.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest);

        // persisted travels as a single byte, 1 for true and 0 for false.
        dest.writeByte(this.persisted ? (byte) 1 : (byte) 0);
        dest.writeLong(this.id);
        dest.writeInt(this.type);
        ParcelHelper.writeStringToParcel(dest, this.title_en);
        ParcelHelper.writeStringToParcel(dest, this.title_de);
        ParcelHelper.writeStringToParcel(dest, this.title_fr);
        ParcelHelper.writeStringToParcel(dest, this.title_es);
        ParcelHelper.writeStringToParcel(dest, this.title_it);
        ParcelHelper.writeStringToParcel(dest, this.subTitle_en);
        ParcelHelper.writeStringToParcel(dest, this.subTitle_de);
        ParcelHelper.writeStringToParcel(dest, this.subTitle_fr);
        ParcelHelper.writeStringToParcel(dest, this.subTitle_es);
        ParcelHelper.writeStringToParcel(dest, this.subTitle_it);
        ParcelHelper.writeStringToParcel(dest, this.bgColor);
        ParcelHelper.writeStringToParcel(dest, this.bgImageUrl);
        ParcelHelper.writeStringToParcel(dest, this.feedbackUrl_en);
        ParcelHelper.writeStringToParcel(dest, this.feedbackUrl_de);
        ParcelHelper.writeStringToParcel(dest, this.feedbackUrl_fr);
        ParcelHelper.writeStringToParcel(dest, this.feedbackUrl_es);
        ParcelHelper.writeStringToParcel(dest, this.feedbackUrl_it);
        ParcelHelper.writeStringToParcel(dest, this.badgeText_en);
        ParcelHelper.writeStringToParcel(dest, this.badgeText_de);
        ParcelHelper.writeStringToParcel(dest, this.badgeText_fr);
        ParcelHelper.writeStringToParcel(dest, this.badgeText_es);
        ParcelHelper.writeStringToParcel(dest, this.badgeText_it);
        ParcelHelper.writeStringToParcel(dest, this.text_en);
        ParcelHelper.writeStringToParcel(dest, this.text_de);
        ParcelHelper.writeStringToParcel(dest, this.text_fr);
        ParcelHelper.writeStringToParcel(dest, this.text_es);
        ParcelHelper.writeStringToParcel(dest, this.text_it);
        ParcelHelper.writeStringToParcel(dest, this.url);
        ParcelHelper.writeSerializableListToParcel(dest, this.tagIds);
        ParcelHelper.writeSerializableListToParcel(dest, this.uniqueIds);
        ParcelHelper.writeStringToParcel(dest, this.locationDescription_en);
        ParcelHelper.writeStringToParcel(dest, this.locationDescription_de);
        ParcelHelper.writeStringToParcel(dest, this.locationDescription_fr);
        ParcelHelper.writeStringToParcel(dest, this.locationDescription_es);
        ParcelHelper.writeStringToParcel(dest, this.locationDescription_it);
        // The user message is written last, and the Parcel constructor reads it back with
        // HubUserMessage's class loader.
        dest.writeParcelable(this.userMessage, flags);
    }

    /**
     * Required by Parcelable so the platform can rebuild messages and message arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<HubMessage> CREATOR = new Parcelable.Creator<HubMessage>() {
        @Override
        public HubMessage createFromParcel(Parcel source) {
            return new HubMessage(source);
        }

        @Override
        public HubMessage[] newArray(int size) {
            return new HubMessage[size];
        }
    };
}
