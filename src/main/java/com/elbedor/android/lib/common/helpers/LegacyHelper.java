/*
 * Runs one-time data migrations after an app upgrade. It compares the version stored in
 * PreferenceHelper with the build's version code and skips everything when they match. Otherwise
 * migrate calls up to six private steps in a fixed order: it imports map records from an old
 * SQLite file, moves unsynced usage events out of legacy hub tables, groups saved places into
 * lists, grants extra map downloads, copies the tracking preference and resets a map substitution
 * flag. Each step is gated by its own version threshold, with separate thresholds for the guide
 * app. Each step catches every Throwable itself, logs it and returns false. A false result stops
 * migrate before the new version is stored, so a later call sees the same old version and runs the
 * pending steps again.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.database.HubDatabase;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubEventAttribute;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LegacyHelper
{
    /**
     * Runs all necessary migrators.
     * 
     * @param context Context
     * @return true if all migrations succeeded
     */
    public static boolean migrate(final Context context)
    {
        final PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        final boolean isGuideApp = ElbedorBuildConfig.isGuideApp();
        // Holds the version stored at the end of the last fully successful run (see setAppVersion
        // below), so it equals toVersion once migration has completed for this build.
        final int fromVersion = prefs.getAppVersion();
        final int toVersion = ElbedorBuildConfig.getVersionCode();

        // nothing to do here (version number is the same as what we have, so no update)
        if (fromVersion == toVersion)
        {
            return true;
        }

        // Each step runs when the stored version is at or below the last version that still needed
        // it. For example, a non-guide install upgrading from 700 skips the first two steps (700 >
        // 541 and 700 > 699) and runs every step from savesToLists (700 <= 794) onward.
        if (fromVersion <= (isGuideApp ? 386 : 541))
        {
            if (!maps2gosqliteToDownloadedMapsDatabase(context))
            {
                TrackingManager.getInstance().logException(new RuntimeException("LegacyHelper.maps2gosqliteToDownloadedMapsDatabase failed!"));
                // Returning here skips all later steps and leaves the stored version unchanged, so
                // the whole chain is retried from this step on the next call.
                return false;
            }
        }

        if (fromVersion <= (isGuideApp ? 439 : 699))
        {
            if (!eventsHubDbToEventsDb(context))
            {
                TrackingManager.getInstance().logException(new RuntimeException("LegacyHelper.eventsHubDbToEventsDb failed!"));
                return false;
            }
        }

        if (fromVersion <= (isGuideApp ? 479 : 794))
        {
            if (!savesToLists(context))
            {
                TrackingManager.getInstance().logException(new RuntimeException("LegacyHelper.savesToLists failed!"));
                return false;
            }
        }

        // On the guide app this shares threshold 479 with savesToLists, so both steps run together
        // there.
        if (fromVersion <= (isGuideApp ? 479 : 1066))
        {
            if (!mapPaywall(fromVersion, prefs))
            {
                TrackingManager.getInstance().logException(new RuntimeException("LegacyHelper.mapPaywall failed!"));
                return false;
            }
        }

        // connected to UserProperties
        if (fromVersion <= (isGuideApp ? 617 : 1356))
        {
            if (!userProperties(prefs))
            {
                TrackingManager.getInstance().logException(new RuntimeException("LegacyHelper.userProperties failed!"));
                return false;
            }
        }

        if (fromVersion <= (isGuideApp ? 809 : 1518))
        {
            if (!resetMapSubstitutionSkipFlag(prefs))
            {
                TrackingManager.getInstance().logException(new RuntimeException("LegacyHelper.resetMapSubstitutionSkipFlag failed!"));
                return false;
            }
        }

        // Reached only when every applicable step returned true; after this the equality check
        // above makes later calls with the same build return immediately.
        prefs.setAppVersion(toVersion);

        return true;
    }

    /**
     * Turns any Throwable from the preference reset into a false result, so migrate stops before
     * it stores the new version.
     */
    private static boolean resetMapSubstitutionSkipFlag(final PreferenceHelper prefs)
    {
        try
        {
            prefs.resetMapSubstitutionSkipped();
            return true;
        }
        catch (final Throwable t)
        {
            Logger.e("LegacyHelper.resetMapSubstitutionSkipFlag", "Could not reset map substitution skip flag", t);
            TrackingManager.getInstance().logException(t);
            return false;
        }
    }

    private static boolean userProperties(final PreferenceHelper prefs)
    {
        try
        {
            // Copies the old tracking preference value into TrackingManager; any failure,
            // including one inside TrackingManager, yields false.
            TrackingManager.getInstance().setUsageTrackingEnabled(prefs.isLegacyUserTrackingEnabled());
            return true;
        }
        catch (final Throwable t)
        {
            Logger.e("LegacyHelper.userProperties", "Could not migrate usage tracking settings", t);
            TrackingManager.getInstance().logException(t);
            return false;
        }
    }

    /**
     * Removes downloaded maps whose status the UI cannot display. Then, on non-guide builds
     * without unlimited downloads and with a non-negative free bundled map count, it raises the
     * EXTRA_DOWNLOADS user property by the number of maps beyond the free allowance.
     */
    private static boolean mapPaywall(final int fromVersion, final PreferenceHelper prefs)
    {
        try
        {
            final MapManager maps = MapManager.getInstance();

            // get rid of all maps that can't be shown in the UI
            final Collection<DownloadedMap> downloadedMaps =
                    maps.getDownloadedMaps(new MapManager.Filter<DownloadedMap>()
                    {
                        @Override
                        public boolean accept(final DownloadedMap element)
                        {
                            // The filter selects the maps to remove: true means the status is not
                            // displayable in the UI.
                            return !element.getStatus().isUIDisplayable();
                        }
                    });
            for (final DownloadedMap downloadedMap : downloadedMaps)
            {
                maps.hardDeleteDownloadedMap(downloadedMap, true, true, true, true);
            }

            final int freeMaps = ElbedorBuildConfig.getNumFreeBundledMaps();
            // A negative free map count skips the whole allowance calculation; the deletion above
            // still happens.
            if (freeMaps >= 0)
            {
                if (!ElbedorBuildConfig.isGuideApp() && !AppFeatureManager.getInstance().hasUnlimitedMapDownloads())
                {
                    // users who already have maps before the 1.0.1 update
                    final Collection<DownloadedMap> downloadedMapsList = maps.getDownloadedMaps(null);
                    // The count is queried after the deletion loop above.
                    int size = downloadedMapsList.size();
                    // Any stored version above 1 adds three maps to the count; a stored version of
                    // 0 or 1 adds none.
                    final int extraMapsGivenToPre101User = fromVersion > 1 ? 3 : 0;

                    size += extraMapsGivenToPre101User;
                    // Worked example: 4 remaining maps, fromVersion 900 and 2 free maps give 4 + 3
                    // - 2 = 5, so EXTRA_DOWNLOADS becomes at least 5. With fromVersion 1, one map
                    // and 2 free maps the result is -1 and nothing is written.
                    size -= freeMaps;
                    if (size > 0)
                    {
                        final UserPropertyManager mgr = UserPropertyManager.getInstance();
                        HubUserProperty existingPropery = mgr.get("EXTRA_DOWNLOADS");
                        if (existingPropery != null)
                        {
                            // Takes the larger of the computed count and the stored value (0 when
                            // absent), so an existing allowance is never lowered.
                            existingPropery.setNumberValue(Math.max(size, existingPropery.getNumberValue(0L)));
                        }
                        else
                        {
                            existingPropery = new HubUserProperty("EXTRA_DOWNLOADS", Long.valueOf(size));
                        }

                        mgr.insertOrUpdate(existingPropery);

                        if (extraMapsGivenToPre101User > 0)
                        {
                            // Recorded only when the three extra maps were actually counted above.
                            prefs.setNumExtraMapsGivenToPre101User(extraMapsGivenToPre101User);
                        }
                    }
                }

            }
            return true;
        }
        catch (final Throwable t)
        {
            Logger.e("LegacyHelper.mapPaywall", "Could not migrate to map paywall", t);
            TrackingManager.getInstance().logException(t);
            return false;
        }
    }

    /**
     * Moves places flagged as saved into private lists. Each save goes to the list named after the
     * localized name of its closest downloaded map, or to the worldwide list when no map is found.
     * Existing lists are reused by name, and every list is persisted, old ones included.
     */
    private static boolean savesToLists(final Context context)
    {
        Logger.i("LegacyHelper.savesToLists");

        try
        {
            final ContentResolver contentResolver = context.getContentResolver();
            final MapManager mapManager = MapManager.getInstance();

            // With no ContentResolver nothing is migrated and the step still reports success.
            if (contentResolver != null)
            {
                final Collection<Place> saves =
                        PlaceFactory.query(contentResolver, "userplaces.saved=?", new String[] {
                            "1"
                        }, null);

                // group all saves into lists
                final Map<String, HubList> lists = new HashMap<String, HubList>();

                for (final HubList list : HubList.queryForUI(contentResolver, null))
                {
                    // Seeds the lookup with existing lists so that saves join a list of the same
                    // name instead of creating a duplicate; if two existing lists share a name,
                    // the later one wins.
                    lists.put(list.getName(), list);
                }

                for (final Place save : saves)
                {
                    String listName = null;
                    final DownloadedMap target = mapManager.getDownloadedMapClosestTo(null, save.getLocation());
                    if (target != null)
                    {
                        listName = target.getNameLocalized();
                    }
                    else
                    {
                        listName = context.getResources().getString(R.string.list_migration_worldwide_saves);
                    }

                    // New lists are put into the map at once, so later saves near the same map
                    // land in the same list.
                    HubList list = lists.get(listName);
                    if (list == null)
                    {
                        list = new HubList(context, HubList.ListType.PRIVATE, listName);
                        lists.put(listName, list);
                    }

                    list.addPlace(contentResolver, save, false);

                    Logger.i("LegacyHelper.savesToLists", "Added Place " + save + " to List " + list);
                }

                // Writes each list before its places, and only after every save has been assigned.
                for (final HubList list : lists.values())
                {
                    list.persist(contentResolver);
                    for (final HubListPlace listPlace : list.getListPlaces())
                    {
                        listPlace.persist(contentResolver);
                    }
                }
            }

            return true;
        }
        catch (final Throwable t)
        {
            // A SQLiteException mentioning a missing column counts as success; any other Throwable
            // fails the step.
            if (t instanceof SQLiteException && t.getMessage() != null && t.getMessage().contains("no such column"))
            {
                // expected, nothing to do here
                return true;
            }

            Logger.e("LegacyHelper.savesToLists", "Could not migrate saves", t);
            TrackingManager.getInstance().logException(t);
            return false;
        }
    }

    /**
     * Copies unsynced rows from the legacy userusageEvent and userusageEventAttribute tables into
     * HubEvent objects, persists them through the ContentResolver, and then drops both tables.
     * When either table is absent it returns true without changes.
     */
    private static boolean eventsHubDbToEventsDb(final Context context)
    {
        Logger.i("LegacyHelper.eventsHubDbToEventsDb");

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = new HubDatabase(context).getWritableDatabase();

            // check if the tables exist
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='userusageEvent';", null);
            // Returning inside try still runs the finally block, which closes this cursor and the
            // database.
            if (cursor.getCount() == 0)
            {
                return true;
            }
            // else the table exists
            cursor.close();

            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='userusageEventAttribute';", null);
            if (cursor.getCount() == 0)
            {
                return true;
            }
            // else the table exists
            cursor.close();

            // we have a join over all relevant columns of the two tables, the result is sorted so we have easy code to write to parse it back
            final String sql =
                    "select userusageEvent.uuid" +
                            ", userusageEvent.eventName" +
                            ", userusageEvent.eventTime" +
                            ", userusageEvent.appVersionCode" +
                            ", userusageEventAttribute.attrName" +
                            ", userusageEventAttribute.attrValue " +

                            " from userusageEvent" +
                            " left outer join userusageEventAttribute" +
                            " on userusageEvent.uuid = userusageEventAttribute.eventUuid" +
                            " where userusageEvent.modifyDate > userusageEvent.syncDate" +
                            " order by userusageEvent._id ASC" + ", userusageEventAttribute._id ASC";

            // Only events modified after their last sync are selected. The left outer join yields
            // one row per attribute, or a single row with null attribute columns for an event that
            // has none.
            cursor = db.rawQuery(sql, null, null);

            String currentUUID = null;
            ContentResolver resolver = context.getContentResolver();
            // The cursor is advanced only by the inner do-while. Each outer pass consumes every
            // consecutive row with the same uuid; these rows are adjacent because the rows are
            // ordered by event id first. For rows (A,x), (A,y), (B,null), this builds A with two
            // attributes and B with null. An empty result persists nothing and the tables are
            // still dropped.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); /* nothing to do here */)
            {
                currentUUID = cursor.getString(0);
                String eventName = cursor.getString(1);
                Date eventTime = new Date(cursor.getLong(2));
                int versionCode = cursor.getInt(3);

                // attributes
                Collection<HubEventAttribute> attrs = new ArrayList<HubEventAttribute>();
                do
                {
                    // A row is kept only when both name and value are present, which also drops
                    // the all-null row of an event without attributes.
                    if (!cursor.isNull(4) && !cursor.isNull(5))
                    {
                        attrs.add(new HubEventAttribute(cursor.getString(4), cursor.getString(5)));
                    }
                } while (cursor.moveToNext() && currentUUID.equals(cursor.getString(0)));

                // An event without attributes gets null rather than an empty collection.
                HubEvent event = new HubEvent(currentUUID, eventName, eventTime, versionCode, attrs.isEmpty() ? null : attrs);
                event.persist(resolver);
            }

            // Runs only after every selected event was persisted; a failure in the loop leaves
            // both tables in place.
            db.execSQL("drop table userusageEventAttribute;");
            db.execSQL("drop table userusageEvent;");

            return true;
        }
        catch (final Throwable t)
        {
            // A SQLiteException about a missing table counts as success; any other Throwable is
            // logged and the method falls through to return false.
            if (t instanceof SQLiteException && t.getMessage() != null && t.getMessage().contains("no such table"))
            {
                // expected, nothing to do here
                return true;
            }

            Logger.e("LegacyHelper.eventsHubDbToEventsDb", "Could not migrate database", t);
            TrackingManager.getInstance().logException(t);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                db.close();
            }
        }
        return false;
    }


    /**
     * Imports maps listed in the old Maps2Go.sqlite file into MapManager and deletes the file
     * after success. The file is looked for first in the files directory, then in the databases
     * directory; when it is in neither, the step succeeds.
     */
    private static boolean maps2gosqliteToDownloadedMapsDatabase(final Context context)
    {
        Logger.i("LegacyHelper.maps2gosqliteToDownloadedMapsDatabase");

        Cursor cursor = null;
        SQLiteDatabase mapsDb = null;

        File oldMapDb = new File(context.getFilesDir(), "Maps2Go.sqlite");
        if (!oldMapDb.exists())
        {
            oldMapDb = context.getDatabasePath("Maps2Go.sqlite");
            if (!oldMapDb.exists())
            {
                return true;
            }
        }

        try
        {
            // Opened read-only; if opening fails, the failure is logged and reported as success,
            // and the file is left in place.
            mapsDb = SQLiteDatabase.openDatabase(oldMapDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (final Throwable t)
        {
            Logger.w("LegacyHelper.maps2gosqliteToDownloadedMapsDatabase", "Could not migrate database (could not open database, ignoring)", t);
            TrackingManager.getInstance().logException(t);
            return true;
        }

        try
        {
            // those are from maps2go.sqlite
            cursor =
                    mapsDb.rawQuery("select MAP_ID, MAP_NAME, COUNTRY, COORD1_LATITUDE,COORD1_LONGITUDE,COORD2_LATITUDE,COORD2_LONGITUDE from MAPS",
                            null, null);

            if (cursor == null)
            {
                // should only happen in case of a severe bug and the table missing ... be safe here
                TrackingManager.getInstance().logException(new RuntimeException("Could not read old map table, although the db should exist. Not trying any further!"));
                return true;
            }

            final MapManager mapManager = MapManager.getInstance();
            while (cursor.moveToNext())
            {
                // id, name, country, lat1, lng1, lat2, lng2
                final int mapId = cursor.getInt(0);
                // There are three cases: a map already downloaded is refreshed from the catalog
                // entry when one exists; a map not yet downloaded is created from the catalog
                // entry; and without a catalog entry it is rebuilt from the old row's name,
                // country and corners.
                AvailableMap availableMap = mapManager.getAvailableMap(mapId);

                DownloadedMap downloadedMap = mapManager.getDownloadedMap(mapId);
                if (downloadedMap != null)
                {
                    // map was already added, just refresh it
                    if (availableMap != null)
                    {
                        downloadedMap.update(availableMap);
                    }
                }
                else
                {
                    if (availableMap != null)
                    {
                        downloadedMap = new DownloadedMap(availableMap);
                    }
                    else
                    {
                        // map is no longer available online, use the data from maps2go.sqlite
                        final String mapName = cursor.getString(1);
                        final String countryId = cursor.getString(2);

                        // lat1, lng1, lat2, lng2
                        final double lat1 = cursor.getDouble(3);
                        final double lng1 = cursor.getDouble(4);
                        final double lat2 = cursor.getDouble(5);
                        final double lng2 = cursor.getDouble(6);

                        downloadedMap = new DownloadedMap(mapId, mapName, countryId, "");
                        // min and max put the corners in order whatever their order in the row;
                        // for example, lat1 50 and lat2 48 give a box spanning latitude 48 to 50.
                        downloadedMap.setBoundingBoxes(Collections.singletonList(new BoundingBox(Math.min(lat1, lat2), Math.min(lng1, lng2), Math.max(lat1, lat2), Math
                                .max(lng1, lng2))));
                    }

                    // check wiki status
                    final File wikiDirEn = downloadedMap.getWikiDirEn();
                    if (wikiDirEn != null && wikiDirEn.exists() && wikiDirEn.isDirectory() && wikiDirEn.list().length > 0)
                    {
                        downloadedMap.setWikiIsDownloadedEn(true);
                        downloadedMap.setWikiIntended(true);
                        downloadedMap.setWikiEverIntended();
                    }
                    final File wikiDirDe = downloadedMap.getWikiDirDe();
                    if (wikiDirDe != null && wikiDirDe.exists() && wikiDirDe.isDirectory() && wikiDirDe.list().length > 0)
                    {
                        downloadedMap.setWikiIsDownloadedDe(true);
                        downloadedMap.setWikiIntended(true);
                        downloadedMap.setWikiEverIntended();
                    }
                    final File wikiDirFr = downloadedMap.getWikiDirFr();
                    if (wikiDirFr != null && wikiDirFr.exists() && wikiDirFr.isDirectory() && wikiDirFr.list().length > 0)
                    {
                        downloadedMap.setWikiIsDownloadedFr(true);
                        downloadedMap.setWikiIntended(true);
                        downloadedMap.setWikiEverIntended();
                    }
                    final File wikiDirEs = downloadedMap.getWikiDirEs();
                    if (wikiDirEs != null && wikiDirEs.exists() && wikiDirEs.isDirectory() && wikiDirEs.list().length > 0)
                    {
                        downloadedMap.setWikiIsDownloadedEs(true);
                        downloadedMap.setWikiIntended(true);
                        downloadedMap.setWikiEverIntended();
                    }
                    final File wikiDirIt = downloadedMap.getWikiDirIt();
                    if (wikiDirIt != null && wikiDirIt.exists() && wikiDirIt.isDirectory() && wikiDirIt.list().length > 0)
                    {
                        downloadedMap.setWikiIsDownloadedIt(true);
                        downloadedMap.setWikiIntended(true);
                        downloadedMap.setWikiEverIntended();
                    }
                }

                // Merges the map with its catalog entry (which may be null) and the given status;
                // the returned object, not downloadedMap, is the one that is checked and stored.
                final DownloadedMap mapToPersist =
                        mapManager.createOrUpdateDownloadedMap(downloadedMap, availableMap, DownloadedMap.Status.NOT_RENDERABLE_REMOVED);

                // Maps that fail the sanity check are logged and skipped; the loop goes on with
                // the next row.
                if (mapToPersist.isSaneForPersistence())
                {
                    mapManager.addDownloadedMap(mapToPersist);
                    mapToPersist.persist(context.getContentResolver());
                    mapToPersist.sendChangeBroadcast(LocalBroadcastManager.getInstance(context));
                }
                else
                {
                    Logger.e("LegacyHelper.maps2gosqliteToDownloadedMapsDatabase", "Could not migrate migrate map " + mapToPersist);
                }
            }

            // migration done, the old database is no longer needed
            cursor.close();
            // Nulling the handle stops the finally block from closing the database a second time.
            mapsDb.close();
            mapsDb = null;
            // The old file is deleted only after every row was processed; on any earlier failure
            // it stays and the step returns false.
            oldMapDb.delete();

            return true;
        }
        catch (final Throwable t)
        {
            // Any failure while reading rows leaves the old file in place and makes the method
            // return false below.
            Logger.e("LegacyHelper.maps2gosqliteToDownloadedMapsDatabase", "Could not migrate database", t);
            TrackingManager.getInstance().logException(t);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (mapsDb != null)
            {
                mapsDb.close();
            }
        }

        return false;
    }
}
