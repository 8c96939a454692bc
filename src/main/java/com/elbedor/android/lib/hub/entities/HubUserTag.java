/*
 * Models one user tag row: a tag id plus an integer token that records which screen or message
 * last changed it. Instances come from content resolver queries, from a combined tag row, or from
 * the package-private constructor for a new tag. The persisted flag is set after a load or after
 * persistence returns a URI. It decides whether an item URI exists and whether the id is written
 * on save. Deletion is soft, and queryForUpsync selects rows changed since their last sync.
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

import java.util.ArrayList;
import java.util.Collection;

public class HubUserTag extends Persistable {

  /**
   * Each source maps to the int token stored in updateSource. fromToken reverses the mapping and
   * returns null for an unknown token, so fromToken(7) yields null.
   */
  public enum UserTagUpdateSource {
    InterestSelectionScreen(0),
    OnboardingScreen(1),
    InterestRequestMessage(2),
    SpecificRequestMessage(3);

    private int token;
    UserTagUpdateSource(int token) {
      this.token = token;
    }
    public int getToken() {
      return token;
    }
    public static UserTagUpdateSource fromToken(int token) {
      switch (token) {
        case 0:
          return InterestSelectionScreen;
        case 1:
          return OnboardingScreen;
        case 2:
          return InterestRequestMessage;
        case 3:
          return SpecificRequestMessage;
        default:
          return null;
      }
    }
  }

  /**
   * Gson reads and writes this id under the name "tagId".
   */
  @Expose
  @SerializedName("tagId")
  private long id;

  @Expose
  @SerializedName("lastUpdateSource")
  private int updateSource;

  /**
   * Stays false for new instances until setItemContentUri receives a non-null URI. While false,
   * getItemContentUri returns null and toContentValues includes _id.
   */
  private boolean persisted;

  private HubUserTag() {
    super(null);
  }

  private HubUserTag(Cursor cursor) {
    // column indices of the user tags projection: id, create date, modify date, sync date
    super(cursor,
        0,
        3,
        4,
        2);

    // This check runs after super has already read its columns, so a projection that has changed
    // shape fails here, not silently.
    if (cursor.getColumnCount() != HubContract.UserTags.Projection.projection.length) {
      throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " + HubContract.UserTags.Projection.projection.length);
    }

    persisted = true;
    // The token is stored as read and is not checked against the enum, so fromToken may later
    // return null for it.
    updateSource = cursor.getInt(1);
  }

  /**
   * Reads a row of the tags-with-user-tags projection. The user tag's id, read from column 14,
   * must equal tagId, otherwise an IllegalArgumentException is thrown.
   */
  HubUserTag(Cursor cursor, long tagId) {
    // user tag columns follow the tag columns in the combined projection
    super(cursor,
            14,
            17,
            18,
            16);

    if (cursor.getColumnCount() != HubContract.Tags.ProjectionWithUserTags.projection.length) {
      throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " + HubContract.Tags.ProjectionWithUserTags.projection.length);
    }

    persisted = true;
    if (id != tagId) {
      throw new IllegalArgumentException("Cannot load a HubUserTag with an id different from the Tag's id");
    }

    updateSource = cursor.getInt(15);
  }

  /**
   * A new tag that is not yet persisted. A null updateSource throws a NullPointerException on
   * getToken.
   */
  HubUserTag(long id, UserTagUpdateSource updateSource) {
    super(null);
    this.id = id;
    this.updateSource = updateSource.getToken();
  }

  /**
   * Returns an empty collection when the cursor is null or has no rows. The cursor is closed in
   * finally even if a row's constructor throws.
   */
  public static Collection<HubUserTag> query(ContentResolver contentResolver, String selection, String[] selectionArgs, String sortOrder) {
    Collection<HubUserTag> items = new ArrayList<>();

    Cursor cursor = contentResolver.query(HubContract.UserTags.getContentUri(), HubContract.UserTags.Projection.projection, selection, selectionArgs, sortOrder);

    try {
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          while (!cursor.isAfterLast()) {
            items.add(new HubUserTag(cursor));
            cursor.moveToNext();
          }
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return items;
  }

  public static Collection<HubUserTag> queryForUpsync(ContentResolver contentResolver) {
    // Selects rows whose sync date is earlier than their modify date, meaning modified since the
    // last sync.
    return query(contentResolver, "usertags.syncDate<usertags.modifyDate", null, null);
  }

  public boolean updateFrom(HubUserTag tag) {
    if (this.id != tag.id) {
      throw new RuntimeException("update from a different user tag id? not a good idea at all!");
    }

    // The non-short-circuit | makes super.updateFrom always run. For example, the same id with
    // source tokens 0 and 2 makes equals false, so the result is true even if super reports no
    // change.
    boolean modified = super.updateFrom(tag) | !this.equals(tag);
    this.updateSource = tag.updateSource;

    return modified;
  }

  @Override
  protected void setItemContentUri(Uri itemContentUri) {
    // A null URI is ignored and leaves persisted as it was. A non-null URI must carry this tag's
    // id.
    if (itemContentUri != null) {
      long id = HubContract.UserTags.getId(itemContentUri);
      if (this.id != id) {
        throw new RuntimeException("got different id back from persistence?!");
      }

      persisted = true;
    }
  }

  @Override
  public Uri getItemContentUri() {
    return persisted ? HubContract.UserTags.buildUri(id) : null;
  }

  @Override
  public Uri getContentUri() {
    return HubContract.UserTags.getContentUri();
  }

  @Override
  protected ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    // The id is written only for the first insert. Once persisted, only update_source is sent.
    if (!persisted) {
      values.put("_id", id);
    }
    values.put("update_source", updateSource);

    return values;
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

  void setUpdateSource(UserTagUpdateSource updateSource) {
    this.updateSource = updateSource.getToken();
  }

  /**
   * Equality uses only the id and the update source token. The persisted flag and base-class
   * fields are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof HubUserTag))
      return false;

    HubUserTag userTag = (HubUserTag) o;

    if (id != userTag.id)
      return false;
    return updateSource == userTag.updateSource;

  }

  @Override
  public int hashCode() {
    int result = (int) (id ^ (id >>> 32));
    result = 31 * result + updateSource;
    return result;
  }

  @Override
  protected boolean shouldCache() {
    return true;
  }
}
