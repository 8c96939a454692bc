/*
 * Keeps map symbols for saved places in step with the hub database. A callback flow registers one
 * content observer on three content URIs and emits once at start and again on each change it
 * reports. start() passes those signals through refreshState and rateLimit, then applies each
 * resulting Add, Remove or Update to the symbol manager and records the annotation-to-symbol
 * pairing in the shared state. Icons are added to the style once per icon id and reused by name
 * afterwards, and a click on a symbol looks its annotation back up to load and show the place.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.ContentResolver
import android.content.res.Resources
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.R
import com.elbedor.android.lib.common.helpers.ResourcesHelper
import com.elbedor.android.lib.common.helpers.SavedPlaceIconId
import com.elbedor.android.lib.common.helpers.createSavedPlaceIconId
import com.elbedor.android.lib.common.helpers.toIdentityString
import com.elbedor.android.lib.hub.database.HubContract
import com.elbedor.android.lib.hub.entities.PlaceAnnotation
import com.elbedor.android.lib.poi.entities.Place
import com.elbedor.android.lib.poi.entities.PlaceFactory
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn

internal class SavedPlaceAnnotationHandler(
    private val style: Style,
    private val clickActions: MapClickListener.Actions,
    private val symbolManager: SymbolManager,
    private val contentResolver: ContentResolver,
    private val resources: Resources,
) {
    /**
     * Caches the style image name for each icon id, so each distinct drawable is added to the
     * style only once.
     */
    private val styleIconMapping = mutableMapOf<SavedPlaceIconId, String>()
    private val state = SavedPlaceAnnotationState(contentResolver)
    /**
     * Conflation keeps only the latest pending signal, so a burst of database changes while a
     * refresh is still running leads to one more refresh, not one per change.
     */
    private val trigger: Flow<Unit> = callbackFlow {
        // Handler() with no arguments binds to the current thread's looper, so the observer needs
        // a looper thread; this check requires the main one.
        check(Looper.myLooper() == Looper.getMainLooper()) { "trigger needs to be collected on the main thread" }
        val contentObserver = object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                Logger.d("SavedPlaceAnnotationHandler.ContentObserver.onChange()")
                trySend(Unit)
            }
        }
        Logger.d("SavedPlaceAnnotationHandler", "Add contentObserver")
        contentResolver.registerContentObserver(HubContract.Lists.getContentUri(), true, contentObserver)
        contentResolver.registerContentObserver(HubContract.ListPlaces.getContentUri(), true, contentObserver)
        contentResolver.registerContentObserver(HubContract.UserPlaces.getContentUri(), true, contentObserver)
        // Emits right away so the first refresh runs without waiting for a database change.
        trySend(Unit)
        // Waits until the collector cancels; a single unregister call removes all three
        // registrations because they share one observer.
        awaitClose {
            Logger.d("SavedPlaceAnnotationHandler", "Remove contentObserver")
            contentResolver.unregisterContentObserver(contentObserver)
        }
    }.conflate()

    private fun getIconImage(savedPlaceIconId: SavedPlaceIconId): String {
        // On a cache miss, the image is added to the style under the icon id's identity string,
        // and that string is stored as its name.
        return styleIconMapping.getOrPut(savedPlaceIconId) {
            val identityString = savedPlaceIconId.toIdentityString()
            style.addImage(
                identityString,
                ResourcesHelper.getInstance().getSavedPlaceDrawable(resources, savedPlaceIconId)
            )
            identityString
        }
    }

    private fun PlaceAnnotation.toSavedPlaceIconId(): SavedPlaceIconId {
        // When listColor is null, the list_default colour resource is used instead.
        return createSavedPlaceIconId(
            isPlaceVisited,
            listIcon,
            listColor ?: resources.getColor(R.color.list_default, null),
            placePrimaryCategory.savedPlaceCategoryIconDrawableResourceId
        )
    }

    internal fun PlaceAnnotation.toSymbolOptions(): SymbolOptions {
        return SymbolOptions()
            .withLatLng(placeLocation.latLng)
            .withSymbolSortKey(0f)
            .apply {
                // Without a listIcon, no image is set, so the symbol carries only its position.
                if (listIcon != null) {
                    withIconImage(getIconImage(toSavedPlaceIconId()))
                }
            }
    }

    internal fun Symbol.update(annotation: PlaceAnnotation): Symbol {
        return apply {
            latLng = annotation.placeLocation.latLng
            // A null image clears the icon from a symbol whose annotation has lost its list icon.
            iconImage = if (annotation.listIcon != null) getIconImage(annotation.toSavedPlaceIconId()) else null
        }
    }

    suspend fun start() {
        Logger.d("SavedPlaceAnnotationHandler.start()")
        // The first flowOn runs the trigger, and so creates the observer's Handler, on the main
        // thread, which the check requires. The second flowOn moves refreshState onto the default
        // dispatcher.
        trigger
            .flowOn(Dispatchers.Main)
            .refreshState(state)
            .flowOn(Dispatchers.Default)
            .rateLimit(100)
            .collect { change ->
                when (change) {
                    is SavedPlaceAnnotationState.Change.Add -> {
                        state.symbols[change.annotation] = symbolManager.create(change.annotation.toSymbolOptions())
                    }
                    is SavedPlaceAnnotationState.Change.Remove -> {
                        state.symbols.remove(change.annotation)?.let(symbolManager::delete)
                    }
                    is SavedPlaceAnnotationState.Change.Update -> {
                        // Annotations are the map keys, so the old key is removed and the symbol
                        // is stored again under the new annotation. An existing symbol is changed
                        // in place; if none was recorded, a new one is created.
                        state.symbols.remove(change.oldAnnotation).let { symbol ->
                            val newSymbol = symbol?.update(change.newAnnotation)?.also(symbolManager::update)
                                ?: symbolManager.create(change.newAnnotation.toSymbolOptions())
                            state.symbols[change.newAnnotation] = newSymbol
                        }
                    }
                }
            }
    }

    fun onSymbolClicked(symbol: Symbol): Boolean {
        // Looks up the annotation from the symbol. A symbol that none of the stored annotations
        // map to yields null, and the method returns false.
        val clicked = state.symbols.inverse()[symbol]
        if (clicked != null) {
            clicked.loadPlace(null, contentResolver, object : PlaceFactory.PlaceLoadedListener {
                override fun placeLoaded(place: Place) {
                    clickActions.addSelectionMarker(place.location.latLng)
                    clickActions.showPlaceInfo(place)
                }

                override fun placeLoadFailed(error: ExecutionException) {
                }
            })
            return true
        }
        return false
    }
}
