/*
 * Represents a place of the ADDR type, built from a searched address name and coordinates, from a
 * hub place, from a Parcel or from a cursor row. Its local database lookup first tries the
 * superclass query and, when that yields no cursor, falls back to a user-places query matched on
 * rounded coordinates and name.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.Locale;

class AddressPlace extends PrivatePersistablePlace {

  public static final Parcelable.Creator<Place> CREATOR =
      new PlaceFactory();

  AddressPlace(final String queryAddressPlaceName, final double lat, final double lng,
               final String addressPlacesEntryKey,
               final ContentResolver contentResolver) {

    super(queryAddressPlaceName, lat, lng, contentResolver, Place.Type.ADDR);
    internalSetOfflineCategoryId(15);
    internalSetOnlineCategoryIds("4bf58dd8d48988d1f993_ulm");
    // The address entry key given by the caller is kept as the location description.
    internalSetLocationDescription(addressPlacesEntryKey);
  }

  AddressPlace(final Parcel parcel, final Type type) {
    super(parcel, type);
  }

  AddressPlace(final HubPlace place, final ContentResolver contentResolver) {
    super(place, contentResolver);
  }

  AddressPlace(final Cursor cursor) {
    super(cursor);
  }

  @Override
  Cursor queryLocalDb(final ContentResolver contentResolver) {

    final Cursor cursor = super.queryLocalDb(contentResolver);

    // fall back to matching user places by rounded coordinates and name
    if (cursor == null) {
      // SQL printf formats each row's coordinates to three decimals plus its name and compares
      // that with the same format built here; Locale.US keeps a '.' decimal point so both sides
      // agree, e.g. lat 48.13743, lng 11.57549, name Home give "48.137,11.575,Home".
      return contentResolver.query(HubContract.Places.buildUserPlacesUri(),
          HubContract.Places.ProjectionWithUserPlaces.projection,
          "(printf(\"%.3f,%.3f,%s\",places.latitude,places.longitude,places.name))=?",
          new String[]{String.format(Locale.US, "%.3f,%.3f,%s",
              getLat(), getLng(), getName())
          }, null);
    }

    return cursor;
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    // Only delegates, so the parcel layout is entirely the superclass's, and the Parcel
    // constructor reads it back through super.
    super.writeToParcel(out, flags);
  }
}
