/*
 * Provides a read-only view of a place as shown on a user's lists, including its location, name,
 * primary category, list colour and icon, and visit date. Instances are built from query cursor
 * rows, copied from a Place, or restored from a Parcel. Writing back is unsupported:
 * toContentValues and setItemContentUri throw, and deletion mode is NOT. The primary category is
 * resolved through the online category singleton first, then the offline one. loadPlace hands off
 * to PlaceFactory by local id or unique id and reports failure on the main thread when neither id
 * is present.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class PlaceAnnotation extends Persistable implements Parcelable {
  private Long placeId;
  private Long uniqueId;
  private GeoPoint placeLocation;
  private String placeLocalizedName;
  private Category placePrimaryCategory;
  private Integer listColor;
  private HubList.HubListIcon listIcon;
  private Date userPlaceVisitDate;

  private PlaceAnnotation(Cursor cursor) {
    // column indices of the place annotations projection; there is no sync date column
    super(cursor,
        0,
        10,
        11,
        -1);

    // The place id comes from column 0, which is the same column super uses as the row id, so
    // getId and getPlaceId agree.
    this.placeId = getLong(cursor, 0);
    this.uniqueId = getLong(cursor, 1);
    this.placeLocation = new GeoPoint(getDouble(cursor, 2), getDouble(cursor, 3));
    this.placeLocalizedName = cursor.getString(4);

    // Category resolution order: the string id in column 5 is looked up online. If that finds
    // nothing and the int id in column 6 is non-zero, the offline singleton is tried. Otherwise a
    // fixed online category id is used. For example, a null string with int 0 goes straight to the
    // fixed id.
    OnlineCategorySingleton onlineSingleton = OnlineCategorySingleton.getInstance();
    int primaryCategoryId = cursor.getInt(6);
    String primaryCategoryIdString = cursor.getString(5);
    if (primaryCategoryIdString != null) {
      this.placePrimaryCategory = onlineSingleton.getCategory(primaryCategoryIdString);
    }
    if (placePrimaryCategory == null && primaryCategoryId != 0) {
      this.placePrimaryCategory = OfflineCategorySingleton.getInstance().getCategory(primaryCategoryId);
    }
    if (placePrimaryCategory == null) {
      this.placePrimaryCategory = onlineSingleton.getCategory("5755742b7d49db45f067_ulm");
    }

    // The colour is converted by HubList.hubColorToAndroidColor only when column 7 is non-null;
    // otherwise listColor stays null. The icon lookup receives column 8 as read.
    Long listColor = getLong(cursor, 7);
    if (listColor != null) {
      this.listColor = HubList.hubColorToAndroidColor(listColor);
    }
    this.listIcon = HubList.getIcon(getInt(cursor, 8));

    // Column 9 is treated as epoch milliseconds. A null value leaves the date null, and
    // isPlaceVisited then returns false.
    Long visitDate = getLong(cursor, 9);
    if (visitDate != null) {
      this.userPlaceVisitDate = new Date(visitDate);
    }
  }

  /**
   * A copy from a Place has no list colour or icon, and super receives no cursor.
   */
  public PlaceAnnotation(Place place) {
    super(null);

    this.placeId = place.getId();
    this.uniqueId = place.getUniqueId();
    this.placeLocation = place.getLocation();
    this.placeLocalizedName = place.getLocalizedName();
    this.placePrimaryCategory = place.getPrimaryCategory();
    this.userPlaceVisitDate = place.getVisitDate();
  }

  /**
   * Returns an empty collection when the cursor is null or has no rows. The cursor is closed in
   * finally even if a row's constructor throws.
   */
  public static Collection<PlaceAnnotation> query(ContentResolver contentResolver, String selection, String[] selectionArgs, String sortOrder) {
    Collection<PlaceAnnotation> items = new ArrayList<>();

    Cursor cursor = contentResolver.query(HubContract.PlaceAnnotations.getContentUri(), HubContract.PlaceAnnotations.Projection.projection, selection, selectionArgs, sortOrder);

    try {
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          while (!cursor.isAfterLast()) {
            items.add(new PlaceAnnotation(cursor));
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

  public static Collection<PlaceAnnotation> queryForDisplayOnMap(ContentResolver contentResolver) {
    // Keeps entries where neither the list place nor the list is deleted, the list is shown on the
    // map, and the list type equals PRIVATE's ordinal, oldest first. Because ordinal() is used,
    // reordering HubList.ListType changes which lists match.
    return query(contentResolver, "listplaces.deleted=0 and lists.deleted=0 and lists.shownOnMap=1 and lists.type=?", new String[]{Integer.toString(HubList.ListType.PRIVATE.ordinal())}, "listplaces.createDate ASC");
  }

  @Override
  protected void setItemContentUri(Uri itemContentUri) {
    // Annotations are never written through this class, so persistence callbacks are rejected.
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri getItemContentUri() {
    // An annotation known only by uniqueId has no item URI.
    return placeId != null ? HubContract.PlaceAnnotations.buildUri(placeId) : null;
  }

  @Override
  public Uri getContentUri() {
    return HubContract.PlaceAnnotations.getContentUri();
  }

  @Override
  protected ContentValues toContentValues() {
    throw new UnsupportedOperationException();
  }

  @Override
  protected DeletionMode getDeletionMode() {
    return DeletionMode.NOT;
  }

  @Override
  public Long getId() {
    return placeId;
  }

  @Override
  protected void setId(long id) {
    this.placeId = id;
  }

  @Override
  protected boolean shouldCache() {
    return true;
  }

  public Long getPlaceId() {
    return placeId;
  }

  public Long getUniqueId() {
    return uniqueId;
  }

  public GeoPoint getPlaceLocation() {
    return placeLocation;
  }

  public String getPlaceLocalizedName() {
    return placeLocalizedName;
  }

  public Category getPlacePrimaryCategory() {
    return placePrimaryCategory;
  }

  public Integer getListColor() {
    return listColor;
  }

  public HubList.HubListIcon getListIcon() {
    return listIcon;
  }

  public Date getUserPlaceVisitDate() {
    return userPlaceVisitDate;
  }

  public boolean isPlaceVisited() {
    return userPlaceVisitDate != null;
  }

  public void loadPlace(Integer activityTypeFilter, ContentResolver contentResolver, PlaceFactory.PlaceLoadedListener placeLoadedListener) {
    if (placeId != null) {
      // placeId takes precedence. The uniqueId path passes null as its second argument, along with
      // the caller's activity type filter.
      PlaceFactory.loadByLocalIdAsync(placeId, contentResolver, placeLoadedListener);
    } else if (uniqueId != null) {
      PlaceFactory.loadByUniqueIdAsync(uniqueId, null, activityTypeFilter, contentResolver, placeLoadedListener);
    } else {
      Runnable reportFailureRunnable = new Runnable() {
        @Override
        public void run() {
          placeLoadedListener.placeLoadFailed(new ExecutionException(new IllegalArgumentException("cannot load a place without a placeId or uniqueId")));
        }
      };

      // In this branch the failure always reaches the listener on the main thread. It runs
      // synchronously if the caller is already on the main looper; otherwise it is posted to a
      // Handler there.
      Looper placeLoadedListenerLooper = Looper.getMainLooper();
      if (Looper.myLooper() == placeLoadedListenerLooper) {
        reportFailureRunnable.run();
      }
      else {
        Handler handler = new Handler(placeLoadedListenerLooper);
        handler.post(reportFailureRunnable);
      }
    }
  }

  @Override
  public String toString() {
    return "PlaceAnnotation{" +
        "placeId=" + placeId +
        ", uniqueId=" + uniqueId +
        ", placeLocation=" + placeLocation +
        ", placeLocalizedName='" + placeLocalizedName + '\'' +
        ", placePrimaryCategory=" + placePrimaryCategory +
        ", listColor=" + listColor +
        ", listIcon=" + listIcon +
        ", userPlaceVisitDate=" + userPlaceVisitDate +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the Parcel constructor exactly: base-class state first, then the
    // fields in this sequence.
    super.writeToParcel(dest);

    ParcelHelper.writeLongToParcel(dest, placeId);
    ParcelHelper.writeLongToParcel(dest, uniqueId);
    ParcelHelper.writeParcelableToParcel(dest, placeLocation, flags);
    ParcelHelper.writeStringToParcel(dest, placeLocalizedName);
    // Only the category's id string is written. The reader rebuilds the Category through the
    // singleton lookups.
    ParcelHelper.writeStringToParcel(dest, placePrimaryCategory != null ? placePrimaryCategory.getCategoryIdString() : null);
    ParcelHelper.writeIntToParcel(dest, listColor);
    ParcelHelper.writeSerializableToParcel(dest, listIcon);
    // The date is stored as milliseconds, or null when the place is unvisited.
    ParcelHelper.writeLongToParcel(dest, userPlaceVisitDate != null ? userPlaceVisitDate.getTime() : null);
  }

  public static final Parcelable.Creator<PlaceAnnotation> CREATOR = new Parcelable.Creator<PlaceAnnotation>() {
    @Override
    public PlaceAnnotation createFromParcel(Parcel source) {
      return new PlaceAnnotation(source);
    }

    @Override
    public PlaceAnnotation[] newArray(int size) {
      return new PlaceAnnotation[size];
    }
  };

  /**
   * Reads fields in the same order writeToParcel writes them, after super has consumed the
   * base-class state.
   */
  private PlaceAnnotation(Parcel source) {
    super(source);

    placeId = ParcelHelper.readLongFromParcel(source);
    uniqueId = ParcelHelper.readLongFromParcel(source);
    placeLocation = (GeoPoint) ParcelHelper.readParcelableFromParcel(source, GeoPoint.class.getClassLoader());
    placeLocalizedName = ParcelHelper.readStringFromParcel(source);

    // Unlike the cursor path, there is no fixed fallback here. If the online lookup fails, the
    // string is parsed as an int for the offline lookup. A parse error or any other Throwable is
    // logged and leaves the category null. A null string also leaves it null.
    String primaryCategoryIdString = ParcelHelper.readStringFromParcel(source);
    if (primaryCategoryIdString != null) {
      OnlineCategorySingleton onlineSingleton = OnlineCategorySingleton.getInstance();
      Category primaryCategory = onlineSingleton.getCategory(primaryCategoryIdString);
      if (primaryCategory == null) {
        try {
          OfflineCategorySingleton offlineSingleton = OfflineCategorySingleton.getInstance();
          int primaryCategoryId = Integer.parseInt(primaryCategoryIdString);
          primaryCategory = offlineSingleton.getCategory(primaryCategoryId);
        }
        catch (Throwable t) {
          Logger.w("PlaceAnnotation.ctor", "Could not restore category from Parcel.", t);
        }
      }
      placePrimaryCategory = primaryCategory;
    }

    listColor = ParcelHelper.readIntFromParcel(source);
    listIcon = (HubList.HubListIcon) ParcelHelper.readSerializableFromParcel(source);

    Long userPlaceVisitDate = ParcelHelper.readLongFromParcel(source);
    if (userPlaceVisitDate != null) {
      this.userPlaceVisitDate = new Date(userPlaceVisitDate);
    }
  }

  /**
   * Compares all eight fields null-safely. Base-class state is ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PlaceAnnotation)) return false;

    PlaceAnnotation that = (PlaceAnnotation) o;

    if (placeId != null ? !placeId.equals(that.placeId) : that.placeId != null) return false;
    if (uniqueId != null ? !uniqueId.equals(that.uniqueId) : that.uniqueId != null) return false;
    if (placeLocation != null ? !placeLocation.equals(that.placeLocation) : that.placeLocation != null) return false;
    if (placeLocalizedName != null ? !placeLocalizedName.equals(that.placeLocalizedName) : that.placeLocalizedName != null)
      return false;
    if (placePrimaryCategory != null ? !placePrimaryCategory.equals(that.placePrimaryCategory) : that.placePrimaryCategory != null)
      return false;
    if (listColor != null ? !listColor.equals(that.listColor) : that.listColor != null) return false;
    if (listIcon != null ? !listIcon.equals(that.listIcon) : that.listIcon != null) return false;
    return userPlaceVisitDate != null ? userPlaceVisitDate.equals(that.userPlaceVisitDate) : that.userPlaceVisitDate == null;

  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields as equals, using 0 for a null field, so equal annotations hash
    // equally.
    int result = placeId != null ? placeId.hashCode() : 0;
    result = 31 * result + (uniqueId != null ? uniqueId.hashCode() : 0);
    result = 31 * result + (placeLocation != null ? placeLocation.hashCode() : 0);
    result = 31 * result + (placeLocalizedName != null ? placeLocalizedName.hashCode() : 0);
    result = 31 * result + (placePrimaryCategory != null ? placePrimaryCategory.hashCode() : 0);
    result = 31 * result + (listColor != null ? listColor.hashCode() : 0);
    result = 31 * result + (listIcon != null ? listIcon.hashCode() : 0);
    result = 31 * result + (userPlaceVisitDate != null ? userPlaceVisitDate.hashCode() : 0);
    return result;
  }
}
