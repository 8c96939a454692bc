/*
 * Per-user data attached to a place (note, color, visit date, image, message), stored as a
 * userplaces row whose key is the local place _id. Instances come from a user-places query, from a
 * place cursor joined with user places, from a Parcel, or from JSON through Gson. The Gson
 * post-processor maps an extra "visited" boolean onto the visit date. Before persisting,
 * translateId resolves the local place id from uniqueId or hubPlaceId. The persisted flag then
 * decides whether _id is written and whether an item URI exists.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

import io.gsonfire.PostProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class UserPlace extends Persistable implements Parcelable {

    @Expose
	private Long uniqueId;
    @Expose
	@SerializedName("mapobjId")
	private Long hubPlaceId;
	@Expose
	private String note;
	@Expose
	private Long color;
	@Expose
	@SerializedName("visitedOn")
	private Date visitDate;
	@Expose
	private Long imageId;
    @Expose
    private Long messageId;

	@Override
	protected void removedFromCache(boolean wasRemoved) {
		if(null != id) {
			PersistablePlace.evictFromCache(HubContract.Places.getContentUri(), id);
		}
	}

	/**
	 * The same value serves as this row's _id: toContentValues writes it as _id, and
	 * setItemContentUri checks it against the returned URI.
	 */
	private Long id; 						// fk to place._id

	/**
	 * Set when a row is loaded from the database or an insert URI is confirmed. It stops _id being
	 * written again and enables getItemContentUri.
	 */
	private boolean persisted;
	
	private UserPlace() {
		super(null);
	}
	
	/**
	 * Starts unpersisted, so the first toContentValues includes _id with this place id.
	 */
	public UserPlace(Long placeId) {
		super(null);
		id = placeId;
	}
	
	private UserPlace(Cursor cursor) {
		// Columns 1 to 7 hold the user-place fields in projection order. Column 5 holds the visit
		// date as epoch milliseconds, and a NULL there leaves visitDate null.
		super(cursor, 0, 8, 9, -1);
		if (cursor.getColumnCount() != HubContract.UserPlaces.Projection.projection.length) {
			throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " + HubContract.UserPlaces.Projection.projection.length);
		}
		persisted = true;
		uniqueId = getLong(cursor, 1);
		hubPlaceId = getLong(cursor, 2);
		note = cursor.getString(3);
		color = getLong(cursor, 4);
		
		if (!cursor.isNull(5)) {
			visitDate = new Date(cursor.getLong(5));
		}
		imageId = getLong(cursor, 6);
        messageId = getLong(cursor, 7);
    }

	// loads the user place columns from a place cursor joined with user places
	UserPlace(Cursor cursor, long placeId) {
		// In the joined projection the user-place block starts at column 66, so each field sits 66
		// columns after its index in the plain projection: uniqueId is 67 here and 1 there.
		super(cursor, 66, 74, 75, -1);
		if (cursor.getColumnCount() != HubContract.Places.ProjectionWithUserPlaces.projection.length) {
			throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " + HubContract.Places.ProjectionWithUserPlaces.projection.length);
		}
		persisted = true;
		// id is read right after the parent constructor, so it must already be set by then, and it
		// must match the place being loaded or the load is refused.
		if (id.longValue() != placeId) {
			throw new IllegalArgumentException("Cannot load a UserPlace with an id different from the Place's id");
		}
		uniqueId = getLong(cursor, 67);
		hubPlaceId = getLong(cursor, 68);
		note = cursor.getString(69);
		color = getLong(cursor, 70);

		if (!cursor.isNull(71)) {
			visitDate = new Date(cursor.getLong(71));
		}
		imageId = getLong(cursor, 72);
		messageId = getLong(cursor, 73);
	}

	/**
	 * Identity fields (id, uniqueId, hubPlaceId) throw on conflicting non-null values and are only
	 * copied when the other value is non-null. Content fields are copied even when null, so
	 * another place with a null note clears note "a" and returns true. The result is true if the
	 * parent or any field changed.
	 */
	public boolean updateFrom(final UserPlace otherUserPlace) {
		if ((null != id) && (null != otherUserPlace.id) && !id.equals(otherUserPlace.id)) {
			throw new RuntimeException("update from a different user place id? not a good idea at all!");
		}
		if ((null != uniqueId) && (null != otherUserPlace.uniqueId) && !uniqueId.equals(otherUserPlace.uniqueId)) {
			throw new RuntimeException("update from a different unique id? not a good idea at all!");
		}
		if ((null != hubPlaceId) && (null != otherUserPlace.hubPlaceId) && !hubPlaceId.equals(otherUserPlace.hubPlaceId)) {
			throw new RuntimeException("update from a different hub place id? not a good idea at all!");
		}
		boolean didUpdate = super.updateFrom(otherUserPlace);
		if(null != otherUserPlace.id && !otherUserPlace.id.equals(id)) {
			didUpdate = true;
			this.id = otherUserPlace.id;
		}
		if(null != otherUserPlace.uniqueId && !otherUserPlace.uniqueId.equals(uniqueId)) {
			didUpdate = true;
			this.uniqueId = otherUserPlace.uniqueId;
		}
		if(null != otherUserPlace.hubPlaceId && !otherUserPlace.hubPlaceId.equals(hubPlaceId)) {
			didUpdate = true;
			this.hubPlaceId = otherUserPlace.hubPlaceId;
		}
		// && binds tighter than ||, so this reads as "mine set and theirs null, or theirs set and
		// different".
		if(null != note && null == otherUserPlace.note || null != otherUserPlace.note && !otherUserPlace.note.equals(note)) {
			didUpdate = true;
			this.note = otherUserPlace.note;
		}
		if(null != color && null == otherUserPlace.color || null != otherUserPlace.color && !otherUserPlace.color.equals(color)) {
			didUpdate = true;
			this.color = otherUserPlace.color;
		}
		if(null != visitDate && null == otherUserPlace.visitDate || null != otherUserPlace.visitDate && !otherUserPlace.visitDate.equals(visitDate)) {
			didUpdate = true;
			this.visitDate = otherUserPlace.visitDate;
		}
		if(null != imageId && null == otherUserPlace.imageId || null != otherUserPlace.imageId && !otherUserPlace.imageId.equals(imageId)) {
			didUpdate = true;
			this.imageId = otherUserPlace.imageId;
		}
        if(null != messageId && null == otherUserPlace.messageId || null != otherUserPlace.messageId && !otherUserPlace.messageId.equals(messageId)) {
            didUpdate = true;
            this.messageId = otherUserPlace.messageId;
        }
		return didUpdate;
	}

    public boolean translateId(final ContentResolver cr) {
        return translateId(cr, null, null);
    }

	/**
	 * uniqueId is tried first and hubPlaceId only as a fallback. When a prefetched slice is
	 * passed, a missing key yields null and no database query is made for that id. On failure id
	 * is left untouched and false is returned.
	 */
	public boolean translateId(final ContentResolver cr, final LongSparseArray<Long> uniqueIdPlaceIdSlice, final LongSparseArray<Long> hubIdPlaceIdSlice) {
		Long placeId = null;
		if(null != uniqueId) {
            if (null != uniqueIdPlaceIdSlice) {
                placeId = uniqueIdPlaceIdSlice.get(uniqueId);
            } else {
                final Place p = PlaceFactory.queryByUniqueId(cr, uniqueId);
                if (null != p) {
                    placeId = p.getId();
                }
            }
		}
		if(null == placeId && null != hubPlaceId) {
            if (null != hubIdPlaceIdSlice) {
                placeId = hubIdPlaceIdSlice.get(hubPlaceId);
            } else {
                final Place p = PlaceFactory.queryByHubId(cr, hubPlaceId);
                if (null != p) {
                    placeId = p.getId();
                }
            }
		}
		if(null == placeId) {
			return false;
		} else {
			this.id = placeId;
			return true;
		}
	}
	
	/**
	 * A null cursor gives an empty collection. The finally block closes the cursor even when a
	 * row's constructor throws on a column-count mismatch.
	 */
	public static Collection<UserPlace> query(final ContentResolver cr, final String selection, final String[] selectionArgs, final String sortOrder) {
		Collection<UserPlace> ret = new ArrayList<>();
		Cursor cursor = cr.query(HubContract.UserPlaces.getContentUri(), HubContract.UserPlaces.Projection.projection, selection, selectionArgs, sortOrder);
		try {
			if (null != cursor && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					ret.add(new UserPlace(cursor));
					cursor.moveToNext();
				}
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return ret;
	}
	
	/**
	 * Builds a selection of the form "places.uniqueId in (...) OR places.hubId in (...)", with
	 * either half omitted when its collection is null or empty. When both are empty the selection
	 * is null, which asks the provider for all rows.
	 */
	public static Collection<UserPlace> queryByUniqueIdsOrHubPlaceIds(final ContentResolver cr, final Collection<Long> uniqueIds, final Collection<Long> hubPlaceIds) {
		StringBuilder sb = new StringBuilder();
		if(null != uniqueIds && !uniqueIds.isEmpty()) {
			sb.append("places.uniqueId").append(" in (").append(StringHelper.implode(uniqueIds, ",")).append(")");
		}
		if(null != hubPlaceIds && !hubPlaceIds.isEmpty()) {
			if(sb.length()>0) {
				sb.append(" OR ");
			}
			sb.append("places.hubId").append(" in (").append(StringHelper.implode(hubPlaceIds, ",")).append(")");
		}
		return query(cr, sb.length()>0 ? sb.toString() : null, null, null);
	}
	
	public static Collection<UserPlace> queryForUpsync(final ContentResolver cr) {
		// Selects rows changed since their last sync whose place has a uniqueId or a hubId.
		return query(cr, "userplaces.syncDate<userplaces.modifyDate AND (places.uniqueId IS NOT NULL OR places.hubId IS NOT NULL)", null, null);
	}
	
	public void setPlaceId(final long placeId) {
		id = placeId;
	}

	@Override
	protected void setItemContentUri(Uri itemContentUri) {
		if (null != itemContentUri) {
			if (null == id || id != HubContract.UserPlaces.getId(itemContentUri)) {
				throw new RuntimeException("got different id back from persistence?!");
			}
			persisted = true;
		}
	}

	@Override
	public Uri getItemContentUri() {
		// Stays null until the row is known to exist, so callers can distinguish new from stored
		// instances.
		if (persisted && null != id) {
			return HubContract.UserPlaces.buildUri(id);
		}
		return null;
	}

	@Override
	public Uri getContentUri() {
		return HubContract.UserPlaces.getContentUri();
	}

	@Override
	protected ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// _id is written only before the first insert. Null content fields are still put, so
		// saving writes NULL into those columns. The visit date is stored as epoch milliseconds.
		if (!persisted) {
			if (null != id) {
				values.put("_id", id);
			} else {
				throw new IllegalStateException("Cannot persist a UserPlace without an id");
			}
		}
		values.put("note", note);
		values.put("color", color);
		values.put("visitDate", null != visitDate ? visitDate.getTime() : null);
		values.put("imageId", imageId);
        values.put("messageId", messageId);
		return values;
	}

	@Override
	protected DeletionMode getDeletionMode() {
		return DeletionMode.NOT;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	protected void setId(long id) {
		this.id = id;
	}

    @Override
    protected boolean shouldCache() {
        return true;
    }

    public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Long getColor() {
		return color;
	}

	public void setColor(Long color) {
		this.color = color;
	}

	public Date getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(Date visitDate) {
		this.visitDate = visitDate;
	}

	public Long getImageId() {
		return imageId;
	}

	public void setImageId(Long imageId) {
		this.imageId = imageId;
	}

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

	public Long getUniqueId() {
		return uniqueId;
	}

	public Long getHubPlaceId() {
		return hubPlaceId;
	}

    @Override
    public String toString() {
        return "UserPlace{" +
                "persisted=" + persisted +
                ", id=" + id +
                ", uniqueId=" + uniqueId +
                ", hubPlaceId=" + hubPlaceId +
                ", note='" + note + '\'' +
                ", color=" + color +
                ", visitDate=" + visitDate +
                ", imageId=" + imageId +
                ", messageId=" + messageId +
                "} " + super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // The field order here is the read order of the private Parcel constructor. persisted is
        // written as 1 or 0, and the visit date as a nullable millisecond Long.
        super.writeToParcel(destination);
        destination.writeByte((byte) (persisted ? 1 : 0));
        ParcelHelper.writeLongToParcel(destination, id);
        ParcelHelper.writeLongToParcel(destination, uniqueId);
        ParcelHelper.writeLongToParcel(destination, hubPlaceId);
        destination.writeString(note);
        ParcelHelper.writeLongToParcel(destination, color);
        ParcelHelper.writeLongToParcel(destination, null != visitDate ? visitDate.getTime() : null);
        ParcelHelper.writeLongToParcel(destination, imageId);
        ParcelHelper.writeLongToParcel(destination, messageId);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<UserPlace> CREATOR = new Creator<UserPlace>() {
        @Override
        public UserPlace createFromParcel(final Parcel source) {
            return new UserPlace(source);
        }

        @Override
        public UserPlace[] newArray(final int size) {
            return new UserPlace[size];
        }

    };

    private UserPlace(Parcel source) {
        super(source);
        // Reads in the exact order writeToParcel writes, after the parent's fields.
        persisted = (0x01 == source.readByte());
        id = ParcelHelper.readLongFromParcel(source);
        uniqueId = ParcelHelper.readLongFromParcel(source);
        hubPlaceId = ParcelHelper.readLongFromParcel(source);
        note = source.readString();
        color = ParcelHelper.readLongFromParcel(source);
        final Long wrappedVisitDate = ParcelHelper.readLongFromParcel(source);
        if (null != wrappedVisitDate) {
            visitDate = new Date(wrappedVisitDate);
        }
        imageId = ParcelHelper.readLongFromParcel(source);
        messageId = ParcelHelper.readLongFromParcel(source);
    }

    /**
     * On read, "visited": true with no visit date sets visitDate to the current time, and an
     * existing date is kept. false or a missing flag leaves the date alone. On write, "visited" is
     * added as whether a visit date exists. So {"visited":true} comes back out with "visited":
     * true and a visitedOn value.
     */
    public static class GsonPostProcessor implements PostProcessor<UserPlace> {
        @Override
        public void postDeserialize(final UserPlace result, final JsonElement src, final Gson gson) {
            if (src.isJsonObject() && null != result) {
                final JsonElement visited = src.getAsJsonObject().get("visited");
                if (null != visited && visited.isJsonPrimitive()) {
                    final JsonPrimitive c = visited.getAsJsonPrimitive();
                    if (null != c && c.getAsBoolean()) {
                        if (null == result.visitDate) {
                            result.visitDate = new Date();
                        }
                    }
                }
            }
        }

        @Override
        public void postSerialize(final JsonElement result, final UserPlace src, final Gson gson) {
            if (result.isJsonObject() && null != src) {
                result.getAsJsonObject().add("visited", new JsonPrimitive(null != src.visitDate));
            }
        }
    }

}
