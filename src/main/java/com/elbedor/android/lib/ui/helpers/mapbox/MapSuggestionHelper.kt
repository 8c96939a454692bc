/*
 * Turns map camera movements and downloaded-map broadcasts into a stream of visible bounding
 * boxes, and computes a MapSuggestion for each box from MapManager data. Collecting boundingBoxes
 * registers a camera-idle listener and a local broadcast receiver, and both send the current box
 * through checkZoomAndOffer. start() runs MapSuggestionUpdater in a main-thread coroutine tied to
 * job, and stop() cancels that job.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.maps.model.BoundingBox

import java.util.SortedSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch

class MapSuggestionHelper(context: Context, internal val mapboxMap: MapboxMap, internal val actions: MapSuggestionActions) {
    interface MapSuggestionActions {
        fun mapSuggestionAvailable(mapSuggestion: MapSuggestion)
        fun mapSuggestionUnavailable()
    }

    internal val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)

    private val mapManager = MapManager.getInstance()

    /**
     * Replaced on every start(), so cancelling it stops only the coroutine from the latest
     * start().
     */
    private var job = Job()

    /**
     * The listener and receiver exist only while a collector is active, and awaitClose removes
     * both when collection is cancelled. conflate() means a slow consumer sees only the newest
     * box.
     */
    internal val boundingBoxes: Flow<BoundingBox> = callbackFlow<BoundingBox> {
        // Collection must begin on the main looper; anywhere else, check throws
        // IllegalStateException before any listener is added.
        check(Looper.myLooper() == Looper.getMainLooper()) { "boundingBoxes needs to be collected on the main thread" }

        // Kept as a single instance so the same listener can be removed again on close
        val onCameraIdleListener = MapboxMap.OnCameraIdleListener {
            Logger.d("MapSuggestionHelper.OnCameraIdleListener.onCameraIdle()")
            checkZoomAndOffer()
        }
        val br: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "downloadedMapChanged") {
                    Logger.d("MapSuggestionHelper.BroadcastReceiver.onReceive()", "BROADCAST_DOWNLOADED_MAP_CHANGED")
                    checkZoomAndOffer()
                }
            }
        }

        // Sends one box at once, so the collector gets a value before the camera next goes idle.
        checkZoomAndOffer()
        Logger.d("MapSuggestionHelper", "Add OnCameraIdleListener")
        mapboxMap.addOnCameraIdleListener(onCameraIdleListener)
        Logger.d("MapSuggestionHelper", "Add BroadcastReceiver")
        localBroadcastManager.registerReceiver(br, IntentFilter().apply { addAction("downloadedMapChanged") })
        awaitClose {
            Logger.d("MapSuggestionHelper", "Remove OnCameraIdleListener")
            mapboxMap.removeOnCameraIdleListener(onCameraIdleListener)
            Logger.d("MapSuggestionHelper", "Remove BroadcastReceiver")
            localBroadcastManager.unregisterReceiver(br)

        }
    }.conflate()

    internal fun ProducerScope<BoundingBox>.checkZoomAndOffer() {
        // For example, at zoom 6.5 no box is sent and the actions are told no suggestion is
        // available; at 7.0 or above, the visible region is sent.
        if (mapboxMap.cameraPosition.zoom >= 7.0) {
            Logger.d("MapSuggestionHelper.checkZoomAndOffer()", "offering")
            // trySend does not suspend, so it can be called from map and broadcast callbacks.
            trySend(BoundingBox(mapboxMap.projection.visibleRegion.latLngBounds))
        } else
            actions.mapSuggestionUnavailable()
    }

    internal fun calculateSuggestion(boundingBox: BoundingBox): MapSuggestion {
        Logger.d("MapSuggestionHelper.calculateSuggestion($boundingBox)")
        val nearbyAvailableMaps = mapManager.getSortedNearbyAvailableMapSuggestions(boundingBox)
        val nearbyAvailableMapIds: SortedSet<Int> = nearbyAvailableMaps.map { it.mapId }.toSortedSet()
        // The downloaded maps are kept only if they appear among the nearby available ids, and are
        // ordered by ascending mapId.
        val nearbyDownloadedMaps = mapManager.getUIDisplayableDownloadedMaps()
                .filter { it.mapId in nearbyAvailableMapIds }
                .sortedBy { nearbyAvailableMapIds.indexOf(it.mapId) }
        // True when no downloaded map is in a transient status and the best coincidence ratio is
        // below 0.7. For example, ratios 0.5 and 0.65 give true, and 0.8 gives false. With no
        // downloaded maps, the maximum falls back to 0.0, giving true.
        val isIncomplete = nearbyDownloadedMaps.none { it.status.isTransient }
                && (nearbyDownloadedMaps.map { it.getCoincidenceRatio(boundingBox) }.maxOrNull() ?: 0.0) < 0.7
        return MapSuggestion(nearbyAvailableMaps, nearbyDownloadedMaps, isIncomplete, boundingBox)
    }

    fun start() {
        Logger.d("MapSuggestionHelper.start()")
        // Cancels the earlier coroutine so that calling start() twice does not leave two running.
        job.cancel()
        job = Job()
        CoroutineScope(Dispatchers.Main + job).launch(block = MapSuggestionUpdater(this))
    }

    fun stop() {
        Logger.d("MapSuggestionHelper.stop()")
        job.cancel()
    }
}
