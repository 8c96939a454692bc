/*
 * HubTag is a locally stored tag of type destination, interest or language, with names in five
 * languages, an optional image id and optional map ids. The query methods join tags with user
 * tags, turn each row into a HubTag, and use the Persistable cache first when looking up by id. A
 * HubUserTag attached to the tag marks it as selected. It is saved together with the tag in
 * persist, and updateFrom merges it. toContentValues writes the tag fields back to the same
 * columns the cursor constructor reads.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.database.HubContract.Tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HubTag extends com.elbedor.android.lib.db.Persistable {

    /**
     * The token is the integer kept in the type field and column, and the query methods bind it as
     * a selection argument.
     */
    public enum TagType {
        Destination(1),
        Interest(2),
        Language(3),
        ;
        private int token;

        TagType(int token) {
            this.token = token;
        }

        public int getToken() {
            return token;
        }

        /**
         * Any token other than 1, 2 or 3 returns null, so getType can return null for an unknown
         * stored value.
         */
        public static TagType fromToken(int token) {
            switch (token) {
                case 1:
                    return Destination;
                case 2:
                    return Interest;
                case 3:
                    return Language;
                default:
                    return null;
            }
        }
    }

    /**
     * Set once the row exists in storage, either because it was read from a cursor or confirmed in
     * setItemContentUri. It decides whether toContentValues writes _id and whether
     * getItemContentUri returns a URI.
     */
    private boolean persisted = false;

    @Expose
    private long id;
    @Expose
    private int type;
    @Expose
    private Integer level;
    @Expose
    private String name_en;
    @Expose
    private String name_de;
    @Expose
    private String name_fr;
    @Expose
    private String name_es;
    @Expose
    private String name_it;
    @Expose
    private String hashtag;
    @Expose
    private Long imageId;
    @Expose
    private List<Integer> mapIds;

    private HubUserTag userTag;

    /**
     * Gives the superclass no cursor, so an instance made here starts unpersisted.
     */
    private HubTag() {
        super(null);
    }

    private HubTag(Cursor cursor) {
        // Reading by fixed index only works with the joined user-tag projection, so any other
        // column count fails fast here instead of reading wrong columns.
        super(cursor, 0, 12, 13, 11);
        if (cursor.getColumnCount() != Tags.ProjectionWithUserTags.projection.length) {
            throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " + Tags.ProjectionWithUserTags.projection.length);
        }
        persisted = true;
        type = cursor.getInt(1);
        level = getInt(cursor, 2);
        name_en = cursor.getString(3);
        name_de = cursor.getString(4);
        name_fr = cursor.getString(5);
        name_es = cursor.getString(6);
        name_it = cursor.getString(7);
        hashtag = cursor.getString(8);
        imageId = getLong(cursor, 9);
        // map_ids holds comma-separated integers. Pieces that do not parse are skipped, so "3,x,7"
        // becomes [3, 7]. A NULL column leaves mapIds null rather than empty.
        if (!cursor.isNull(10)) {
            mapIds = new ArrayList<Integer>();
            String mapIdsStr = cursor.getString(10);
            for (String singleId : mapIdsStr.split(",")) {
                try {
                    int mapId = Integer.valueOf(singleId);
                    mapIds.add(mapId);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // A non-NULL value in column 14 means the join found a user tag row, which is then read
        // from the same cursor under this tag's id.
        if (!cursor.isNull(14)) {
            userTag = new HubUserTag(cursor, id);
        }
    }

    /**
     * Returns an empty collection when the resolver gives a null or empty cursor. The cursor is
     * closed in every case, even if a row fails to construct.
     */
    public static Collection<HubTag> query(final ContentResolver contentResolver, final String selection, final String[] selectionArgs, final String sortOrder) {
        final Collection<HubTag> allTags = new ArrayList<HubTag>();
        final Cursor cursor = contentResolver.query(HubContract.Tags.buildUserTagsUri(), Tags.ProjectionWithUserTags.projection, selection, selectionArgs, sortOrder);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    allTags.add(new HubTag(cursor));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return allTags;
    }

    /**
     * Results keep the order of tagIds, and duplicate ids collapse into one entry. Cached tags are
     * used directly, and all misses are loaded in one IN query. An id found neither in the cache
     * nor in storage keeps a null value, so the returned collection can contain nulls. An empty
     * list returns an empty collection without querying.
     */
    static Collection<HubTag> queryByLocalId(final ContentResolver contentResolver, final List<Long> tagIds) {
        final Map<Long, HubTag> query = new LinkedHashMap<Long, HubTag>(tagIds.size());
        final List<Long> unresolvedTagIds = new ArrayList<Long>(tagIds.size());
        for (final Long tagId : tagIds) {
            final HubTag cachedHubTag = (HubTag) com.elbedor.android.lib.db.Persistable.getFromCache(Tags.getContentUri(), tagId);
            query.put(tagId, cachedHubTag);
            if (cachedHubTag == null) {
                unresolvedTagIds.add(tagId);
            }
        }
        if (!unresolvedTagIds.isEmpty()) {
            for (final HubTag persistentTag : query(contentResolver, "tags._id in (" + StringHelper.implode(unresolvedTagIds, ",") + ")", null, null)) {
                query.put(persistentTag.getId(), persistentTag);
            }
        }
        return query.values();
    }

    public static Collection<HubTag> query(final ContentResolver contentResolver, final TagType type, final String sortOrder) {
        return query(contentResolver, "tags.deleted=0 and tags.type=?", new String[]{Integer.toString(type.getToken())}, sortOrder);
    }

    /**
     * A tag counts as selected only when a joined user tag exists and is not soft-deleted, which
     * matches isSelected.
     */
    public static Collection<HubTag> querySelected(final ContentResolver contentResolver, final TagType type, final String sortOrder) {
        return query(contentResolver, "tags.deleted=0 and tags.type=? and usertags._id is not null and usertags.deleted=0", new String[]{Integer.toString(type.getToken())}, sortOrder);
    }

    /**
     * Unlike the type queries, this selection does not exclude deleted tags.
     */
    public static HubTag queryByLocalId(final ContentResolver contentResolver, final long tagId) {
        final HubTag cachedHubTag = (HubTag) com.elbedor.android.lib.db.Persistable.getFromCache(Tags.getContentUri(), tagId);
        if (cachedHubTag != null) {
            return cachedHubTag;
        }
        final Collection<HubTag> query = query(contentResolver, "tags._id=?", new String[]{Long.toString(tagId)}, null);
        if (query.isEmpty()) {
            return null;
        } else {
            return query.iterator().next();
        }
    }

    /**
     * map_ids is stored as text, so matching happens in memory. Sorting by level means the first
     * matching tag with the lowest level wins.
     */
    public static HubTag queryDestinationTagByMapId(final ContentResolver contentResolver, final int mapId) {
        final Collection<HubTag> tags = query(contentResolver, "tags.deleted=0 and tags.map_ids is not null and tags.type=?", new String[]{Integer.toString(TagType.Destination.getToken())},
                "tags.level");
        for (final HubTag tag : tags) {
            final List<Integer> mapIds = tag.mapIds;
            if (mapIds != null && mapIds.contains(mapId)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * The result is true when the superclass fields, any field compared by equals, or the user tag
     * changed. It is computed before the fields are copied, because after the copy equals would
     * always hold.
     */
    public boolean updateFrom(final HubTag hubTag) {
        if (id != hubTag.id) {
            throw new RuntimeException("update from a different HubTag id? not a good idea at all!");
        }
        boolean changed;
        changed = super.updateFrom(hubTag);

        changed |= !equals(hubTag);
        this.type = hubTag.type;
        this.level = hubTag.level;
        this.name_en = hubTag.name_en;
        this.name_de = hubTag.name_de;
        this.name_fr = hubTag.name_fr;
        this.name_es = hubTag.name_es;
        this.name_it = hubTag.name_it;
        this.hashtag = hubTag.hashtag;
        this.imageId = hubTag.imageId;
        this.mapIds = hubTag.mapIds;
        // A user tag shares its tag's id, so adopting one with a different id is refused. A null
        // incoming user tag leaves the current one untouched.
        if (hubTag.userTag != null) {
            if (userTag != null) {
                changed |= userTag.updateFrom(hubTag.userTag);
            } else {
                if (id != hubTag.userTag.getId()) {
                    throw new RuntimeException("update from a different HubUserTag id? not a good idea at all!");
                }
                userTag = hubTag.userTag;
                changed = true;
            }
        }

        return changed;
    }

    @Override
    protected void setItemContentUri(final Uri uri) {
        // A null URI leaves persisted unchanged, so a failed save does not mark the tag as stored.
        if (uri != null) {
            if (id != Tags.getId(uri)) {
                throw new RuntimeException("got different id back from persistence?!");
            }
            persisted = true;
        }
    }

    @Override
    public Uri getItemContentUri() {
        if (persisted) {
            return Tags.buildUri(id);
        }
        return null;
    }

    @Override
    public Uri getContentUri() {
        return Tags.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // _id is written only while the tag is not yet persisted, so the first insert keeps the
        // tag's own id. After that the item URI built from id identifies the row.
        if (!persisted) {
            contentValues.put("_id", id);
        }
        contentValues.put("type", type);
        contentValues.put("level", level);
        contentValues.put("name_en", name_en);
        contentValues.put("name_de", name_de);
        contentValues.put("name_fr", name_fr);
        contentValues.put("name_es", name_es);
        contentValues.put("name_it", name_it);
        contentValues.put("hashtag", hashtag);
        contentValues.put("image_id", imageId);
        // An empty list is stored as NULL, so after a reload it comes back as null, and
        // queryDestinationTagByMapId's "is not null" filter skips it.
        if (mapIds != null && !mapIds.isEmpty()) {
            contentValues.put("map_ids", StringHelper.implode(mapIds, ","));
        } else {
            contentValues.putNull("map_ids");
        }
        return contentValues;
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

    @Override
    public synchronized Uri persist(ContentResolver contentResolver, Date updatedAt, boolean setDeletedFlag) {
        final Uri persistUri = super.persist(contentResolver, updatedAt, setDeletedFlag);
        // The user tag is saved only on a normal persist, so flagging the tag as deleted leaves
        // the user tag row as it was.
        if (!setDeletedFlag && userTag != null) {
            userTag.persist(contentResolver, updatedAt, setDeletedFlag);
        }
        return persistUri;
    }

    public TagType getType() {
        return TagType.fromToken(type);
    }

    /**
     * Picks the column for the UI language and falls back to English when that name is null. For
     * example, with German active and name_de null, it returns name_en.
     */
    public String getName() {
        final Language currentLanguage = DeviceHelper.getCurrentUILanguageConstant();

        String name = name_en;
        if (currentLanguage == Language.DE) {
            name = name_de;
        }
        if (currentLanguage == Language.FR) {
            name = name_fr;
        }
        if (currentLanguage == Language.ES) {
            name = name_es;
        }
        if (currentLanguage == Language.IT) {
            name = name_it;
        }

        return name == null ? name_en : name;
    }

    public HubUserTag getUserTag() {
        return userTag;
    }

    public boolean isSelected() {
        return userTag != null && !userTag.isDeleted();
    }

    /**
     * Deselecting a tag that has no user tag does nothing. Selecting one creates a user tag keyed
     * by this tag's id, and persist saves it later.
     */
    private void setSelected(boolean selected, HubUserTag.UserTagUpdateSource updateSource) {
        if (userTag != null) {
            userTag.setDeleted(!selected);
            userTag.setUpdateSource(updateSource);
        } else if (selected) {
            this.userTag = new HubUserTag(id, updateSource);
        }
    }

    public void toggleSelected(HubUserTag.UserTagUpdateSource updateSource) {
        setSelected(!isSelected(), updateSource);
    }

    public Long getImageId() {
        return imageId;
    }

    /**
     * userTag and persisted are left out, so two tags with the same stored fields are equal
     * whatever their selection state. hashCode uses the same set of fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof HubTag)) return false;

        final HubTag hubTag = (HubTag) o;

        if (id != hubTag.id) return false;
        if (type != hubTag.type) return false;
        if (level != null ? !level.equals(hubTag.level) : hubTag.level != null) return false;
        if (name_en != null ? !name_en.equals(hubTag.name_en) : hubTag.name_en != null) return false;
        if (name_de != null ? !name_de.equals(hubTag.name_de) : hubTag.name_de != null) return false;
        if (name_fr != null ? !name_fr.equals(hubTag.name_fr) : hubTag.name_fr != null) return false;
        if (name_es != null ? !name_es.equals(hubTag.name_es) : hubTag.name_es != null) return false;
        if (name_it != null ? !name_it.equals(hubTag.name_it) : hubTag.name_it != null) return false;
        if (hashtag != null ? !hashtag.equals(hubTag.hashtag) : hubTag.hashtag != null) return false;
        if (imageId != null ? !imageId.equals(hubTag.imageId) : hubTag.imageId != null) return false;
        return !(mapIds != null ? !mapIds.equals(hubTag.mapIds) : hubTag.mapIds != null);

    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + type;
        result = 31 * result + (level != null ? level.hashCode() : 0);
        result = 31 * result + (name_en != null ? name_en.hashCode() : 0);
        result = 31 * result + (name_de != null ? name_de.hashCode() : 0);
        result = 31 * result + (name_fr != null ? name_fr.hashCode() : 0);
        result = 31 * result + (name_es != null ? name_es.hashCode() : 0);
        result = 31 * result + (name_it != null ? name_it.hashCode() : 0);
        result = 31 * result + (hashtag != null ? hashtag.hashCode() : 0);
        result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
        result = 31 * result + (mapIds != null ? mapIds.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HubTag{" +
                "id=" + id +
                ", type=" + type +
                ", level=" + level +
                ", name_en='" + name_en + "'} " +
                super.toString();
    }

    /**
     * Returning true lets instances enter the Persistable cache that both queryByLocalId methods
     * read through getFromCache.
     */
    @Override
    protected boolean shouldCache() {
        return true;
    }
}
