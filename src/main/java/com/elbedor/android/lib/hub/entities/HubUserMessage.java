/*
 * Holds one user's state for a message: the trigger ordinal, whether it was liked, and when it was
 * opened and seen. This state is stored in the UserMessages table, carried in JSON, and passed
 * between components as a Parcelable. Instances are loaded either from the UserMessages projection
 * or from a joined messages row, where the same fields sit 39 columns further along. The opened
 * and seen flags mirror whether their dates are set. toContentValues stamps the current time when
 * a flag is set without a date, and updateFrom never clears a date already held.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class HubUserMessage extends Persistable implements Parcelable {

    private boolean persisted;

    /**
     * This is the message id, sent as "messageId", and it is also the key used to build this row's
     * URI.
     */
    @SerializedName(value = "messageId")
    @Expose
    private long id;

    @Expose
    private Integer triggerId;

    @Expose
    private boolean liked;

    @Expose
    private boolean opened;

    @Expose
    private Date openedOn;

    @Expose
    private boolean seen;

    @Expose
    private Date seenOn;

    HubUserMessage() {
        super(null);
        persisted = false;
    }

    /**
     * Creates an unstored entry for a given message; because persisted is false, toContentValues
     * includes this id as _id on the first write.
     */
    HubUserMessage(long messageId) {
        super(null);
        persisted = false;
        this.id = messageId;
    }

    private HubUserMessage(Cursor c) {
        super(c, 0, 6, 7, 5);

        persisted = false;

        // All reads below use fixed positions, so a projection with a different length would
        // misassign fields.
        if (c.getColumnCount() != HubContract.UserMessages.Projection.projection.length) {
            throw new RuntimeException("Unexpected column count: "
                    + c.getColumnCount() + ", expected " + HubContract.UserMessages.Projection.projection.length);
        }

        persisted = true;

        triggerId = getInt(c, 1);
        // Only the stored value 1 means liked; any other value reads as false.
        liked = c.getInt(2) == 1;
        // There is no separate opened column: the flag is true exactly when opened_on is non-NULL,
        // and that value is then read as epoch milliseconds.
        opened = !c.isNull(3);
        if (opened) {
            openedOn = new Date(c.getLong(3));
        }
        seen = !c.isNull(4);
        if (seen) {
            seenOn = new Date(c.getLong(4));
        }
    }

    HubUserMessage(Cursor c, long messageId) {
        // Reads the user-message part of a joined row, where each column sits 39 positions after
        // its place in the UserMessages projection: trigger 1 becomes 40, the base positions 5, 6,
        // 7 become 44, 45, 46, and row id 0 becomes 39.
        super(c, 39, 45, 46, 44);

        persisted = false;

        if (c.getColumnCount() != HubContract.Messages.ProjectionWithUserMessages.projection.length) {
            throw new RuntimeException("Unexpected column count: "
                    + c.getColumnCount() + ", expected " + HubContract.Messages.ProjectionWithUserMessages.projection.length);
        }

        persisted = true;

        // The id at this point must already equal messageId; otherwise the joined row belongs to a
        // different message and loading it is refused.
        if (id != messageId) {
            throw new IllegalArgumentException("Cannot load a HubUserMessage with an id different from the messages's id");
        }
        triggerId = getInt(c, 40);
        liked = c.getInt(41) == 1;
        opened = !c.isNull(42);
        if (opened) {
            openedOn = new Date(c.getLong(42));
        }
        seen = !c.isNull(43);
        if (seen) {
            seenOn = new Date(c.getLong(43));
        }
    }

    /**
     * Returns every matching row, in sortOrder, as a new list. The result is an empty list, never
     * null, when the provider returns no cursor or no rows.
     */
    public static Collection<HubUserMessage> query(ContentResolver contentResolver,
                                                   String selection, String[] selectionArgs, String sortOrder) {
        Collection<HubUserMessage> userMessages = new ArrayList<HubUserMessage>();

        Cursor c = contentResolver.query(HubContract.UserMessages.getContentUri(),
                HubContract.UserMessages.Projection.projection, selection, selectionArgs, sortOrder);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        userMessages.add(new HubUserMessage(c));
                        c.moveToNext();
                    }
                }
            }
        } finally {
            if (c != null) c.close();
        }
        return userMessages;
    }

    static public Collection<HubUserMessage> queryForUpsync(ContentResolver contentResolver) {
        // Selects rows modified after their last sync; the "_id>?" bound to "0" also drops any row
        // with id 0 or below.
        String additionalConstraint = "usermessages.syncDate<usermessages.modifyDate AND usermessages._id>?";
        String[] selectionArgs = new String[]{"0"};

        return query(contentResolver, additionalConstraint, selectionArgs, null);
    }

    static public HubUserMessage queryByLocalId(ContentResolver contentResolver, long _id) {
        String additionalConstraint = "usermessages._id=?";
        String[] selectionArgs = new String[]{String.valueOf(_id)};

        Collection<HubUserMessage> userMessages = query(contentResolver,
                additionalConstraint, selectionArgs, null);

        // When several rows match, the first one in query order is returned.
        return userMessages.isEmpty() ? null :
                userMessages.iterator().next();
    }

    /**
     * Ids must match. triggerId and liked are copied unconditionally, even when the incoming
     * values are null or false. Dates are copied only when present: with a local openedOn of T1
     * and an incoming null, T1 and opened=true remain.
     */
    public void updateFrom(HubUserMessage userMessage) {
        if (this.id != userMessage.id) {
            throw new RuntimeException("update from a different property id? not a good idea at all!");
        }
        super.updateFrom(userMessage);
        triggerId = userMessage.triggerId;
        liked = userMessage.liked;
        if (userMessage.openedOn != null) {
            openedOn = userMessage.openedOn;
        }
        opened = openedOn != null;
        if (userMessage.seenOn != null) {
            seenOn = userMessage.seenOn;
        }
        seen = seenOn != null;
    }

    @Override
    protected void setItemContentUri(Uri itemUri) {
        if (itemUri != null) {
            if (id != HubContract.UserMessages.getId(itemUri)) {
                throw new RuntimeException("got different id back from persistence?!");
            }
            persisted = true;
        }
    }

    @Override
    public Uri getItemContentUri() {
        if (persisted) {
            return HubContract.UserMessages.buildUri(id);
        } else {
            return null;
        }
    }

    @Override
    public Uri getContentUri() {
        return HubContract.UserMessages.getContentUri();
    }

    @Override
    protected boolean shouldCache() {
        return true;
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        if (!persisted) {
            cv.put("_id", id);
        }
        cv.put("trigger_id", triggerId);
        cv.put("liked", liked ? 1 : 0);
        // A flag set without a date, for example from JSON with opened true but no openedOn, gets
        // the current time. The field itself is updated, so repeated calls reuse the same stamp.
        if (opened && openedOn == null) {
            openedOn = new Date();
        }
        cv.put("opened_on", openedOn != null ? openedOn.getTime() : null);
        if (seen && seenOn == null) {
            seenOn = new Date();
        }
        cv.put("seen_on", seenOn != null ? seenOn.getTime() : null);
        return cv;
    }

    @Override
    protected DeletionMode getDeletionMode() {
        return DeletionMode.SOFT;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    HubMessage.MessageTrigger getTrigger() {
        // A null triggerId gives a null trigger rather than a default.
        return triggerId != null ? HubMessage.MessageTrigger.fromOrdinal(triggerId) : null;
    }

    void setTrigger(HubMessage.MessageTrigger trigger) {
        triggerId = trigger != null ? trigger.ordinal() : null;
    }

    boolean isOpened() {
        // Reads the date, not the opened field, so the date decides the answer even if the two
        // were set apart.
        return openedOn != null;
    }

    void setOpenedOn(Date openedOn) {
        // Keeps the flag in step with the date; passing null clears both.
        this.openedOn = openedOn;
        this.opened = openedOn != null;
    }

    boolean isSeen() {
        return seenOn != null;
    }

    void setSeenOn(Date seenOn) {
        this.seenOn = seenOn;
        this.seen = seenOn != null;
    }

    boolean isLiked() {
        return liked;
    }

    void setLiked(boolean liked) {
        this.liked = liked;
    }

    public static final Parcelable.Creator<HubUserMessage> CREATOR
            = new Parcelable.Creator<HubUserMessage>() {
        public HubUserMessage createFromParcel(Parcel in) {
            return new HubUserMessage(in);
        }

        public HubUserMessage[] newArray(int size) {
            return new HubUserMessage[size];
        }
    };

    /**
     * The field order must match writeToParcel exactly, with base state first; nullable values go
     * through ParcelHelper on both sides.
     */
    private HubUserMessage(Parcel in) {
        super(in);
        persisted = false;

        // The persisted value read from the parcel replaces the false set just above.
        persisted = in.readByte() == 1;
        id = in.readLong();
        triggerId = ParcelHelper.readIntFromParcel(in);
        liked = in.readByte() == 1;
        opened = in.readByte() == 1;
        Long openedOnMillies = ParcelHelper.readLongFromParcel(in);
        if (openedOnMillies != null) {
            openedOn = new Date(openedOnMillies);
        }
        seen = in.readByte() == 1;
        Long seenOnMillies = ParcelHelper.readLongFromParcel(in);
        if (seenOnMillies != null) {
            seenOn = new Date(seenOnMillies);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base state is written first because the Parcel constructor calls super(in) before
        // reading the fields below.
        super.writeToParcel(dest);
        dest.writeByte((byte) (persisted ? 1 : 0));
        dest.writeLong(id);
        ParcelHelper.writeIntToParcel(dest, triggerId);
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeByte((byte) (opened ? 1 : 0));
        ParcelHelper.writeLongToParcel(dest, openedOn != null ? openedOn.getTime() : null);
        dest.writeByte((byte) (seen ? 1 : 0));
        ParcelHelper.writeLongToParcel(dest, seenOn != null ? seenOn.getTime() : null);

    }
}
