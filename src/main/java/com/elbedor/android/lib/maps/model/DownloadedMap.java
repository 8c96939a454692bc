/*
 * Models one map kept on the device: its localized names, state and country texts, wiki article
 * values and per-language wiki download flags, the ULMDB version and bucket version, its shape,
 * its bounding boxes and a lifecycle Status. An instance is built from a joined cursor that has
 * one row per bounding box, from an AvailableMap with an optional State and Country, or from those
 * plus an opened ULMDB database; the update overloads fill the fields in that same order. persist
 * writes the map row through the superclass and then sends one batch for the bounding-box rows,
 * including boxes that setBoundingBoxes has marked deleted. Every file location comes from rootDir
 * and bucketVersion through MapManager. The delete methods remove those files either on the map
 * executor or in the calling thread.
 */
package com.elbedor.android.lib.maps.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.maps.DownloadedMapsContract;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapVersionUnsupportedException;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Ordering is by localized name, then by id. equals and hashCode compare nearly every stored field
 * except shape and bounding boxes, so two maps that compareTo calls equal can still be unequal
 * when another field differs.
 */
public class DownloadedMap extends Map implements Comparable<DownloadedMap> {

  /**
   * Each status is stored as its ordinal and read back through fromOrdinal, so reordering or
   * inserting constants changes the meaning of stored rows. Any constant missing from one of the
   * switches below reaches its default branch and throws IllegalStateException.
   */
  public enum Status {
    NOT_INSTALLED,
    DOWNLOADED_UPTODATE,
    DOWNLOADED_OUTDATED,
    NOT_RENDERABLE_REMOVED,
    UNEXPECTEDLY_MISSING,
    WAITING_FOR_DOWNLOAD,
    DOWNLOADING,
    UNZIPPING,
    DOWNLOAD_FAILED,
    WAITING_FOR_DELETION,
    WAITING_FOR_MOVE,
    MOVING,
    MOVE_FAILED,
    MEDIA_MISSING,
    GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD;


    /**
     * Inverse of ordinal(). For example, 2 gives DOWNLOADED_OUTDATED. Both -1 and 15 (the number
     * of constants) throw IllegalArgumentException instead of an array index error.
     */
    public static Status fromOrdinal(int ordinal) {
      final Status[] values = Status.values();
      if (ordinal < 0 || ordinal >= values.length)
        throw new IllegalArgumentException("ordinal not known");
      return values[ordinal];
    }

    /**
     * Only the two DOWNLOADED_ states count as renderable. For exactly these, isSaneForPersistence
     * also requires version, bucketVersion and downloadedIndexLanguage.
     */
    public boolean isRenderable() {
      switch(this) {
        case NOT_INSTALLED:
        case NOT_RENDERABLE_REMOVED:
        case UNEXPECTEDLY_MISSING:
        case WAITING_FOR_DOWNLOAD:
        case DOWNLOADING:
        case UNZIPPING:
        case DOWNLOAD_FAILED:
        case WAITING_FOR_DELETION:
        case WAITING_FOR_MOVE:
        case MOVING:
        case MOVE_FAILED:
        case MEDIA_MISSING:
        case GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD:
          return false;
        case DOWNLOADED_UPTODATE:
        case DOWNLOADED_OUTDATED:
          return true;
        default:
          throw new IllegalStateException("Enum value not covered!");
      }
    }

    /**
     * True once files have been placed, which includes states where they are removed, missing,
     * moving or waiting for deletion. False for states before or during a download and for the
     * bundled-guide wait.
     */
    public boolean isInstalled() {
      switch(this) {
        case NOT_INSTALLED:
        case WAITING_FOR_DOWNLOAD:
        case DOWNLOADING:
        case UNZIPPING:
        case DOWNLOAD_FAILED:
        case GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD:
          return false;
        case NOT_RENDERABLE_REMOVED:
        case UNEXPECTEDLY_MISSING:
        case WAITING_FOR_DELETION:
        case WAITING_FOR_MOVE:
        case MOVING:
        case MOVE_FAILED:
        case MEDIA_MISSING:
        case DOWNLOADED_UPTODATE:
        case DOWNLOADED_OUTDATED:
          return true;
        default:
          throw new IllegalStateException("Enum value not covered!");
      }
    }

    /**
     * True for states that describe a queued or running download, unzip, deletion or move. End
     * states and failures return false.
     */
    public boolean isTransient() {
      switch(this) {
        case NOT_INSTALLED:
        case NOT_RENDERABLE_REMOVED:
        case UNEXPECTEDLY_MISSING:
        case DOWNLOAD_FAILED:
        case MOVE_FAILED:
        case MEDIA_MISSING:
        case GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD:
        case DOWNLOADED_UPTODATE:
        case DOWNLOADED_OUTDATED:
          return false;
        case WAITING_FOR_DOWNLOAD:
        case DOWNLOADING:
        case UNZIPPING:
        case WAITING_FOR_DELETION:
        case WAITING_FOR_MOVE:
        case MOVING:
          return true;
        default:
          throw new IllegalStateException("Enum value not covered!");
      }
    }

    /**
     * Hides only NOT_INSTALLED and WAITING_FOR_DELETION. Every other state may be shown, failures
     * included.
     */
    public boolean isUIDisplayable() {
      switch(this) {
        case NOT_INSTALLED:
        case WAITING_FOR_DELETION:
          return false;
        case NOT_RENDERABLE_REMOVED:
        case UNEXPECTEDLY_MISSING:
        case WAITING_FOR_DOWNLOAD:
        case DOWNLOADING:
        case UNZIPPING:
        case DOWNLOAD_FAILED:
        case WAITING_FOR_MOVE:
        case MOVING:
        case MOVE_FAILED:
        case MEDIA_MISSING:
        case GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD:
        case DOWNLOADED_UPTODATE:
        case DOWNLOADED_OUTDATED:
          return true;
        default:
          throw new IllegalStateException("Enum value not covered!");
      }
    }
  }

  /**
   * Deletes the given files through FileHelper.delete. The delete methods either queue it on the
   * map executor or call doInBackground directly to delete synchronously; that direct call is
   * possible because this class is nested in DownloadedMap.
   */
  private static class DeleteFilesAsyncTask extends AsyncTask<File, Void, Void> {

    @Override
    protected Void doInBackground(File... params) {
      if (params != null) {
        for (File file : params) {
          // Path getters can return null, for example getWikiDirLocalized for an unsupported UI
          // language, so each entry is checked before it is deleted.
          if (file != null) {
            FileHelper.delete(file);
          }
        }
      }
      return null;
    }
  }

  //if the version of the downloaded map is BELOW this we deny reading the map
  public static final int MINIMUM_SUPPORTED_DOWNLOADED_MAP_VERSION = 50;

  /**
   * Per-language state and country texts. update(AvailableMap, State, Country) overwrites them
   * only when the State or Country passed in is non-null, so the earlier values survive a null.
   */
  private String stateAbbreviation;
  private String stateNameEn;
  private String stateNameDe;
  private String stateNameFr;
  private String stateNameEs;
  private String stateNameIt;
  private String countryNameEn;
  private String countryNameDe;
  private String countryNameFr;
  private String countryNameEs;
  private String countryNameIt;
  private String countryIsoCode;
  private String countryAddressFormat;
  /**
   * Combined with countryAddressFormat into a fresh Country.AddressFormat by
   * getCountryAddressFormat.
   */
  private Integer countryAddressPosition;

  /**
   * Nullable per-language article values. getWikiArticleLocalized turns null into 0.
   */
  private Integer wikiArticleEn;
  private Integer wikiArticleDe;
  private Integer wikiArticleFr;
  private Integer wikiArticleEs;
  private Integer wikiArticleIt;

  /**
   * Action of the local broadcast sent by sendChangeBroadcast. It carries the map id in the int
   * extra map_id.
   */
  public static final String BROADCAST_DOWNLOADED_MAP_CHANGED = "downloadedMapChanged";

  /**
   * Read from the MAP_CONFIG table of the ULMDB by update(SQLiteDatabase), or loaded from column
   * 38 of the cursor.
   */
  private Integer version;
  /**
   * Selects the downloaded-maps directory and the style file. When null, the path getters fall
   * back to the build's bucket version or to MapManager's default lookups.
   */
  private Integer bucketVersion;
  private String downloadedIndexLanguage;
  private Shape shape;
  /**
   * Persisted as status.ordinal(), so it must be set before toContentValues runs. The id-and-names
   * constructor leaves it null.
   */
  private Status status;
  /**
   * Set by the cursor constructor or by setItemContentUri with a non-null uri. It decides whether
   * getItemContentUri returns a uri and whether toContentValues sends _id.
   */
  private boolean persisted;

  /**
   * Whether the wiki is intended for download (null if not decided yet)
   */
  private Boolean wikiIntended;
  /**
   * Whether the wiki was ever intended for download
   */
  private boolean wikiEverIntended;
  /**
   * One flag per supported language. isWikiDownloaded and setWikiIsDownloaded dispatch on the
   * codes en, de, fr, es and it.
   */
  private boolean wikiIsDownloadedEn;
  private boolean wikiIsDownloadedDe;
  private boolean wikiIsDownloadedFr;
  private boolean wikiIsDownloadedEs;
  private boolean wikiIsDownloadedIt;

  /**
   * Base directory for both map and wiki files. It defaults to MapManager's maps root and is saved
   * as an absolute path in root_directory.
   */
  private File rootDir;

  /**
   * Boxes dropped by setBoundingBoxes, already flagged deleted, waiting for persist to send their
   * operations. Created on the first removal.
   */
  private Set<MapBoundingBox> boundingBoxesToDelete;

  /**
   * Starts with no id, no names and no status; only rootDir gets a default.
   */
  public DownloadedMap() {
    super(null);
    rootDir = MapManager.getInstance().getMapsRootDir();
  }

  /**
   * isSaneForPersistence reports false for this instance until setStatus is called.
   */
  public DownloadedMap(int id, String nameEn, String countryNameEn, String countryIsoCode) {
    this();
    this.id = id;
    this.nameEn = nameEn;
    this.countryNameEn = countryNameEn;
    this.countryIsoCode = countryIsoCode;
    //this.status is not set here!
  }

  /**
   * The cursor must sit on the first row of a map. Each row carries the map columns plus one
   * bounding box in columns 45 to 52. Columns 0, 43 and 44 go to the superclass.
   */
  public DownloadedMap(Cursor data) {
    //all fields below have a specific index
    //so when changing the query, these might fail!
    super(data, 0, 43, 44, -1);

    nameEn = data.getString(1);
    nameDe = data.getString(2);
    nameFr = data.getString(3);
    nameEs = data.getString(4);
    nameIt = data.getString(5);
    stateAbbreviation = data.getString(7);
    stateNameEn = data.getString(8);
    stateNameDe = data.getString(9);
    stateNameFr = data.getString(10);
    stateNameEs = data.getString(11);
    stateNameIt = data.getString(12);
    countryNameEn = data.getString(14);
    countryNameDe = data.getString(15);
    countryNameFr = data.getString(16);
    countryNameEs = data.getString(17);
    countryNameIt = data.getString(18);
    countryIsoCode = data.getString(20);
    countryAddressFormat = data.getString(21);
    // Nullable Integer fields are read through the two-argument getInt helper, not through
    // Cursor.getInt as the boolean flags below are.
    countryAddressPosition = getInt(data, 22);
    wikiArticleEn =  getInt(data, 23);
    wikiArticleDe =  getInt(data, 24);
    wikiArticleFr =  getInt(data, 25);
    wikiArticleEs =  getInt(data, 26);
    wikiArticleIt =  getInt(data, 27);
    // wikiIntended is a nullable Boolean, so it is read through getBoolean instead of being
    // compared with 1 like the flags that follow.
    this.wikiIntended = getBoolean(data, 29);
    // Only the value 1 counts as true; any other stored integer gives false.
    wikiEverIntended = data.getInt(30) == 1;
    wikiIsDownloadedEn = data.getInt(31) == 1;
    wikiIsDownloadedDe = data.getInt(32) == 1;
    wikiIsDownloadedFr = data.getInt(33) == 1;
    wikiIsDownloadedEs = data.getInt(34) == 1;
    wikiIsDownloadedIt = data.getInt(35) == 1;
    String rootDirectory = data.getString(37);
    // An empty or missing root_directory falls back to the current maps root, so every loaded map
    // has a non-null rootDir.
    if (StringHelper.isNotEmpty(rootDirectory)) {
      rootDir = new File(rootDirectory);
    }
    else {
      rootDir = MapManager.getInstance().getMapsRootDir();
    }
    version =  getInt(data, 38);
    bucketVersion =  getInt(data, 39);
    downloadedIndexLanguage = data.getString(40);
    if (!data.isNull(41)) {
      byte[] blob = data.getBlob(41);
      // The shape blob is optional. A null column leaves shape null, and toContentValues then
      // omits the shape column.
      shape = new Shape(id, blob);
    }
    // A stored ordinal outside the enum throws IllegalArgumentException here.
    status = DownloadedMap.Status.fromOrdinal(data.getInt(42));

    //one row per bounding box: collect all following rows of this map
    this.boundingBoxes = new ArrayList<>();
    // Consumes every consecutive row that has the same id in column 0, adding one box for each row
    // whose column 45 is not null. Rows must be grouped by map id; otherwise one map's boxes end
    // up split across several objects. The loop stops on the first row of the next map or past the
    // end, and moveToPrevious steps back so that the caller's own moveToNext lands on the next
    // map. Example: for ids 7, 7, 8, both rows of 7 are read, the cursor reaches 8 and is left on
    // the second row of 7.
    do {
      if (!data.isNull(45)) {
        boundingBoxes.add(new MapBoundingBox(data, 45, 46, 47, 48, 49, 50, 51, 52));
      }
    } while (data.moveToNext() && id == data.getInt(0));
    data.moveToPrevious();

    // Rows read from the store count as persisted, so getItemContentUri returns a uri and
    // toContentValues leaves out _id.
    this.persisted = true;
  }


  /**
   * Looks up the state and country through MapManager, then stamps the bucket version of the
   * current build configuration.
   */
  public DownloadedMap(AvailableMap availableMap) {
    this();
    update(availableMap);
    bucketVersion = ElbedorBuildConfig.getMapDownloadBucketVersion();
  }

  /**
   * Creates a downloaded map from the info of an available map.
   * @param availableMap
   * @param state
   * @param country
   */
  public DownloadedMap(AvailableMap availableMap, State state, Country country) {
    // Same as the one-argument form, except the caller supplies State and Country; either may be
    // null.
    this();
    update(availableMap, state, country);
    bucketVersion = ElbedorBuildConfig.getMapDownloadBucketVersion();
  }

  /**
   * If maps are downloaded before, take info directly from DB
   * @param availableMap
   * @param state
   * @param country
   * @param db
   * @param bucketVersion
   * @param downloadedIndexLanguage
   * @param status
   * @throws MapVersionUnsupportedException
   */
  public DownloadedMap(AvailableMap availableMap, State state, Country country, SQLiteDatabase db, int bucketVersion, String downloadedIndexLanguage, Status status) throws MapVersionUnsupportedException {
    // Order matters. update(db) may throw MapVersionUnsupportedException after the AvailableMap
    // fields are already set. A false return from it, for an unreadable ULMDB, lets construction
    // continue with version unset.
    this();
    update(availableMap, state, country);
    update(db);
    update(bucketVersion, downloadedIndexLanguage);
    this.status = status;
  }

  /**
   * Updates this object from latest available map database instance.
   * <em>Does not read from ULMDB or index or styles.xml</em>
   * @param availableMap latest instance
   */
  public void update(AvailableMap availableMap) {
    // Takes the first State and the first Country that MapManager reports for the map id. With
    // several, the one chosen follows the collection's iteration order. A null or empty result
    // leaves those fields unchanged.
    MapManager mm = MapManager.getInstance();

    Collection<State> states = mm.getStatesForAvailableMap(availableMap.getMapId());
    State state = states != null && !states.isEmpty() ? states.iterator().next() : null;

    Collection<Country> countries = mm.getCountriesForAvailableMap(availableMap.getMapId());
    Country country = countries != null && !countries.isEmpty() ? countries.iterator().next() : null;

    update(availableMap, state, country);
  }

  /**
   * Updates this object from given objects.
   * <em>Does not read from ULMDB or index of styles.xml</em>
   * @param availableMap
   * @param state
   * @param country
   */
  public void update(AvailableMap availableMap, State state, Country country) {
    // Overwrites id, names, article values and shape unconditionally, even when the available
    // map's shape is null.
    this.id = availableMap.getMapId();
    this.nameEn = availableMap.getNameEn();
    this.nameDe = availableMap.getNameDe();
    this.nameFr = availableMap.getNameFr();
    this.nameEs = availableMap.getNameEs();
    this.nameIt = availableMap.getNameIt();
    if (state != null) {
      this.stateAbbreviation = state.getAbbreviation();
      this.stateNameEn = state.getNameEn();
      this.stateNameDe = state.getNameDe();
      this.stateNameFr = state.getNameFr();
      this.stateNameEs = state.getNameEs();
      this.stateNameIt = state.getNameIt();
    }
    if (country != null) {
      this.countryNameEn = country.getNameEn();
      this.countryNameDe = country.getNameDe();
      this.countryNameFr = country.getNameFr();
      this.countryNameEs = country.getNameEs();
      this.countryNameIt = country.getNameIt();
      this.countryIsoCode = country.getIsoCode();
      this.countryAddressFormat = country.getAddressFormat();
      this.countryAddressPosition = country.getAddressPosition();
    }
    this.wikiArticleEn = availableMap.getWikiArticleEn();
    this.wikiArticleDe = availableMap.getWikiArticleDe();
    this.wikiArticleFr = availableMap.getWikiArticleFr();
    this.wikiArticleEs = availableMap.getWikiArticleEs();
    this.wikiArticleIt = availableMap.getWikiArticleIt();
    this.shape = availableMap.getShape();

    // Diffs against the current boxes, so unchanged boxes keep their existing objects and dropped
    // ones are queued for deletion.
    setBoundingBoxes(availableMap.getBoundingBoxes());
  }

  /**
   * Updates this objects from ULMDB file data.
   * @param db the ULMDB's database
   * @return <code>true</code> if the ULMDB could be read, <code>false</code> otherwise
   * @throws MapVersionUnsupportedException if this map's version is below {@link #MINIMUM_SUPPORTED_DOWNLOADED_MAP_VERSION}
   */
  public boolean update(SQLiteDatabase db) throws MapVersionUnsupportedException {
    // Reads VERSION from the first row of MAP_CONFIG. A missing table, an empty table or any other
    // SQLException is logged and gives false. A version below
    // MINIMUM_SUPPORTED_DOWNLOADED_MAP_VERSION throws instead: 49 throws, 50 returns true.
    boolean updated;
    try {
      // try-with-resources closes the cursor even when the version check throws.
      try (Cursor cursor = db.query("MAP_CONFIG", new String[] {"VERSION"}, null, null, null, null, null)) {
        // An empty table is turned into an SQLException, so the catch below treats it like an
        // unreadable file.
        if (!cursor.moveToFirst())
          throw new SQLException("MAP_CONFIG has 0 rows");
        version = cursor.getInt(0);
        cursor.close();
        // The check comes after the assignment, so a rejected version remains in the field.
        if (version < MINIMUM_SUPPORTED_DOWNLOADED_MAP_VERSION)
          throw new MapVersionUnsupportedException("Unsupported ulmdb version " + version);
      }
      updated = true;
    }
    catch (SQLException e) {
      Logger.w("DownloadedMap.update", "Could not read ulmdb", e);
      updated = false;
    }
    return updated;
  }

  /**
   * Assigns both fields even when the result is false. For example, (0, "en") stores 0 and returns
   * false, because only a positive bucket version together with a non-null language returns true.
   */
  public boolean update(int bucketVersionDownloaded, String downloadedIndexLanguage) {
    bucketVersion = bucketVersionDownloaded;
    this.downloadedIndexLanguage = downloadedIndexLanguage;
    return bucketVersion > 0 && this.downloadedIndexLanguage != null;
  }


  /**
   * Gate before a write. id must be positive, and names, ISO code, status and rootDir must be set.
   * A renderable status also needs version, bucketVersion and downloadedIndexLanguage, while other
   * states may lack them.
   */
  public boolean isSaneForPersistence() {
    return id > 0 && nameEn != null && countryNameEn != null && countryIsoCode != null && status != null
        && (!status.isRenderable() || (version != null && bucketVersion != null && downloadedIndexLanguage != null))
        && rootDir != null;
  }

  /**
   * True only when the style, ULMDB, tiles and index files all exist and are readable; the
   * stations and wiki files are not checked. The assignments inside the condition short-circuit,
   * so once one check fails the later getters are not called.
   */
  public boolean filesExist() {
    boolean exist;
    File styleFile = getStyleFile();
    File ulmdbFile;
    File tileFile;
    File algoliaIndexFile;
    if (styleFile != null && styleFile.exists() && styleFile.canRead() && (ulmdbFile = getUlmdbFile()) != null && ulmdbFile.exists() && ulmdbFile.canRead() && (tileFile = getTilesFile()) != null && tileFile.exists() && tileFile.canRead() && (algoliaIndexFile = getAlgoliaIndexFile()) != null && algoliaIndexFile.exists() && algoliaIndexFile.canRead())
      exist = true;
    else
      exist = false;
    return exist;
  }

  /**
   * Removes the map files and all five wiki languages and clears the in-memory wiki flags. Nothing
   * is persisted here, so the cleared flags reach the store only through a later persist.
   */
  public void deleteFiles(boolean inBackground) {
    deleteMap(inBackground);
    deleteWiki(inBackground);
  }

  /**
   * The style file is not in the list; it is looked up by bucket version alone, not per map.
   */
  public void deleteMap(boolean inBackground) {
    //the wiki files are not deleted here
    File[] params={getUlmdbFile(),getTilesFile(),getStationsFile(),getAlgoliaIndexFile()};
    //delete on the map executor or directly in this thread
    @SuppressWarnings("unchecked")
    DeleteFilesAsyncTask deleteFilesAsyncTask= new DeleteFilesAsyncTask();
    // With inBackground, the deletion is queued on MapManager's executor and this method returns
    // before the files are gone. Otherwise it runs synchronously on the caller's thread.
    if (inBackground)
      deleteFilesAsyncTask.executeOnExecutor(MapManager.getInstance().getMapExecutorService(), params);
    else
      deleteFilesAsyncTask.doInBackground(params);
  }

  /**
   * Acts on the current UI language only: its in-memory flag is cleared, then its directory and
   * file are deleted. For a UI language other than en, de, fr, es or it, both paths are null, the
   * flag setter does nothing and nothing is deleted.
   */
  public void deleteWikiLocalized(boolean inBackground) {
    setWikiIsDownloadedLocalized(false);
    File[] params={getWikiDirLocalized(),getWikiFileLocalized()};
    //delete on the map executor or directly in this thread
    @SuppressWarnings("unchecked")
    DeleteFilesAsyncTask deleteFilesAsyncTask= new DeleteFilesAsyncTask();
    if (inBackground)
      deleteFilesAsyncTask.executeOnExecutor(MapManager.getInstance().getMapExecutorService(), params);
    else
      deleteFilesAsyncTask.doInBackground(params);
  }
  /**
   * Clears all five flags, then deletes each language's directory and file.
   */
  public void deleteWiki(boolean inBackground) {
    setWikiIsDownloadedEn(false);
    setWikiIsDownloadedDe(false);
    setWikiIsDownloadedFr(false);
    setWikiIsDownloadedEs(false);
    setWikiIsDownloadedIt(false);
    File[] params={
        getWikiDirEn(), getWikiDirDe(), getWikiDirFr(), getWikiDirEs(), getWikiDirIt(),
        getWikiFileEn(), getWikiFileDe(), getWikiFileFr(), getWikiFileEs(), getWikiFileIt()
    };
    //delete on the map executor or directly in this thread
    @SuppressWarnings("unchecked")
    DeleteFilesAsyncTask deleteFilesAsyncTask= new DeleteFilesAsyncTask();
    if (inBackground)
      deleteFilesAsyncTask.executeOnExecutor(MapManager.getInstance().getMapExecutorService(), params);
    else
      deleteFilesAsyncTask.doInBackground(params);
  }


  /**
   * Called with the uri returned by a save. Its id must equal this map's id, which toContentValues
   * sends as _id on the first write; otherwise a RuntimeException is thrown. A null uri leaves
   * persisted unchanged.
   */
  @Override
  protected void setItemContentUri(Uri uri) {
    if (uri != null) {
      if (DownloadedMapsContract.DownloadedMaps.getId(uri) != id)
        throw new RuntimeException("Got different id back from uri?!");
      this.persisted = true;
    }
  }

  /**
   * Maps that have not been saved have no item uri.
   */
  @Override
  public Uri getItemContentUri() {
    return persisted ? DownloadedMapsContract.DownloadedMaps.buildUri(id) : null;
  }

  @Override
  public Uri getContentUri() {
    return DownloadedMapsContract.DownloadedMaps.getContentUri();
  }

  @Override
  protected boolean shouldCache() {
    return false;
  }

  /**
   * @return the values of this map to be persisted
   */
  @Override
  protected ContentValues toContentValues() {
    // Column names must match the downloaded-maps store. _id is sent only while the map is not yet
    // persisted, because the row is keyed by the map id itself.
    ContentValues values = new ContentValues();
    if (!persisted)
      values.put("_id", id);
    values.put("name_en", nameEn);
    values.put("name_de", nameDe);
    values.put("name_fr", nameFr);
    values.put("name_es", nameEs);
    values.put("name_it", nameIt);
    values.put("state_abbreviation", stateAbbreviation);
    values.put("state_name_en", stateNameEn);
    values.put("state_name_de", stateNameDe);
    values.put("state_name_fr", stateNameFr);
    values.put("state_name_es", stateNameEs);
    values.put("state_name_it", stateNameIt);
    values.put("country_name_en", countryNameEn);
    values.put("country_name_de", countryNameDe);
    values.put("country_name_fr", countryNameFr);
    values.put("country_name_es", countryNameEs);
    values.put("country_name_it", countryNameIt);
    values.put("country_iso_code", countryIsoCode);
    values.put("country_address_format", countryAddressFormat);
    values.put("country_address_position", countryAddressPosition);

    values.put("wiki_article_en", wikiArticleEn);
    values.put("wiki_article_de", wikiArticleDe);
    values.put("wiki_article_fr", wikiArticleFr);
    values.put("wiki_article_es", wikiArticleEs);
    values.put("wiki_article_it", wikiArticleIt);

    // ContentValues stores a null Boolean as null, so wiki_intended can remain undecided.
    values.put("wiki_intended", wikiIntended);
    values.put("wiki_ever_intended", wikiEverIntended);
    values.put("wiki_is_downloaded_en", wikiIsDownloadedEn);
    values.put("wiki_is_downloaded_de", wikiIsDownloadedDe);
    values.put("wiki_is_downloaded_fr", wikiIsDownloadedFr);
    values.put("wiki_is_downloaded_es", wikiIsDownloadedEs);
    values.put("wiki_is_downloaded_it", wikiIsDownloadedIt);
    values.put("root_directory", rootDir!=null? rootDir.getAbsolutePath() : null);

    values.put("version", version);
    values.put("bucket_version", bucketVersion);
    values.put("downloaded_index_language", downloadedIndexLanguage);
    if (shape != null) {
      // The buffer position may be anywhere after earlier reads, so it is rewound and copied up to
      // its limit. The cast to Buffer keeps the call linkable on runtimes where ByteBuffer
      // overrides rewind. When shape is null, the column is left out, so an update keeps the
      // stored shape.
      ByteBuffer buffer = shape.getByteBuffer();
      ((Buffer) buffer).rewind();
      byte[] array = new byte[buffer.limit()];
      buffer.get(array);
      values.put("shape", array);
    }

    // Throws NullPointerException if status was never set; isSaneForPersistence detects that case
    // beforehand.
    values.put("status", status.ordinal());
    return values;
  }

  @Override
  protected Persistable.DeletionMode getDeletionMode() {
    return Persistable.DeletionMode.NOT;
  }

  /**
   * Boxes the int map id as a Long.
   */
  @Override
  public Long getId() {
    return (long) id;
  }

  @Override
  protected void setId(long id) {
    // Narrowing cast: a long above Integer.MAX_VALUE wraps, so 2147483648 becomes -2147483648.
    this.id = (int) id;
  }

  /**
   * Receivers identify the changed map by the int extra map_id.
   */
  public void sendChangeBroadcast(LocalBroadcastManager localBroadcastManager) {
    Intent intent = new Intent(BROADCAST_DOWNLOADED_MAP_CHANGED);
    intent.putExtra("map_id", id);
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public synchronized Uri persist(ContentResolver contentResolver, Date now, boolean referencedOnly) {
    Uri uri = super.persist(contentResolver, now, referencedOnly);
    Logger.v("DownloadedMap.persist", "persisted map " + id);
    if (!referencedOnly && boundingBoxes != null && boundingBoxes.size() > 0) {
      ArrayList<MapBoundingBox> list = new ArrayList<>(boundingBoxes.size());
      ArrayList<ContentProviderOperation> ops = new ArrayList<>(boundingBoxes.size());
      if (boundingBoxesToDelete != null) {
        for (MapBoundingBox bbToDelete : boundingBoxesToDelete) {
          list.add(bbToDelete);
          ops.add(bbToDelete.getPersistOperation(now, false));
        }
      }
      for (MapBoundingBox mapBoundingBox : boundingBoxes) {
        list.add(mapBoundingBox);
        ops.add(mapBoundingBox.getPersistOperation(now, false));
      }
      try {
        // All box rows go through a single applyBatch call on the authority of MapBoundingBox's
        // content uri. list mirrors ops index for index.
        ContentProviderResult[] results = contentResolver.applyBatch(MapBoundingBox.sgetContentUri().getAuthority(), ops);
        int index = 0;
        // Results come back in op order, so results[i] belongs to list.get(i), and each box
        // processes the outcome of its own operation.
        for (; index < results.length; ++index) {
          list.get(index).processContentProviderResult(results[index]);
        }

      }
      catch (RemoteException|OperationApplicationException|IllegalArgumentException e) {
        // Errors are logged and reported to TrackingManager but not rethrown; the map uri is still
        // returned.
        Logger.e("DownloadedMap.persist", e);
        TrackingManager.getInstance().logException(e);
      }
    }
    return uri;
  }

  /**
   * With rootDir set, the directory comes from rootDir and the stored bucket version, or the
   * build's bucket version when none is stored. Without rootDir, MapManager's default directory is
   * used. The result may be null, and the file getters pass that on.
   */
  private File getDownloadedMapsDirectory() {
    File downloadedMapsDirectory;
    if (rootDir != null) {
      downloadedMapsDirectory = MapManager.getInstance().getDownloadedMapsDirectory(rootDir, bucketVersion != null ? bucketVersion : ElbedorBuildConfig.getMapDownloadBucketVersion());
    }
    else {
      downloadedMapsDirectory = MapManager.getInstance().getDownloadedMapsDirectory();
    }
    return downloadedMapsDirectory;
  }

  /**
   * Returns null, not a relative file, when no directory is known.
   */
  private File getFileInDownloadedMapsDirectory(String name) {
    File dir = getDownloadedMapsDirectory();
    return dir == null ? null : new File(dir, name);
  }

  public File getUlmdbFile() {
    return getFileInDownloadedMapsDirectory(getUlmdbFilename());
  }

  public File getTilesFile() {
    return getFileInDownloadedMapsDirectory(getTilesFilename());
  }

  /**
   * Depends only on bucketVersion, not on rootDir or the map id.
   */
  public File getStyleFile() {
    if (bucketVersion != null) {
      return MapManager.getInstance().getRendererStyleFile(bucketVersion);
    }
    else {
      return MapManager.getInstance().getRendererStyleFile();
    }
  }

  public File getStationsFile() {
    return getFileInDownloadedMapsDirectory(getStationsFilename());
  }

  public File getAlgoliaIndexFile() {
    return getFileInDownloadedMapsDirectory(getAlgoliaIndexFilename());
  }

  /**
   * Wiki files sit under a wiki directory derived from rootDir and do not depend on the bucket
   * version.
   */
  public File getWikiRootDir() {
    return rootDir != null ? MapManager.getInstance().getDownloadedWikiDirectory(rootDir) : MapManager.getInstance().getDownloadedWikiDirectory();
  }

  /**
   * Null when no wiki root is known.
   */
  public File getWikiDir(String lang) {
    File dir = getWikiRootDir();
    return dir == null ? null :  new File(dir, getWikiDirName(lang));
  }

  public File getWikiDirEn() {
    return getWikiDir("en");
  }

  public File getWikiDirDe() {
    return getWikiDir("de");
  }

  public File getWikiDirFr() {
    return getWikiDir("fr");
  }

  public File getWikiDirEs() {
    return getWikiDir("es");
  }

  public File getWikiDirIt() {
    return getWikiDir("it");
  }

  /**
   * Picks by the current UI language; any language other than the five gives null.
   */
  public File getWikiDirLocalized() {
    final File ret;
    switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
      case "de" : ret = getWikiDirDe();
        break;
      case "en" : ret = getWikiDirEn();
        break;
      case "fr" : ret = getWikiDirFr();
        break;
      case "es" : ret = getWikiDirEs();
        break;
      case "it" : ret = getWikiDirIt();
        break;
      default : ret = null;
    }
    return ret;
  }

  /**
   * Unlike getWikiDir, this does not check the root for null. A File built with a null parent
   * resolves the name on its own.
   */
  public File getWikiFile(String lang) {
    File dir = getWikiRootDir();
    return new File(dir, getWikiFileName(lang));
  }

  private File getWikiFileEn() {
    return getWikiFile("en");
  }

  private File getWikiFileDe() {
    return getWikiFile("de");
  }

  private File getWikiFileFr() {
    return getWikiFile("fr");
  }

  private File getWikiFileEs() {
    return getWikiFile("es");
  }

  private File getWikiFileIt() {
    return getWikiFile("it");
  }

  public File getWikiFileLocalized() {
    final File ret;
    switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
      case "de" : ret = getWikiFileDe();
        break;
      case "en" : ret = getWikiFileEn();
        break;
      case "fr" : ret = getWikiFileFr();
        break;
      case "es" : ret = getWikiFileEs();
        break;
      case "it" : ret = getWikiFileIt();
        break;
      default : ret = null;
    }
    return ret;
  }

  public String getStateAbbreviation() {
    return stateAbbreviation;
  }

  public String getStateNameEn() {
    return stateNameEn;
  }

  public String getStateNameDe() {
    return stateNameDe;
  }

  public String getStateNameFr() {
    return stateNameFr;
  }

  public String getStateNameEs() {
    return stateNameEs;
  }

  public String getStateNameIt() {
    return stateNameIt;
  }

  /**
   * Falls back to the English name when the UI language is not one of the five or its translation
   * is null. For example, UI language fr with stateNameFr null returns stateNameEn.
   */
  public String getStateNameLocalized() {
    String str;
    switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
      case "de" : str = stateNameDe;
        break;
      case "en" : str = stateNameEn;
        break;
      case "fr" : str = stateNameFr;
        break;
      case "es" : str = stateNameEs;
        break;
      case "it" : str = stateNameIt;
        break;
      default : str = stateNameEn;
    }
    return str != null ? str : stateNameEn;
  }

  public String getCountryNameEn() {
    return countryNameEn;
  }

  public String getCountryNameDe() {
    return countryNameDe;
  }

  public String getCountryNameFr() {
    return countryNameFr;
  }

  public String getCountryNameEs() {
    return countryNameEs;
  }

  public String getCountryNameIt() {
    return countryNameIt;
  }

  /**
   * Same fallback rule as getStateNameLocalized, applied to the country names.
   */
  @Override
  public String getCountryNameLocalized() {
    String str;
    switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
      case "de" : str = countryNameDe;
        break;
      case "en" : str = countryNameEn;
        break;
      case "fr" : str = countryNameFr;
        break;
      case "es" : str = countryNameEs;
        break;
      case "it" : str = countryNameIt;
        break;
      default : str = countryNameEn;
    }
    return str != null ? str : countryNameEn;
  }

  public String getCountryIsoCode() {
    return countryIsoCode;
  }

  /**
   * Builds a new AddressFormat on every call from the stored format string and position.
   */
  public Country.AddressFormat getCountryAddressFormat() {
    return new Country.AddressFormat(countryAddressFormat, countryAddressPosition);
  }

  public Integer getWikiArticleEn() {
    return wikiArticleEn;
  }

  public Integer getWikiArticleDe() {
    return wikiArticleDe;
  }

  public Integer getWikiArticleFr() {
    return wikiArticleFr;
  }

  public Integer getWikiArticleEs() {
    return wikiArticleEs;
  }

  public Integer getWikiArticleIt() {
    return wikiArticleIt;
  }

  /**
   * Returns 0 both for an unsupported UI language and for a missing article, so callers cannot
   * tell the two apart.
   */
  public int getWikiArticleLocalized() {
    Integer ret;
    switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
      case "de" : ret = wikiArticleDe;
        break;
      case "en" : ret = wikiArticleEn;
        break;
      case "fr" : ret = wikiArticleFr;
        break;
      case "es" : ret = wikiArticleEs;
        break;
      case "it" : ret = wikiArticleIt;
        break;
      default : ret = 0;
    }
    return ret != null ? ret : 0;
  }

  public Boolean isWikiIntended() {
    return wikiIntended;
  }

  /**
   * Resolves the undecided null state to the caller's default.
   */
  public boolean isWikiIntended(boolean defaultValue) {
    return wikiIntended != null ? wikiIntended : defaultValue;
  }

  public void setWikiIntended(Boolean wikiIntended) {
    this.wikiIntended = wikiIntended;
  }

  public boolean isWikiEverIntended() {
    return wikiEverIntended;
  }

  /**
   * Only sets the flag; no method here clears it.
   */
  public void setWikiEverIntended() {
    this.wikiEverIntended = true;
  }

  public boolean isWikiIsDownloadedEn() {
    return wikiIsDownloadedEn;
  }

  public void setWikiIsDownloadedEn(boolean wikiIsDownloadedEn) {
    this.wikiIsDownloadedEn = wikiIsDownloadedEn;
  }

  public boolean isWikiIsDownloadedDe() {
    return wikiIsDownloadedDe;
  }

  public void setWikiIsDownloadedDe(boolean wikiIsDownloadedDe) {
    this.wikiIsDownloadedDe = wikiIsDownloadedDe;
  }

  public boolean isWikiIsDownloadedFr() {
    return wikiIsDownloadedFr;
  }

  public void setWikiIsDownloadedFr(boolean wikiIsDownloadedFr) {
    this.wikiIsDownloadedFr = wikiIsDownloadedFr;
  }

  public boolean isWikiIsDownloadedEs() {
    return wikiIsDownloadedEs;
  }

  public void setWikiIsDownloadedEs(boolean wikiIsDownloadedEs) {
    this.wikiIsDownloadedEs = wikiIsDownloadedEs;
  }

  public boolean isWikiIsDownloadedIt() {
    return wikiIsDownloadedIt;
  }

  public void setWikiIsDownloadedIt(boolean wikiIsDownloadedIt) {
    this.wikiIsDownloadedIt = wikiIsDownloadedIt;
  }

  /**
   * A String switch throws NullPointerException for a null lang; unknown codes give false.
   */
  public boolean isWikiDownloaded(String lang) {
    boolean ret;
    switch (lang) {
      case "de" : ret = wikiIsDownloadedDe;
        break;
      case "en" : ret = wikiIsDownloadedEn;
        break;
      case "fr" : ret = wikiIsDownloadedFr;
        break;
      case "es" : ret = wikiIsDownloadedEs;
        break;
      case "it" : ret = wikiIsDownloadedIt;
        break;
      default : ret = false;
    }
    return ret;
  }

  public boolean isWikiIsDownloadedLocalized() {
    return isWikiDownloaded(DeviceHelper.getCurrentLanguage().getUiLang());
  }

  /**
   * Unknown language codes are ignored without error; a null lang throws NullPointerException.
   */
  public void setWikiIsDownloaded(String lang, boolean value) {
    switch (lang) {
      case "de" : setWikiIsDownloadedDe(value);
        break;
      case "en" : setWikiIsDownloadedEn(value);
        break;
      case "fr" : setWikiIsDownloadedFr(value);
        break;
      case "es" : setWikiIsDownloadedEs(value);
        break;
      case "it" : setWikiIsDownloadedIt(value);
        break;
    }
  }

  /**
   * Applies to whichever of the five languages is the current UI language, and to none otherwise.
   */
  public void setWikiIsDownloadedLocalized(boolean value) {
    setWikiIsDownloaded(DeviceHelper.getCurrentLanguage().getUiLang(), value);
  }

  public File getRootDir() {
    return rootDir;
  }

  public void setRootDir(File rootDir) {
    this.rootDir = rootDir;
  }

  public Integer getVersion() {
    return version;
  }

  public void setBucketVersion(Integer bucketVersion) {
    this.bucketVersion = bucketVersion;
  }

  public Integer getBucketVersion() {
    return bucketVersion;
  }

  public String getDownloadedIndexLanguage() {
    return downloadedIndexLanguage;
  }

  @Override
  public Shape getShape() {
    return shape;
  }

  /**
   * Flags each box deleted and adds it to boundingBoxesToDelete. Being a HashSet, it collapses a
   * box removed twice according to MapBoundingBox equality.
   */
  private void removeBoundingBoxes(Collection<MapBoundingBox> bbsToRemove) {
    if (bbsToRemove != null && !bbsToRemove.isEmpty()) {
      if (this.boundingBoxesToDelete == null) {
        boundingBoxesToDelete = new HashSet<>();
      }
      for (MapBoundingBox mapBoundingBox : bbsToRemove) {
        mapBoundingBox.setDeleted(true);
        boundingBoxesToDelete.add(mapBoundingBox);
      }
    }
  }

  /**
   * Varargs form of the collection overload; null or empty input does nothing.
   */
  private void removeBoundingBoxes(MapBoundingBox... bbsToRemove) {
    if (bbsToRemove != null && bbsToRemove.length != 0) {
      removeBoundingBoxes(Arrays.asList(bbsToRemove));
    }
  }

  /**
   * Merges the new list into the current boxes by walking both in sorted order, like a merge join.
   * An old box that sorts before the current new one is queued for deletion. A new box that sorts
   * first becomes a fresh MapBoundingBox for this id. Equal boxes keep the old object. Example:
   * old {A, C} and new {B, C} remove A, create B and keep C, giving {B, C}. The order of the
   * result list follows the HashSet, not the sort.
   */
  public void setBoundingBoxes(List<? extends BoundingBox> newBoundingBoxes) {
    //reset the cached enclosing bounding box
    this.enclosingBoundingBox = null;
    // A null list removes every box and leaves boundingBoxes null. An empty list goes through the
    // merge, removes them all and leaves an empty list.
    if (newBoundingBoxes == null) {
      removeBoundingBoxes(boundingBoxes);
      boundingBoxes = null;
    }
    else {
      //determine difference between existing bounding boxes
      //all bounding boxes existing before but are missing in the new list are to be marked for deletion
      //all bounding boxes NOT existing before but are present in the new list are to be added
      //all bounding boxes existing before also in the new list are kept
      Iterator<MapBoundingBox> itOld = (boundingBoxes != null) ? new TreeSet<>(boundingBoxes).iterator() : null;
      // Both sides are copied into TreeSets so they iterate in the same compareTo order; boxes
      // that compare equal on one side collapse into one.
      MapBoundingBox oldBoundingBox = (itOld != null && itOld.hasNext()) ? itOld.next() : null;
      Iterator<BoundingBox> itNew = new TreeSet<BoundingBox>(newBoundingBoxes).iterator();
      BoundingBox newBoundingBox = (itNew.hasNext()) ? itNew.next() : null;
      Set<MapBoundingBox> newShape = new HashSet<>();
      while (oldBoundingBox != null) {
        if (newBoundingBox != null) {
          // The old box sorts first, so it has no match in the new list. Only the old iterator
          // advances, and continue compares the same new box again.
          if (oldBoundingBox.compareTo(newBoundingBox) < 0) {
            //this one is no longer present, mark it for deletion
            removeBoundingBoxes(oldBoundingBox);
            if (itOld.hasNext()) {
              oldBoundingBox = itOld.next();
            }
            else {
              oldBoundingBox = null;
            }
            continue;
          }
          else if (newBoundingBox.compareTo(oldBoundingBox) < 0) {
            //this one is new, create a box for it
            newShape.add(new MapBoundingBox(id, newBoundingBox));
          }
          else {
            //this one is duplicate.
            newShape.add(oldBoundingBox);
            if (itOld.hasNext()) {
              oldBoundingBox = itOld.next();
            }
            else {
              oldBoundingBox = null;
            }
          }
          // After a new-only box or a match, the new iterator advances; a match has already
          // advanced the old one as well.
          if (itNew.hasNext()) {
            newBoundingBox = itNew.next();
          }
          else {
            newBoundingBox = null;
          }
        }
        else {
          //rest of the old boxes is redundant, throw this away
          while (oldBoundingBox != null) {
            removeBoundingBoxes(oldBoundingBox);
            if (itOld.hasNext()) {
              oldBoundingBox = itOld.next();
            }
            else {
              oldBoundingBox = null;
            }
          }
          break;
        }
      }
      // Every new box beyond the last old one is fresh.
      while (newBoundingBox != null) {
        newShape.add(new MapBoundingBox(id, newBoundingBox));
        if (itNew.hasNext()) {
          newBoundingBox = itNew.next();
        }
        else {
          newBoundingBox = null;
        }
      }
      // Kept boxes are the same objects as before, so whatever state they already carry remains
      // with them.
      boundingBoxes = new ArrayList<>(newShape);
    }


  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  /**
   * Sums the ULMDB, tiles, stations and index files plus each language's wiki file and directory;
   * the style file is not counted. The wiki parts of all five languages are counted whatever their
   * downloaded flags say.
   */
  public long getTotalSizeOnDisk() {
    long totalSize = 0;
    totalSize += FileHelper.length(getAlgoliaIndexFile());
    totalSize += FileHelper.length(getStationsFile());
    totalSize += FileHelper.length(getTilesFile());
    totalSize += FileHelper.length(getUlmdbFile());
    String[] languages = {"en", "de", "fr", "es","it"};
    for (String language : languages) {
      File wikiFile = getWikiFile(language);
      totalSize += FileHelper.length(wikiFile);
      File wikiDir = getWikiDir(language);
      totalSize += FileHelper.length(wikiDir);
    }
    return totalSize;
  }

  /**
   * Null names sort after non-null ones; for example, this name null and the other set gives 1.
   * String.compareTo makes the comparison case-sensitive and not locale-aware.
   */
  private int compareLocalizedNames(DownloadedMap other) {
    String nameLocalized = getNameLocalized();
    String otherNameLocalized = other.getNameLocalized();
    int nameError = 0;
    if (nameLocalized == null && otherNameLocalized == null) {
      nameError = 0;
    }
    else if (nameLocalized == null) {
      nameError = 1;
    }
    else if (otherNameLocalized == null) {
      nameError = -1;
    }
    else {
      // both names != null
      nameError = nameLocalized.compareTo(otherNameLocalized);
    }
    return nameError;
  }


  /**
   * Ties on the localized name are broken by id, so maps with different ids never compare as 0.
   */
  @Override
  public int compareTo(DownloadedMap other) {
    int nameError = compareLocalizedNames(other);
    if (nameError != 0) {
      return nameError;
    }
    else {
      return Integer.compare(this.id, other.id);
    }
  }

  /**
   * Compares id, every stored text and number, the wiki flags, rootDir, both versions, the index
   * language and status; shape and bounding boxes are not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DownloadedMap)) return false;

    DownloadedMap that = (DownloadedMap) o;

    if (id != that.id) return false;
    if (!Objects.equals(wikiIntended, that.wikiIntended)) return false;
    if (wikiEverIntended != that.wikiEverIntended) return false;
    if (wikiIsDownloadedEn != that.wikiIsDownloadedEn) return false;
    if (wikiIsDownloadedDe != that.wikiIsDownloadedDe) return false;
    if (wikiIsDownloadedFr != that.wikiIsDownloadedFr) return false;
    if (wikiIsDownloadedEs != that.wikiIsDownloadedEs) return false;
    if (wikiIsDownloadedIt != that.wikiIsDownloadedIt) return false;
    if (!Objects.equals(rootDir, that.rootDir)) return false;
    if (!Objects.equals(nameEn, that.nameEn)) return false;
    if (!Objects.equals(nameDe, that.nameDe)) return false;
    if (!Objects.equals(nameFr, that.nameFr)) return false;
    if (!Objects.equals(nameEs, that.nameEs)) return false;
    if (!Objects.equals(nameIt, that.nameIt)) return false;
    if (!Objects.equals(stateAbbreviation, that.stateAbbreviation)) return false;
    if (!Objects.equals(stateNameEn, that.stateNameEn)) return false;
    if (!Objects.equals(stateNameDe, that.stateNameDe)) return false;
    if (!Objects.equals(stateNameFr, that.stateNameFr)) return false;
    if (!Objects.equals(stateNameEs, that.stateNameEs)) return false;
    if (!Objects.equals(stateNameIt, that.stateNameIt)) return false;
    if (!Objects.equals(countryNameEn, that.countryNameEn)) return false;
    if (!Objects.equals(countryNameDe, that.countryNameDe)) return false;
    if (!Objects.equals(countryNameFr, that.countryNameFr)) return false;
    if (!Objects.equals(countryNameEs, that.countryNameEs)) return false;
    if (!Objects.equals(countryNameIt, that.countryNameIt)) return false;
    if (!Objects.equals(countryIsoCode, that.countryIsoCode)) return false;
    if (!Objects.equals(countryAddressFormat, that.countryAddressFormat)) return false;
    if (!Objects.equals(countryAddressPosition, that.countryAddressPosition)) return false;
    if (!Objects.equals(wikiArticleEn, that.wikiArticleEn)) return false;
    if (!Objects.equals(wikiArticleDe, that.wikiArticleDe)) return false;
    if (!Objects.equals(wikiArticleFr, that.wikiArticleFr)) return false;
    if (!Objects.equals(wikiArticleEs, that.wikiArticleEs)) return false;
    if (!Objects.equals(wikiArticleIt, that.wikiArticleIt)) return false;
    if (!Objects.equals(rootDir, that.rootDir)) return false;
    if (!Objects.equals(version, that.version)) return false;
    if (!Objects.equals(bucketVersion, that.bucketVersion)) return false;
    if (!Objects.equals(downloadedIndexLanguage, that.downloadedIndexLanguage)) return false;
    return status == that.status;

  }

  /**
   * Combines the same fields as equals with the usual multiplier of 31, so maps that are equal
   * hash equally.
   */
  @Override
  public int hashCode() {
    int result = id;
    result = 31 * result + (nameEn != null ? nameEn.hashCode() : 0);
    result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
    result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
    result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
    result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
    result = 31 * result + (stateAbbreviation != null ? stateAbbreviation.hashCode() : 0);
    result = 31 * result + (stateNameEn != null ? stateNameEn.hashCode() : 0);
    result = 31 * result + (stateNameDe != null ? stateNameDe.hashCode() : 0);
    result = 31 * result + (stateNameFr != null ? stateNameFr.hashCode() : 0);
    result = 31 * result + (stateNameEs != null ? stateNameEs.hashCode() : 0);
    result = 31 * result + (stateNameIt != null ? stateNameIt.hashCode() : 0);
    result = 31 * result + (countryNameEn != null ? countryNameEn.hashCode() : 0);
    result = 31 * result + (countryNameDe != null ? countryNameDe.hashCode() : 0);
    result = 31 * result + (countryNameFr != null ? countryNameFr.hashCode() : 0);
    result = 31 * result + (countryNameEs != null ? countryNameEs.hashCode() : 0);
    result = 31 * result + (countryNameIt != null ? countryNameIt.hashCode() : 0);
    result = 31 * result + (countryIsoCode != null ? countryIsoCode.hashCode() : 0);
    result = 31 * result + (countryAddressFormat != null ? countryAddressFormat.hashCode() : 0);
    result = 31 * result + (countryAddressPosition != null ? countryAddressPosition.hashCode() : 0);
    result = 31 * result + (wikiArticleEn != null ? wikiArticleEn.hashCode() : 0);
    result = 31 * result + (wikiArticleDe != null ? wikiArticleDe.hashCode() : 0);
    result = 31 * result + (wikiArticleFr != null ? wikiArticleFr.hashCode() : 0);
    result = 31 * result + (wikiArticleEs != null ? wikiArticleEs.hashCode() : 0);
    result = 31 * result + (wikiArticleIt != null ? wikiArticleIt.hashCode() : 0);
    result = 31 * result + (wikiIntended != null ? wikiIntended.hashCode() : 0);
    result = 31 * result + (wikiEverIntended ? 1 : 0);
    result = 31 * result + (wikiIsDownloadedEn ? 1 : 0);
    result = 31 * result + (wikiIsDownloadedDe ? 1 : 0);
    result = 31 * result + (wikiIsDownloadedFr ? 1 : 0);
    result = 31 * result + (wikiIsDownloadedEs ? 1 : 0);
    result = 31 * result + (wikiIsDownloadedIt ? 1 : 0);
    result = 31 * result + (rootDir != null ? rootDir.hashCode() : 0);
    result = 31 * result + (version != null ? version.hashCode() : 0);
    result = 31 * result + (bucketVersion != null ? bucketVersion.hashCode() : 0);
    result = 31 * result + (downloadedIndexLanguage != null ? downloadedIndexLanguage.hashCode() : 0);
    result = 31 * result + (status != null ? status.hashCode() : 0);
    return result;
  }

  /**
   * Lists the same fields as equals and leaves out shape and bounding boxes.
   */
  @Override
  public String toString() {
    return "DownloadedMap{" +
        "id=" + id +
        ", nameEn='" + nameEn + '\'' +
        ", nameDe='" + nameDe + '\'' +
        ", nameFr='" + nameFr + '\'' +
        ", nameEs='" + nameEs + '\'' +
        ", nameIt='" + nameIt + '\'' +
        ", stateAbbreviation='" + stateAbbreviation + '\'' +
        ", stateNameEn='" + stateNameEn + '\'' +
        ", stateNameDe='" + stateNameDe + '\'' +
        ", stateNameFr='" + stateNameFr + '\'' +
        ", stateNameEs='" + stateNameEs + '\'' +
        ", stateNameIt='" + stateNameIt + '\'' +
        ", countryNameEn='" + countryNameEn + '\'' +
        ", countryNameDe='" + countryNameDe + '\'' +
        ", countryNameFr='" + countryNameFr + '\'' +
        ", countryNameEs='" + countryNameEs + '\'' +
        ", countryNameIt='" + countryNameIt + '\'' +
        ", countryIsoCode='" + countryIsoCode + '\'' +
        ", countryAddressFormat='" + countryAddressFormat + '\'' +
        ", countryAddressPosition=" + countryAddressPosition +
        ", wikiArticleEn=" + wikiArticleEn +
        ", wikiArticleDe=" + wikiArticleDe +
        ", wikiArticleFr=" + wikiArticleFr +
        ", wikiArticleEs=" + wikiArticleEs +
        ", wikiArticleIt=" + wikiArticleIt +
        ", wikiIntended=" + wikiIntended +
        ", wikiEverIntended=" + wikiEverIntended +
        ", wikiIsDownloadedEn=" + wikiIsDownloadedEn +
        ", wikiIsDownloadedDe=" + wikiIsDownloadedDe +
        ", wikiIsDownloadedFr=" + wikiIsDownloadedFr +
        ", wikiIsDownloadedEs=" + wikiIsDownloadedEs +
        ", wikiIsDownloadedIt=" + wikiIsDownloadedIt +
        ", rootDir=" + rootDir +
        ", version=" + version +
        ", bucketVersion=" + bucketVersion +
        ", downloadedIndexLanguage='" + downloadedIndexLanguage + '\'' +
        ", status=" + status +
        '}';
  }
}
