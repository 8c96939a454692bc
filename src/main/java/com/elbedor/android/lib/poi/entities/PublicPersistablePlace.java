/*
 * Holds the detail fields of a public place on top of PersistablePlace and fills them from a
 * database cursor, a HubPlace, an offline index record, an online index record or a Parcel. Each
 * loadFrom overload lets the superclass load first, then compares model versions to choose between
 * overwriting every field and filling only null or zero ones. loadFromAlgolia and
 * loadFromAlgoliaAsync query the online index and fall back to the offline record of the
 * containing downloaded map, and both index loaders end with a local broadcast. A 64-bit fieldMap
 * records which details exist, and toContentValues, toHubPlace and writeToParcel write the state
 * back out.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fennovo.algolia.saas.AlgoliaException;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.search.OnlineAlgoliaManager;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectCompletionHandler;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectFuture;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.BoundaryHierarchy;
import com.elbedor.android.lib.poi.entities.offlinealgolia.OfflinePlaceHelper;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;
import com.elbedor.android.lib.poi.online.OnlineBoundaryHierarchy;
import com.elbedor.android.lib.poi.online.OpeningHours;

import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

/**
 * Public variant of a persistable place: isPublic answers true, and the loading state moves from
 * FULL to FULL_EXTRA once index data has been merged or found unavailable. The localized
 * descriptions and display labels are cached in fields below and cleared by resetLazyLoadedFields,
 * while the per-language location descriptions are derived at most once through
 * loadLocationDescriptions.
 */
class PublicPersistablePlace extends PersistablePlace {
  /**
   * Android rebuilds parcelled places through this creator; it is declared for the Place type
   * rather than for this class.
   */
  public static final Parcelable.Creator<Place> CREATOR = new PlaceFactory();

  private String nameEn;
  private String nameDe;
  private String nameFr;
  private String nameEs;
  private String nameIt;
  private String phone;
  private String website;
  private String openingHours;
  private String street;
  private String zip;
  private String houseNumber;
  /**
   * Primitive, so 0.0f doubles as "not loaded": each loader replaces it whenever it is still 0.0f,
   * and field bit 10 is set only when it is above zero.
   */
  private float userVisibleScore;
  /**
   * Also primitive with 0.0f as "not loaded"; the HubPlace loader copies userVisibleScore into it
   * because that source carries a single score.
   */
  private float searchRankingScore;
  private String wikiTitleEn;
  private String wikiTitleDe;
  private String wikiTitleFr;
  private String wikiTitleEs;
  private String wikiTitleIt;
  private String wikiAbstractEn;
  private String wikiAbstractDe;
  private String wikiAbstractFr;
  private String wikiAbstractEs;
  private String wikiAbstractIt;
  /**
   * Nullable, unlike the two scores above; field bit 37 reports it, by presence in the index and
   * HubPlace loaders and by a value above zero in the cursor loader.
   */
  private Float wikiScore;
  /**
   * Filled from the index records, the online one wrapped in OnlineBoundaryHierarchy, and read by
   * loadLocationDescriptions to build the superclass location description.
   */
  private BoundaryHierarchy boundaryHierarchy;
  private String locationDescriptionEn;
  private String locationDescriptionDe;
  private String locationDescriptionFr;
  private String locationDescriptionEs;
  private String locationDescriptionIt;
  private String locationDescriptionGlobal;
  private String locationDescriptionGlobalEn;
  private String locationDescriptionGlobalDe;
  private String locationDescriptionGlobalFr;
  private String locationDescriptionGlobalEs;
  private String locationDescriptionGlobalIt;
  /**
   * Guards loadLocationDescriptions so its derivation runs at most once; the HubPlace loader sets
   * it so stored descriptions are kept, and it travels through the parcel as one byte.
   */
  private boolean locationDescriptionsLoaded = false;
  /**
   * Caches for the UI-language picks made by getLocalizedLocationDescription and
   * getLocalizedLocationDescriptionGlobal; null means not computed yet.
   */
  private String localizedLocationDescription = null;
  private String localizedLocationDescriptionGlobal = null;
  private Long bookingId;
  private Float bookingPriceMin;
  private Float bookingPriceMax;
  /**
   * Formatted labels are cached here on their first successful build and cleared by
   * resetLazyLoadedFields together with the other caches.
   */
  private String bookingPriceLabel = null;
  private Float bookingRating;
  private String bookingUrl;
  private String bookingImage;
  private String bookingCurrency;
  private Integer bookingReviewsNumber;
  private String bookingReviewsNumberLabel = null;
  private Float bookingReviewsScore;
  private String bookingReviewsScoreLabel = null;
  /**
   * Bit set of present details, tested by hasField; the cursor, HubPlace and offline loaders
   * change single bits through setFieldBit, while the online loader copies the whole map from the
   * record. Bit positions used here go up to 39, which is why a long is needed.
   */
  private long fieldMap;
  /**
   * Source bits tested by checkDataSourceMap; 0 counts as unset, so every loader that reads it
   * fills it whenever no bit is set yet.
   */
  private long dataSourceMap;
  private String address;
  private String city;
  private String state;
  private String countryCode;
  /**
   * Structured hours from the index records, kept apart from the plain openingHours string that
   * the cursor and HubPlace sources provide; field bit 13 follows whichever of the two the last
   * loader set.
   */
  private OpeningHours complexOpeningHours;
  private Integer priceLevel;
  private String twitter;
  private String facebook;
  /**
   * Stored in the database and in parcels as one string joined with "|" and split again when read
   * back.
   */
  private List<String> gygIds;
  private Boolean takesReservations;
  private Boolean takesCreditCards;
  private Boolean hasOutdoorSeating;
  private Boolean hasParking;
  private Boolean hasStreetParking;
  private Boolean hasValetParking;
  private Boolean hasWifi;
  private Boolean hasMusic;
  private Boolean hasCoatcheck;
  private Boolean hasRestroom;
  private Boolean isWheelchairAccessible;
  private Integer extraWifiInfo;
  /**
   * Derived by updateWikiArticleNames from the wiki title, localized name or base name; these are
   * neither parcelled nor persisted, and the parcel constructor rebuilds them.
   */
  private String onlineWikiArticlePathNameEn;
  private String onlineWikiArticlePathNameDe;
  private String onlineWikiArticlePathNameFr;
  private String onlineWikiArticlePathNameEs;
  private String onlineWikiArticlePathNameIt;
  /**
   * Built from the same chosen name by StringHelper.getWikiFileName; null whenever no name could
   * be chosen for that language.
   */
  private String offlineWikiArticleFileNameDe;
  private String offlineWikiArticleFileNameEn;
  private String offlineWikiArticleFileNameEs;
  private String offlineWikiArticleFileNameFr;
  private String offlineWikiArticleFileNameIt;
  /**
   * Set only by the offline index loader, with field bit 36 marking a non-empty list; it is not
   * written to parcels, content values or the HubPlace.
   */
  private List<String> phrases;

  // ---------------------------------------------------------------------------------------------
  // CONSTRUCTORS
  // ---------------------------------------------------------------------------------------------

  PublicPersistablePlace(Cursor cursor) {
    // The superclass part is read from the same cursor, and the place starts in state FULL until
    // index data is merged.
    super(cursor, Place.PlaceLoadingState.FULL);

    // The cursor loader reads values by fixed column position up to 63, so a cursor from any other
    // projection would put values into the wrong fields; failing on the column count stops that
    // before any field is assigned.
    if (cursor.getColumnCount() != HubContract.Places.ProjectionWithUserPlaces.projection.length) {
      throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " + HubContract.Places.ProjectionWithUserPlaces.projection.length);
    }
    // Start with no presence bits so only the bits set by loadFrom describe this place.
    fieldMap = 0;
    // With false, super.loadFrom is skipped and the model version does not change, so overwrite is
    // true only when no version is known and otherwise null fields are filled.
    loadFrom(cursor, false);
  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them after the superclass part;
   * adding, removing or reordering a field must be done in both places, or every later value is
   * read from the wrong position.
   */
  PublicPersistablePlace(Parcel parcel, Place.Type type) {
    super(parcel, type);
    this.nameEn = ParcelHelper.readStringFromParcel(parcel);
    this.nameDe = ParcelHelper.readStringFromParcel(parcel);
    this.nameFr = ParcelHelper.readStringFromParcel(parcel);
    this.nameEs = ParcelHelper.readStringFromParcel(parcel);
    this.nameIt = ParcelHelper.readStringFromParcel(parcel);
    this.phone = ParcelHelper.readStringFromParcel(parcel);
    this.website = ParcelHelper.readStringFromParcel(parcel);
    this.openingHours = ParcelHelper.readStringFromParcel(parcel);
    this.street = ParcelHelper.readStringFromParcel(parcel);
    this.zip = ParcelHelper.readStringFromParcel(parcel);
    this.houseNumber = ParcelHelper.readStringFromParcel(parcel);
    // The two primitive scores use plain readFloat, while the nullable numbers below go through
    // ParcelHelper readers that pair with the writers in writeToParcel.
    this.userVisibleScore = parcel.readFloat();
    this.searchRankingScore = parcel.readFloat();
    this.wikiTitleEn = ParcelHelper.readStringFromParcel(parcel);
    this.wikiTitleDe = ParcelHelper.readStringFromParcel(parcel);
    this.wikiTitleFr = ParcelHelper.readStringFromParcel(parcel);
    this.wikiTitleEs = ParcelHelper.readStringFromParcel(parcel);
    this.wikiTitleIt = ParcelHelper.readStringFromParcel(parcel);
    this.wikiAbstractEn = ParcelHelper.readStringFromParcel(parcel);
    this.wikiAbstractDe = ParcelHelper.readStringFromParcel(parcel);
    this.wikiAbstractFr = ParcelHelper.readStringFromParcel(parcel);
    this.wikiAbstractEs = ParcelHelper.readStringFromParcel(parcel);
    this.wikiAbstractIt = ParcelHelper.readStringFromParcel(parcel);
    this.wikiScore = ParcelHelper.readFloatFromParcel(parcel);
    // Nested parcelables are read with their own class's loader so the unparcelling code can find
    // that class.
    this.boundaryHierarchy = (BoundaryHierarchy) ParcelHelper.readParcelableFromParcel(parcel, BoundaryHierarchy.class.getClassLoader());
    this.locationDescriptionEn = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionDe = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionFr = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionEs = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionIt = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionGlobal = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionGlobalEn = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionGlobalDe = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionGlobalFr = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionGlobalEs = ParcelHelper.readStringFromParcel(parcel);
    this.locationDescriptionGlobalIt = ParcelHelper.readStringFromParcel(parcel);
    // Written as byte 1 or 0; any other byte would read as false.
    this.locationDescriptionsLoaded = (parcel.readByte() == 1);
    this.bookingId = ParcelHelper.readLongFromParcel(parcel);
    this.bookingPriceMin = ParcelHelper.readFloatFromParcel(parcel);
    this.bookingPriceMax = ParcelHelper.readFloatFromParcel(parcel);
    this.bookingRating = ParcelHelper.readFloatFromParcel(parcel);
    this.bookingUrl = ParcelHelper.readStringFromParcel(parcel);
    this.bookingImage = ParcelHelper.readStringFromParcel(parcel);
    this.bookingCurrency = ParcelHelper.readStringFromParcel(parcel);
    this.bookingReviewsNumber = ParcelHelper.readIntFromParcel(parcel);
    this.bookingReviewsScore = ParcelHelper.readFloatFromParcel(parcel);
    this.fieldMap = parcel.readLong();
    this.dataSourceMap = parcel.readLong();
    this.address = ParcelHelper.readStringFromParcel(parcel);
    this.city = ParcelHelper.readStringFromParcel(parcel);
    this.state = ParcelHelper.readStringFromParcel(parcel);
    this.countryCode = ParcelHelper.readStringFromParcel(parcel);
    this.complexOpeningHours = (OpeningHours) ParcelHelper.readParcelableFromParcel(parcel, OpeningHours.class.getClassLoader());
    this.priceLevel = ParcelHelper.readIntFromParcel(parcel);
    this.twitter = ParcelHelper.readStringFromParcel(parcel);
    this.facebook = ParcelHelper.readStringFromParcel(parcel);
    // The escaped separator "\\|" is the same form the cursor loader passes, pairing with the "|"
    // joiner used in writeToParcel.
    this.gygIds = StringHelper.split(ParcelHelper.readStringFromParcel(parcel), "\\|");
    this.takesReservations = ParcelHelper.readBooleanFromParcel(parcel);
    this.takesCreditCards = ParcelHelper.readBooleanFromParcel(parcel);
    this.hasOutdoorSeating = ParcelHelper.readBooleanFromParcel(parcel);
    this.hasParking = ParcelHelper.readBooleanFromParcel(parcel);
    this.hasStreetParking = ParcelHelper.readBooleanFromParcel(parcel);
    this.hasValetParking = ParcelHelper.readBooleanFromParcel(parcel);
    this.hasWifi = ParcelHelper.readBooleanFromParcel(parcel);
    this.hasMusic = ParcelHelper.readBooleanFromParcel(parcel);
    this.hasCoatcheck = ParcelHelper.readBooleanFromParcel(parcel);
    this.hasRestroom = ParcelHelper.readBooleanFromParcel(parcel);
    this.isWheelchairAccessible = ParcelHelper.readBooleanFromParcel(parcel);
    this.extraWifiInfo = ParcelHelper.readIntFromParcel(parcel);

    // The wiki path and file names are not in the parcel, so they are rebuilt here from the
    // titles, abstracts and names just read.
    updateWikiArticleNames();
  }

  PublicPersistablePlace(HubPlace hubPlace, ContentResolver contentResolver) {
    super(hubPlace, contentResolver, Place.PlaceLoadingState.FULL);
    fieldMap = 0;
    // false leaves the superclass fields to the super constructor call; this loader also sets
    // locationDescriptionsLoaded, so the stored descriptions are kept as they are.
    loadFrom(hubPlace, false);
  }

  PublicPersistablePlace(PlaceIndexable offlinePlace, ContentResolver contentResolver) {
    // The base part comes from the offline record's id, class version, name and coordinates, as a
    // PUBLIC place in state FULL.
    super(offlinePlace.getUniqueId(), offlinePlace.classVersion(), offlinePlace.getName(), offlinePlace.getLatitude(), offlinePlace.getLongitude(), contentResolver, Place.Type.PUBLIC, Place.PlaceLoadingState.FULL);
    fieldMap = 0;
    // true runs super.loadFrom on the same record as well, so the version comparison inside
    // loadFrom sees whatever that call sets.
    loadFrom(offlinePlace, true);
  }

  PublicPersistablePlace(OnlineAlgoliaPlace onlineIndexablePlace, ContentResolver contentResolver) throws JSONException {
    // Starts in FULL_EXTRA because an online record already carries the extra details, so a later
    // loadFromAlgolia returns at once without querying again.
    super(onlineIndexablePlace.getUniqueId(), onlineIndexablePlace.getModelVersion(), onlineIndexablePlace.getName(), onlineIndexablePlace.getGeoLoc().getLat(), onlineIndexablePlace.getGeoLoc().getLng(), contentResolver, Place.Type.PUBLIC, Place.PlaceLoadingState.FULL_EXTRA);
    // fieldMap is not reset here; the online loader takes it from the record when overwrite holds
    // or it is still 0.
    loadFrom(onlineIndexablePlace, true);
  }

  @Override
  public void loadFromAlgoliaAsync() {
    // Defaults to trying the online index first.
    loadFromAlgoliaAsync(false);
  }

  @Override
  public void loadFromAlgoliaAsync(boolean forceOfflineSearch) {
    // Nothing to do once the extras are in, which keeps repeated calls from querying again.
    if (getLoadingState() != PlaceLoadingState.FULL_EXTRA) {
      Long uniqueId = getUniqueId();
      // Without an id there is nothing to look up, so the place is marked complete and no
      // broadcast follows.
      if (uniqueId == null) {
        internalSetLoadingState(PlaceLoadingState.FULL_EXTRA);
      } else if (forceOfflineSearch) {
        // Offline-only path: runs on the calling thread and does not change the loading state, so
        // a later call can still try the online index.
        loadFromOfflineAlgolia();
      } else {
        // The lookup answers through these callbacks later; the method returns at once, and
        // callers learn of new data through the broadcast that loadFrom sends.
        OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(uniqueId, new OnlineAlgoliaGetObjectCompletionHandler() {
          @Override
          public void onObjectLoaded(OnlineAlgoliaPlace onlineAlgoliaPlace) {
            // loaded before loadFrom's broadcast: its receivers only show a place that is FULL_EXTRA
            internalSetLoadingState(PlaceLoadingState.FULL_EXTRA);
            loadFrom(onlineAlgoliaPlace, true);
          }

          @Override
          public void onObjectLoadFailed(AlgoliaException e) {
            // Marking the state first stops further online attempts even when the offline fallback
            // finds no record.
            internalSetLoadingState(PlaceLoadingState.FULL_EXTRA);
            loadFromOfflineAlgolia();
          }
        });
      }
    }
  }

  @Override
  public boolean loadFromAlgolia() {
    // Defaults to trying the online index first.
    return loadFromAlgolia(false);
  }

  /**
   * Blocking variant: true when the extras were merged or were already complete, false when there
   * is no id or when no offline record was found, after an online failure or in offline-only mode.
   */
  @Override
  public boolean loadFromAlgolia(boolean forceOfflineSearch) {
    if (getLoadingState() != PlaceLoadingState.FULL_EXTRA) {
      Long uniqueId = getUniqueId();
      if (uniqueId == null) {
        internalSetLoadingState(PlaceLoadingState.FULL_EXTRA);
        return false;
      } else if (forceOfflineSearch) {
        return loadFromOfflineAlgolia();
      } else {
        // get() below blocks until the online lookup ends, which must not happen on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
          throw new IllegalStateException("loadFrom must not be called on the main thread");
        }

        OnlineAlgoliaGetObjectFuture getOnlineAlgoliaObjectFuture = new OnlineAlgoliaGetObjectFuture();
        OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(uniqueId, getOnlineAlgoliaObjectFuture);
        try {
          // An interrupt is swallowed and get() is called again, so the method returns only once
          // the lookup succeeds or fails.
          while (true) {
            try {
              OnlineAlgoliaPlace onlineAlgoliaPlace = getOnlineAlgoliaObjectFuture.get();
              // The state is set before loadFrom, in the same order as in the async callback.
              internalSetLoadingState(PlaceLoadingState.FULL_EXTRA);
              loadFrom(onlineAlgoliaPlace, true);
              return true;
            } catch (InterruptedException e) {
            }
          }
        } catch (ExecutionException e) {
          // A failed online lookup surfaces as ExecutionException; the place is marked complete
          // and the offline record of the containing map decides the result.
          internalSetLoadingState(PlaceLoadingState.FULL_EXTRA);
          return loadFromOfflineAlgolia();
        }
      }
    }
    // A place already in FULL_EXTRA counts as success.
    return true;
  }

  /**
   * Looks up this place in the offline index of the downloaded map that contains it, keyed by map
   * id and unique id, and merges the record; false when there is no such map, no id or no record.
   * The loading state is left to the callers.
   */
  private boolean loadFromOfflineAlgolia() {
    DownloadedMap containingDownloadedMap = getContainingDownloadedMap();
    Long uniqueId = getUniqueId();
    if (containingDownloadedMap != null && uniqueId != null) {
      PlaceIndexable offlinePlace = OfflinePlaceHelper.getPlaceIndexable(containingDownloadedMap.getMapId(), uniqueId);
      if (offlinePlace != null) {
        // true also reloads the superclass fields from the record before this class's fields.
        loadFrom(offlinePlace, true);
        return true;
      }
    }
    return false;
  }

  /**
   * Merges an online record. overwrite holds when no old version is known or the new one is
   * higher: old 3 and new 4 replace every field, even with nulls from the record, while old 4 and
   * new 4 only fill fields that are null, or 0 for the primitives and bit maps.
   */
  @Override
  void loadFrom(OnlineAlgoliaPlace onlineAlgoliaPlace, boolean loadPersistableFields) {
    // Must be read before super.loadFrom, which may replace the version.
    Integer oldModelVersion = getModelVersion();
    if (loadPersistableFields) {
      super.loadFrom(onlineAlgoliaPlace, true);
    }
    Integer newModelVersion = getModelVersion();
    boolean overwrite = oldModelVersion == null || (newModelVersion != null && oldModelVersion < newModelVersion);
    if (overwrite || nameEn == null) nameEn = onlineAlgoliaPlace.getName_en();
    if (overwrite || nameDe == null) nameDe = onlineAlgoliaPlace.getName_de();
    if (overwrite || nameFr == null) nameFr = onlineAlgoliaPlace.getName_fr();
    if (overwrite || nameEs == null) nameEs = onlineAlgoliaPlace.getName_es();
    if (overwrite || nameIt == null) nameIt = onlineAlgoliaPlace.getName_it();
    if (overwrite || phone == null) phone = onlineAlgoliaPlace.getPhone();
    if (overwrite || website == null) website = onlineAlgoliaPlace.getUrl();
    if (overwrite || complexOpeningHours == null) complexOpeningHours = onlineAlgoliaPlace.getOpening_hours();
    if (overwrite || zip == null) zip = onlineAlgoliaPlace.getZip();
    // For the primitive scores 0.0f plays the role of null.
    if (overwrite || userVisibleScore == 0.0f) userVisibleScore = onlineAlgoliaPlace.getUser_visible_score();
    if (overwrite || searchRankingScore == 0.0f) searchRankingScore = onlineAlgoliaPlace.getSearch_ranking_score();
    if (overwrite || wikiTitleEn == null) wikiTitleEn = onlineAlgoliaPlace.getWiki_title_en();
    if (overwrite || wikiTitleDe == null) wikiTitleDe = onlineAlgoliaPlace.getWiki_title_de();
    if (overwrite || wikiTitleFr == null) wikiTitleFr = onlineAlgoliaPlace.getWiki_title_fr();
    if (overwrite || wikiTitleEs == null) wikiTitleEs = onlineAlgoliaPlace.getWiki_title_es();
    if (overwrite || wikiTitleIt == null) wikiTitleIt = onlineAlgoliaPlace.getWiki_title_it();
    if (overwrite || wikiAbstractEn == null) wikiAbstractEn = onlineAlgoliaPlace.getWiki_abstract_en();
    if (overwrite || wikiAbstractDe == null) wikiAbstractDe = onlineAlgoliaPlace.getWiki_abstract_de();
    if (overwrite || wikiAbstractFr == null) wikiAbstractFr = onlineAlgoliaPlace.getWiki_abstract_fr();
    if (overwrite || wikiAbstractEs == null) wikiAbstractEs = onlineAlgoliaPlace.getWiki_abstract_es();
    if (overwrite || wikiAbstractIt == null) wikiAbstractIt = onlineAlgoliaPlace.getWiki_abstract_it();
    // Runs after the titles and abstracts are merged, because it derives the wiki names from them.
    updateWikiArticleNames();
    if (overwrite || wikiScore == null) wikiScore = onlineAlgoliaPlace.getWiki_score();
    // The raw boundaries from the record are wrapped in a new OnlineBoundaryHierarchy whenever
    // this line assigns.
    if (overwrite || boundaryHierarchy == null) boundaryHierarchy = new OnlineBoundaryHierarchy(onlineAlgoliaPlace.getBoundaries());
    if (overwrite || locationDescriptionEn == null) locationDescriptionEn = onlineAlgoliaPlace.getLocation_description_en();
    if (overwrite || locationDescriptionDe == null) locationDescriptionDe = onlineAlgoliaPlace.getLocation_description_de();
    if (overwrite || locationDescriptionFr == null) locationDescriptionFr = onlineAlgoliaPlace.getLocation_description_fr();
    if (overwrite || locationDescriptionEs == null) locationDescriptionEs = onlineAlgoliaPlace.getLocation_description_es();
    if (overwrite || locationDescriptionIt == null) locationDescriptionIt = onlineAlgoliaPlace.getLocation_description_it();
    if (overwrite || bookingId == null) bookingId = onlineAlgoliaPlace.getBooking_id();
    // Zero prices are kept here as they come; getBookingPriceLabel still builds no label from
    // them.
    if (overwrite || bookingPriceMin == null) bookingPriceMin = onlineAlgoliaPlace.getBooking_price_min();
    if (overwrite || bookingPriceMax == null) bookingPriceMax = onlineAlgoliaPlace.getBooking_price_max();
    if (overwrite || bookingRating == null) bookingRating = onlineAlgoliaPlace.getBooking_rating();
    if (overwrite || bookingUrl == null) bookingUrl = onlineAlgoliaPlace.getBooking_url();
    if (overwrite || bookingCurrency == null) bookingCurrency = onlineAlgoliaPlace.getBooking_currency();
    if (overwrite || bookingReviewsNumber == null) bookingReviewsNumber = onlineAlgoliaPlace.getBooking_reviews_number();
    if (overwrite || bookingReviewsScore == null) bookingReviewsScore = onlineAlgoliaPlace.getBooking_reviews_score();
    // The whole presence map is copied from the record instead of being set bit by bit, so
    // hasField reflects the record's own bits.
    if (overwrite || fieldMap == 0) fieldMap = onlineAlgoliaPlace.getFieldMap();
    if (overwrite || dataSourceMap == 0) dataSourceMap = onlineAlgoliaPlace.getDataSourceMap();
    if (overwrite || address == null) address = onlineAlgoliaPlace.getAddress();
    if (overwrite || city == null) city = onlineAlgoliaPlace.getCity();
    if (overwrite || state == null) state = onlineAlgoliaPlace.getState();
    if (overwrite || countryCode == null) countryCode = onlineAlgoliaPlace.getCountry_code();
    if (overwrite || priceLevel == null) priceLevel = onlineAlgoliaPlace.getPrice_level();
    if (overwrite || twitter == null) twitter = onlineAlgoliaPlace.getTwitter();
    if (overwrite || facebook == null) facebook = onlineAlgoliaPlace.getFacebook();
    if (overwrite || gygIds == null) gygIds = onlineAlgoliaPlace.getGyg_ids();
    if (overwrite || takesReservations == null) takesReservations = onlineAlgoliaPlace.getTakesReservations();
    if (overwrite || takesCreditCards == null) takesCreditCards = onlineAlgoliaPlace.getTakesCreditCards();
    if (overwrite || hasOutdoorSeating == null) hasOutdoorSeating = onlineAlgoliaPlace.getHasOutdoorSeating();
    if (overwrite || hasParking == null) hasParking = onlineAlgoliaPlace.getHasParking();
    if (overwrite || hasStreetParking == null) hasStreetParking = onlineAlgoliaPlace.getHasStreetParking();
    if (overwrite || hasValetParking == null) hasValetParking = onlineAlgoliaPlace.getHasValetParking();
    if (overwrite || hasWifi == null) hasWifi = onlineAlgoliaPlace.getHasWifi();
    if (overwrite || hasMusic == null) hasMusic = onlineAlgoliaPlace.getHasMusic();
    if (overwrite || hasCoatcheck == null) hasCoatcheck = onlineAlgoliaPlace.getHasCoatcheck();
    if (overwrite || hasRestroom == null) hasRestroom = onlineAlgoliaPlace.getHasRestroom();
    if (overwrite || isWheelchairAccessible == null) isWheelchairAccessible = onlineAlgoliaPlace.getIsWheelchairAccessible();
    if (overwrite || extraWifiInfo == null) extraWifiInfo = onlineAlgoliaPlace.getExtraWifiInfo();

    // Receivers get is_online true and can tell this from an offline merge.
    sendBroadcastPlaceChanged(true);
  }

  /**
   * Merges an offline record with the same overwrite rule as the online loader, and keeps fieldMap
   * in step by setting or clearing one bit after each detail it may change.
   */
  @Override
  void loadFrom(PlaceIndexable offlineAlgoliaPlace, boolean loadPersistableFields) {
    Integer oldModelVersion = getModelVersion();
    if (loadPersistableFields) {
      super.loadFrom(offlineAlgoliaPlace, true);
    }
    Integer newModelVersion = getModelVersion();
    boolean overwrite = oldModelVersion == null || (newModelVersion != null && oldModelVersion < newModelVersion);

    // Bit 39 follows the online category ids held by the superclass, which super.loadFrom above
    // may just have refreshed.
    setFieldBit(39, getOnlineCategoryIds() != null && !getOnlineCategoryIds().isEmpty());

    if (overwrite || this.dataSourceMap == 0) dataSourceMap = offlineAlgoliaPlace.getDataSourceMap();
    // An offline record carries one language, reported by getLoadedLanguage; only that language's
    // name, wiki abstract and wiki title are merged, and bits 0 to 4 mark an abstract for en, de,
    // fr, es and it. Any other language code matches no case, so none of these fields or bits
    // change.
    switch (offlineAlgoliaPlace.getLoadedLanguage()) {
      case "de":
        if (overwrite || nameDe == null) nameDe = offlineAlgoliaPlace.getLocalizedName();
        if (overwrite || wikiAbstractDe == null) wikiAbstractDe = offlineAlgoliaPlace.getLocalizedWikiAbstract();
        setFieldBit(1, wikiAbstractDe != null);
        if (overwrite || wikiTitleDe == null) wikiTitleDe = offlineAlgoliaPlace.getLocalizedWikiTitle();
        break;
      case "en":
        if (overwrite || nameEn == null) nameEn = offlineAlgoliaPlace.getLocalizedName();
        if (overwrite || wikiAbstractEn == null) wikiAbstractEn = offlineAlgoliaPlace.getLocalizedWikiAbstract();
        setFieldBit(0, wikiAbstractEn != null);
        if (overwrite || wikiTitleEn == null) wikiTitleEn = offlineAlgoliaPlace.getLocalizedWikiTitle();
        break;
      case "fr":
        if (overwrite || nameFr == null) nameFr = offlineAlgoliaPlace.getLocalizedName();
        if (overwrite || wikiAbstractFr == null) wikiAbstractFr = offlineAlgoliaPlace.getLocalizedWikiAbstract();
        setFieldBit(2, wikiAbstractFr != null);
        if (overwrite || wikiTitleFr == null) wikiTitleFr = offlineAlgoliaPlace.getLocalizedWikiTitle();
        break;
      case "es":
        if (overwrite || nameEs == null) nameEs = offlineAlgoliaPlace.getLocalizedName();
        if (overwrite || wikiAbstractEs == null) wikiAbstractEs = offlineAlgoliaPlace.getLocalizedWikiAbstract();
        setFieldBit(3, wikiAbstractEs != null);
        if (overwrite || wikiTitleEs == null) wikiTitleEs = offlineAlgoliaPlace.getLocalizedWikiTitle();
        break;
      case "it":
        if (overwrite || nameIt == null) nameIt = offlineAlgoliaPlace.getLocalizedName();
        if (overwrite || wikiAbstractIt == null) wikiAbstractIt = offlineAlgoliaPlace.getLocalizedWikiAbstract();
        setFieldBit(4, wikiAbstractIt != null);
        if (overwrite || wikiTitleIt == null) wikiTitleIt = offlineAlgoliaPlace.getLocalizedWikiTitle();
        break;
    }
    updateWikiArticleNames();
    // Without overwrite a missing score is filled only by a positive offline one: with wikiScore
    // null and an offline score of 0, it stays null and bit 37 is cleared.
    if (overwrite || (wikiScore == null && (offlineAlgoliaPlace.getWikiScore() != null && offlineAlgoliaPlace.getWikiScore() > 0))) {wikiScore = offlineAlgoliaPlace.getWikiScore();}
    setFieldBit(37, wikiScore != null);
    if (overwrite || userVisibleScore == 0.0f) userVisibleScore = offlineAlgoliaPlace.getUserVisibleScore();
    setFieldBit(10, userVisibleScore > 0);
    if (overwrite || searchRankingScore == 0.0f) searchRankingScore = offlineAlgoliaPlace.getSearchRankingScore();
    if (overwrite || twitter == null) twitter = offlineAlgoliaPlace.getTwitter();
    setFieldBit(11, twitter != null);
    if (overwrite || facebook == null) facebook = offlineAlgoliaPlace.getFacebook();
    setFieldBit(12, facebook != null);
    if (overwrite || complexOpeningHours == null) complexOpeningHours = offlineAlgoliaPlace.getComplexOpeningHours();
    setFieldBit(13, complexOpeningHours != null);
    if (overwrite || address == null) address = offlineAlgoliaPlace.getAddress();
    setFieldBit(14, address != null);
    if (overwrite || city == null) city = offlineAlgoliaPlace.getCity();
    setFieldBit(16, city != null);
    if (overwrite || state == null) state = offlineAlgoliaPlace.getState();
    setFieldBit(17, state != null);
    if (overwrite || zip == null) zip = offlineAlgoliaPlace.getZip();
    setFieldBit(18, zip != null);
    if (overwrite || countryCode == null) countryCode = offlineAlgoliaPlace.getCountryCode();
    setFieldBit(19, countryCode != null);
    if (overwrite || boundaryHierarchy == null) boundaryHierarchy = offlineAlgoliaPlace.getBoundaryHierarchy();
    if (overwrite || phone == null) phone = offlineAlgoliaPlace.getPhone();
    setFieldBit(20, phone != null);
    if (overwrite || website == null) website = offlineAlgoliaPlace.getWebsite();
    setFieldBit(21, website != null);
    if (overwrite || priceLevel == null) priceLevel = offlineAlgoliaPlace.getPriceLevel();
    // Bit 22 is set only for a level above zero.
    setFieldBit(22, priceLevel > 0);

    if (overwrite || bookingId == null) bookingId = offlineAlgoliaPlace.getBookingId();
    setFieldBit(23, bookingId != null);
    if (overwrite || bookingPriceMin == null) bookingPriceMin = offlineAlgoliaPlace.getBookingPriceMin();
    // A zero price counts as no price, so the field is nulled for the label and for the database
    // alike.
    if (bookingPriceMin != null && bookingPriceMin == 0) bookingPriceMin = null;
    if (overwrite || bookingPriceMax == null) bookingPriceMax = offlineAlgoliaPlace.getBookingPriceMax();
    if (bookingPriceMax != null && bookingPriceMax == 0) bookingPriceMax = null;
    if (overwrite || bookingRating == null) bookingRating = offlineAlgoliaPlace.getBookingRating();
    if (overwrite || bookingUrl == null) bookingUrl = offlineAlgoliaPlace.getBookingUrl();
    if (overwrite || bookingCurrency == null) bookingCurrency = offlineAlgoliaPlace.getBookingCurrency();
    if (overwrite || bookingReviewsNumber == null) bookingReviewsNumber = offlineAlgoliaPlace.getBookingReviewsNumber();
    if (overwrite || bookingReviewsScore == null) bookingReviewsScore = offlineAlgoliaPlace.getBookingReviewsScore();

    // An empty list is treated like a missing one and refilled from the record.
    if (overwrite || gygIds == null || gygIds.isEmpty()) gygIds = offlineAlgoliaPlace.getGygIds();
    setFieldBit(24, gygIds != null && !gygIds.isEmpty());

    if (overwrite || takesReservations == null) takesReservations = offlineAlgoliaPlace.getTakesReservations();
    // Amenity bits are set only for a known true value; for example, hasWifi false clears bit 31
    // just as hasWifi null does.
    setFieldBit(25, takesReservations != null ? takesReservations : false);
    if (overwrite || takesCreditCards == null) takesCreditCards = offlineAlgoliaPlace.getTakesCreditCards();
    setFieldBit(26, takesCreditCards != null ? takesCreditCards : false);
    if (overwrite || hasOutdoorSeating == null) hasOutdoorSeating = offlineAlgoliaPlace.getHasOutdoorSeating();
    setFieldBit(27, hasOutdoorSeating != null ? hasOutdoorSeating : false);
    if (overwrite || hasParking == null) hasParking = offlineAlgoliaPlace.getHasParking();
    setFieldBit(28, hasParking != null ? hasParking : false);
    if (overwrite || hasStreetParking == null) hasStreetParking = offlineAlgoliaPlace.getHasStreetParking();
    setFieldBit(29, hasStreetParking != null ? hasStreetParking : false);
    if (overwrite || hasValetParking == null) hasValetParking = offlineAlgoliaPlace.getHasValetParking();
    setFieldBit(30, hasValetParking != null ? hasValetParking : false);
    if (overwrite || hasWifi == null) hasWifi = offlineAlgoliaPlace.getHasWifi();
    setFieldBit(31, hasWifi != null ? hasWifi : false);
    if (overwrite || hasMusic == null) hasMusic = offlineAlgoliaPlace.getHasMusic();
    setFieldBit(32, hasMusic != null ? hasMusic : false);
    if (overwrite || hasCoatcheck == null) hasCoatcheck = offlineAlgoliaPlace.getHasCoatcheck();
    setFieldBit(33, hasCoatcheck != null ? hasCoatcheck : false);
    if (overwrite || hasRestroom == null) hasRestroom = offlineAlgoliaPlace.getHasRestroom();
    setFieldBit(34, hasRestroom != null ? hasRestroom : false);
    if (overwrite || isWheelchairAccessible == null) isWheelchairAccessible = offlineAlgoliaPlace.getWheelchairAccessible();
    setFieldBit(35, isWheelchairAccessible != null ? isWheelchairAccessible : false);
    if (overwrite || extraWifiInfo == null) extraWifiInfo = offlineAlgoliaPlace.getExtraWifiInfo();
    setFieldBit(38, extraWifiInfo != null);

    // Phrases come only from offline records; an empty list is refilled like a missing one.
    if (overwrite || this.phrases == null || this.phrases.isEmpty()) this.phrases = offlineAlgoliaPlace.getPhrases();
    setFieldBit(36, this.phrases != null && !this.phrases.isEmpty());

    // Sent after all fields and bits are final, so receivers read a consistent place.
    sendBroadcastPlaceChanged(false);
  }

  /**
   * Announces changed index data inside this process through LocalBroadcastManager with action
   * algolia_data_update; the unique_id extra is left out when the place has no id, and is_online
   * names the source.
   */
  private void sendBroadcastPlaceChanged(boolean isOnline) {
    Intent intent = new Intent("algolia_data_update");
    Long uniqueId = getUniqueId();
    if (uniqueId != null) {
      intent.putExtra("unique_id", uniqueId);
    }
    intent.putExtra("is_online", isOnline);
    LocalBroadcastManager.getInstance(CityMaps2GoApplication.get()).sendBroadcast(intent);
  }

  /**
   * For each language, fills the online path name and offline file name once, and only when an
   * abstract exists. The name is the wiki title, else the localized name, else the base getName();
   * with wikiTitleDe null and nameDe set, nameDe feeds both German names. A name set once is never
   * recomputed, even if a title arrives later.
   */
  private void updateWikiArticleNames() {
    if (onlineWikiArticlePathNameEn == null && wikiAbstractEn != null) {
      String wikiName = wikiTitleEn != null ? wikiTitleEn : (nameEn == null ? getName() : nameEn);
      onlineWikiArticlePathNameEn = wikiName;
      // A null name leaves the file name null instead of passing null to getWikiFileName.
      offlineWikiArticleFileNameEn = wikiName == null ? null : StringHelper.getWikiFileName(wikiName, true);
    }
    if (onlineWikiArticlePathNameDe == null && wikiAbstractDe != null) {
      String wikiName = wikiTitleDe != null ? wikiTitleDe : (nameDe == null ? getName() : nameDe);
      onlineWikiArticlePathNameDe = wikiName;
      offlineWikiArticleFileNameDe = wikiName == null ? null : StringHelper.getWikiFileName(wikiName, true);
    }
    if (onlineWikiArticlePathNameFr == null && wikiAbstractFr != null) {
      String wikiName = wikiTitleFr != null ? wikiTitleFr : (nameFr == null ? getName() : nameFr);
      onlineWikiArticlePathNameFr = wikiName;
      offlineWikiArticleFileNameFr = wikiName == null ? null : StringHelper.getWikiFileName(wikiName, true);
    }
    if (onlineWikiArticlePathNameEs == null && wikiAbstractEs != null) {
      String wikiName = wikiTitleEs != null ? wikiTitleEs : (nameEs == null ? getName() : nameEs);
      onlineWikiArticlePathNameEs = wikiName;
      offlineWikiArticleFileNameEs = wikiName == null ? null : StringHelper.getWikiFileName(wikiName, true);
    }
    if (onlineWikiArticlePathNameIt == null && wikiAbstractIt != null) {
      String wikiName = wikiTitleIt != null ? wikiTitleIt : (nameIt == null ? getName() : nameIt);
      onlineWikiArticlePathNameIt = wikiName;
      offlineWikiArticleFileNameIt = wikiName == null ? null : StringHelper.getWikiFileName(wikiName, true);
    }
  }

  /**
   * Merges this class's columns from a cursor laid out like
   * HubContract.Places.ProjectionWithUserPlaces, reading each value by fixed position, so these
   * indexes must change with that projection. It sends no broadcast and leaves
   * locationDescriptionsLoaded as it is, so loadLocationDescriptions may still derive the
   * descriptions later.
   */
  @Override
  void loadFrom(Cursor cursor, boolean loadPersistableFields) {
    Integer oldModelVersion = getModelVersion();
    if (loadPersistableFields) {
      super.loadFrom(cursor, true);
    }
    Integer newModelVersion = getModelVersion();
    boolean overwrite = oldModelVersion == null || (newModelVersion != null && oldModelVersion < newModelVersion);
    if (overwrite || nameEn == null) nameEn = cursor.getString(10);
    if (overwrite || nameDe == null) nameDe = cursor.getString(11);
    if (overwrite || nameFr == null) nameFr = cursor.getString(12);
    if (overwrite || nameEs == null) nameEs = cursor.getString(13);
    if (overwrite || nameIt == null) nameIt = cursor.getString(14);
    if (overwrite || phone == null) phone = cursor.getString(15);
    setFieldBit(20, phone != null);
    if (overwrite || website == null) website = cursor.getString(16);
    setFieldBit(21, website != null);
    if (overwrite || openingHours == null) openingHours = cursor.getString(17);
    setFieldBit(13, openingHours != null);
    if (overwrite || street == null) street = cursor.getString(18);
    // The primitive columns are read with cursor.getFloat, the nullable ones through the getLong,
    // getFloat, getInt and getBoolean helpers that take the cursor.
    if (overwrite || userVisibleScore == 0.0f) userVisibleScore = cursor.getFloat(19);
    setFieldBit(10, userVisibleScore > 0);
    if (overwrite || searchRankingScore == 0.0f) searchRankingScore = cursor.getFloat(20);
    // After this line wikiScore is non-null either way, so bit 37 depends on the value being above
    // zero rather than on presence.
    if (overwrite || wikiScore == null) wikiScore = cursor.getFloat(21);
    setFieldBit(37, wikiScore > 0);
    if (overwrite || locationDescriptionEn == null) locationDescriptionEn = cursor.getString(23);
    if (overwrite || locationDescriptionDe == null) locationDescriptionDe = cursor.getString(24);
    if (overwrite || locationDescriptionFr == null) locationDescriptionFr = cursor.getString(25);
    if (overwrite || locationDescriptionEs == null) locationDescriptionEs = cursor.getString(26);
    if (overwrite || locationDescriptionIt == null) locationDescriptionIt = cursor.getString(27);
    if (overwrite || locationDescriptionGlobal == null) locationDescriptionGlobal = cursor.getString(28);
    if (overwrite || locationDescriptionGlobalEn == null) locationDescriptionGlobalEn = cursor.getString(29);
    if (overwrite || locationDescriptionGlobalDe == null) locationDescriptionGlobalDe = cursor.getString(30);
    if (overwrite || locationDescriptionGlobalFr == null) locationDescriptionGlobalFr = cursor.getString(31);
    if (overwrite || locationDescriptionGlobalEs == null) locationDescriptionGlobalEs = cursor.getString(32);
    if (overwrite || locationDescriptionGlobalIt == null) locationDescriptionGlobalIt = cursor.getString(33);
    if (overwrite || bookingId == null) bookingId = getLong(cursor, 34);
    setFieldBit(23, bookingId != null);
    if (overwrite || bookingPriceMin == null) bookingPriceMin = getFloat(cursor, 35);
    // A stored zero price is turned back into no price.
    if (bookingPriceMin != null && bookingPriceMin == 0) bookingPriceMin = null;
    if (overwrite || bookingPriceMax == null) bookingPriceMax = getFloat(cursor, 36);
    if (bookingPriceMax != null && bookingPriceMax == 0) bookingPriceMax = null;
    if (overwrite || bookingUrl == null) bookingUrl = cursor.getString(37);
    if (overwrite || bookingCurrency == null) bookingCurrency = cursor.getString(38);
    if (overwrite || bookingRating == null) bookingRating = getFloat(cursor, 39);
    if (overwrite || bookingReviewsNumber == null) bookingReviewsNumber = getInt(cursor, 40);
    if (overwrite || bookingReviewsScore == null) bookingReviewsScore = getFloat(cursor, 41);
    if (overwrite || address == null) address = cursor.getString(43);
    if (overwrite || city == null) city = cursor.getString(44);
    if (overwrite || state == null) state = cursor.getString(45);
    if (overwrite || countryCode == null) countryCode = cursor.getString(46);
    if (overwrite || priceLevel == null) priceLevel = getInt(cursor, 47);
    if (overwrite || twitter == null) twitter = cursor.getString(48);
    if (overwrite || facebook == null) facebook = cursor.getString(49);
    // The column holds ids joined with "|", as written by toContentValues.
    if (overwrite || gygIds == null) gygIds = StringHelper.split(cursor.getString(50), "\\|");
    if (overwrite || takesReservations == null) takesReservations = getBoolean(cursor, 51);
    if (overwrite || takesCreditCards == null) takesCreditCards = getBoolean(cursor, 52);
    if (overwrite || hasOutdoorSeating == null) hasOutdoorSeating = getBoolean(cursor, 53);
    if (overwrite || hasParking == null) hasParking = getBoolean(cursor, 54);
    if (overwrite || hasStreetParking == null) hasStreetParking = getBoolean(cursor, 55);
    if (overwrite || hasValetParking == null) hasValetParking = getBoolean(cursor, 56);
    if (overwrite || hasWifi == null) hasWifi = getBoolean(cursor, 57);
    if (overwrite || hasMusic == null) hasMusic = getBoolean(cursor, 58);
    if (overwrite || hasCoatcheck == null) hasCoatcheck = getBoolean(cursor, 59);
    if (overwrite || hasRestroom == null) hasRestroom = getBoolean(cursor, 60);
    if (overwrite || isWheelchairAccessible == null) isWheelchairAccessible = getBoolean(cursor, 61);
    if (overwrite || extraWifiInfo == null) extraWifiInfo = getInt(cursor, 62);
    // 0 means no source bit yet, so the stored map is taken.
    if (overwrite || dataSourceMap == 0) dataSourceMap = cursor.getLong(63);
    if (overwrite || dataSourceMap == 0) dataSourceMap = cursor.getLong(63);
  }

  /**
   * Merges a HubPlace with the same overwrite rule; it covers names, contact data, scores,
   * location descriptions and booking data, and leaves the address, social, amenity and
   * structured-hours fields untouched.
   */
  @Override
  void loadFrom(HubPlace hubPlace, boolean loadPersistableFields) {
    Integer oldModelVersion = getModelVersion();
    if (loadPersistableFields) {
      super.loadFrom(hubPlace, true);
    }
    Integer newModelVersion = getModelVersion();
    boolean overwrite = oldModelVersion == null || (newModelVersion != null && oldModelVersion < newModelVersion);
    if (overwrite || nameEn == null) nameEn = hubPlace.getNameEn();
    if (overwrite || nameDe == null) nameDe = hubPlace.getNameDe();
    if (overwrite || nameFr == null) nameFr = hubPlace.getNameFr();
    if (overwrite || nameEs == null) nameEs = hubPlace.getNameEs();
    if (overwrite || nameIt == null) nameIt = hubPlace.getNameIt();
    if (overwrite || phone == null) phone = hubPlace.getPhone();
    setFieldBit(20, phone != null);
    if (overwrite || website == null) website = hubPlace.getWebsite();
    setFieldBit(21, website != null);
    if (overwrite || openingHours == null) openingHours = hubPlace.getOpeningHours();
    setFieldBit(13, openingHours != null);
    if (overwrite || street == null) street = hubPlace.getStreet();
    // A missing hub score becomes 0.0f, which leaves bit 10 clear.
    if (overwrite || userVisibleScore == 0.0f) userVisibleScore = hubPlace.getScore() != null ? hubPlace.getScore().floatValue() : 0.0f;
    setFieldBit(10, userVisibleScore > 0);
    // HubPlace has one score, so the search ranking score mirrors the user-visible score just set.
    if (overwrite || searchRankingScore == 0.0f) searchRankingScore = userVisibleScore;
    if (overwrite || wikiScore == null) wikiScore = hubPlace.getWikiScore();
    setFieldBit(37, wikiScore != null);
    if (overwrite || locationDescriptionEn == null) locationDescriptionEn = hubPlace.getLocationDescriptionEn();
    if (overwrite || locationDescriptionDe == null) locationDescriptionDe = hubPlace.getLocationDescriptionDe();
    if (overwrite || locationDescriptionFr == null) locationDescriptionFr = hubPlace.getLocationDescriptionFr();
    if (overwrite || locationDescriptionEs == null) locationDescriptionEs = hubPlace.getLocationDescriptionEs();
    if (overwrite || locationDescriptionIt == null) locationDescriptionIt = hubPlace.getLocationDescriptionIt();
    if (overwrite || locationDescriptionGlobal == null) locationDescriptionGlobal = hubPlace.getLocationDescriptionGlobal();
    if (overwrite || locationDescriptionGlobalEn == null) locationDescriptionGlobalEn = hubPlace.getLocationDescriptionGlobalEn();
    if (overwrite || locationDescriptionGlobalDe == null) locationDescriptionGlobalDe = hubPlace.getLocationDescriptionGlobalDe();
    if (overwrite || locationDescriptionGlobalFr == null) locationDescriptionGlobalFr = hubPlace.getLocationDescriptionGlobalFr();
    if (overwrite || locationDescriptionGlobalEs == null) locationDescriptionGlobalEs = hubPlace.getLocationDescriptionGlobalEs();
    if (overwrite || locationDescriptionGlobalIt == null) locationDescriptionGlobalIt = hubPlace.getLocationDescriptionGlobalIt();
    // Marks the descriptions as loaded, so loadLocationDescriptions will not replace these values
    // with ones derived from the map.
    locationDescriptionsLoaded = true;
    Long hubPlaceBookingId = hubPlace.getBookingId();
    // A booking id of 0 is treated like no id, so bit 23 and hasBooking stay false.
    if (overwrite || bookingId == null) bookingId = hubPlaceBookingId == null || hubPlaceBookingId == 0 ? null : hubPlaceBookingId;
    setFieldBit(23, bookingId != null);
    if (overwrite || bookingPriceMin == null) bookingPriceMin = hubPlace.getBookingPriceMin();
    if (bookingPriceMin != null && bookingPriceMin == 0) bookingPriceMin = null;
    if (overwrite || bookingPriceMax == null) bookingPriceMax = hubPlace.getBookingPriceMax();
    if (bookingPriceMax != null && bookingPriceMax == 0) bookingPriceMax = null;
    if (overwrite || bookingRating == null) bookingRating = hubPlace.getBookingRating();
    if (overwrite || bookingUrl == null) bookingUrl = hubPlace.getBookingUrl();
    if (overwrite || bookingCurrency == null) bookingCurrency = hubPlace.getBookingCurrency();
    if (overwrite || bookingReviewsNumber == null) bookingReviewsNumber = hubPlace.getBookingReviewsNumber();
    if (overwrite || bookingReviewsScore == null) bookingReviewsScore = hubPlace.getBookingReviewsScore();
  }

  /**
   * Derives location descriptions once. The superclass description comes from the boundary
   * hierarchy and falls back to the containing map's English name when empty; the global
   * description is the map's localized name and country, stored in the generic field and in the
   * slot of the current UI language.
   */
  private void loadLocationDescriptions() {
    if (!locationDescriptionsLoaded) {

      DownloadedMap containingDownloadedMap = getContainingDownloadedMap();
      BoundaryHierarchy boundaryHierarchy = getBoundaryHierarchy();
      if (boundaryHierarchy != null) {
        internalSetLocationDescription(boundaryHierarchy.getBoundaryDescription());
        if (StringHelper.isEmpty(super.getLocationDescription())) {
          if (containingDownloadedMap != null) {
            internalSetLocationDescription(containingDownloadedMap.getNameEn());
          }
        }
      }
      if (containingDownloadedMap != null) {
        // For example, a map named Lyon in France gives "Lyon, France", which also goes to
        // locationDescriptionGlobalFr when the UI language is fr; any global value read from the
        // cursor is replaced.
        locationDescriptionGlobal = containingDownloadedMap.getNameLocalized() + ", " + containingDownloadedMap.getCountryNameLocalized();
        String newStreamLocalizedProvinceFullName = containingDownloadedMap.getNameLocalized() + ", " + containingDownloadedMap.getCountryNameLocalized();
        // Any other UI language leaves every per-language slot unchanged.
        switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
          case "de":
            locationDescriptionGlobalDe = newStreamLocalizedProvinceFullName;
            break;
          case "fr":
            locationDescriptionGlobalFr = newStreamLocalizedProvinceFullName;
            break;
          case "en":
            locationDescriptionGlobalEn = newStreamLocalizedProvinceFullName;
            break;
          case "es":
            locationDescriptionGlobalEs = newStreamLocalizedProvinceFullName;
            break;
          case "it":
            locationDescriptionGlobalIt = newStreamLocalizedProvinceFullName;
            break;
        }
      }
    }
    // Set even when nothing could be derived, so a place with no map or hierarchy is not looked up
    // again on each getter call.
    locationDescriptionsLoaded = true;
  }

  /**
   * Copies this class's fields onto the HubPlace built by the superclass. The location description
   * getters run loadLocationDescriptions first, so derived descriptions are saved too; address,
   * social and amenity fields are not copied.
   */
  @Override
  public HubPlace toHubPlace() {
    HubPlace hubPlace = super.toHubPlace();
    hubPlace.setNameEn(nameEn);
    hubPlace.setNameDe(nameDe);
    hubPlace.setNameFr(nameFr);
    hubPlace.setNameEs(nameEs);
    hubPlace.setNameIt(nameIt);
    hubPlace.setPhone(phone);
    hubPlace.setWebsite(website);
    hubPlace.setOpeningHours(openingHours);
    hubPlace.setStreet(street);
    // The HubPlace score is the user-visible score; the HubPlace loader later reads it back into
    // both scores.
    hubPlace.setScore(userVisibleScore);
    hubPlace.setWikiScore(wikiScore);
    hubPlace.setLocationDescription(getLocationDescription());
    hubPlace.setLocationDescriptionEn(getLocationDescriptionEn());
    hubPlace.setLocationDescriptionDe(getLocationDescriptionDe());
    hubPlace.setLocationDescriptionFr(getLocationDescriptionFr());
    hubPlace.setLocationDescriptionEs(getLocationDescriptionEs());
    hubPlace.setLocationDescriptionIt(getLocationDescriptionIt());
    hubPlace.setLocationDescriptionGlobal(getLocationDescriptionGlobal());
    hubPlace.setLocationDescriptionGlobalEn(getLocationDescriptionGlobalEn());
    hubPlace.setLocationDescriptionGlobalDe(getLocationDescriptionGlobalDe());
    hubPlace.setLocationDescriptionGlobalFr(getLocationDescriptionGlobalFr());
    hubPlace.setLocationDescriptionGlobalEs(getLocationDescriptionGlobalEs());
    hubPlace.setLocationDescriptionGlobalIt(getLocationDescriptionGlobalIt());
    hubPlace.setBookingId(bookingId);
    hubPlace.setBookingPriceMin(bookingPriceMin);
    hubPlace.setBookingPriceMax(bookingPriceMax);
    hubPlace.setBookingRating(bookingRating);
    hubPlace.setBookingUrl(bookingUrl);
    hubPlace.setBookingCurrency(bookingCurrency);
    hubPlace.setBookingReviewsNumber(bookingReviewsNumber);
    hubPlace.setBookingReviewsScore(bookingReviewsScore);
    return hubPlace;
  }

  /**
   * Adds this class's columns to the superclass values under their column names; the description
   * getters trigger the one-time derivation first, so derived descriptions are persisted as well.
   */
  @Override
  protected ContentValues toContentValues() {
    ContentValues values = super.toContentValues();

    values.put("nameEn", nameEn);
    values.put("nameDe", nameDe);
    values.put("nameFr", nameFr);
    values.put("nameEs", nameEs);
    values.put("nameIt", nameIt);
    values.put("phone", phone);
    values.put("website", website);
    values.put("openingHours", openingHours);
    values.put("street", street);
    values.put("score", userVisibleScore);
    values.put("searchRankingScore", searchRankingScore);
    values.put("wikiScore", wikiScore);
    values.put("locationDescriptionEn", getLocationDescriptionEn());
    values.put("locationDescriptionDe", getLocationDescriptionDe());
    values.put("locationDescriptionFr", getLocationDescriptionFr());
    values.put("locationDescriptionEs", getLocationDescriptionEs());
    values.put("locationDescriptionIt", getLocationDescriptionIt());
    values.put("locationDescriptionGlobal", getLocationDescriptionGlobal());
    values.put("locationDescriptionGlobalEn", getLocationDescriptionGlobalEn());
    values.put("locationDescriptionGlobalDe", getLocationDescriptionGlobalDe());
    values.put("locationDescriptionGlobalFr", getLocationDescriptionGlobalFr());
    values.put("locationDescriptionGlobalEs", getLocationDescriptionGlobalEs());
    values.put("locationDescriptionGlobalIt", getLocationDescriptionGlobalIt());
    values.put("bookingId", bookingId);
    values.put("bookingPriceMin", bookingPriceMin);
    values.put("bookingPriceMax", bookingPriceMax);
    values.put("bookingUrl", bookingUrl);
    values.put("bookingCurrency", bookingCurrency);
    values.put("bookingRating", bookingRating);
    values.put("bookingReviewsNumber", bookingReviewsNumber);
    values.put("bookingReviewsScore", bookingReviewsScore);

    values.put("address", address);
    values.put("city", city);
    values.put("state", state);
    values.put("countryCode", countryCode);
    values.put("priceLevel", priceLevel);
    values.put("twitter", twitter);
    values.put("facebook", facebook);
    // Joined with "|", the separator the cursor loader splits on.
    values.put("gygId", StringHelper.implode(gygIds, "|"));
    values.put("reservations", takesReservations);
    values.put("creditCards", takesCreditCards);
    values.put("outdoorSeats", hasOutdoorSeating);
    values.put("parking", hasParking);
    values.put("streetParking", hasStreetParking);
    values.put("valetParking", hasValetParking);
    values.put("wifi", hasWifi);
    values.put("music", hasMusic);
    values.put("coatcheck", hasCoatcheck);
    values.put("restroom", hasRestroom);
    values.put("wheelchairAccessible", isWheelchairAccessible);
    values.put("wifiInfo", extraWifiInfo);
    values.put("dataSourceMap", dataSourceMap);

    return values;
  }

  /**
   * Prefers the address field; otherwise street, followed by a space and houseNumber when present.
   * For example, street "Main St" with houseNumber "5" gives "Main St 5", street alone gives "Main
   * St", and an empty street gives null.
   */
  @Override
  public String getDisplayableAddress() {
    String displayableAddress = this.address;
    if (displayableAddress == null) {
      displayableAddress = StringHelper.isNotEmpty(street) ? street + (StringHelper.isNotEmpty(houseNumber) ? " " + houseNumber : "") : null;
      // Turns an empty result into null so callers only test one case.
      if (!StringHelper.isNotEmpty(displayableAddress)) {
        displayableAddress = null;
      }
    }
    return displayableAddress;
  }

  /**
   * Clears the cached localized descriptions and labels so the next read rebuilds them; the
   * derived per-language descriptions and locationDescriptionsLoaded stay as they are.
   */
  @Override
  protected void resetLazyLoadedFields() {
    super.resetLazyLoadedFields();
    localizedLocationDescription = null;
    localizedLocationDescriptionGlobal = null;
    bookingPriceLabel = null;
    bookingReviewsNumberLabel = null;
    bookingReviewsScoreLabel = null;
  }

  /**
   * Tests bit pos of fieldMap; the mask is built from 1L so positions 32 to 63 work, because an
   * int shift such as 1 << 39 would wrap to 1 << 7. For pos 23 the mask is 8388608, the booking
   * bit.
   */
  @Override
  public boolean hasField(int pos) {
    return (fieldMap & (1L << pos)) != 0;
  }

  /**
   * Sets or clears one bit; clearing ANDs with the inverted mask, so for pos 10 every bit except
   * bit 10 survives.
   */
  private void setFieldBit(int pos, boolean set) {
    if (set) {
      this.fieldMap = (this.fieldMap | (1L << pos));
    } else {
      this.fieldMap = (this.fieldMap & ~(1L << pos));
    }
  }

  // ---------------------------------------------------------------------------------------------
  // GETTERS
  // ---------------------------------------------------------------------------------------------

  @Override
  public String getNameEn() {
    return nameEn;
  }

  @Override
  public String getNameDe() {
    return nameDe;
  }

  @Override
  public String getNameFr() {
    return nameFr;
  }

  @Override
  public String getNameEs() {
    return nameEs;
  }

  @Override
  public String getNameIt() {
    return nameIt;
  }

  @Override
  public String getPhone() {
    return phone;
  }

  @Override
  public String getWebsite() {
    return website;
  }

  @Override
  public String getOpeningHours() {
    return openingHours;
  }

  @Override
  public String getStreet() {
    return street;
  }

  @Override
  public String getZip() {
    return zip;
  }

  @Override
  public String getHouseNumber() {
    return houseNumber;
  }

  @Override
  public BoundaryHierarchy getBoundaryHierarchy() {
    return boundaryHierarchy;
  }

  @Override
  public float getUserVisibleScore() {
    return userVisibleScore;
  }

  @Override
  public float getSearchRankingScore() {
    return searchRankingScore;
  }

  @Override
  public String getWikiTitleEn() { return wikiTitleEn; }

  @Override
  public String getWikiTitleDe() { return wikiTitleDe; }

  @Override
  public String getWikiTitleFr() { return wikiTitleFr; }

  @Override
  public String getWikiTitleEs() { return wikiTitleEs; }

  @Override
  public String getWikiTitleIt() { return wikiTitleIt; }

  @Override
  public String getWikiAbstractEn() {
    return wikiAbstractEn;
  }

  @Override
  public String getWikiAbstractDe() {
    return wikiAbstractDe;
  }

  @Override
  public String getWikiAbstractFr() {
    return wikiAbstractFr;
  }

  @Override
  public String getWikiAbstractEs() {
    return wikiAbstractEs;
  }

  @Override
  public String getWikiAbstractIt() {
    return wikiAbstractIt;
  }

  @Override
  public String getOnlineWikiArticlePathNameEn() { return onlineWikiArticlePathNameEn; }

  @Override
  public String getOnlineWikiArticlePathNameDe() { return onlineWikiArticlePathNameDe; }

  @Override
  public String getOnlineWikiArticlePathNameFr() { return onlineWikiArticlePathNameFr; }

  @Override
  public String getOnlineWikiArticlePathNameEs() { return onlineWikiArticlePathNameEs; }

  @Override
  public String getOnlineWikiArticlePathNameIt() { return onlineWikiArticlePathNameIt; }

  @Override
  public String getOfflineWikiArticleFileNameEn() {
    return offlineWikiArticleFileNameEn;
  }

  @Override
  public String getOfflineWikiArticleFileNameDe() {
    return offlineWikiArticleFileNameDe;
  }

  @Override
  public String getOfflineWikiArticleFileNameFr() {
    return offlineWikiArticleFileNameFr;
  }

  @Override
  public String getOfflineWikiArticleFileNameEs() {
    return offlineWikiArticleFileNameEs;
  }

  @Override
  public String getOfflineWikiArticleFileNameIt() {
    return offlineWikiArticleFileNameIt;
  }

  @Override
  public Float getWikiScore() {
    return wikiScore;
  }

  /**
   * Triggers the one-time derivation, then returns the superclass description it may have just
   * set.
   */
  @Override
  public String getLocationDescription() {
    loadLocationDescriptions();
    return super.getLocationDescription();
  }

  @Override
  public String getLocationDescriptionEn() {
    loadLocationDescriptions();
    return locationDescriptionEn;
  }

  @Override
  public String getLocationDescriptionDe() {
    loadLocationDescriptions();
    return locationDescriptionDe;
  }

  @Override
  public String getLocationDescriptionFr() {
    loadLocationDescriptions();
    return locationDescriptionFr;
  }

  @Override
  public String getLocationDescriptionEs() {
    loadLocationDescriptions();
    return locationDescriptionEs;
  }

  @Override
  public String getLocationDescriptionIt() {
    loadLocationDescriptions();
    return locationDescriptionIt;
  }

  /**
   * Picks the description for the current UI language on the first call and caches it; an unknown
   * language or an empty pick falls back to the superclass description. The cached pick stays even
   * after the UI language changes, until resetLazyLoadedFields runs.
   */
  @Override
  public String getLocalizedLocationDescription() {
    if (localizedLocationDescription == null) {
      loadLocationDescriptions();
      switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
        case "de":
          localizedLocationDescription = locationDescriptionDe;
          break;
        case "fr":
          localizedLocationDescription = locationDescriptionFr;
          break;
        case "en":
          localizedLocationDescription = locationDescriptionEn;
          break;
        case "es":
          localizedLocationDescription = locationDescriptionEs;
          break;
        case "it":
          localizedLocationDescription = locationDescriptionIt;
          break;
      }
      // An empty string counts as missing too.
      if (StringHelper.isEmpty(localizedLocationDescription)) {
        localizedLocationDescription = super.getLocationDescription();
      }
    }
    return localizedLocationDescription;
  }

  @Override
  public String getLocationDescriptionGlobal() {
    loadLocationDescriptions();
    return locationDescriptionGlobal;
  }

  @Override
  public String getLocationDescriptionGlobalEn() {
    loadLocationDescriptions();
    return locationDescriptionGlobalEn;
  }

  @Override
  public String getLocationDescriptionGlobalDe() {
    loadLocationDescriptions();
    return locationDescriptionGlobalDe;
  }

  @Override
  public String getLocationDescriptionGlobalFr() {
    loadLocationDescriptions();
    return locationDescriptionGlobalFr;
  }

  @Override
  public String getLocationDescriptionGlobalEs() {
    loadLocationDescriptions();
    return locationDescriptionGlobalEs;
  }

  @Override
  public String getLocationDescriptionGlobalIt() {
    loadLocationDescriptions();
    return locationDescriptionGlobalIt;
  }

  /**
   * Same pattern for the global description, falling back to the generic
   * locationDescriptionGlobal.
   */
  @Override
  public String getLocalizedLocationDescriptionGlobal() {
    if (localizedLocationDescriptionGlobal == null) {
      loadLocationDescriptions();
      switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
        case "de":
          localizedLocationDescriptionGlobal = locationDescriptionGlobalDe;
          break;
        case "fr":
          localizedLocationDescriptionGlobal = locationDescriptionGlobalFr;
          break;
        case "en":
          localizedLocationDescriptionGlobal = locationDescriptionGlobalEn;
          break;
        case "es":
          localizedLocationDescriptionGlobal = locationDescriptionGlobalEs;
          break;
        case "it":
          localizedLocationDescriptionGlobal = locationDescriptionGlobalIt;
          break;
      }
      if (StringHelper.isEmpty(localizedLocationDescriptionGlobal)) {
        localizedLocationDescriptionGlobal = locationDescriptionGlobal;
      }
    }
    return localizedLocationDescriptionGlobal;
  }

  /**
   * Reads bit 23, which the cursor, HubPlace and offline loaders set from bookingId and the online
   * loader takes with the record's whole map.
   */
  @Override
  public boolean hasBooking() {
    return hasField(23);
  }

  @Override
  public Long getBookingId() {
    return bookingId;
  }

  @Override
  public Float getBookingPriceMin() {
    return bookingPriceMin;
  }

  @Override
  public Float getBookingPriceMax() {
    return bookingPriceMax;
  }

  /**
   * Builds the booking_price_from_to text only when currency and both prices are present and
   * non-zero; intValue cuts prices to whole numbers, so 79.9 and 120.5 show as 79 and 120. Until a
   * label is built, null is returned and the check repeats on every call.
   */
  @Override
  public String getBookingPriceLabel(Context context) {
    if (bookingPriceLabel == null && bookingCurrency != null && bookingPriceMin != null && bookingPriceMin != 0 && bookingPriceMax != null && bookingPriceMax != 0) {
      bookingPriceLabel = context.getString(R.string.booking_price_from_to, bookingCurrency, bookingPriceMin.intValue(), bookingPriceMax.intValue());
    }
    return bookingPriceLabel;
  }

  @Override
  public Float getBookingRating() {
    return bookingRating;
  }

  @Override
  public String getBookingUrl() {
    return bookingUrl;
  }

  @Override
  public String getBookingImage() {
    return bookingImage;
  }

  @Override
  public String getBookingCurrency() {
    return bookingCurrency;
  }

  @Override
  public Integer getBookingReviewsNumber() {
    return bookingReviewsNumber;
  }

  @Override
  public String getBookingReviewsNumberLabel(Context context) {
    // Picks the plural form by the reviews count and also passes the count as the format argument;
    // the result is cached after the first build.
    if (bookingReviewsNumberLabel == null && bookingReviewsNumber != null) {
      bookingReviewsNumberLabel = context.getResources().getQuantityString(R.plurals.booking_ratings, bookingReviewsNumber, bookingReviewsNumber);
    }
    return bookingReviewsNumberLabel;
  }

  @Override
  public Float getBookingReviewsScore() {
    return bookingReviewsScore;
  }

  /**
   * Same bit test as hasField, applied to the source map.
   */
  @Override
  public boolean checkDataSourceMap(int pos) {
    return (dataSourceMap & (1L << pos)) != 0;
  }

  /**
   * Maps the reviews score to a rating string through getScoreLabel and caches the text; with no
   * score, null is returned.
   */
  @Override
  public String getBookingReviewsScoreLabel(Context context) {
    if (bookingReviewsScoreLabel == null && bookingReviewsScore != null) {
      int resId = getScoreLabel(bookingReviewsScore);
      NumberFormat numberFormat = NumberFormat.getInstance();
      numberFormat.setMaximumFractionDigits(1);
      numberFormat.setMaximumFractionDigits(1);
      bookingReviewsScoreLabel = context.getString(resId);
    }
    return bookingReviewsScoreLabel;
  }

  /**
   * Same mapping for the user-visible score, rebuilt on every call.
   */
  @Override
  public String getGeneralScoreLabel(Context context) {
    int resId = getScoreLabel(userVisibleScore);
    NumberFormat numberFormat = NumberFormat.getInstance();
    numberFormat.setMaximumFractionDigits(1);
    numberFormat.setMaximumFractionDigits(1);
    return context.getString( resId);
  }

  /**
   * Chooses a rating string by strict thresholds checked from the top, so a score exactly on a
   * threshold falls to the tier below: 9.0 gives booking_rating_8_5, 7.0 gives booking_rating_6,
   * and 4.0 or less gives booking_rating_0.
   */
  private int getScoreLabel(Float score) {
    int resId;
    if (score > 9.5) {
      resId = R.string.booking_rating_9_5;
    } else if (score > 9) {
      resId = R.string.booking_rating_9;
    } else if (score > 8.5) {
      resId = R.string.booking_rating_8_5;
    } else if (score > 8) {
      resId = R.string.booking_rating_8;
    } else if (score > 7) {
      resId = R.string.booking_rating_7;
    } else if (score > 6.0) {
      resId = R.string.booking_rating_6;
    } else if (score > 5.5) {
      resId = R.string.booking_rating_5_5;
    } else if (score > 5.0) {
      resId = R.string.booking_rating_5;
    } else if (score > 4.0) {
      resId = R.string.booking_rating_4;
    } else {
      resId = R.string.booking_rating_0;
    }
    return resId;
  }

  @Override
  public boolean isPublic() {
    return true;
  }

  @Override
  public long getFieldMap() {
    return this.fieldMap;
  }

  @Override
  public OpeningHours getComplexOpeningHours() {
    return complexOpeningHours;
  }

  @Override
  public String getAddress() {
    return address;
  }

  @Override
  public String getCity() {
    return city;
  }

  @Override
  public String getState() {
    return state;
  }

  @Override
  public String getCountryCode() {
    return countryCode;
  }

  @Override
  public Integer getPriceLevel() {
    return priceLevel;
  }

  @Override
  public String getTwitter() {
    return twitter;
  }

  @Override
  public String getFacebook() {
    return facebook;
  }

  @Override
  public List<String> getGygIds() {
    return gygIds;
  }

  @Override
  public Boolean getTakesReservations() {
    return takesReservations;
  }

  @Override
  public Boolean getTakesCreditCards() {
    return takesCreditCards;
  }

  @Override
  public Boolean getHasOutdoorSeating() {
    return hasOutdoorSeating;
  }

  @Override
  public Boolean getHasParking() {
    return hasParking;
  }

  @Override
  public Boolean getHasStreetParking() {
    return hasStreetParking;
  }

  @Override
  public Boolean getHasValetParking() {
    return hasValetParking;
  }

  @Override
  public Boolean getHasWifi() {
    return hasWifi;
  }

  @Override
  public Boolean getHasMusic() {
    return hasMusic;
  }

  @Override
  public Boolean getHasCoatcheck() {
    return hasCoatcheck;
  }

  @Override
  public Boolean getHasRestroom() {
    return hasRestroom;
  }

  @Override
  public Boolean getIsWheelchairAccessible() {
    return isWheelchairAccessible;
  }

  @Override
  public Integer getExtraWifiInfo() {
    return extraWifiInfo;
  }

  /**
   * Null unless the offline loader has run, because phrases is assigned nowhere else.
   */
  @Override
  public List<String> getPhrases() {
    return phrases;
  }

  // ---------------------------------------------------------------------------------------------
  // PARCELABLE
  // ---------------------------------------------------------------------------------------------

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // Superclass data goes first, then these fields in the exact order the parcel constructor
    // reads them; the wiki names and phrases are not written.
    super.writeToParcel(parcel, flags);
    ParcelHelper.writeStringToParcel(parcel, nameEn);
    ParcelHelper.writeStringToParcel(parcel, nameDe);
    ParcelHelper.writeStringToParcel(parcel, nameFr);
    ParcelHelper.writeStringToParcel(parcel, nameEs);
    ParcelHelper.writeStringToParcel(parcel, nameIt);
    ParcelHelper.writeStringToParcel(parcel, phone);
    ParcelHelper.writeStringToParcel(parcel, website);
    ParcelHelper.writeStringToParcel(parcel, openingHours);
    ParcelHelper.writeStringToParcel(parcel, street);
    ParcelHelper.writeStringToParcel(parcel, zip);
    ParcelHelper.writeStringToParcel(parcel, houseNumber);
    parcel.writeFloat(userVisibleScore);
    parcel.writeFloat(searchRankingScore);
    ParcelHelper.writeStringToParcel(parcel, wikiTitleEn);
    ParcelHelper.writeStringToParcel(parcel, wikiTitleDe);
    ParcelHelper.writeStringToParcel(parcel, wikiTitleFr);
    ParcelHelper.writeStringToParcel(parcel, wikiTitleEs);
    ParcelHelper.writeStringToParcel(parcel, wikiTitleIt);
    ParcelHelper.writeStringToParcel(parcel, wikiAbstractEn);
    ParcelHelper.writeStringToParcel(parcel, wikiAbstractDe);
    ParcelHelper.writeStringToParcel(parcel, wikiAbstractFr);
    ParcelHelper.writeStringToParcel(parcel, wikiAbstractEs);
    ParcelHelper.writeStringToParcel(parcel, wikiAbstractIt);
    ParcelHelper.writeFloatToParcel(parcel, wikiScore);
    ParcelHelper.writeParcelableToParcel(parcel, boundaryHierarchy, flags);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionEn);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionDe);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionFr);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionEs);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionIt);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionGlobal);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionGlobalEn);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionGlobalDe);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionGlobalFr);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionGlobalEs);
    ParcelHelper.writeStringToParcel(parcel, locationDescriptionGlobalIt);
    // The flag is written as one byte, 1 or 0.
    parcel.writeByte(locationDescriptionsLoaded ? (byte) 1 : 0);
    ParcelHelper.writeLongToParcel(parcel, bookingId);
    ParcelHelper.writeFloatToParcel(parcel, bookingPriceMin);
    ParcelHelper.writeFloatToParcel(parcel, bookingPriceMax);
    ParcelHelper.writeFloatToParcel(parcel, bookingRating);
    ParcelHelper.writeStringToParcel(parcel, bookingUrl);
    ParcelHelper.writeStringToParcel(parcel, bookingImage);
    ParcelHelper.writeStringToParcel(parcel, bookingCurrency);
    ParcelHelper.writeIntToParcel(parcel, bookingReviewsNumber);
    ParcelHelper.writeFloatToParcel(parcel, bookingReviewsScore);
    parcel.writeLong(fieldMap);
    parcel.writeLong(dataSourceMap);
    ParcelHelper.writeStringToParcel(parcel, address);
    ParcelHelper.writeStringToParcel(parcel, city);
    ParcelHelper.writeStringToParcel(parcel, state);
    ParcelHelper.writeStringToParcel(parcel, countryCode);
    ParcelHelper.writeParcelableToParcel(parcel, complexOpeningHours, flags);
    ParcelHelper.writeIntToParcel(parcel, priceLevel);
    ParcelHelper.writeStringToParcel(parcel, twitter);
    ParcelHelper.writeStringToParcel(parcel, facebook);
    // Joined with "|" so the parcel constructor can split it back into the list.
    ParcelHelper.writeStringToParcel(parcel, StringHelper.implode(gygIds, "|"));
    ParcelHelper.writeBooleanToParcel(parcel, takesReservations);
    ParcelHelper.writeBooleanToParcel(parcel, takesCreditCards);
    ParcelHelper.writeBooleanToParcel(parcel, hasOutdoorSeating);
    ParcelHelper.writeBooleanToParcel(parcel, hasParking);
    ParcelHelper.writeBooleanToParcel(parcel, hasStreetParking);
    ParcelHelper.writeBooleanToParcel(parcel, hasValetParking);
    ParcelHelper.writeBooleanToParcel(parcel, hasWifi);
    ParcelHelper.writeBooleanToParcel(parcel, hasMusic);
    ParcelHelper.writeBooleanToParcel(parcel, hasCoatcheck);
    ParcelHelper.writeBooleanToParcel(parcel, hasRestroom);
    ParcelHelper.writeBooleanToParcel(parcel, isWheelchairAccessible);
    ParcelHelper.writeIntToParcel(parcel, extraWifiInfo);
  }

}
