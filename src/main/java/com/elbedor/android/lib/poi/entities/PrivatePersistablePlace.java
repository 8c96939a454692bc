/*
 * A persistable place that also carries the id of the user who authored it, and always reports
 * itself as private. Each way of building one (parcel, cursor, hub place, or name and coordinates)
 * fills the author id from its own source. Each outgoing form (HubPlace, ContentValues, Parcel)
 * appends the author id after the parent's fields. Editing is allowed by comparing that id with
 * the hub's current user.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.poi.offline.OfflineCategory;

class PrivatePersistablePlace extends PersistablePlace {

	private Long privateAuthorId;

    public static final Parcelable.Creator<Place> CREATOR = new PlaceFactory();

    @Override
    public HubPlace toHubPlace() {
        final HubPlace hubPlace = super.toHubPlace();
        hubPlace.setPrivateAuthorId(privateAuthorId);
        return hubPlace;
    }

    PrivatePersistablePlace(Parcel source, Place.Type type) {
		super(source, type);
		// Read after the parent's fields because writeToParcel appends the author id after them,
		// so the two orders must stay in step.
		privateAuthorId = ParcelHelper.readLongFromParcel(source);
	}

    PrivatePersistablePlace(Cursor cursor) {
        super(cursor, PlaceLoadingState.FULL);
        // The column check guards the fixed index used by loadFrom, which reads the author id from
        // column 3 of the joined projection.
        if (cursor.getColumnCount() != HubContract.Places.ProjectionWithUserPlaces.projection.length) {
            throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " + HubContract.Places.ProjectionWithUserPlaces.projection.length);
        }
        // full is false because the parent constructor has already loaded the shared columns, so
        // only the author id is read here.
        loadFrom(cursor, false);
    }

    PrivatePersistablePlace(String name, double longitude, double latitude, ContentResolver contentResolver) {
        this(name, longitude, latitude, contentResolver, Type.PRIVATE);
    }

    PrivatePersistablePlace(String name, double longitude, double latitude, ContentResolver contentResolver, Type type) {
        super(null, null, name, longitude, latitude, contentResolver, type, Place.PlaceLoadingState.FULL);
        // New user-created places get the user-pin offline category and a fixed online category
        // id.
        internalSetOfflineCategoryId(OfflineCategory.OFFLINE_CATEGORY_USER_PIN);
        internalSetOnlineCategoryIds("575574217d49db45e9bd_ulm");
	}

    PrivatePersistablePlace(HubPlace hubPlace, ContentResolver contentResolver) {
        super(hubPlace, contentResolver, PlaceLoadingState.FULL);
        loadFrom(hubPlace, false);
    }

    @Override
    void loadFrom(Cursor cursor, boolean full) {
        // The model version is captured before the parent reload so it can be compared with the
        // version the reload produces.
        final Integer myVersion = getModelVersion();
        if (full) {
            super.loadFrom(cursor, true);
        }
        final Integer parentVersion = getModelVersion();
        // The author id is refreshed when no version was recorded before, or when the parent
        // reload raised it (for example 2 before and 3 after), or when the id is still null.
        // Otherwise the current value is kept.
        final boolean changedSinceParent =
                (null == myVersion || (null != parentVersion && myVersion < parentVersion));
        if (changedSinceParent || null == privateAuthorId) {
            privateAuthorId = getLong(cursor, 3);
        }
    }

    @Override
    void loadFrom(HubPlace hubPlace, boolean full) {
        final Integer myVersion = getModelVersion();
        if (full) {
            super.loadFrom(hubPlace, true);
        }
        final Integer parentVersion = getModelVersion();
        final boolean changedSinceParent =
                (null == myVersion || (null != parentVersion && myVersion < parentVersion));
        if (changedSinceParent || null == privateAuthorId) {
            privateAuthorId = hubPlace.getPrivateAuthorId();
        }
    }

    @Override
    protected ContentValues toContentValues() {
        final ContentValues cv = super.toContentValues();
        cv.put("privateAuthorId", privateAuthorId);
        return cv;
    }

	@Override
	public boolean isEditable() {
        final ElbedorHub hub = ElbedorHub.getInstance();
        // Without a hub instance the visiting user id is 0, which makes the place editable below.
        final long visitingUserId = (null != hub) ? hub.peekUserId() : 0;
		// Editable when there is no author or the author is 0, when no user id is known, or when
		// the ids match. For example, author 42 and user 42 gives true, while author 42 and user 7
		// gives false.
		return (
                null == privateAuthorId
                        || 0 == privateAuthorId
                        || 0 == visitingUserId
                        || privateAuthorId == visitingUserId
                );
	}

	@Override
	public void setName(String name) {
		super.internalSetName(name);
	}
	
	@Override
	public Long getPrivateAuthorId() {
		return privateAuthorId;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelHelper.writeLongToParcel(dest, privateAuthorId);
    }

	@Override
	public boolean isPrivate() {
		return true;
	}

}
