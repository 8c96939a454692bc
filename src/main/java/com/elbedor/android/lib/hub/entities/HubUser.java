/*
 * Models one user profile as a Gson-exposed entity stored through the Users content provider,
 * where the row with local id SELF_ID holds the device's own user. Rows are read by fixed column
 * position in the cursor constructor and written back by name in toContentValues, so both must
 * stay aligned with HubContract.Users.Projection. The persisted flag links these steps: it is set
 * when a row is loaded or a stored URI is confirmed, and it decides whether an item URI exists and
 * whether _id goes into the values. A hub id of 0 is treated as absent at every boundary: on load,
 * on update, on write and in getHubId.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

public class HubUser extends Persistable {

    /**
     * Local row id of the device's own user; getSelf and getSelfForUpsync both build their
     * single-row URI from it.
     */
    public final static int SELF_ID = 0;

    public enum Gender {
        UNKNOWN, MALE, FEMALE, OTHER;

        /**
         * Maps a stored ordinal back by declaration order, so reordering the constants changes the
         * meaning of values already stored; for example 2 gives FEMALE. An ordinal outside 0..3
         * throws ArrayIndexOutOfBoundsException.
         */
        public static Gender fromOrdinal(int ordinal) {
            return Gender.values()[ordinal];
        }
    }

    public enum AuthenticationStatus {
        ANONYMOUS, REGISTERED_AUTHENTICATED, REGISTERED_AUTHENTICATION_PENDING;

        /**
         * Same declaration-order mapping as Gender; for example 1 gives REGISTERED_AUTHENTICATED.
         */
        public static AuthenticationStatus fromOrdinal(int ordinal) {
            return AuthenticationStatus.values()[ordinal];
        }
    }

    /**
     * Local content-provider row id, kept separate from the server-side hubId.
     */
    private long id;
    private boolean persisted;

    /**
     * Sent as "id" in JSON, so Gson fills this field and never the local id.
     */
    @SerializedName(value = "id")
    @Expose
    private Long hubId;

    @Expose
    private String name;

    @Expose
    private String about;

    @Expose
    private String website;

    @Expose
    private String location;

    /**
     * Holds the Gender ordinal rather than the enum, so it can be stored and sent as a plain
     * integer.
     */
    @Expose
    private Integer gender;

    @Expose
    private Integer standardPicture;

    @Expose
    private String picUrlPreview;

    @Expose
    private String picUrlLarge;

    /**
     * Ordinal of AuthenticationStatus, converted on read by getAuthenticationStatus.
     */
    @Expose
    private Integer authenticated;

    @Expose
    private String meta;

    @Expose
    private String email;

    @Expose
    private String phone;

    @Expose
    private Integer noOfDevices;

    @Expose
    private String facebookUserId;

    private HubUser() {
        super(null);
    }

    private HubUser(Cursor cursor) {
        // Positions 0 and 16 to 18 go to the base constructor; this constructor reads positions 1
        // to 15 itself.
        super(cursor, 0, 17, 18, 16);

        // Every read below uses a fixed position, so a projection of a different length would
        // shift values into the wrong fields; this check fails fast instead.
        if (cursor.getColumnCount() != HubContract.Users.Projection.projection.length) {
            throw new RuntimeException("Unexpected column count: "
                    + cursor.getColumnCount() + ", expected " + HubContract.Users.Projection.projection.length);
        }

        // The instance now mirrors a stored row, so getItemContentUri returns a URI and
        // toContentValues leaves out _id.
        persisted = true;

        hubId = getLong(cursor, 1);
        // A stored 0 means no hub id; turning it into null lets later null checks cover both
        // cases.
        if (hubId != null && hubId == 0) {
            hubId = null;
        }
        name = cursor.getString(2);
        about = cursor.getString(3);
        website = cursor.getString(4);
        location = cursor.getString(5);
        gender = getInt(cursor, 6);
        standardPicture = getInt(cursor, 7);
        picUrlPreview = cursor.getString(8);
        picUrlLarge = cursor.getString(9);
        authenticated = getInt(cursor, 10);
        meta = cursor.getString(11);
        email = cursor.getString(12);
        phone = cursor.getString(13);
        noOfDevices = getInt(cursor, 14);
        facebookUserId = cursor.getString(15);
    }

    /**
     * The guard only bites when this user already has a real hub id: with 42 here and 43 incoming
     * it throws, but with null or 0 here it adopts 43. The local id and the persisted flag are not
     * copied, so this object keeps its own row.
     */
    public void updateFrom(HubUser hubUser) {
        if (hubId != null && hubId != 0 && !hubId.equals(hubUser.hubId)) {
            throw new RuntimeException("update from a different user id? not a good idea at all!");
        }
        super.updateFrom(hubUser);
        hubId = hubUser.hubId;
        if (hubId != null && hubId == 0) {
            hubId = null;
        }
        name = hubUser.name;
        about = hubUser.about;
        website = hubUser.website;
        location = hubUser.location;
        gender = hubUser.gender;
        standardPicture = hubUser.standardPicture;
        picUrlPreview = hubUser.picUrlPreview;
        picUrlLarge = hubUser.picUrlLarge;
        authenticated = hubUser.authenticated;
        meta = hubUser.meta;
        email = hubUser.email;
        phone = hubUser.phone;
        noOfDevices = hubUser.noOfDevices;
        facebookUserId = hubUser.facebookUserId;
    }

    /**
     * Checks the cache under the users content URI and SELF_ID first, then queries the single self
     * row. It returns null when there is no cursor or no row. A row loaded here is not placed into
     * the cache by this method.
     */
    public static HubUser getSelf(ContentResolver resolver) {
        HubUser self = (HubUser) getFromCache(HubContract.Users.getContentUri(), SELF_ID);
        if (self != null) {
            return self;
        }
        Cursor c = resolver.query(HubContract.Users.buildUri(SELF_ID), HubContract.Users.Projection.projection, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                return new HubUser(c);
            }
        } finally {
            // Closing in finally also covers the case where the constructor throws on a
            // column-count mismatch.
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Skips the cache so that the stored sync dates decide the result. The self row is returned
     * only when it was modified after its last sync and already has a non-zero hub id; otherwise
     * the result is null.
     */
    static public HubUser getSelfForUpsync(ContentResolver contentResolver) {
        String additionalConstraint = "users.syncDate<users.modifyDate and users.hub_id is not null and users.hub_id<>0";

        Cursor c = contentResolver.query(HubContract.Users.buildUri(SELF_ID),
                HubContract.Users.Projection.projection, additionalConstraint, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                return new HubUser(c);
            }
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    @Override
    protected void setItemContentUri(Uri itemUri) {
        // A null URI leaves the object unpersisted; a URI whose id differs from this row's id
        // throws rather than silently re-keying the object.
        if (itemUri != null) {
            if (id != HubContract.Users.getId(itemUri)) {
                throw new RuntimeException("got different id back from persistence?!");
            }
            persisted = true;
        }
    }

    @Override
    public Uri getItemContentUri() {
        // Stays null until the row is known to exist, so callers can tell stored from unstored
        // instances.
        if (persisted) {
            return HubContract.Users.buildUri(id);
        } else {
            return null;
        }
    }

    @Override
    public Uri getContentUri() {
        return HubContract.Users.getContentUri();
    }

    @Override
    protected boolean shouldCache() {
        return true;
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Once persisted, _id is left out so that writing the values does not rewrite the key.
        if (!persisted) {
            // for self id is already at hand:
            cv.put("_id", id);
        }
        // Writes 0 as NULL, matching the "hub_id is not null and hub_id<>0" test in
        // getSelfForUpsync.
        cv.put("hub_id", hubId != null && hubId != 0 ? hubId : null);
        cv.put("name", name);
        cv.put("about", about);
        cv.put("website", website);
        cv.put("location", location);
        cv.put("gender", gender);
        cv.put("standardPicture", standardPicture);
        cv.put("picUrlPreview", picUrlPreview);
        cv.put("picUrlLarge", picUrlLarge);
        cv.put("authenticated", authenticated);
        cv.put("meta", meta);
        cv.put("email", email);
        cv.put("phone", phone);
        cv.put("noOfDevices", noOfDevices);
        cv.put("facebookUserId", facebookUserId);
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

    public Long getHubId() {
        // setHubId stores its argument unchanged, so 0 is filtered here as well.
        return hubId != null && hubId != 0 ? hubId : null;
    }

    public void setHubId(Long hubId) {
        this.hubId = hubId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Gender getGender() {
        // Null when no gender was ever set; otherwise the ordinal is mapped through
        // Gender.fromOrdinal.
        return gender == null ? null : Gender.fromOrdinal(gender);
    }

    public void setGender(Gender gender) {
        // Stores the ordinal, so getGender returns the same constant afterwards.
        this.gender = gender.ordinal();
    }

    public Integer getStandardPicture() {
        return standardPicture;
    }

    public String getPicUrlPreview() {
        return picUrlPreview;
    }

    public String getPicUrlLarge() {
        return picUrlLarge;
    }

    public AuthenticationStatus getAuthenticationStatus() {
        // A null column value gives null rather than a default status.
        if (authenticated == null) {
            return null;
        } else {
            return AuthenticationStatus.fromOrdinal(authenticated);
        }
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public boolean isEmailUser() {
        // Only null is checked, so an empty email string still counts as an email user.
        return email != null;
    }

    public boolean isFacebookUser() {
        return facebookUserId != null;
    }

    @Override
    public String toString() {
        return "HubUser{" +
                "id=" + id +
                ", persisted=" + persisted +
                ", hubId=" + hubId +
                ", name='" + name + '\'' +
                ", about='" + about + '\'' +
                ", website='" + website + '\'' +
                ", location='" + location + '\'' +
                ", gender=" + gender +
                ", standardPicture=" + standardPicture +
                ", picUrlPreview='" + picUrlPreview + '\'' +
                ", picUrlLarge='" + picUrlLarge + '\'' +
                ", authenticated=" + authenticated +
                ", meta='" + meta + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", noOfDevices=" + noOfDevices +
                ", facebookUserId=" + facebookUserId +
                "} ";
    }
}
