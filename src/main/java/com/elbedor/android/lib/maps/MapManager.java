/*
 * Keeps the device's offline maps in order: it chooses and checks storage directories, loads
 * downloaded-map rows from a content provider into a lazily built cache, answers queries over
 * downloaded and available maps, and starts downloads, moves and deletions. Lookups load the cache
 * under downloadedMapsLock. Change broadcasts feed updateStatusCache, which sends coarser
 * installed, renderable and displayable broadcasts. Download and move work goes through
 * runOnService to a bound MapManageService, which is unbound once its counted tasks finish. Map
 * substitution runs as an AsyncTask on a single-thread executor, and the constructor migrates data
 * between bucket versions.
 */
package com.elbedor.android.lib.maps;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.AvailableMapIdIndexable;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.Category;
import com.elbedor.android.lib.maps.model.Continent;
import com.elbedor.android.lib.maps.model.Country;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.MapCoversMap;
import com.elbedor.android.lib.maps.model.Shape;
import com.elbedor.android.lib.maps.model.State;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.service.MapManageService;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.wkb.MultiPolygon;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapManager
{
	public static final String WIKI_CSS_FILE_NAME = "article.css";
	/**
	 * ASSETS_WIKI_CSS_FILE is a relative path, www/article.css, with no root directory; whoever
	 * uses it must resolve it against a base.
	 */
	public static final File ASSETS_WIKI_CSS_FILE = new File("www", WIKI_CSS_FILE_NAME);

	/**
	 * These action names go through the LocalBroadcastManager, not the system-wide bus.
	 * updateStatusCache sends the three *_MAPS_CHANGED actions, while
	 * BROADCAST_RENDERER_INITIALIZED is only received here, by the constructor's first receiver.
	 */
	public static final String BROADCAST_INSTALLED_MAPS_CHANGED = "installedMapsChanged";
	public static final String BROADCAST_UIDISPLAYABLE_MAPS_CHANGED = "uiDisplayableMapsChanged";
	public static final String BROADCAST_RENDERABLE_MAPS_CHANGED = "renderableMapsChanged";
	public static final String BROADCAST_RENDERER_INITIALIZED = "rendererInitialized";

	/**
	 * The same name is used for the local file under styleRootDir and as the last path segment of
	 * the remote URI in getRendererStyleUri.
	 */
	private static final String RENDERER_STYLE_FILE_NAME = "style.db";

	/**
	 * Created lazily by getInstance. It stays null if the constructor throws, so the next
	 * getInstance call tries again.
	 */
	private static MapManager instance;

	private final MapRendererGlue rendererGlue;

	private final ContentResolver cr;
	private final LocalBroadcastManager localBroadcastManager;
	private final PreferenceHelper preferenceHelper;

	/**
	 * styleRootDir is fixed at the app's external files directory, while mapsRootDir can change
	 * through setStorageLocation; the renderer style file is always resolved under styleRootDir.
	 */
	private final File styleRootDir;
	private File mapsRootDir;
	/**
	 * These three are lazy caches filled by their getters; setStorageLocation sets them to null so
	 * they are rebuilt on next access.
	 */
	private File downloadedMapsDirectory;
	private File rendererStyleFile;
	private File downloadedWikiDirectory;

	/**
	 * Null until loadDownloadedMaps runs. Null means "not loaded yet", whereas an empty array
	 * means loaded with no rows. Keyed by map id.
	 */
	private SparseArray<DownloadedMap> downloadedMapsById;
	/**
	 * Last status seen per map id. Only updateStatusCache uses it, to detect transitions;
	 * hardDeleteDownloadedMap removes entries together with downloadedMapsById.
	 */
	private SparseArray<DownloadedMap.Status> downloadedMapsStatusCache;

	/**
	 * Offline search index of available maps. It may stay null if it cannot be opened even after
	 * the forced refresh, and searchForAvailableMaps then returns an empty list.
	 */
	private Index<AvailableMapIdIndexable> availableMapsIndex;

	/**
	 * Guards both downloaded-map arrays. Java monitors are reentrant, which matters because
	 * loadDownloadedMaps and addDownloadedMap take this lock again while their callers already
	 * hold it.
	 */
	private final Object downloadedMapsLock = new Object();

	/**
	 * The most recently started substitution task. processMapsSubstitutions cancels it before
	 * starting a new one, and its onPostExecute clears it.
	 */
	private MapSubstitutionAsyncTask lastMapSubstitutionTask;
	private final Object mapSubstitutionLock = new Object();

	/**
	 * Non-null only between onServiceConnected and the unbind or disconnect. Every queued service
	 * Runnable dereferences it, so those Runnables must run only while it is set.
	 */
	private MapManageService.MapManageBinder serviceBinder;
	private ServiceConnection serviceConnection;
	private final Object serviceLock = new Object();
	/**
	 * Holds tasks submitted while no binder was connected. onServiceConnected drains them in
	 * insertion order under serviceLock.
	 */
	private List<Runnable> serviceRunnableQueue;
	/**
	 * Counts tasks the service reported as started and not yet finished; when the count drops back
	 * to zero the service is unbound.
	 */
	private int serviceNumActiveTasks;
	private final MapManageService.MapManageBinder.TaskFinishedListener serviceListener;

	private final ExecutorService mapExecutorService;

	/**
	 * The sentinel -1 returned by the free-download counters to mean there is no limit. Callers
	 * must compare against it before doing arithmetic, as getRemainingFreeMapDownloads does.
	 */
	public static final int UNLIMITED_DOWNLOADS = -1;
	public static final int NUM_EXTRA_MAP_DOWNLOADS_FOR_PRE_10_1_USERS = 3;

	public static MapManager getInstance()
	{
		if(instance == null)
		{
			instance = new MapManager();
		}

		return instance;
	}

	public ExecutorService getMapExecutorService()
	{
		return mapExecutorService;
	}

	/**
	 * Predicate used by the map queries. getDownloadedMaps treats a null Filter as accepting every
	 * map.
	 */
	public interface Filter<T>
	{
		boolean accept(T item);
	}

	private MapManager()
	{
		Context ctx = CityMaps2GoApplication.get().getApplicationContext();
		cr = ctx.getContentResolver();
		preferenceHelper = PreferenceHelper.getInstance(ctx);
		styleRootDir = ctx.getExternalFilesDir(null);
		// Root directory choice: a path saved by setStorageLocation wins; otherwise the canonical
		// external files directory is used; otherwise the canonical internal files directory. If
		// both fail, construction aborts with IllegalArgumentException.
		String mapsRootPath = preferenceHelper.getMapRootDirectory();
		if(mapsRootPath != null)
		{
			mapsRootDir = new File(mapsRootPath);
		}
		else
		{
			// try external storage first
			File externalStorage = null;
			try
			{
				externalStorage = ctx.getExternalFilesDir(null);

				if(externalStorage != null)
				{
					// The canonical form resolves symbolic links, so later comparisons with
					// canonical paths in getStorageLocations and loadDownloadedMaps match when
					// both point at the same directory.
					externalStorage = externalStorage.getCanonicalFile();
				}
			}
			catch (IOException | NullPointerException e)
			{
				externalStorage = null;
			}
			if(externalStorage != null)
			{
				mapsRootDir = externalStorage;
			}
			else
			{
				// use internal storage as a last resort
				File internalStorage = null;
				try
				{
					internalStorage = ctx.getFilesDir();

					if(internalStorage != null)
					{
						internalStorage = internalStorage.getCanonicalFile();
					}
				}
				catch (IOException | NullPointerException e)
				{
					internalStorage = null;
				}
				if(internalStorage != null)
				{
					mapsRootDir = internalStorage;
				}
				else
				{
					// cannot continue
					throw new IllegalArgumentException("MapManager cannot be initialized as we coudln't find a mapsRootDir");
				}
			}
		}

		localBroadcastManager = LocalBroadcastManager.getInstance(ctx);

		rendererGlue = MapRendererGlue.getInstance(ctx);

		// The available-maps index is refreshed first. If opening it still yields null,
		// updateAvailableMapsIndex is called again with true and opening is retried once.
		OfflineAlgoliaManager offlineAlgoliaManager = OfflineAlgoliaManager.getInstance();
		offlineAlgoliaManager.updateAvailableMapsIndex(ctx);
		availableMapsIndex = offlineAlgoliaManager.getAvailableMapsIndex(ctx);

		if(availableMapsIndex == null)
		{
			Logger.e("MapManager.MapManager", "Could not open Algolia Index");
			offlineAlgoliaManager.updateAvailableMapsIndex(ctx, true);
			availableMapsIndex = offlineAlgoliaManager.getAvailableMapsIndex(ctx);
		}

		serviceBinder = null;
		serviceConnection = null;
		serviceRunnableQueue = new LinkedList<>();
		serviceNumActiveTasks = 0;
		// Passed to the service with every download and move. Each start increments
		// serviceNumActiveTasks and each finish decrements it, both under serviceLock, so the task
		// count and the binding state change together.
		serviceListener = new MapManageService.MapManageBinder.TaskFinishedListener()
		{
			@Override
			public void onTaskStarted()
			{
				synchronized(serviceLock)
				{
					serviceNumActiveTasks++;
				}
			}

			@Override
			public void onTaskFinished()
			{
				synchronized(serviceLock)
				{
					// Unbinding only when the last active task finishes keeps the service bound
					// across overlapping tasks. Clearing serviceConnection lets the next
					// runOnService call bind again.
					if(--serviceNumActiveTasks == 0)
					{
						ctx.unbindService(serviceConnection);
						serviceBinder = null;
						serviceConnection = null;

						Logger.d("MapManager.onTaskFinished()", "unbinding service");
					}
				}
			}
		};

		// A single worker thread with a bounded queue of 1000. Once the queue is full,
		// CallerRunsPolicy runs the submitted task on the submitting thread instead of rejecting
		// it. Substitution tasks run here, so they execute one at a time.
		mapExecutorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1000), new NamedThreadFactory("map-worker-%1$d"), new ThreadPoolExecutor.CallerRunsPolicy());

		// register receiver to listen for downloaded maps changes
		IntentFilter filter = new IntentFilter();
		// This receiver only fires for senders that use this exact action string for
		// downloaded-map changes.
		filter.addAction("downloadedMapChanged");
		filter.addAction(MapManager.BROADCAST_RENDERER_INITIALIZED);
		BroadcastReceiver mapChangedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(intent == null)
					return;

				final String action = intent.getAction();
				if(action == null)
					return;

				switch(action)
				{
					case BROADCAST_RENDERER_INITIALIZED:
					{
						// When the renderer reports that it is ready, the glue adds maps to it.
						rendererGlue.addMaps();
						break;
					}
					case "downloadedMapChanged":
					{
						// With load=false, a broadcast that arrives before the cache is loaded is
						// ignored instead of triggering a full database load from the receiver.
						// The map id defaults to 0 when the extra is missing.
						DownloadedMap map = getDownloadedMap(intent.getIntExtra("map_id", 0), false);
						if(map != null)
						{
							updateStatusCache(map);
						}
						break;
					}
				}
			}
		};
		localBroadcastManager.registerReceiver(mapChangedReceiver, filter);

		// register receiver for changes in storage media
		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_NOFS);
		mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: data URI, and an IntentFilter with no data scheme does
		// not match intents that have data, so without this line none of these actions would
		// arrive.
		mediaFilter.addDataScheme("file");
		BroadcastReceiver mediaReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(intent == null)
					return;
				final String action = intent.getAction();
				if(action == null)
					return;

				switch(action)
				{
					// All seven actions end in the same block. Mounted and unmounted fall through
					// the empty block into the removal cases, so every media change triggers a
					// full re-check of displayable maps.
					case Intent.ACTION_MEDIA_MOUNTED:
					case Intent.ACTION_MEDIA_UNMOUNTED:
					{
						// fall-through
					}
					case Intent.ACTION_MEDIA_EJECT:
					case Intent.ACTION_MEDIA_BAD_REMOVAL:
					case Intent.ACTION_MEDIA_NOFS:
					case Intent.ACTION_MEDIA_REMOVED:
					case Intent.ACTION_MEDIA_UNMOUNTABLE:
					{
						Logger.d("MapManager.MediaBroadcastReceiver", "Received Media action: " + action);
						// Each check compares the disk with the recorded status in both
						// directions, so remounting a medium can restore maps and removing one
						// marks them missing.
						Collection<DownloadedMap> mapsToCheck = getUIDisplayableDownloadedMaps();
						for(DownloadedMap mapToCheck : mapsToCheck)
						{
							DownloadedMap.Status status = mapToCheck.getStatus();

							// skip transient maps (moving, deleting, downloading, ...)
							if(status.isTransient())
								continue;

							// check if files exists
							boolean filesExist = mapToCheck.filesExist();
							if(filesExist)
							{
								// files exist -> if status says media_missing or unexpectedly_missing -> mark it DOWNLOADED_UPTODATE so it is retried
								if(status == DownloadedMap.Status.MEDIA_MISSING || status == DownloadedMap.Status.UNEXPECTEDLY_MISSING)
								{
									Logger.d("MapManager.MediaBroadcastReceiver", "Map " + mapToCheck.getMapId() + " has files but is marked as missing: will be retried");
									// Persisting and broadcasting the change also reaches the
									// constructor's first receiver, which then updates the status
									// cache and sends the aggregate broadcasts.
									mapToCheck.setStatus(DownloadedMap.Status.DOWNLOADED_UPTODATE);
									mapToCheck.persist(cr);
									mapToCheck.sendChangeBroadcast(localBroadcastManager);
								}
							}
							else
							{
								// files don't exist -> if status is renderable, check which medium, and mark it accordingly
								if(status.isRenderable())
								{
									Logger.d("MapManager.MediaBroadcastReceiver", "Map " + mapToCheck.getMapId() + " has no files but is marked as renderable: will be marked missing");
									// detectedMapFilesMissing chooses between MEDIA_MISSING and
									// UNEXPECTEDLY_MISSING from the storage state of the map's
									// root directory.
									detectedMapFilesMissing(mapToCheck);
								}
							}
						}
						break;
					}
				}
			}
		};
		ctx.registerReceiver(mediaReceiver, mediaFilter);

		// migrate maps if needed
		int currentBucketVersion = ElbedorBuildConfig.getMapDownloadBucketVersion();
		int oldBucketVersion = preferenceHelper.getMapDownloadBucketVersion();
		// Migration runs only when the build's bucket version is higher than the stored one, and
		// the new version is stored afterwards, so it happens once per upgrade. For example, a
		// stored 11 with a build version of 12 migrates from 11 to 12.
		if(oldBucketVersion < currentBucketVersion)
		{
			migrateMapDownloadBucketVersion(oldBucketVersion, currentBucketVersion);
			preferenceHelper.setMapDownloadBucketVersion(currentBucketVersion);
		}
	}

	/**
	 * Binding is asynchronous: this returns as soon as bindService is called, and queued tasks run
	 * later in onServiceConnected. The returned connection is the one that onTaskFinished later
	 * unbinds.
	 */
	private ServiceConnection startService()
	{
		ServiceConnection serviceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				synchronized(serviceLock)
				{
					if(service instanceof MapManageService.MapManageBinder)
					{
						// Queued tasks run while serviceLock is held, so runOnService on another
						// thread blocks until the queue is drained and cannot put new work ahead
						// of older tasks.
						serviceBinder = (MapManageService.MapManageBinder)service;

						// loop over tasks that were queued meanwhile
						Iterator<Runnable> iterator = serviceRunnableQueue.iterator();
						while(iterator.hasNext())
						{
							iterator.next().run();
							iterator.remove();
						}
					}
					else
					{
						// If the binder is not a MapManageBinder, the queued tasks cannot run.
						// Each one is counted as started and then finished, so the counter returns
						// to zero and onTaskFinished unbinds. With two queued tasks the counter
						// goes 0, 1, 2, then 1, 0, and unbinding happens on the last decrement.
						Iterator<Runnable> iterator = serviceRunnableQueue.iterator();
						while(iterator.hasNext())
						{
							iterator.next();
							serviceListener.onTaskStarted();
						}
						iterator = serviceRunnableQueue.iterator();
						while(iterator.hasNext())
						{
							iterator.next();
							serviceListener.onTaskFinished();
						}
						serviceRunnableQueue.clear();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				synchronized(serviceLock)
				{
					// The connection is gone, so the state is reset and the next runOnService call
					// starts a fresh binding.
					serviceBinder = null;
					serviceConnection = null;
					serviceNumActiveTasks = 0;
				}
			}
		};

		Context ctx = CityMaps2GoApplication.get().getApplicationContext();
		Intent serviceIntent = new Intent(ctx, MapManageService.class);
		ctx.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);

		return serviceConn;
	}

	/**
	 * Runs the task at once if a binder is connected. Otherwise it queues the task and starts a
	 * binding, unless one is already pending. In any process other than the main one, the task is
	 * dropped without notice.
	 */
	private void runOnService(Runnable task)
	{
		synchronized(serviceLock)
		{
			if(!ElbedorRuntimeHelper.isMainProcess())
			{
				return;
			}

			if(serviceBinder != null)
			{
				task.run();
			}
			else
			{
				serviceRunnableQueue.add(task);
				// Only one binding is requested at a time; later tasks join the queue until
				// onServiceConnected drains it.
				if(serviceConnection == null)
				{
					serviceConnection = startService();
				}
			}
		}
	}

	/**
	 * Mind the argument order: loadWiki comes before loadMap. internalStartMapDownload passes
	 * articlesRequested first to match it.
	 */
	private void serviceDownloadMap(final int mapId, final boolean loadWiki, final boolean loadMap, final String mapDiscoverChannel, final String mapPaywallStatus)
	{
		runOnService(new Runnable(){
			@Override
			public void run()
			{
				serviceBinder.downloadMap(mapId, loadWiki, loadMap, mapDiscoverChannel, mapPaywallStatus, serviceListener);
			}
		});
	}

	/**
	 * Unlike downloads and moves, cancellation passes no listener, so serviceListener does not
	 * count it.
	 */
	void serviceCancelDownload(final int mapId)
	{
		runOnService(new Runnable(){
			@Override
			public void run()
			{
				serviceBinder.cancelDownload(mapId);
			}
		});
	}

	/**
	 * targetRootDir is captured at call time. startMapMove passes the current mapsRootDir, so
	 * later root changes do not redirect a move that is already queued.
	 */
	private void serviceMoveMap(final int mapId, final File targetRootDir)
	{
		runOnService(new Runnable(){
			@Override
			public void run()
			{
				serviceBinder.moveMap(mapId, targetRootDir, serviceListener);
			}
		});
	}

	/**
	 * Returns the unversioned <root>/maps directory, creating it if needed, or null when it cannot
	 * be created or written. Only the bucket migration uses it.
	 */
	private File getLegacyDownloadedMapsDirectory()
	{
		File downloadedMapsDirectory = new File(mapsRootDir, "maps");

		// see if this regular file is in our path. If so, a canary file cannot be created.
		if(downloadedMapsDirectory.exists() && downloadedMapsDirectory.isFile())
		{
			if(!downloadedMapsDirectory.delete())
			{
				return null;
			}
		}

		// does this directory exist?
		if(!downloadedMapsDirectory.exists())
		{
			// probably not, lets create it
			if(!downloadedMapsDirectory.mkdirs())
			{
				// could not create directory for some reason
				return null;
			}
		}

		// ensure we can create files inside this directory
		try
		{
			// Creates and deletes a .canary file to prove the directory is writable. Any failure
			// is logged, reported to tracking and turned into a null result.
			File canaryFile = new File(downloadedMapsDirectory, ".canary");
			if(canaryFile.exists())
			{
				if(!canaryFile.delete())
				{
					throw new IOException("Canary file existed and could not be deleted");
				}
			}

			// write canary file to external storage
			if(!canaryFile.createNewFile())
			{
				throw new IOException("Canary file could not be created");
			}

			if(!canaryFile.delete())
			{
				throw new IOException("Canary file could not be deleted");
			}
		}
		catch (IOException e)
		{
			Logger.e("MapManager.getDownloadedMapsDirectory", "Canary file exception", e);
			TrackingManager.getInstance().logException(e);
			return null;
		}

		return downloadedMapsDirectory;
	}

	/**
	 * Builds <rootDir>/maps/v<version>, creating it as needed and checking that files can be
	 * written there; version 12 gives <rootDir>/maps/v12. Returns null on any failure, so callers
	 * must handle null. It is synchronized on the MapManager instance, as are the other directory
	 * getters.
	 */
	public synchronized File getDownloadedMapsDirectory(File rootDir, int version)
	{
		// prepare the version directory inside the volume root
		File downloadedMapsDirectory = new File(new File(rootDir, "maps"), "v" + version);

		// see if this regular file is in our path. If so, a canary file cannot be created.
		if(downloadedMapsDirectory.exists() && downloadedMapsDirectory.isFile())
		{
			// A regular file that occupies the directory path is removed so mkdirs can create the
			// directory; if removal fails, null is returned.
			if(!downloadedMapsDirectory.delete())
			{
				return null;
			}
		}

		// does this directory exist?
		if(!downloadedMapsDirectory.exists())
		{
			// probably not, lets create it
			if(!downloadedMapsDirectory.mkdirs())
			{
				// could not create directory for some reason
				return null;
			}
		}

		// ensure we can create files inside this directory
		File canaryFile = new File(downloadedMapsDirectory, ".canary");
		try
		{
			// A leftover canary is deleted first, so a false from createNewFile below really means
			// the file could not be created.
			if(canaryFile.exists())
			{
				if(!canaryFile.delete())
				{
					throw new IOException("Canary file existed and could not be deleted");
				}
			}

			// write canary file to external storage
			if(!canaryFile.createNewFile())
			{
				throw new IOException("Canary file could not be created");
			}

			if(!canaryFile.delete())
			{
				throw new IOException("Canary file could not be deleted");
			}
		}
		catch (IOException e)
		{
			Logger.e("MapManager.getDownloadedMapsDirectory", "Canary file exception: " + canaryFile.getAbsolutePath(), e);
			TrackingManager.getInstance().logException(e);
			return null;
		}

		return downloadedMapsDirectory;
	}

	public File getMapsRootDir()
	{
		return mapsRootDir;
	}

	/**
	 * True when there is more than one external files root, or when the single root differs from
	 * the selected mapsRootDir, as with maps kept in internal storage. Both sides are canonical,
	 * so symbolic links do not cause false differences. An IOException, or an empty or null first
	 * root, yields false.
	 */
	public boolean supportsMultipleStorageLocations(Context ctx)
	{
		File selectedDir;
		try
		{
			selectedDir = mapsRootDir.getCanonicalFile();

			File[] allRoots = ctx.getExternalFilesDirs(null);
			if(allRoots.length > 1)
			{
				// more than one root: that means at least two volumes
				return true;
			}
			else if(allRoots.length > 0 && allRoots[0] != null)
			{
				File rootDir1 = allRoots[0].getCanonicalFile();
				return !selectedDir.equals(rootDir1);
			}
		}
		catch (IOException e)
		{
			Logger.e("MapManager.supportsMultipleStorageLocations()", e);
		}

		return false;
	}

	/**
	 * Parcelable description of one candidate storage root for the storage picker. It records
	 * whether the root is the current one, whether its medium is mounted, its free space, and how
	 * many bytes would have to move there.
	 */
	public static class StorageLocation implements Parcelable
	{
		private File directory;
		private boolean selected;
		private boolean available;
		private long bytesAvailable;
		private long bytesNeeded;

		/**
		 * Fields are read in exactly the order writeToParcel writes them: the path, two flag
		 * bytes, then the two longs. Changing one side without the other corrupts the parcel.
		 */
		private StorageLocation(Parcel in)
		{
			directory = new File(in.readString());
			selected = in.readByte() == 1;
			available = in.readByte() == 1;
			bytesAvailable = in.readLong();
			bytesNeeded = in.readLong();
		}

		/**
		 * Free space is measured once, at construction. If the filesystem cannot be queried, the
		 * location is marked unavailable and bytesAvailable stays 0.
		 */
		private StorageLocation(File directory, boolean selected, boolean available, long bytesNeeded)
		{
			this.directory = directory;
			this.selected = selected;
			this.available = available;
			try
			{
				bytesAvailable = FileHelper.getFilesystemAvailableBytes(directory);
			}
			catch (IllegalArgumentException e)
			{
				Logger.e("MapManager.StorageLocation()", "cannot stat file " + directory, e);
				this.available = false;
			}
			this.bytesNeeded = bytesNeeded;
		}

		public File getDirectory()
		{
			return directory;
		}

		public boolean isSelected()
		{
			return selected;
		}

		public boolean isAvailable()
		{
			return available;
		}

		/**
		 * The comparison is strict: with 500 bytes needed and 500 available, the location is not
		 * selectable.
		 */
		public boolean isSelectable()
		{
			return available && (bytesNeeded < bytesAvailable);
		}

		public long getBytesNeeded()
		{
			return bytesNeeded;
		}

		public String getShortName(Context ctx)
		{
			// Removability is found by walking up the path in isExternalStorageRemovable, so deep
			// directories still resolve to their volume.
			return ctx.getString(isExternalStorageRemovable(directory) ? R.string.storage_name_external : R.string.storage_name_internal);
		}

		public String getDisplayableName(Context ctx)
		{
			boolean removable = isExternalStorageRemovable(directory);

			String shortName = ctx.getString(removable ? R.string.storage_name_external : R.string.storage_name_internal);
			// Only available locations show their free space, formatted into the pattern string
			// together with the short name; an unavailable one shows the short name alone.
			if(available)
			{
				String sizeStr = StringHelper.formatFileSize(bytesAvailable);
				String displayName = ctx.getString(R.string.storage_selector_dialog_location_name_pattern, shortName, sizeStr);
				return displayName;
			}
			else
			{
				return shortName;
			}
		}

		/**
		 * Returns null when nothing is wrong, so callers can treat null as "no warning".
		 */
		public String getStatusText(Context ctx)
		{
			if(!available)
			{
				return ctx.getString(R.string.storage_selector_dialog_media_unavailable);
			}
			else if(bytesNeeded > bytesAvailable)
			{
				return ctx.getString(R.string.storage_selector_dialog_insufficient_space);
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString()
		{
			return "StorageLocation{" +
					"directory=" + directory +
					", selected=" + selected +
					", available=" + available +
					", bytesAvailable=" + bytesAvailable +
					", bytesNeeded=" + bytesNeeded +
					'}';
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(directory.getAbsolutePath());
			dest.writeByte(selected ? (byte)1 : 0);
			dest.writeByte(available ? (byte)1 : 0);
			dest.writeLong(bytesAvailable);
			dest.writeLong(bytesNeeded);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		public static final Creator<StorageLocation> CREATOR = new Creator<StorageLocation>()
		{
			public StorageLocation createFromParcel(Parcel in)
			{
				// A null parcel yields null rather than an exception.
				if(in == null)
					return null;

				return new StorageLocation(in);
			}

			public StorageLocation[] newArray(int size)
			{
				return new StorageLocation[size];
			}
		};
	}

	/**
	 * Lists one location per external files root, plus the selected root if it is not among them.
	 * For each one, bytesNeeded sums the on-disk sizes of displayable maps not already on that
	 * root. With map A (100 MB) on root 1 and map B (50 MB) on root 2, root 1 needs 50 MB and root
	 * 2 needs 100 MB. Any IOException produces an empty list.
	 */
	public List<StorageLocation> getStorageLocations(Context ctx)
	{
		try
		{
			Collection<DownloadedMap> allMaps = getUIDisplayableDownloadedMaps();

			// collect size and root of every map
			SparseArray<Long> mapSizes = new SparseArray<>();
			// Sizes and canonical roots are captured once per map id, so the per-root loops below
			// only compare strings.
			SparseArray<String> mapRoots = new SparseArray<>();
			for(DownloadedMap map : allMaps)
			{
				mapSizes.put(map.getMapId(), map.getTotalSizeOnDisk());

				String mapRoot = map.getRootDir().getCanonicalFile().getAbsolutePath();
				mapRoots.put(map.getMapId(), mapRoot);
			}

			// make sure we list the current root dir
			File selectedDir = mapsRootDir.getCanonicalFile();
			String selectedRootDirStr = selectedDir.getAbsolutePath();
			boolean selectedRootDirListed = false;

			File[] allRoots = ctx.getExternalFilesDirs(null);
			List<StorageLocation> locations = new ArrayList<>(allRoots.length);
			for(File rootToCheck : allRoots)
			{
				// getExternalFilesDirs can contain null entries for volumes that are not usable
				// right now; they are skipped.
				if(rootToCheck == null)
					continue;

				// determine size of data to be moved
				long bytesNeeded = 0L;
				String rootToCheckStr = rootToCheck.getCanonicalPath();
				for(DownloadedMap map : allMaps)
				{
					if(mapRoots.get(map.getMapId()).equals(rootToCheckStr))
						continue;

					bytesNeeded += mapSizes.get(map.getMapId());
				}

				boolean selected = selectedRootDirStr.equals(rootToCheckStr);
				// Remembers whether any listed root is the selected one, so the selected root is
				// appended below only when it is missing.
				selectedRootDirListed |= selected;

				// A root is available when its volume reports MEDIA_MOUNTED, as found by the
				// parent-walking getExternalStorageState.
				StorageLocation location = new StorageLocation(new File(rootToCheckStr), selected, Environment.MEDIA_MOUNTED.equals(getExternalStorageState(rootToCheck)), bytesNeeded);
				locations.add(location);
			}

			// This happens when mapsRootDir is not an external files root, for example the
			// internal files directory the constructor uses as a fallback.
			if(!selectedRootDirListed)
			{
				// determine size of data to be moved
				long bytesNeeded = 0L;
				selectedDir = selectedDir.getCanonicalFile();
				String selectedDirStr = selectedDir.getAbsolutePath();
				for(DownloadedMap map : allMaps)
				{
					if(mapRoots.get(map.getMapId()).equals(selectedDirStr))
						continue;

					bytesNeeded += mapSizes.get(map.getMapId());
				}

				String filesDirRoot;
				try
				{
					File canonicalFilesDir = ctx.getFilesDir();
					if(canonicalFilesDir != null)
					{
						canonicalFilesDir = canonicalFilesDir.getCanonicalFile();
					}
					filesDirRoot = canonicalFilesDir != null ? canonicalFilesDir.getAbsolutePath() : null;
				}
				catch(IOException | NullPointerException e)
				{
					filesDirRoot = null;
				}

				// The selected root counts as available when it is mounted or when it is the app's
				// canonical internal files directory. If that directory cannot be looked up,
				// filesDirRoot stays null, which never matches.
				StorageLocation location = new StorageLocation(mapsRootDir, true, Environment.MEDIA_MOUNTED.equals(getExternalStorageState(mapsRootDir)) || selectedDirStr.equals(filesDirRoot), bytesNeeded);
				locations.add(location);
			}

			return locations;
		}
		catch (IOException e)
		{
			Logger.e("MapManager.getStorageLocations()", e);
		}

		return new ArrayList<>();
	}

	/**
	 * Switches the maps root to the given location, saves it, clears the cached directories and
	 * queues a move of every displayable map to the new root through the service.
	 */
	public void setStorageLocation(StorageLocation location)
	{
		Logger.d("MapManager.setStorageLocation()", location.getDirectory().toString());

		// Choosing the current root again does nothing, so no maps are moved.
		if(location.isSelected())
			return;

		mapsRootDir = location.getDirectory();
		// save to preferences
		preferenceHelper.setMapRootDirectory(mapsRootDir.getAbsolutePath());

		// invalidate cached directories
		downloadedMapsDirectory = null;
		// The getters rebuild these lazily on next access; the maps and wiki directories then
		// resolve under the new root.
		rendererStyleFile = null;
		downloadedWikiDirectory = null;

		// move all maps that are not at the correct root location
		Collection<DownloadedMap> downloadedMaps = getUIDisplayableDownloadedMaps();
		for(DownloadedMap map : downloadedMaps)
		{
			// Every displayable map is sent to the service, including maps already on the new
			// root; the service receives the new mapsRootDir as the target.
			startMapMove(map);
		}
	}

	/**
	 * Caches the versioned maps directory for the current bucket version. A null result is not
	 * kept as success: the field stays null and the next call tries again.
	 */
	public synchronized File getDownloadedMapsDirectory()
	{
		if(downloadedMapsDirectory == null)
		{
			downloadedMapsDirectory = getDownloadedMapsDirectory(mapsRootDir, ElbedorBuildConfig.getMapDownloadBucketVersion());
		}

		return downloadedMapsDirectory;
	}

	/**
	 * Resolves style.db inside the versioned maps directory under styleRootDir for the given
	 * bucket version, or returns null when that directory cannot be prepared.
	 */
	public File getRendererStyleFile(int bucketVersion)
	{
		// style.db is kept below the style root, not below the maps root
		File styleRootFile = getDownloadedMapsDirectory(styleRootDir, bucketVersion);
		if(styleRootFile != null)
		{
			return new File(styleRootFile, RENDERER_STYLE_FILE_NAME);
		}
		return null;
	}


	public Uri getRendererStyleUri()
	{
		// The remote counterpart of the style file: the build's map download base URI with
		// style.db appended as the last path segment.
		Uri fileUri = ElbedorBuildConfig.getMapDownloadBaseUri().buildUpon().appendPath(RENDERER_STYLE_FILE_NAME).build();
		return fileUri;
	}

	public synchronized File getRendererStyleFile()
	{
		if(rendererStyleFile == null)
		{
			rendererStyleFile = getRendererStyleFile(ElbedorBuildConfig.getMapDownloadBucketVersion());
		}

		return rendererStyleFile;
	}

	/**
	 * Prepares the unversioned <rootDir>/wiki directory with the same replace, create and canary
	 * checks as the maps directory, and returns null on failure.
	 */
	public synchronized File getDownloadedWikiDirectory(File rootDir)
	{
		// prepare the downloaded wiki directory inside the volume root
		File wikiDirectory = new File(rootDir, "wiki");

		// see if this regular file is in our path. If so, a canary file cannot be created.
		if(wikiDirectory.exists() && wikiDirectory.isFile())
		{
			if(!wikiDirectory.delete())
			{
				return null;
			}
		}

		// does this directory exist?
		if(!wikiDirectory.exists())
		{
			// probably not, lets create it
			if(!wikiDirectory.mkdirs())
			{
				// could not create directory for some reason
				return null;
			}
		}

		// ensure we can create files inside this directory
		File canaryFile = new File(wikiDirectory, ".canary");
		try
		{
			if(canaryFile.exists())
			{
				if(!canaryFile.delete())
				{
					throw new IOException("Canary file existed and could not be deleted");
				}
			}

			// write canary file to external storage
			if(!canaryFile.createNewFile())
			{
				throw new IOException("Canary file could not be created");
			}

			if(!canaryFile.delete())
			{
				throw new IOException("Canary file could not be deleted");
			}
		}
		catch (IOException e)
		{
			Logger.e("MapManager.getDownloadedWikiDirectory", "Canary file exception: " + canaryFile.getAbsolutePath(), e);
			TrackingManager.getInstance().logException(e);
			return null;
		}

		return wikiDirectory;
	}

	public synchronized File getDownloadedWikiDirectory()
	{
		if(downloadedWikiDirectory == null)
		{
			downloadedWikiDirectory = getDownloadedWikiDirectory(mapsRootDir);
		}

		return downloadedWikiDirectory;
	}

	/**
	 * Rebuilds both caches from the content provider. Callers hold downloadedMapsLock, so the
	 * whole load is serialised with other cache access. Rows go through three passes: status
	 * repair for interrupted work; normalisation and version checks with file deletion; then
	 * persistence of changed rows, followed by moves or missing-file checks.
	 */
	private void loadDownloadedMaps()
	{
		synchronized(downloadedMapsLock)
		{
			// The arrays are assigned before reading, so addDownloadedMap, which is called during
			// loading, finds them non-null and does not start another load.
			downloadedMapsById = new SparseArray<>();
			downloadedMapsStatusCache = new SparseArray<>();
		}

		List<DownloadedMap> downloadedMaps = new ArrayList<>();
		List<DownloadedMap> mapsToPersist = new ArrayList<>();

		try(Cursor c = cr.query(DownloadedMapsContract.DownloadedMaps.getContentUri(), DownloadedMapsContract.DownloadedMaps.Projection.projection, null, null, DownloadedMapsContract.DownloadedMaps.getDefaultSortOrder()))
		{
			// With a null cursor the method returns and leaves both arrays empty but non-null, so
			// later calls treat the cache as loaded and do not retry.
			if(c == null)
			{
				TrackingManager.getInstance().logException(new IOException("Could not load downloaded maps, Cursor is null!"));
				Logger.e("MapManager.loadDownloadedMaps", "Could not load downloaded maps, Cursor is null!");
				return;
			}

			while(c.moveToNext())
			{
				DownloadedMap map = new DownloadedMap(c);

				// migrate transient states (e.g. downloading) to non-transient
				switch(map.getStatus())
				{
					// Statuses that describe work in progress are replaced by resting ones and
					// queued for persistence. A row stored as DOWNLOADING is loaded as
					// DOWNLOAD_FAILED, and a row stored as WAITING_FOR_MOVE is loaded as
					// MOVE_FAILED.
					case WAITING_FOR_DOWNLOAD:
					case DOWNLOADING:
					case UNZIPPING:
						map.setStatus(DownloadedMap.Status.DOWNLOAD_FAILED);
						mapsToPersist.add(map);
						break;
					case WAITING_FOR_DELETION:
						map.setStatus(DownloadedMap.Status.NOT_INSTALLED);
						map.deleteFiles(true); // picks up the deletion again
						mapsToPersist.add(map);
						break;
					case MOVING:
					case WAITING_FOR_MOVE:
						map.setStatus(DownloadedMap.Status.MOVE_FAILED);
						mapsToPersist.add(map);
						break;
					// The reset to DOWNLOADED_UPTODATE also puts the map through the missing-file
					// check at the end of this method, provided that status is renderable.
					case MEDIA_MISSING:
					case UNEXPECTEDLY_MISSING:
						// try again on next run
						map.setStatus(DownloadedMap.Status.DOWNLOADED_UPTODATE);
						mapsToPersist.add(map);
						break;
					default:
						break;
				}

				downloadedMaps.add(map);
			}
		}

		// postprocess while loading (sets rootDir, bucketVersion, ...)
		for(DownloadedMap map : downloadedMaps)
		{
			// set rootDir
			if(map.getRootDir() == null)
			{
				// Rows without a root are assumed to live under the current mapsRootDir and are
				// persisted with it, so the move check below has a path to compare.
				map.setRootDir(this.mapsRootDir);
				mapsToPersist.add(map);
			}

			// set bucket version
			if(map.getBucketVersion() == null)
			{
				map.setBucketVersion(ElbedorBuildConfig.getMapDownloadBucketVersion());
				mapsToPersist.add(map);
			}

			// delete outdated bucket versions
			if(map.getBucketVersion() < ElbedorBuildConfig.getMapDownloadBucketVersion())
			{
				// Rows from an older bucket, for example bucket 11 while the build uses 12, are
				// marked NOT_RENDERABLE_REMOVED and their files are deleted. They then become
				// input for processMapsSubstitutions.
				if(map.getStatus() != DownloadedMap.Status.NOT_RENDERABLE_REMOVED)
				{
					map.setStatus(DownloadedMap.Status.NOT_RENDERABLE_REMOVED);
					mapsToPersist.add(map);
				}

				// delete old bucket version
				map.deleteFiles(true);
			}

			// make sure what we know here and what is on disk is not too different
			if(map.getStatus().isUIDisplayable())
			{
				// Displayable maps whose stored map version is missing or below
				// MINIMUM_SUPPORTED_DOWNLOADED_MAP_VERSION are handled the same way as outdated
				// buckets.
				if(map.getVersion() == null || map.getVersion() < DownloadedMap.MINIMUM_SUPPORTED_DOWNLOADED_MAP_VERSION)
				{
					if(map.getStatus() != DownloadedMap.Status.NOT_RENDERABLE_REMOVED)
					{
						map.setStatus(DownloadedMap.Status.NOT_RENDERABLE_REMOVED);
						mapsToPersist.add(map);
					}

					// delete old map version
					map.deleteFiles(true);
				}
			}

			// Maps that fail the sanity check stay in the database but are not cached, so lookups
			// will not find them; addDownloadedMap would throw for them anyway.
			if(map.isSaneForPersistence())
			{
				addDownloadedMap(map);
			}
			else
			{
				String msg = "Did not add map as it turned insane during loading." + map;
				Logger.e("MapManager.loadDownloadedMaps", msg);
				TrackingManager.getInstance().logException(new RuntimeException(msg));
			}
		}

		// write changes in map status back to db
		for(DownloadedMap map : mapsToPersist)
		{
			// A map can be in mapsToPersist more than once, for example when both its root and its
			// bucket were missing, and is then persisted once per entry.
			map.persist(cr);
		}

		// move maps not at the correct root location to the right location
		String canonicalRootStr;
		try
		{
			// If the canonical root cannot be resolved, no map is moved because of a path
			// difference, but MOVE_FAILED maps are still retried.
			canonicalRootStr = mapsRootDir.getCanonicalPath();
		}
		catch (IOException e)
		{
			Logger.e("MapManager.loadDownloadedMaps()", "cannot get cannonicalRoot", e);
			canonicalRootStr = null;
		}
		// This loop covers every row that was read, including rows that failed the sanity check
		// and were not cached.
		for(DownloadedMap map : downloadedMaps)
		{
			// get canonical root dir
			String mapCanonicalRootStr;
			if(canonicalRootStr != null)
			{
				try
				{
					mapCanonicalRootStr = map.getRootDir().getCanonicalPath();
				}
				catch (IOException e)
				{
					Logger.e("MapManager.loadDownloadedMaps()", "cannot get cannonicalRoot", e);
					mapCanonicalRootStr = null;
				}
			}
			else
			{
				mapCanonicalRootStr = null;
			}

			// if this map needs to be moved, start moving it
			if((mapCanonicalRootStr != null && !canonicalRootStr.equals(mapCanonicalRootStr)) || map.getStatus() == DownloadedMap.Status.MOVE_FAILED)
			{
				// Maps whose canonical root differs from the current root, or whose earlier move
				// failed, are moved. Otherwise, renderable maps whose files are gone are marked
				// missing.
				startMapMove(map);
			}
			else if(map.getStatus().isRenderable() && !map.filesExist())
			{
				detectedMapFilesMissing(map);
			}
		}
	}

	// map management

	public DownloadedMap getDownloadedMap(int mapId)
	{
		return getDownloadedMap(mapId, true);
	}

	public DownloadedMap getRenderableDownloadedMap(int mapId)
	{
		DownloadedMap downloadedMap = getDownloadedMap(mapId, true);
		if(downloadedMap != null && downloadedMap.getStatus().isRenderable())
		{
			return downloadedMap;
		}
		else
		{
			return null;
		}
	}

	/**
	 * With load=false, the method returns null while the cache is not yet loaded instead of
	 * loading it; all public lookups pass true.
	 */
	private DownloadedMap getDownloadedMap(int mapId, boolean load)
	{
		synchronized(downloadedMapsLock)
		{
			if(downloadedMapsById == null)
			{
				if(load)
				{
					loadDownloadedMaps();
				}
				else
				{
					return null;
				}
			}

			return downloadedMapsById.get(mapId);
		}
	}

	public Collection<DownloadedMap> getDownloadedMaps(Filter<DownloadedMap> filter)
	{
		// Results go into a new TreeSet, ordered by DownloadedMap's natural ordering; the map
		// objects themselves are shared with the cache. Maps that compare as equal under that
		// ordering collapse into one entry.
		SortedSet<DownloadedMap> mapsToReturn = new TreeSet<>();
		synchronized(downloadedMapsLock)
		{
			if(downloadedMapsById == null)
			{
				loadDownloadedMaps();
			}

			for(int i = 0; i < downloadedMapsById.size(); i++)
			{
				DownloadedMap map = downloadedMapsById.valueAt(i);
				if((filter == null) || filter.accept(map))
				{
					mapsToReturn.add(map);
				}
			}

			return mapsToReturn;
		}
	}

	public Collection<DownloadedMap> getRenderableDownloadedMaps()
	{
		return getDownloadedMaps(new Filter<DownloadedMap>()
		{
			@Override
			public boolean accept(DownloadedMap map)
			{
				return map.getStatus().isRenderable();
			}
		});
	}

	public Collection<DownloadedMap> getInstalledDownloadedMaps()
	{
		return getDownloadedMaps(new Filter<DownloadedMap>()
		{
			@Override
			public boolean accept(DownloadedMap map)
			{
				return map.getStatus().isInstalled();
			}
		});
	}

	public Collection<DownloadedMap> getUIDisplayableDownloadedMaps()
	{
		return getDownloadedMaps(new Filter<DownloadedMap>()
		{
			@Override
			public boolean accept(DownloadedMap map)
			{
				return map.getStatus().isUIDisplayable();
			}
		});
	}

	private Collection<DownloadedMap> getNotRenderableRemovedDownloadedMaps()
	{
		return getDownloadedMaps(new Filter<DownloadedMap>()
		{
			@Override
			public boolean accept(DownloadedMap map)
			{
				return map.getStatus() == DownloadedMap.Status.NOT_RENDERABLE_REMOVED;
			}
		});
	}

	/**
	 * This includes every status other than DOWNLOADED_UPTODATE, including NOT_INSTALLED entries
	 * that deleteDownloadedMap leaves in the cache.
	 */
	public Collection<DownloadedMap> getDownloadedNotUpToDateMaps()
	{
		return getDownloadedMaps(new Filter<DownloadedMap>()
		{
			@Override
			public boolean accept(DownloadedMap map)
			{
				return map.getStatus() != DownloadedMap.Status.DOWNLOADED_UPTODATE;
			}
		});
	}

	/**
	 * Considers only maps that cover latLng and pass the filter (a null filter accepts all). It
	 * returns the map whose starting location is nearest in meters, or null when none qualifies.
	 * With equal distances, the first one in the set's order wins.
	 */
	public DownloadedMap getDownloadedMapClosestTo(final Filter<DownloadedMap> filter, final GeoPoint latLng)
	{
		double minDistance = Double.MAX_VALUE;
		DownloadedMap closestMap = null;
		for(DownloadedMap map : getDownloadedMaps(new Filter<DownloadedMap>()
		{
			@Override
			public boolean accept(DownloadedMap map)
			{
				if(map.covers(latLng))
				{
					if(filter != null)
					{
						if(filter.accept(map))
						{
							return true;
						}
					}
					else
					{
						return true;
					}
				}
				return false;
			}
		}))
		{
			if(map == null)
				continue;

			double distance = latLng.distanceToMeters(map.getStartingLocation());
			if(distance < minDistance)
			{
				minDistance = distance;
				closestMap = map;
			}
		}

		return closestMap;
	}

	public DownloadedMap getUIDisplayableDownloadedMapClosestTo(final GeoPoint latLng)
	{
		return getDownloadedMapClosestTo(new Filter<DownloadedMap>()
		{
			@Override
			public boolean accept(DownloadedMap map)
			{
				return map.getStatus().isUIDisplayable();
			}
		}, latLng);
	}

	public DownloadedMap getRenderableDownloadedMapClosestTo(final GeoPoint latLng)
	{
		return getDownloadedMapClosestTo(new Filter<DownloadedMap>()
		{
			@Override
			public boolean accept(DownloadedMap map)
			{
				return map.getStatus().isRenderable();
			}
		}, latLng);
	}

	public Collection<DownloadedMap> getRenderableDownloadedMapsAt(final GeoPoint latLng)
	{
		return getDownloadedMaps(new Filter<DownloadedMap>()
		{
			@Override
			public boolean accept(DownloadedMap map)
			{
				return map.getStatus().isRenderable() && map.covers(latLng);
			}
		});
	}

	public interface DownloadedMapProcessor
	{
		void process(DownloadedMap map);
	}

	/**
	 * Runs processor only for a renderable map and reports whether one exists; a null processor
	 * turns this into a presence check.
	 */
	public boolean isRenderableDownloadedMap(int mapId, DownloadedMapProcessor processor)
	{
		DownloadedMap map = getRenderableDownloadedMap(mapId);
		if(map != null)
		{
			if(processor != null)
			{
				processor.process(map);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Compares the previous cached status with the new one on three flags and sends one broadcast
	 * per flag that flipped. An unknown previous status counts as false on all three, so the first
	 * time a renderable map is seen, a renderable-changed broadcast goes out. A change that keeps
	 * all three flags sends nothing.
	 */
	private void updateStatusCache(DownloadedMap map)
	{
		synchronized(downloadedMapsLock)
		{
			DownloadedMap.Status previousStatus = downloadedMapsStatusCache.get(map.getMapId());
			downloadedMapsStatusCache.put(map.getMapId(), map.getStatus());

			if(((previousStatus != null && previousStatus.isInstalled()) || false) != map.getStatus().isInstalled())
			{
				localBroadcastManager.sendBroadcast(new Intent(BROADCAST_INSTALLED_MAPS_CHANGED));
			}

			if(((previousStatus != null && previousStatus.isRenderable()) || false) != map.getStatus().isRenderable())
			{
				localBroadcastManager.sendBroadcast(new Intent(BROADCAST_RENDERABLE_MAPS_CHANGED));
			}

			if(((previousStatus != null && previousStatus.isUIDisplayable()) || false) != map.getStatus().isUIDisplayable())
			{
				localBroadcastManager.sendBroadcast(new Intent(BROADCAST_UIDISPLAYABLE_MAPS_CHANGED));
			}
		}
	}

	/**
	 * Must run off the main thread because it may open the map's database. It creates a map when
	 * none is given and copies the available map's data. For a renderable target status it reads
	 * the map file, and file problems lower the final status instead of throwing.
	 */
	public DownloadedMap createOrUpdateDownloadedMap(DownloadedMap map, AvailableMap availableMap, DownloadedMap.Status intendedStatus)
	{
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new IllegalStateException("addDownloadedMapToRenderer must not be called on the main thread");
		}

		// create or update downloaded map
		DownloadedMap.Status newStatus = intendedStatus;
		if(map == null)
		{
			map = new DownloadedMap();
		}

		// copy values from available map (name, description, ...)
		if(availableMap != null)
		{
			map.update(availableMap);
		}

		// attributes only set after status change to renderable
		if(newStatus.isRenderable())
		{
			// set current bucket version
			map.update(ElbedorBuildConfig.getMapDownloadBucketVersion(), DeviceHelper.getCurrentLanguage().getUiLang());

			// open map file and read from it
			SQLiteDatabase ulmdbFile = null;
			// For renderable statuses the bucket version and UI language are set first. The map's
			// database is then opened read-only just to read metadata, and the finally block
			// closes it on every path.
			try
			{

				// work on map
				File localFile = map.getUlmdbFile();
				if(localFile == null)
				{
					throw new NullPointerException("ulmdbFile is null");
				}

				ulmdbFile = SQLiteDatabase.openDatabase(localFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
				map.update(ulmdbFile);
			}
			catch(NullPointerException | SQLiteException e)
			{
				Logger.e("MapManager.addAndUpdateDownloadedMap", "Came across map with missing files: " + map.getMapId(), e);
				// A null file or an SQLiteException counts as missing files. The status comes from
				// detectedMapFilesMissing, which may also persist and broadcast it.
				newStatus = detectedMapFilesMissing(map);
			}
			catch(MapVersionUnsupportedException | SQLException e)
			{
				Logger.e("MapManager.addAndUpdateDownloadedMap", "Came across an unsupported map: " + map.getMapId(), e);
				// SQLiteException is caught above, so SQLException here covers the other SQL
				// errors. These, like MapVersionUnsupportedException, mark the map removed and
				// delete its files after the database is closed.
				newStatus = DownloadedMap.Status.NOT_RENDERABLE_REMOVED;
				if(ulmdbFile != null)
				{
					ulmdbFile.close();
					ulmdbFile = null;
				}

				// delete map files
				map.deleteWiki(true);
				map.deleteMap(false);
			}
			finally
			{
				if(ulmdbFile != null)
				{
					ulmdbFile.close();
				}
			}
		}

		// The status is set last, after all updates, and the map is not persisted here; callers
		// persist it.
		map.setStatus(newStatus);

		return map;
	}

	/**
	 * Replaces any cached map with the same id, then updates the status cache, which may send
	 * aggregate broadcasts. Throws for maps that fail the sanity check.
	 */
	public void addDownloadedMap(DownloadedMap map)
	{
		if(!map.isSaneForPersistence())
			throw new IllegalArgumentException("Cannot add a map that is not sane!");

		synchronized(downloadedMapsLock)
		{
			if(downloadedMapsById == null)
			{
				loadDownloadedMaps();
			}
			downloadedMapsById.put(map.getMapId(), map);
		}

		updateStatusCache(map);
	}

	/**
	 * Traverse up the file system looking for a suitable file to check with {@link Environment#isExternalStorageRemovable(File)}
	 * @param f file with arbitrary distance from filesystem root
	 * @return same as {@link Environment#isExternalStorageRemovable(File)} would do
	 */
	private static boolean isExternalStorageRemovable(File f)
	{
		// If the call throws because the path is not under a storage root, the loop tries the
		// parent, then its parent, and so on. It falls back to non-removable when no parent is
		// left.
		while(true)
		{
			try
			{
				Logger.d("MapManager.isExternalStorageRemovable()", "Trying file " + f.getAbsolutePath());
				boolean removable = Environment.isExternalStorageRemovable(f);
				Logger.d("MapManager.isExternalStorageRemovable()", "File " + f.getAbsolutePath() + " removable: " + removable);
				return removable;
			}
			catch (IllegalArgumentException e)
			{
				Logger.d("MapManager.isExternalStorageRemovable()", "File " + f.getAbsolutePath() + " exception: ", e);

				// file is not under any storage root dir -> try again with parent
				f = f.getParentFile();
				if(f == null)
				{
					// default
					return false;
				}
			}
		}
	}

	/**
	 * Traverse up the file system looking for a suitable file to check with {@link Environment#getExternalStorageState(File)}
	 * @param f file with arbitrary distance from filesystem root
	 * @return same as {@link Environment#getExternalStorageState(File)} would do
	 */
	private static String getExternalStorageState(File f)
	{
		while(true)
		{
			try
			{
				Logger.d("MapManager.getExternalStorageState()", "Trying file " + f.getAbsolutePath());
				// Uses the same parent walk as isExternalStorageRemovable. The fallback for paths
				// outside every volume is MEDIA_UNKNOWN, which detectedMapFilesMissing treats as
				// unexpectedly missing.
				String state = Environment.getExternalStorageState(f);
				Logger.d("MapManager.getExternalStorageState()", "File " + f.getAbsolutePath() + " state: " +state);
				return state;
			}
			catch (IllegalArgumentException e)
			{
				Logger.d("MapManager.getExternalStorageState()", "File " + f.getAbsolutePath() + " exception: ", e);

				// file is not under any storage root dir -> try again with parent
				f = f.getParentFile();
				if(f == null)
				{
					// default
					return Environment.MEDIA_UNKNOWN;
				}
			}
		}
	}

	/**
	 * Classifies missing files by the state of the map's root volume. A removed, unmounted or
	 * otherwise unusable medium gives MEDIA_MISSING; a mounted, shared, read-only or unknown one
	 * gives UNEXPECTEDLY_MISSING. The map is persisted and broadcast only when its status changes,
	 * and the new status is returned either way.
	 */
	public DownloadedMap.Status detectedMapFilesMissing(DownloadedMap map)
	{
		DownloadedMap.Status status;

		// depending on state, set status either to media_missing or to unexpectedly_missing
		String state = getExternalStorageState(map.getRootDir());
		switch(state)
		{
			case Environment.MEDIA_REMOVED:
			case Environment.MEDIA_UNMOUNTED:
			case Environment.MEDIA_CHECKING:
			case Environment.MEDIA_NOFS:
			case Environment.MEDIA_BAD_REMOVAL:
			case Environment.MEDIA_UNMOUNTABLE:
			case Environment.MEDIA_EJECTING:
				status = DownloadedMap.Status.MEDIA_MISSING;
				Logger.d("MapManager.detectedMapFilesMissing()", "Map " + map.getMapId() + " is on removable storage with state '" + state + "' -> media missing");
				break;
			case Environment.MEDIA_MOUNTED:
			case Environment.MEDIA_SHARED:
			case Environment.MEDIA_MOUNTED_READ_ONLY:
			case Environment.MEDIA_UNKNOWN:
			default:
				status = DownloadedMap.Status.UNEXPECTEDLY_MISSING;
				Logger.d("MapManager.detectedMapFilesMissing()", "Map " + map.getMapId() + " is on removable storage with state '" + state + "' -> unexpectedly missing");
				break;
		}

		if(status != map.getStatus())
		{
			map.setStatus(status);
			map.persist(cr);
			map.sendChangeBroadcast(localBroadcastManager);
		}

		return status;
	}

	/**
	 * Uses some useful defaults.
	 * @param map the map to delete
	 */
	void deleteDownloadedMap(DownloadedMap map)
	{
		// Defaults: status NOT_INSTALLED; the map, the localized wiki and the master wiki are all
		// deleted; no main-thread restriction.
		deleteDownloadedMap(map, null, true, true, true, false);
	}

	/**
	 * Soft-deletes like deleteDownloadedMap, then removes the map from both caches and deletes its
	 * database row, so it no longer counts toward getNumberOfMapsEverIntended.
	 */
	public void hardDeleteDownloadedMap(DownloadedMap map, boolean deleteMap, boolean deleteWikiLocalized, boolean deleteWikiMaster, boolean offMainThread)
	{
		deleteDownloadedMap(map, null, deleteMap, deleteWikiLocalized, deleteWikiMaster, offMainThread);

		synchronized(downloadedMapsLock)
		{
			if(downloadedMapsById != null)
			{
				downloadedMapsById.remove(map.getMapId());
			}

			if(downloadedMapsStatusCache != null)
			{
				downloadedMapsStatusCache.remove(map.getMapId());
			}

			// remove from database
			cr.delete(map.getItemContentUri(), null, null);
		}
	}

	/**
	 * With offMainThread=true the method requires a worker thread and throws on the main thread;
	 * the file deletions then receive false as their flag, and true otherwise. The renderer is
	 * cleared first, then status and files change, and the row is persisted before the change
	 * broadcast is sent.
	 */
	public void deleteDownloadedMap(DownloadedMap map, DownloadedMap.Status newStatus, boolean deleteMap, boolean deleteWikiLocalized, boolean deleteWikiMaster, boolean offMainThread)
	{
		if(offMainThread && Looper.myLooper() == Looper.getMainLooper())
		{
			throw new IllegalStateException("addDownloadedMapToRenderer must not be called on the main thread");
		}

		// remove every foot print from the renderer
		rendererGlue.removeMapFromRenderer(map);

		// update map status
		if(newStatus == null)
		{
			newStatus = DownloadedMap.Status.NOT_INSTALLED;
		}
		map.setStatus(newStatus);

		// delete map files
		if(deleteMap)
		{
			map.deleteMap(!offMainThread);
		}

		// delete wiki files
		if(deleteWikiLocalized)
		{
			map.deleteWikiLocalized(!offMainThread);
		}
		if(deleteWikiMaster)
		{
			map.deleteWiki(!offMainThread);
		}

		// persist the downloaded map with its new status
		map.persist(cr);

		map.sendChangeBroadcast(localBroadcastManager);
	}

	// install guide maps from assets
	public void installGuideMap(int mapId)
	{
		// look if we already have an available map with this map ID
		AvailableMap availableMap = getAvailableMap(mapId);
		// Nothing happens for map ids that have no available-map row or already have a
		// downloaded-map entry, so calling this twice does no harm.
		if(availableMap == null)
		{
			return;
		}

		// make sure this map isn't already installed or pending
		DownloadedMap downloadedMap = getDownloadedMap(mapId);
		if(downloadedMap != null)
		{
			return;
		}

		// create downloaded map for available map
		downloadedMap = createOrUpdateDownloadedMap(null, availableMap, DownloadedMap.Status.GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD);
		// The bucket version and UI language are set here because createOrUpdateDownloadedMap sets
		// them only for renderable statuses. Like that method, this must run off the main thread.
		downloadedMap.update(ElbedorBuildConfig.getMapDownloadBucketVersion(), DeviceHelper.getCurrentLanguage().getUiLang());
		downloadedMap.persist(cr);

		addDownloadedMap(downloadedMap);
	}

	/**
	 * Counts the cached maps, whatever their status, for which isWikiEverIntended is true.
	 */
	public int getNumberOfWikisEverIntended()
	{
		synchronized(downloadedMapsLock)
		{
			if(downloadedMapsById == null)
			{
				loadDownloadedMaps();
			}

			int numWikis = 0;
			for(int i = 0, len = downloadedMapsById.size(); i < len; i++)
			{
				DownloadedMap map = downloadedMapsById.valueAt(i);
				if(map.isWikiEverIntended())
				{
					numWikis++;
				}
			}

			return numWikis;
		}
	}

	/**
	 * Not static as it depends on saved state on disk.<br>
	 * Not as "number of maps stored on disk", because we want a deterministic behavior for the map limit.
	 * @return the number of maps that were ever downloaded on this device (regardless of whether they are still on disk)
	 */
	private int getNumberOfMapsEverIntended()
	{
		synchronized(downloadedMapsLock)
		{
			if(downloadedMapsById == null)
			{
				loadDownloadedMaps();
			}

			// Counts every cached row, including NOT_INSTALLED ones kept by soft deletes; only
			// hardDeleteDownloadedMap lowers the count.
			return downloadedMapsById.size();
		}
	}

	/**
	 * @return the number of total free map downloads
	 */
	public int getTotalFreeMapDownloads()
	{
		// Combines the build's bundled free-map count with purchases and the EXTRA_DOWNLOADS user
		// property, and any of them can make the result UNLIMITED_DOWNLOADS. Otherwise it adds
		// them: 3 bundled plus an EXTRA_DOWNLOADS value of 2 gives 5, and a missing property adds
		// 0.
		int unlimitedFreeMaps = ElbedorBuildConfig.getNumFreeBundledMaps();
		if(unlimitedFreeMaps == UNLIMITED_DOWNLOADS)
		{
			return UNLIMITED_DOWNLOADS;
		}

		// see if we encountered a paywall -> depending on what the user bought
		AppFeatureManager appFeatureManager = AppFeatureManager.getInstance();
		if(appFeatureManager.hasUnlimitedMapDownloads())
		{
			return UNLIMITED_DOWNLOADS;
		}

		// without the user property, we assume no extra downloads
		HubUserProperty numExtraDownloads = UserPropertyManager.getInstance().get("EXTRA_DOWNLOADS");
		// The property value is narrowed from long to int; a stored -1 equals UNLIMITED_DOWNLOADS
		// and is handled below.
		int numMoreDownloads = numExtraDownloads != null ? (int)numExtraDownloads.getNumberValue(0L).longValue() : 0;
		if(numMoreDownloads == UNLIMITED_DOWNLOADS)
		{
			return UNLIMITED_DOWNLOADS;
		}
		else
		{
			return unlimitedFreeMaps + numMoreDownloads;
		}
	}

	public int getRemainingFreeMapDownloads()
	{
		int totalFreeDownloads = getTotalFreeMapDownloads();
		if(totalFreeDownloads == UNLIMITED_DOWNLOADS)
		{
			return UNLIMITED_DOWNLOADS;
		}
		else
		{
			// Subtracts the maps ever intended and never goes below zero; 5 free and 7 ever
			// intended gives 0.
			return Math.max(0, totalFreeDownloads - getNumberOfMapsEverIntended());
		}
	}

	private boolean isMapDownloadAllowed(int mapId)
	{
		// regardless of how many map downloads are left, if a map is already installed or pending, a user is always allowed to download it again to restart or resume the process
		DownloadedMap existingDownloadedMap = getDownloadedMap(mapId);
		// getNumberOfMapsEverIntended already counts existing entries, so downloading one again
		// does not need a free slot.
		if(existingDownloadedMap != null)
		{
			return true;
		}

		// if we know for sure that the user is out of free downloads, they are not allowed
		int remainingFreeMaps = getRemainingFreeMapDownloads();
		if(remainingFreeMaps != MapManager.UNLIMITED_DOWNLOADS && remainingFreeMaps <= 0)
		{
			return false;
		}

		// otherwise we assume a user is allowed to download the map
		return true;
	}

	// available map management

	public List<AvailableMap> searchForAvailableMaps(String query)
	{
		// Searches the offline index, filtered by the UI language tag, for up to 50 hits. It then
		// loads the matching available maps from the database and returns them in hit order. Hits
		// with no database row are dropped: hits 42, 7, 13 with no row for 7 return maps 42 and
		// 13, in that order.
		if(availableMapsIndex != null)
		{
			SearchQuery searchQuery = new SearchQuery(query).addTagFilter(DeviceHelper.getCurrentLanguage().getUiLang()).setPagination(0, 50).setMaxHitsToRetrieve(50);
			SearchResult<AvailableMapIdIndexable> result = availableMapsIndex.search(searchQuery);
			if(result != null && result.hits != null)
			{
				int numHits = result.hits.size();
				List<Integer> mapIds = new ArrayList<>(numHits);
				SparseIntArray hitPositionsByMapId = new SparseIntArray(numHits);
				int position = 0;
				for(Hit<AvailableMapIdIndexable> hit : result.hits)
				{
					int mapId = hit.userData.getMapId();
					mapIds.add(mapId);
					hitPositionsByMapId.put(mapId, position);
					position++;
				}

				// keep the order of the search hits
				AvailableMap[] orderedMaps = new AvailableMap[numHits];
				for(AvailableMap map : getAvailableMaps(mapIds))
				{
					// The database returns rows in its own order, so each map is placed back at
					// its hit position; -1 marks ids that are not among the hits. If an id appears
					// in several hits, only its last position is kept.
					int hitPosition = hitPositionsByMapId.get(map.getMapId(), -1);
					if(hitPosition != -1)
					{
						orderedMaps[hitPosition] = map;
					}
				}

				List<AvailableMap> foundMaps = new ArrayList<>(numHits);
				for(int i = 0; i < numHits; i++)
				{
					AvailableMap map = orderedMaps[i];
					if(map != null)
					{
						foundMaps.add(map);
					}
				}

				return foundMaps;
			}
		}

		return new ArrayList<>();
	}

	/**
	 * The Persistable cache is checked before the database. An SQLiteException is reported to
	 * tracking and yields null, like a missing row.
	 */
	public AvailableMap getAvailableMap(int mapId)
	{
		// lookup persistable cache
		AvailableMap map = (AvailableMap)Persistable.getFromCache(AvailableMapsContract.AvailableMaps.getContentUri(), mapId);
		if(map != null)
			return map;

		// query database
		try(Cursor c = cr.query(AvailableMapsContract.AvailableMaps.buildUri(mapId), AvailableMapsContract.AvailableMaps.Projection.projection, null, null, AvailableMapsContract.AvailableMaps.getDefaultSortOrder()))
		{
			if(c != null && c.moveToFirst())
				return new AvailableMap(c);
		}
		catch(SQLiteException e)
		{
			TrackingManager.getInstance().logException(e);
		}

		// tried everything, there is none
		return null;
	}

	/**
	 * Only checks that a row exists for the id; the cursor's contents are not read.
	 */
	private boolean isMapAvailable(int mapId)
	{
		boolean avail = false;

		try(Cursor cursor = cr.query(AvailableMapsContract.AvailableMaps.buildUri(mapId), new String[]{ "MAPS.MAP_ID" }, null, null, null))
		{
			if(cursor != null && cursor.getCount() > 0)
			{
				avail = true;
			}
		}

		return avail;
	}

	public Collection<AvailableMap> getAvailableMaps(Collection<Integer> mapIds)
	{
		return getAvailableMaps(mapIds, null);
	}

	private Collection<AvailableMap> getAvailableMaps(Collection<Integer> mapIds, Filter<AvailableMap> filter)
	{
		// Ids are joined with commas into an IN clause. Each row's first column is used as the map
		// id to look up a cached instance, and a new AvailableMap is built from the row only when
		// none is cached. The filter, where null accepts all, is applied after that.
		try(Cursor c = cr.query(AvailableMapsContract.AvailableMaps.getContentUri(), AvailableMapsContract.AvailableMaps.Projection.projection, "MAPS.MAP_ID in (" + StringHelper.implode(mapIds, ",") + ")", null, null))
		{
			if(c == null)
				return new ArrayList<>();

			List<AvailableMap> availableMaps = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				long mapId = c.getLong(0);

				AvailableMap availableMap = (AvailableMap)Persistable.getFromCache(AvailableMapsContract.AvailableMaps.getContentUri(), mapId);
				if(availableMap == null)
				{
					availableMap = new AvailableMap(c);
				}
				if(filter == null || filter.accept(availableMap))
				{
					availableMaps.add(availableMap);
				}
			}

			return availableMaps;
		}
	}

	public AvailableMap getAvailableMapClosestTo(final Filter<AvailableMap> filter, final BoundingBox bb)
	{
		// The database bounding-box query narrows the candidates cheaply. map.intersects and the
		// caller's filter then refine them, and the map whose starting location is nearest the box
		// centre wins, or null if none is left.
		Collection<Integer> mapIdsIntersectingBoundingBox = getMapIdsIntersectingBox(bb);
		Collection<AvailableMap> availableMaps = getAvailableMaps(mapIdsIntersectingBoundingBox, new Filter<AvailableMap>()
		{
			@Override
			public boolean accept(AvailableMap map)
			{
				if(map.intersects(bb))
				{
					if(filter != null)
					{
						if(filter.accept(map))
						{
							return true;
						}
					}
					else
					{
						return true;
					}
				}
				return false;
			}
		});
		GeoPoint center = bb.getCenter();
		double minDistance = Double.MAX_VALUE;
		AvailableMap closestMap = null;
		for(AvailableMap map : availableMaps)
		{
			if(map == null)
				continue;

			double distance = center.distanceToMeters(map.getStartingLocation());
			if(distance < minDistance)
			{
				minDistance = distance;
				closestMap = map;
			}
		}

		return closestMap;
	}

	public Collection<Country> getCountriesForAvailableMap(int mapId)
	{
		try(Cursor c = cr.query(AvailableMapsContract.AvailableMaps.buildCountriesUri(mapId), AvailableMapsContract.Countries.Projection.projection, null, null, AvailableMapsContract.Countries.getDefaultSortOrder()))
		{
			// A null cursor yields an empty list. The other lookup methods below follow the same
			// pattern and return rows in each contract's default sort order.
			if(c == null)
				return new ArrayList<>();

			List<Country> countries = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				countries.add(new Country(c));
			}

			return countries;
		}
	}

	public Collection<State> getStatesForAvailableMap(int mapId)
	{
		try(Cursor c = cr.query(AvailableMapsContract.AvailableMaps.buildStatesUri(mapId), AvailableMapsContract.States.Projection.projection, null, null, AvailableMapsContract.States.getDefaultSortOrder()))
		{
			if(c == null)
				return new ArrayList<>();

			List<State> states = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				states.add(new State(c));
			}

			return states;
		}
	}

	public Collection<Category> getCategoriesForAvailableMap(int mapId)
	{
		try(Cursor c = cr.query(AvailableMapsContract.AvailableMaps.buildCategoriesUri(mapId), AvailableMapsContract.Categories.Projection.projection, null, null, AvailableMapsContract.Categories.getDefaultSortOrder()))
		{
			if(c == null)
				return new ArrayList<>();

			List<Category> categories = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				categories.add(new Category(c));
			}

			return categories;
		}
	}

	// continent management

	public Collection<Continent> getContinents()
	{
		try(Cursor c = cr.query(AvailableMapsContract.Continents.getContentUri(), AvailableMapsContract.Continents.Projection.projection, null, null, AvailableMapsContract.Continents.getDefaultSortOrder()))
		{
			if(c == null)
				return new ArrayList<>();

			List<Continent> continents = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				continents.add(new Continent(c));
			}

			return continents;
		}
	}

	public Collection<Country> getCountriesForContinent(int continentId)
	{
		try(Cursor c = cr.query(AvailableMapsContract.Continents.buildCountriesUri(continentId), AvailableMapsContract.Countries.Projection.projection, null, null, AvailableMapsContract.Countries.getDefaultSortOrder()))
		{
			if(c == null)
				return new ArrayList<>();

			List<Country> countries = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				countries.add(new Country(c));
			}

			return countries;
		}
	}

	// country/state management

	public Collection<State> getStatesForCountry(int countryId)
	{
		try(Cursor c = cr.query(AvailableMapsContract.Countries.buildStatesUri(countryId), AvailableMapsContract.States.Projection.projection, null, null, AvailableMapsContract.States.getDefaultSortOrder()))
		{
			if(c == null)
				return new ArrayList<>();

			List<State> states = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				states.add(new State(c));
			}

			return states;
		}
	}

	public Collection<Category> getCategoriesForCountry(int countryId)
	{
		try(Cursor c = cr.query(AvailableMapsContract.Countries.buildCategoriesUri(countryId), AvailableMapsContract.Categories.Projection.projection, null, null, AvailableMapsContract.Categories.getDefaultSortOrder()))
		{
			if(c == null)
				return new ArrayList<>();

			List<Category> categories = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				categories.add(new Category(c));
			}

			return categories;
		}
	}

	public Collection<Category> getCategoriesForState(int stateId)
	{
		try(Cursor c = cr.query(AvailableMapsContract.States.buildCategoriesUri(stateId), AvailableMapsContract.Categories.Projection.projection, null, null, AvailableMapsContract.Categories.getDefaultSortOrder()))
		{
			if(c == null)
				return new ArrayList<>();

			List<Category> categories = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				categories.add(new Category(c));
			}

			return categories;
		}
	}

	public Shape getShapeForMapId(int mapId)
	{
		try(Cursor c = cr.query(AvailableMapsContract.Shapes.buildUri(mapId), AvailableMapsContract.Shapes.Projection.projection, null, null, null))
		{
			// Returns the first row's shape, or null when the map has no shape row.
			if(c != null && c.moveToFirst())
				return new Shape(c);
		}

		return null;
	}

	/**
	 * Receives the substitution result on the main thread from onPostExecute: each removed map is
	 * mapped to the available map suggested to replace it.
	 */
	public interface SubstituteMapsProcessor
	{
		void onSubstituteMaps(HashMap<DownloadedMap, AvailableMap> substitutions);
	}

	/**
	 * Finds replacements for maps marked NOT_RENDERABLE_REMOVED, using the relation of which maps
	 * cover which. It checks isCancelled throughout and returns null once cancelled, and
	 * onPostExecute then skips the callback.
	 */
	private class MapSubstitutionAsyncTask extends AsyncTask<Void, Void, HashMap<DownloadedMap, AvailableMap>>
	{
		private final Collection<DownloadedMap> notRenderableRemovedDownloadedMaps;
		private final Collection<DownloadedMap> renderableDownloadedMaps;
		private final SubstituteMapsProcessor substituteMapsProcessor;

		private MapSubstitutionAsyncTask(Collection<DownloadedMap> notRenderableRemovedDownloadedMaps,
										 Collection<DownloadedMap> renderableDownloadedMaps,
										 SubstituteMapsProcessor substituteMapsProcessor)
		{
			this.notRenderableRemovedDownloadedMaps = notRenderableRemovedDownloadedMaps;
			this.renderableDownloadedMaps = renderableDownloadedMaps;
			this.substituteMapsProcessor = substituteMapsProcessor;
		}

		/**
		 * Steps: index which maps cover which; choose one substitute per removed map; drop
		 * substitutes covered by another substitute or by a renderable map; then assign each
		 * removed map either itself or the first covering substitute. Example: removed map 5 is no
		 * longer available and is covered by 10 and 20, and 20 is also covered by 10. Visiting 10
		 * then 20, 20 replaces 10 as the candidate, survives pruning because 10 is not a
		 * substitute, and 5 maps to 20.
		 */
		@Override
		protected HashMap<DownloadedMap, AvailableMap> doInBackground(Void... params)
		{
			HashSet<Integer> mapIdsOfRenderableMaps = new HashSet<>();
			HashMap<DownloadedMap, AvailableMap> result = new HashMap<>();
			HashSet<Integer> mapIdsOfSubstitutes = new HashSet<>();

			// prepare covers by map id map
			HashMap<Integer, HashSet<Integer>> mapIdsOfCoveringMapsByMapId = new HashMap<>();
			// Builds a map from each covered id to the set of ids that cover it, from every cover
			// row.
			for(MapCoversMap coveredByMap : getAllMapCovers())
			{
				if(isCancelled())
					return null;

				HashSet<Integer> mapIdsOfCoveringMaps = mapIdsOfCoveringMapsByMapId.get(coveredByMap.getCoveredMapId());
				if(mapIdsOfCoveringMaps == null)
				{
					mapIdsOfCoveringMaps = new HashSet<>();
					mapIdsOfCoveringMaps.add(coveredByMap.getCoveringMapId());
					mapIdsOfCoveringMapsByMapId.put(coveredByMap.getCoveredMapId(), mapIdsOfCoveringMaps);
				}
				else
				{
					mapIdsOfCoveringMaps.add(coveredByMap.getCoveringMapId());
				}
			}

			// prepare map ids of renderable maps
			for(DownloadedMap map : renderableDownloadedMaps)
			{
				if(isCancelled())
					return null;

				mapIdsOfRenderableMaps.add(map.getMapId());
			}

			for(DownloadedMap map : notRenderableRemovedDownloadedMaps)
			{
				if(isCancelled())
					return null;

				int mapIdToSubstitute = map.getMapId();
				// A removed map that is still available is its own substitute, for example one
				// removed only because of an older bucket.
				if(isMapAvailable(mapIdToSubstitute))
				{
					// map is still available -> it substitutes itself
					mapIdsOfSubstitutes.add(mapIdToSubstitute);
				}
				else
				{
					// map isn't available -> find substitutes (which might cover multiple missing maps)
					HashSet<Integer> mapIdsOfCoveringMaps = mapIdsOfCoveringMapsByMapId.get(mapIdToSubstitute);
					if(mapIdsOfCoveringMaps != null)
					{
						Iterator<Integer> iterator = mapIdsOfCoveringMaps.iterator();
						Integer mapIdOfSubstituteCandidate = null;
						if(iterator.hasNext())
						{
							if(isCancelled())
								return null;

							// Starts from the first covering map and switches to a later candidate
							// whenever the current candidate covers it, which moves toward more
							// specific maps. The result depends on the set's iteration order.
							mapIdOfSubstituteCandidate = iterator.next();
							while(iterator.hasNext())
							{
								if(isCancelled())
									return null;

								Integer candidateToCheck = iterator.next();

								// prefer a candidate that is covered by the current candidate
								HashSet<Integer> mapIdsCoveringCandidates = mapIdsOfCoveringMapsByMapId.get(candidateToCheck);
								if(mapIdsCoveringCandidates != null)
								{
									if(mapIdsCoveringCandidates.contains(mapIdOfSubstituteCandidate))
									{
										mapIdOfSubstituteCandidate = candidateToCheck;
									}
								}
							}
						}
						if(mapIdOfSubstituteCandidate != null)
						{
							// No substitute is added when the chosen candidate is already
							// renderable.
							if(!mapIdsOfRenderableMaps.contains(mapIdOfSubstituteCandidate))
							{
								mapIdsOfSubstitutes.add(mapIdOfSubstituteCandidate);
							}
						}
					}
				}
			}

			// remove all substitutes that are covered by another substitute or by a renderable map
			HashSet<Integer> renderableMapIds = new HashSet<>(mapIdsOfSubstitutes);
			// renderableMapIds here is a copy of the substitutes that gets pruned: a substitute is
			// dropped when any of its covering maps is still in that copy or is renderable.
			// Because removals happen during iteration, the outcome can depend on the order in
			// which substitutes are visited.
			Iterator<Integer> iterator = mapIdsOfSubstitutes.iterator();
			while(iterator.hasNext())
			{
				if(isCancelled())
					return null;

				Integer mapIdToCheck = iterator.next();

				HashSet<Integer> mapIdsOfCoveringMaps = mapIdsOfCoveringMapsByMapId.get(mapIdToCheck);
				if(mapIdsOfCoveringMaps != null)
				{
					Iterator<Integer> coverIdIterator = mapIdsOfCoveringMaps.iterator();
					while(coverIdIterator.hasNext())
					{
						if(isCancelled())
							return null;

						Integer mapIdOfCoveringMap = coverIdIterator.next();
						if(renderableMapIds.contains(mapIdOfCoveringMap) || mapIdsOfRenderableMaps.contains(mapIdOfCoveringMap))
						{
							renderableMapIds.remove(mapIdToCheck);
							break;
						}
					}
				}
			}

			// map each removed map to its substitute
			for(DownloadedMap map : notRenderableRemovedDownloadedMaps)
			{
				if(isCancelled())
					return null;

				int mapId = map.getMapId();
				// Removed maps that are renderable again get no entry. A surviving self-substitute
				// maps to its own available map. Otherwise the first covering map that is a
				// surviving substitute is used, and the search stops with no entry as soon as a
				// renderable cover is met.
				if(!mapIdsOfRenderableMaps.contains(mapId))
				{
					if(renderableMapIds.contains(mapId))
					{
						result.put(map, getAvailableMap(mapId));
					}
					else
					{
						// find first map that covers this map and is a substitute
						HashSet<Integer> mapIdsOfCoveringMaps = mapIdsOfCoveringMapsByMapId.get(mapId);
						if(mapIdsOfCoveringMaps != null)
						{
							coverIdIterator:
							for(Integer mapIdOfCoveringMap : mapIdsOfCoveringMaps)
							{
								if(isCancelled())
									return null;

								// a renderable map already covers this one
								if(mapIdsOfRenderableMaps.contains(mapIdOfCoveringMap))
								{
									break coverIdIterator;
								}
								if(renderableMapIds.contains(mapIdOfCoveringMap))
								{
									result.put(map, getAvailableMap(mapIdOfCoveringMap));
									break coverIdIterator;
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(HashMap<DownloadedMap, AvailableMap> result)
		{
			// A cancelled task neither calls the processor nor clears lastMapSubstitutionTask;
			// processMapsSubstitutions has already replaced that field when it cancelled the task.
			if(isCancelled())
				return;

			// process map substitutions
			substituteMapsProcessor.onSubstituteMaps(result);

			synchronized(mapSubstitutionLock)
			{
				lastMapSubstitutionTask = null;
			}
		}
	}

	/**
	 * Cancels any running substitution, then starts a new one and returns true when removed maps
	 * exist; otherwise it starts nothing and returns false. Both collections are snapshots taken
	 * now, under mapSubstitutionLock.
	 */
	public boolean processMapsSubstitutions(SubstituteMapsProcessor substituteMapsProcessor)
	{
		synchronized(mapSubstitutionLock)
		{
			if(lastMapSubstitutionTask != null)
			{
				lastMapSubstitutionTask.cancel(true);
				lastMapSubstitutionTask = null;
			}

			Collection<DownloadedMap> notRenderableRemovedDownloadedMaps = getNotRenderableRemovedDownloadedMaps();
			if(!notRenderableRemovedDownloadedMaps.isEmpty())
			{
				Collection<DownloadedMap> renderableDownloadedMaps = getRenderableDownloadedMaps();
				lastMapSubstitutionTask = new MapSubstitutionAsyncTask(notRenderableRemovedDownloadedMaps, renderableDownloadedMaps, substituteMapsProcessor);
				// Runs on mapExecutorService, so it waits behind other map work on the single
				// worker thread.
				lastMapSubstitutionTask.executeOnExecutor(mapExecutorService);
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	// map cover management

	private Collection<MapCoversMap> getAllMapCovers()
	{
		// Reads the whole map-covers table; each substitution run calls this once.
		try(Cursor c = cr.query(AvailableMapsContract.MapCoversMap.getContentUri(), AvailableMapsContract.MapCoversMap.Projection.projection, null, null, null))
		{
			if(c == null)
				return new ArrayList<>();

			List<MapCoversMap> mapCovers = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				mapCovers.add(new MapCoversMap(c));
			}

			return mapCovers;
		}
	}

	private Collection<AvailableMap> getCoversForMapId(int coveredMapId)
	{
		// Returns the maps that cover the given map, reusing instances from the Persistable cache
		// when it has them.
		try(Cursor c = cr.query(AvailableMapsContract.MapCoversMap.buildUriForCoveredMapId(coveredMapId), AvailableMapsContract.AvailableMaps.Projection.projection, null, null, null))
		{
			if(c == null)
				return new ArrayList<>();

			List<AvailableMap> coveringMaps = new ArrayList<>(c.getCount());
			while(c.moveToNext())
			{
				long mapId = c.getLong(0);

				AvailableMap availableMap = (AvailableMap)Persistable.getFromCache(AvailableMapsContract.AvailableMaps.getContentUri(), mapId);
				if(availableMap == null)
				{
					availableMap = new AvailableMap(c);
				}

				coveringMaps.add(availableMap);
			}

			return coveringMaps;
		}
	}

	// map nearby

	private Collection<Integer> getMapIdsIntersectingBox(BoundingBox bb)
	{
		// Rejects boxes whose min exceeds their max. This also rejects NaN bounds, since every
		// comparison with NaN is false.
		if(!(bb.getMinLat() <= bb.getMaxLat()) || !(bb.getMinLng() <= bb.getMaxLng()))
			throw new IllegalArgumentException("min is not a true min or max is not a true max!");

		ArrayList<Integer> mapIdsFound = new ArrayList<>();

		// Overlap test: a stored box intersects the query unless it lies wholly beyond one of the
		// query's edges. With query latitudes 10..20 and a stored box at 15..25, both 15 > 20 and
		// 25 < 10 are false, so the box matches if the longitudes also overlap. An SQLiteException
		// is reported and yields the ids collected so far.
		try(Cursor c = cr.query(
							AvailableMapsContract.BoundingBoxes.getContentUri(),
							new String[]{"BOUNDING_BOXES.MAP_ID"},
							"NOT (BOUNDING_BOXES.MIN_LAT>? OR BOUNDING_BOXES.MIN_LNG>? OR BOUNDING_BOXES.MAX_LAT<? OR BOUNDING_BOXES.MAX_LNG<?)",
							new String[]{"" + bb.getMaxLat(), "" + bb.getMaxLng(), "" + bb.getMinLat(), "" + bb.getMinLng()}, null))
		{
			if(c != null)
			{
				mapIdsFound.ensureCapacity(c.getCount());

				while(c.moveToNext())
				{
					mapIdsFound.add(c.getInt(0));
				}
			}
		}
		catch(SQLiteException e)
		{
			TrackingManager.getInstance().logException(e);
		}

		return mapIdsFound;
	}

	public Collection<Integer> getMapIdsIntersectingBox(GeoPoint posB, GeoPoint posA)
	{
		// The BoundingBox is built from the two points; the private overload throws
		// IllegalArgumentException if its min exceeds its max.
		BoundingBox bb = new BoundingBox(posB, posA);

		return getMapIdsIntersectingBox(bb);
	}

	private Collection<Integer> getMapIdsInsideBox(BoundingBox bb)
	{
		if(!(bb.getMinLat() <= bb.getMaxLat()) || !(bb.getMinLng() <= bb.getMaxLng()))
			throw new IllegalArgumentException("min is not a true min or max is not a true max!");

		ArrayList<Integer> mapIdsFound = new ArrayList<>();

		// Containment test with strict bounds: only stored boxes that lie fully inside the query
		// without touching its edges match. A box whose minimum latitude equals the query's is
		// excluded.
		try(Cursor c = cr.query(
							AvailableMapsContract.BoundingBoxes.getContentUri(),
							new String[]{"BOUNDING_BOXES.MAP_ID"},
							"BOUNDING_BOXES.MIN_LAT>? AND BOUNDING_BOXES.MIN_LNG>? AND BOUNDING_BOXES.MAX_LAT<? AND BOUNDING_BOXES.MAX_LNG<?",
							new String[]{"" + bb.getMinLat(), "" + bb.getMinLng(), "" + bb.getMaxLat(), "" + bb.getMaxLng()}, null))
		{
			if(c == null)
				return new ArrayList<>();

			mapIdsFound.ensureCapacity(c.getCount());

			while(c.moveToNext())
			{
				mapIdsFound.add(c.getInt(0));
			}

			return mapIdsFound;
		}
		catch(SQLiteException e)
		{
			TrackingManager.getInstance().logException(e);
		}

		return mapIdsFound;
	}

	public Collection<Integer> getMapIdsInsideBox(GeoPoint posB, GeoPoint posA)
	{
		BoundingBox bb = new BoundingBox(posB, posA);

		return getMapIdsInsideBox(bb);
	}

	/**
	 * Keeps maps whose shape intersects the box, or that have no shape. The HashSet removes
	 * duplicates and drops the input order.
	 */
	private static Collection<AvailableMap> filterAvailableMaps(Collection<AvailableMap> availableMaps, BoundingBox bb)
	{
		// reduce Available maps to those cutting the boundingbox on device
		Collection<AvailableMap> mapsCutMapBounds = new HashSet<>();

		for(AvailableMap map : availableMaps)
		{
			MultiPolygon mapShape = map.getShape().getMultiPolygon();
			// MapShape can be null, such maps are kept
			if(mapShape == null || mapShape.intersectsBox(bb.getMinLat(), bb.getMinLng(), bb.getMaxLat(), bb.getMaxLng()))
			{
				mapsCutMapBounds.add(map);
			}
		}

		return mapsCutMapBounds;
	}

	/**
	 * Sort maps using their coincidence ratios and their ids
	 */
	private static List<AvailableMap> sortAvailableMaps(Collection<AvailableMap> availableMaps, final BoundingBox bb)
	{
		// make a list out of the set
		List<AvailableMap> sortedAvailableMaps = new ArrayList<>(availableMaps);

		// sort them based on coincidenceRation and mapId as tie breaker
		final Map<AvailableMap, Double> allAvailableMapsAreas = new HashMap<>();

		Comparator<AvailableMap> comparator = new Comparator<AvailableMap>()
		{
			@Override
			public int compare(AvailableMap lhs, AvailableMap rhs)
			{
				Double lhsArea = allAvailableMapsAreas.get(lhs);
				double lhsAreaVal = lhsArea != null ? lhsArea.doubleValue() : 0.0;
				Double rhsArea = allAvailableMapsAreas.get(rhs);
				double rhsAreaVal = rhsArea != null ? rhsArea.doubleValue() : 0.0;
				// Sorts by ascending coincidence ratio, with a missing ratio counted as 0.0 and
				// ties broken by ascending map id. With ratio 0.2 for both map 9 and map 4, map 4
				// comes first.
				return Double.compare(lhsAreaVal, rhsAreaVal) == 0 ? Integer.compare(lhs.getMapId(), rhs.getMapId()) : Double.compare(lhsAreaVal, rhsAreaVal);
			}
		};

		// Ratios are computed once per map before sorting, so the comparator does not call
		// getCoincidenceRatio again and again.
		for(AvailableMap map : availableMaps)
		{
			allAvailableMapsAreas.put(map, map.getCoincidenceRatio(bb));
		}
		Collections.sort(sortedAvailableMaps, comparator);

		return sortedAvailableMaps;
	}

	/**
	 * First the candidate ids from the database bounding boxes, then their available maps, then
	 * the shape-based filter.
	 */
	private Collection<AvailableMap> getNearbyAvailableMaps(BoundingBox bb)
	{
		// get Map ids that cover part of the sqRect
		Collection<Integer> mapIdsFound = getMapIdsIntersectingBox(bb);

		// make sure we have a list of available maps
		Collection<AvailableMap> allAvailableMaps = getAvailableMaps(mapIdsFound);

		// filter out those not intersecting the box
		return filterAvailableMaps(allAvailableMaps, bb);
	}

	public List<AvailableMap> getSortedNearbyAvailableMaps(BoundingBox bb)
	{
		Collection<AvailableMap> available = getNearbyAvailableMaps(bb);
		return sortAvailableMaps(available, bb);
	}

	/**
	 * Suggests the available maps in the box. Installed (displayable) maps are always suggested;
	 * others only when none of their covering maps is renderable, so areas a larger downloaded map
	 * already shows are not suggested again.
	 */
	private Collection<AvailableMap> getNearbyAvailableMapSuggestions(BoundingBox bb)
	{
		// load maps from database
		Collection<DownloadedMap> installedMaps = getUIDisplayableDownloadedMaps();
		Collection<DownloadedMap> renderableMaps = getRenderableDownloadedMaps();

		// get Map ids that cover part of the sqRect
		Collection<Integer> availableMapIdsFound = getMapIdsIntersectingBox(bb);

		// keep those that are installed, drop those replaced by a renderable cover
		List<Integer> suggestedMapIds = new ArrayList<>();
		Set<Integer> installedMapIds = new HashSet<>(installedMaps.size());
		Set<Integer> renderableMapIds = new HashSet<>(renderableMaps.size());
		for(DownloadedMap map : installedMaps)
		{
			installedMapIds.add(map.getMapId());
		}

		for(DownloadedMap map : renderableMaps)
		{
			renderableMapIds.add(map.getMapId());
		}

		for(int availableMapId : availableMapIdsFound)
		{
			// check whether we have this map installed
			if(installedMapIds.contains(availableMapId))
			{
				suggestedMapIds.add(availableMapId);
				continue;
			}

			// check whether one of those that cover this map is renderable
			boolean hasCover = false;
			// Runs one covers query per candidate id, so every id in the box costs a database
			// round trip.
			for(AvailableMap map : getCoversForMapId(availableMapId))
			{
				if(renderableMapIds.contains(map.getMapId()))
				{
					hasCover = true;
					break;
				}
			}

			if(!hasCover)
			{
				suggestedMapIds.add(availableMapId);
			}
		}

		// make sure we have a list of available maps
		Collection<AvailableMap> suggestedMaps = getAvailableMaps(suggestedMapIds);

		// filter out those not intersecting the box
		return filterAvailableMaps(suggestedMaps, bb);
	}

	public List<AvailableMap> getSortedNearbyAvailableMapSuggestions(BoundingBox bb)
	{
		Collection<AvailableMap> available = getNearbyAvailableMapSuggestions(bb);
		return sortAvailableMaps(available, bb);
	}

	// move map

	void startMapMove(DownloadedMap map)
	{
		// The move target is always the current mapsRootDir; the service performs the actual move.
		serviceMoveMap(map.getMapId(), mapsRootDir);
	}

	// map download

	public static String getMapDownloadActionType(boolean mapRequested, boolean articlesRequested, String mapDiscoverChannel)
	{
		// Derives the tracking action type from the discover channel and from what was requested.
		// Checks run in this order: null channel, wiki_on_demand prefix,
		// retry/update/wiki_download suffixes, guide prefixes, then the default. A channel ending
		// in "update" with only the map requested gives map_redownload.
		if(mapDiscoverChannel == null)
		{
			return "new_download";
		}

		if(mapDiscoverChannel.startsWith("wiki_on_demand"))
		{
			return "articles_download";
		}
		else if(mapDiscoverChannel.endsWith("retry") || mapDiscoverChannel.endsWith("update") || mapDiscoverChannel.endsWith("wiki_download"))
		{
			if(mapRequested)
				if(articlesRequested)
					return "all_redownload";
				else
					return "map_redownload";
			else
				if(articlesRequested)
					return "articles_download";
				else
					return "no_download";
		}
		else if(mapDiscoverChannel.startsWith("guide_tutorial") || mapDiscoverChannel.startsWith("guide_wiki_nag"))
		{
			// For guide channels, only an articles-only request counts as an articles download.
			if(articlesRequested && !mapRequested)
				return "articles_download";
			else
				return "new_download";
		}

		return "new_download";
	}

	/**
	 * Adds the map and wiki sizes for the requested parts and compares the total with the free
	 * space under mapsRootDir. If the filesystem cannot be queried, the free space is taken as 0,
	 * so only a request that needs 0 bytes passes.
	 */
	private boolean checkAvailableSpace(AvailableMap availableMap, boolean mapRequested, boolean articlesRequested)
	{
		long spaceNeeded = 0;
		final AvailableMap.AvailableMapSizeHelper sizeHelper = availableMap.getSizeHelper();
		if(mapRequested)
		{
			spaceNeeded += sizeHelper.getMapSizeByte();
		}

		if(articlesRequested)
		{
			spaceNeeded += sizeHelper.getWikiSizeByte();
		}

		long spaceAvailable = 0;
		try
		{
			spaceAvailable = FileHelper.getFilesystemAvailableBytes(mapsRootDir);
		}
		catch (IllegalArgumentException e)
		{
			Logger.e("DeviceHelper.checkIfAvailableMemorySizeIsTooSmall", "Cannot stat " + mapsRootDir, e);
		}

		return (spaceAvailable >= spaceNeeded);
	}

	public interface StartMapDownloadListener
	{
		void onMapDownloadStarted(AvailableMap map, boolean mapRequested, boolean articlesRequested);
	}

	/**
	 * These overloads request the map by default and take the wiki choice from the
	 * download-wiki-with-map preference. The size and paywall checks stay on unless the caller
	 * skips them.
	 */
	public boolean startMapDownload(Context ctx, int mapId, String mapDiscoverChannel, StartMapDownloadListener listener)
	{
		return startMapDownload(ctx, mapId, true, PreferenceHelper.getInstance(ctx).isDownloadWikiAlongWithMapEnabled(), mapDiscoverChannel, listener);
	}

	public boolean startMapDownload(Context ctx, int mapId, String mapDiscoverChannel, boolean skipSizeCheck, boolean skipPaywallChecks, StartMapDownloadListener listener)
	{
		return startMapDownload(ctx, mapId, true, PreferenceHelper.getInstance(ctx).isDownloadWikiAlongWithMapEnabled(), mapDiscoverChannel, skipSizeCheck, skipPaywallChecks, listener);
	}

	public boolean startMapDownload(Context ctx, int mapId, boolean mapRequested, boolean articlesRequested, String mapDiscoverChannel, StartMapDownloadListener listener)
	{
		return startMapDownload(ctx, mapId, mapRequested, articlesRequested, mapDiscoverChannel, false, false, listener);
	}

	// skipSizeCheck suppresses the map-only choice dialog for large downloads
	public boolean startMapDownload(final Context ctx, final int mapId, final boolean mapRequested, final boolean articlesRequested, String mapDiscoverChannel, boolean skipSizeCheck, boolean skipPaywallChecks, final StartMapDownloadListener listener)
	{
		// Runs its checks in this order: connectivity, paywall, available-map lookup, free space,
		// then the large-download choice. Each failed check shows a dialog, tags
		// Map_download_init_failed with its reason and returns false. Otherwise it returns true,
		// even when the download waits on the user's choice in a dialog.
		Logger.v("MapManager.startMapDownload", "mapId=" + mapId + ", loadMap=" + mapRequested + ", loadWiki=" + articlesRequested + ", skipSizeCheck=" + skipSizeCheck + ", discoverChannel=" + mapDiscoverChannel);

		// paywall handling
		String mapIntentReason;
		// The paywall status records why a download is or is not permitted: checks disabled,
		// unlimited downloads, an existing entry, no free maps left, or consuming a free map,
		// tested in that order.
		int numMapsRemaining = getRemainingFreeMapDownloads();
		if(skipPaywallChecks)
		{
			mapIntentReason = "paywall_check_disabled";
		}
		else if(numMapsRemaining == MapManager.UNLIMITED_DOWNLOADS)
		{
			mapIntentReason = "no_paywall";
		}
		else if(getDownloadedMap(mapId) != null)
		{
			mapIntentReason = "existing_map";
		}
		else if(numMapsRemaining == 0)
		{
			mapIntentReason = "at_limit";
		}
		else
		{
			mapIntentReason = "consume";
		}

		// build tracking params
		final Map<String, Object> trackingParams = new HashMap<>();
		trackingParams.put("action_type", getMapDownloadActionType(mapRequested, articlesRequested, mapDiscoverChannel));
		trackingParams.put("paywall_status", mapIntentReason);
		trackingParams.put("num_free_maps_total", getTotalFreeMapDownloads());
		trackingParams.put("num_free_maps_remaining", numMapsRemaining);
		trackingParams.put("map_id", mapId);
		trackingParams.put("map_discover_channel", mapDiscoverChannel);
		trackingParams.put("with_articles", articlesRequested ? "YES" : "NO");

		// device sanity checks
		if(!DeviceHelper.isOnline(ctx))
		{
			new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.error_no_connection_title)).setMessage(ctx.getString(R.string.error_no_connection_message)).setPositiveButton(android.R.string.ok, null).create().show();
			TrackingManager.getInstance().tagEvent("Map_download_init_failed", trackingParams, "reason", "offline");

			return false;
		}
		// The paywall dialog offers the unlimited-downloads product through IAPActivity; it does
		// not start the download itself.
		if(!skipPaywallChecks && !isMapDownloadAllowed(mapId))
		{
			new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.map_paywall_title)).setMessage(ctx.getString(R.string.map_paywall_message)).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.map_paywall_upgrade_now, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ElbedorProduct product = AppFeatureManager.getInstance().getProductForUnlimitedMapDownloads();
					Intent intent = IAPActivity.getIntentForProduct(ctx, product, "map_download_paywall", null);
					ctx.startActivity(intent);
				}
			}).create().show();
			TrackingManager.getInstance().tagEvent("Map_download_init_failed", trackingParams, "reason", "out_of_free_maps");

			return false;
		}
		final AvailableMap map = getAvailableMap(mapId);
		if(map != null)
		{
			AvailableMap.AvailableMapSizeHelper sizeHelper = map.getSizeHelper();
			// Sizes are tracked in mebibytes as strings; 52,428,800 bytes gives "50.0".
			trackingParams.put("map_size", String.valueOf(((double)sizeHelper.getMapSizeByte() / 1024d / 1024d)));
			if(articlesRequested)
			{
				trackingParams.put("articles_size", String.valueOf(((double)sizeHelper.getWikiSizeByte() / 1024d / 1024d)));
			}

			if(!checkAvailableSpace(map, mapRequested, articlesRequested))
			{
				new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.error_not_enough_space_title)).setMessage(ctx.getString(R.string.error_not_enough_space_message)).setPositiveButton(android.R.string.ok, null).create().show();
				TrackingManager.getInstance().tagEvent("Map_download_init_failed", trackingParams, "reason", "out_of_space");

				return false;
			}
			else if(!skipSizeCheck && mapRequested && articlesRequested && (sizeHelper.getTotalSizeByte() > 150L * 1024L * 1024L))
			{
				// Combined downloads over 150 MiB (157,286,400 bytes) for map plus wiki ask the
				// user to choose between the map with articles and the map only; skipSizeCheck
				// skips this question.
				String mapName = map.getNameLocalized();
				long mapSizeByte = map.getDownloadSizeLocalized();
				long mapWithWikiSizeByte = mapSizeByte + map.getWikiDownloadSizeLocalized();
				CharSequence[] items = new CharSequence[2];
				items[0] = ctx.getString(R.string.search_download_with_articles, StringHelper.formatFileSize(mapWithWikiSizeByte));
				items[1] = ctx.getString(R.string.search_download_map_only, StringHelper.formatFileSize(mapSizeByte));
				AlertDialog d = new AlertDialog.Builder(ctx).setTitle(ElbedorBuildConfig.isGuideApp() ? ctx.getString(R.string.guide_no_map, mapName) : mapName).setSingleChoiceItems(items, 0, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Item 0, selected by default, starts the map and articles; any other
						// checked position starts the map only. Cancelling the dialog starts
						// nothing.
						if(((AlertDialog)dialog).getListView().getCheckedItemPosition() == 0)
						{
							internalStartMapDownload(ctx, map, true, true, mapDiscoverChannel, mapIntentReason, trackingParams, listener);
						}
						else
						{
							internalStartMapDownload(ctx, map, true, false, mapDiscoverChannel, mapIntentReason, trackingParams, listener);
						}
					}
				}).setNegativeButton(R.string.cancel, null).create();
				d.show();
			}
			else
			{
				internalStartMapDownload(ctx, map, mapRequested, articlesRequested, mapDiscoverChannel, mapIntentReason, trackingParams, listener);
			}
		}

		return true;
	}

	/**
	 * Queues the download on the service first, then notifies the listener and tags
	 * Map_download_initiated, possibly after a one-time bonus dialog. A null channel or reason is
	 * sent as "not_filled".
	 */
	private void internalStartMapDownload(final Context ctx, final AvailableMap map, final boolean mapRequested, final boolean articlesRequested, final String mapDiscoverChannel, final String mapIntentReason, final Map<String, Object> trackingParams, final StartMapDownloadListener listener)
	{
		// order map download
		serviceDownloadMap(map.getMapId(), articlesRequested, mapRequested, (mapDiscoverChannel != null) ? mapDiscoverChannel : "not_filled", (mapIntentReason != null) ? mapIntentReason : "not_filled");

		final Runnable notifyListener = new Runnable()
		{
			@Override
			public void run()
			{
				if(listener != null)
				{
					listener.onMapDownloadStarted(map, mapRequested, articlesRequested);
				}

				TrackingManager.getInstance().tagEvent("Map_download_initiated", trackingParams);
			}
		};

		PreferenceHelper prefs = PreferenceHelper.getInstance(ctx);
		int numExtraDownloads = prefs.getNumExtraMapsGivenToPre101User();
		// The bonus dialog is shown only when extra maps were granted to older users and downloads
		// are limited. Tapping thanks and cancelling each notify the listener once.
		boolean showExtraDownloadsDialog = (numExtraDownloads > 0) && (getRemainingFreeMapDownloads() != MapManager.UNLIMITED_DOWNLOADS);

		// This flag is added before notifyListener runs, so it is part of the initiated event.
		trackingParams.put("old_user_bonus_shown", showExtraDownloadsDialog ? "YES" : "NO");

		if(showExtraDownloadsDialog)
		{
			new AlertDialog.Builder(ctx).setMessage(ctx.getString(R.string.extra_maps_for_old_users_popup_message, numExtraDownloads)).setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					notifyListener.run();
					dialogInterface.dismiss();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					notifyListener.run();
				}
			}).create().show();
		}
		else
		{
			notifyListener.run();
		}

		// delete preference entry so dialog is shown only once after map download
		if(numExtraDownloads > 0)
		{
			// Cleared whether or not the dialog was shown, for example also when downloads are
			// unlimited, so the grant is announced at most once.
			prefs.setNumExtraMapsGivenToPre101User(0);
		}
	}

	// map migration

	private void migrateMapDownloadBucketVersion(int oldVersion, int newVersion)
	{
		if(oldVersion >= newVersion)
		{
			return;
		}

		// legacy files are only removed when migrating to bucket version 12 or later
		if(newVersion >= 12)
		{
			// delete old offline data
			File legacyDownloadedMapsDir = getLegacyDownloadedMapsDirectory();
			// Matches the legacy map file suffixes without regard to case: both the suffixes and
			// each filename are lowercased, so .ulmdbAddon also matches .ULMDBADDON.
			FilenameFilter filter = new FilenameFilter()
			{
				// only use lowercase versions for comparison
				private final String[] legacyFileNameSuffixes = new String[]{".ulmdb".toLowerCase(), ".ulmbin".toLowerCase(), ".ulmdbAddon".toLowerCase(), ".idx".toLowerCase(), ".bidx".toLowerCase()};

				@Override
				public boolean accept(File dir, String filename)
				{
					for(String fileNameSuffix : legacyFileNameSuffixes)
					{
						if(filename.toLowerCase().endsWith(fileNameSuffix))
						{
							return true;
						}
					}

					return false;
				}
			};
			// Resolving the legacy directory creates <root>/maps if it is absent. Only direct
			// children whose names end with a listed suffix are passed to FileHelper.delete, and
			// any exception is printed and ignored so the constructor can finish.
			if(legacyDownloadedMapsDir != null)
			{
				try
				{
					File[] filesToDelete = legacyDownloadedMapsDir.listFiles(filter);
					for(File fileToDelete : filesToDelete)
					{
						FileHelper.delete(fileToDelete);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
