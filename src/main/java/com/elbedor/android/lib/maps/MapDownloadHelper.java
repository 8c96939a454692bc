/*
 * Turns clicks from the "my maps" and "nearby maps" list cells into MapManager actions, and
 * reports each one to an optional MapInteractionListener. Deletion is deferred: the map is first
 * marked WAITING_FOR_DELETION, persisted and broadcast on the map executor, and a snackbar offers
 * undo. The real delete happens only when the snackbar is dismissed by some means other than its
 * action. Every download request tags its channel with mapDiscoverChannel plus a suffix that names
 * the trigger.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.AppSnackBarWrapper;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.views.MyMapListCell;
import com.elbedor.android.lib.ui.views.NearbyMapListCell;

public class MapDownloadHelper implements MyMapListCell.MyMapListCellListener, NearbyMapListCell.NearbyMapListCellListener {
    /**
     * Only onMapClicked is abstract. The other callbacks are empty by default, so a subclass
     * overrides only the events it needs.
     */
    public abstract static class MapInteractionListener {
        public abstract void onMapClicked(DownloadedMap downloadedMap);

        public void onWikiDownloadStarted(DownloadedMap downloadedMap) {
        }

        public void onDownloadCancelled(DownloadedMap downloadedMap) {
        }

        public void onMapDownloadRetried(DownloadedMap downloadedMap) {
        }

        public void onMapUpdateStarted(AvailableMap availableMap) {
        }

        public void onMapDeleted(DownloadedMap downloadedMap) {
        }

        public void onMapDownloadStarted(AvailableMap availableMap) {
        }
    }

    private final MapInteractionListener listener;
    /**
     * Prefix for the discovery channel. Each download call appends its own suffix, such as
     * "_retry" or "_nearby".
     */
    private final String mapDiscoverChannel;
    private final Context ctx;

    public MapDownloadHelper(Context ctx, String mapDiscoverChannel, MapInteractionListener listener) {
        this.ctx = ctx;
        this.mapDiscoverChannel = mapDiscoverChannel;
        this.listener = listener;
    }

    @Override
    public void onMyMapClick(final DownloadedMap map) {
        if (listener != null) {
            listener.onMapClicked(map);
        }
    }

    @Override
    public void onMyMapDelete(final DownloadedMap map) {
        // Captured before the status changes, so that undo can restore it.
        final DownloadedMap.Status previousStatus = map.getStatus();

        AppSnackBarWrapper snackBar = AppSnackBarWrapper.make(ctx, ctx.getString(R.string.drawer_toast_undo_deleted, map.getNameLocalized()), Snackbar.LENGTH_LONG);

        final MapManager mapManager = MapManager.getInstance();

        // The status change runs on MapManager's executor rather than the calling thread, because
        // persist writes through the ContentResolver.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                map.setStatus(DownloadedMap.Status.WAITING_FOR_DELETION);
                map.persist(ctx.getContentResolver());
                map.sendChangeBroadcast(LocalBroadcastManager.getInstance(ctx));
                return null;
            }
        }.executeOnExecutor(mapManager.getMapExecutorService());

        // Undo restores the captured status and persists and broadcasts it in the same way, again
        // on the map executor.
        snackBar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        map.setStatus(previousStatus);
                        map.persist(ctx.getContentResolver());
                        map.sendChangeBroadcast(LocalBroadcastManager.getInstance(ctx));
                        return null;
                    }
                }.executeOnExecutor(mapManager.getMapExecutorService());
            }
        });


        snackBar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Every dismissal other than the undo action commits the delete, whether by
                // timeout, swipe or replacement by another snackbar. Pressing undo dismisses with
                // DISMISS_EVENT_ACTION and skips it.
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    mapManager.deleteDownloadedMap(map);
                    if (listener != null) {
                        listener.onMapDeleted(map);
                    }
                }
            }
        });
        snackBar.show();
    }

    @Override
    public void onMyMapRetryDownload(final DownloadedMap map) {
        // A retry always requests the map itself, and requests the wiki according to
        // map.isWikiIntended, with the user's "download wiki along with map" preference as its
        // argument.
        MapManager.getInstance().startMapDownload(ctx, map.getMapId(), true, map.isWikiIntended(PreferenceHelper.getInstance(ctx).isDownloadWikiAlongWithMapEnabled()), mapDiscoverChannel + "_retry", new MapManager.StartMapDownloadListener() {
            @Override
            public void onMapDownloadStarted(AvailableMap availableMap, boolean mapDownloadStarted, boolean wikiDownloadStarted) {
                if (listener != null) {
                    listener.onMapDownloadRetried(map);
                }
            }
        });
    }

    @Override
    public void onMyMapRetryMove(final DownloadedMap map) {
        MapManager.getInstance().startMapMove(map);
    }

    @Override
    public void onMyMapMediaMissingClicked(DownloadedMap map) {
        // The positive button opens the storage settings; the negative button only closes the
        // dialog.
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.media_missing_dialog_title)
                .setMessage(R.string.media_missing_dialog_body)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ctx.startActivity(SettingsActivity.getStorageSettingsIntent(ctx));
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create().show();
    }

    @Override
    public void onMyMapUpdate(final AvailableMap map, boolean downloadMap, boolean downloadWiki) {
        // The callback's downloadMap and downloadWiki parameters hide the method's parameters of
        // the same names. The listener receives the map that was passed in, not the callback's
        // availableMap.
        MapManager.getInstance().startMapDownload(ctx, map.getMapId(), downloadMap, downloadWiki, mapDiscoverChannel + "_update", new MapManager.StartMapDownloadListener() {
            @Override
            public void onMapDownloadStarted(AvailableMap availableMap, boolean downloadMap, boolean downloadWiki) {
                if (listener != null) {
                    listener.onMapUpdateStarted(map);
                }
            }
        });
    }

    @Override
    public void onMyMapCancelDownload(final DownloadedMap map) {
        // The listener is told right after the cancel request is issued, without waiting for any
        // confirmation.
        MapManager.getInstance().serviceCancelDownload(map.getMapId());
        if (listener != null) {
            listener.onDownloadCancelled(map);
        }
    }

    @Override
    public void onMyMapDownloadWiki(final DownloadedMap map) {
        // Wiki only: downloadMap is false and downloadWiki is true.
        MapManager.getInstance().startMapDownload(ctx, map.getMapId(), false, true, mapDiscoverChannel + "_wiki_download", new MapManager.StartMapDownloadListener() {
            @Override
            public void onMapDownloadStarted(AvailableMap availableMap, boolean downloadMap, boolean downloadWiki) {
                if (listener != null) {
                    listener.onWikiDownloadStarted(map);
                }
            }
        });
    }

    @Override
    public void onNearbyMapClicked(final AvailableMap map) {
        // This overload takes no map or wiki flags, so MapManager decides which parts to fetch.
        MapManager.getInstance().startMapDownload(ctx, map.getMapId(), mapDiscoverChannel + "_nearby", new MapManager.StartMapDownloadListener() {
            @Override
            public void onMapDownloadStarted(AvailableMap availableMap, boolean downloadMap, boolean downloadWiki) {
                if (listener != null) {
                    listener.onMapDownloadStarted(map);
                }
            }
        });
    }

}
