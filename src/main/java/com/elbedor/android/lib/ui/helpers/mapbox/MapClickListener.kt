/*
 * Turns taps on a Mapbox map into place selections, handing all UI changes to the Actions
 * callback. A short tap finds a rendered feature near the tap, collects its names per language,
 * and picks per-layer search settings when the exact feature shows on a configured layer. It then
 * runs an asynchronous place search around the point, with at most one broader retry. A long press
 * drops a user pin at the pressed point, and a symbol tap is passed straight to the callback. All
 * three handlers share one cancellation source and cancel the pending search first, so an older
 * search is told to stop before new work starts.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import android.graphics.RectF
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import bolts.CancellationTokenSource

import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.R
import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.common.search.SearchManager
import com.elbedor.android.lib.common.search.SearchResultListener
import com.elbedor.android.lib.common.search.ElbedorSearchQuery
import com.elbedor.android.lib.common.search.ElbedorSearchQuery.SearchContext
import com.elbedor.android.lib.common.search.ElbedorSearchQuery.SearchLanguage
import com.elbedor.android.lib.common.search.ElbedorSearchQuery.SearchStrategy
import com.elbedor.android.lib.common.search.ElbedorSearchQuery.SearchType
import com.elbedor.android.lib.common.search.ElbedorSearchResult
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.poi.GeoPoint
import com.elbedor.android.lib.poi.entities.Place
import com.elbedor.android.lib.poi.entities.PlaceFactory

import java.util.HashMap

import kotlin.math.max

/**
 * The map, context and callback are held for the object's whole life, and the click configuration
 * is loaded once here from the context.
 */
class MapClickListener(private val context: Context, private val mapboxMap: MapboxMap, private val callback: Actions) :
        StyleChangeAware, MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener, OnSymbolClickListener {

    // Interfaces

    interface Actions {
        /**
         * Called only after any pending search has been cancelled.
         */
        fun onSymbolClicked(symbol: Symbol?)
        /**
         * Receives the matched result's coordinates after a tap, or the raw pressed point after a
         * long press.
         */
        fun addSelectionMarker(location: LatLng)
        /**
         * Always called together with hidePlaceInfo when a search finds nothing or fails for good.
         */
        fun removeSelectionMarker()
        fun hidePlaceInfo()
        fun showPlaceInfo(place: Place)
    }

    // Properties

    private val configuration: MapClickConfiguration = loadMapClickConfiguration(context)
    /**
     * Shared singletons, fetched once at construction.
     */
    private val mapManager: MapManager = MapManager.getInstance()
    private val searchManager: SearchManager = SearchManager.getInstance()
    /**
     * Token of the single in-flight search; performSearchForLocation overwrites it on each call,
     * including the retry, and every handler cancels and nulls it first.
     */
    private var searchCancellationTokenSource: CancellationTokenSource? = null
    /**
     * May be null, in which case vibrate does nothing through its safe calls.
     */
    private val vibrator: Vibrator? = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    private var style : Style? = null

    companion object {
        /**
         * Suffixes read as "name_xx" feature properties; each must be accepted by
         * SearchLanguage.fromString.
         */
        private val LANGUAGE_STRINGS = arrayOf("en", "de", "fr", "es", "it")

        private val railCategoryIDs = listOf("11e59799a357ba6625bc_ulm", "11e58d263749611026cf_ulm", "11e5b91953a52ecafb7a_ulm")
        private val placeCategoryIDs = listOf("11e58ad79341e4271eca_ulm", "50aa9e094b90af0d42d5_ulm", "50aaa4314b90af0d42d5_ulm", "11e5affa0342df561d18_ulm", "11e596b18bcdc8b5f10c_ulm", "11e59ec1b7df4a6580ac_ulm", "11e58687d3d786684ef4_ulm", "4f2a25ac4b909258e854_ulm")
        private val stateCategoryIDs = listOf("11e59a4283e867f4fc0d_ulm")
        private val countryCategoryIDs = listOf("11e593262bca14507335_ulm")
        private val roadCategoryIDs = listOf("4bf58dd8d48988d1f993_ulm", "11e5a09577f96cecf6e0_ulm", "11e5b8d2a3c16c5cc3ce_ulm", "11e5b7ceeb18a97a8ca6_ulm", "4bf58dd8d48988d1df94_ulm", "11e5aa4df37614220013_ulm", "11e5a891eb8cfada3614_ulm", "11e599a23f8f47e6b858_ulm", "11e59ac447c8c5844b65_ulm", "11e59eed3b114d3d2768_ulm", "11e58547eba9d27f70ca_ulm", "11e5b904137cd0b4c1cb_ulm", "11e5985a0b9bf36e4582_ulm", "11e58441f32c25912528_ulm", "11e5a5890bfc44ce638b_ulm", "11e5855a8ff1cd964f43_ulm", "11e58eb8a743b8d90e97_ulm", "11e58041c3e8370a063e_ulm", "11e5970053b26a957c97_ulm");
    }

    /**
     * Outside the Guide App every point is accepted; inside it, the result depends entirely on
     * whether the bundled map covers the point.
     */
    private fun shouldHandleClick(point: LatLng): Boolean {
        return if (ElbedorBuildConfig.isGuideApp()) {
            // In the Guide App, only handle clicks inside the bundled map's area
            MapManager.getInstance().getDownloadedMap(ElbedorBuildConfig.getGuideBundledMapId()).covers(GeoPoint(point))
        } else {
            true
        }
    }

    /**
     * Keeps the current style until teardown drops it.
     */
    override fun setup(style: Style) {
        this.style = style
    }

    override fun teardown() {
        this.style = null
    }

    // Callbacks

    override fun onMapClick(point: LatLng): Boolean {
        // Returning false leaves the click unconsumed, so other map click handling can still see
        // it.
        if (!shouldHandleClick(point))
            return false

        // Cancel any pending tap-on-map search
        searchCancellationTokenSource?.cancel()
        // Nulled so a later cancel cannot target an already replaced search.
        searchCancellationTokenSource = null

        // Tap coordinates as screen pixels
        val tapLocation = mapboxMap.projection.toScreenLocation(point)

        // Tap area precision of 5 pixels
        val precision = 5
        // Example: a tap projected to (200, 300) gives the box 195..205 by 295..305, a 10 by 10
        // pixel area.
        val selectionArea = RectF(tapLocation.x - precision, tapLocation.y - precision, tapLocation.x + precision, tapLocation.y + precision)

        // Find any POI that might be near the selection area (without name restriction)
        val features = mapboxMap.queryRenderedFeatures(selectionArea, *configuration.layerIds.toTypedArray())
        // Only the first feature the map reports is used; any others under the tap are ignored.
        val selectedFeature = features.firstOrNull() ?: return false // Selected nothing? Do nothing else

        // Create a list of all names we know for this POI
        val localizedSearchTerms = HashMap<ElbedorSearchQuery.SearchLanguage, String>(LANGUAGE_STRINGS.size)
        // Example: a feature with name_en and name_de properties yields two entries; languages
        // without a property are skipped.
        for (search_language in LANGUAGE_STRINGS) {
            val search_term = selectedFeature.getProperty("name_$search_language")
            if (search_term != null) {
                localizedSearchTerms[ElbedorSearchQuery.SearchLanguage.fromString(search_language)] = search_term.asString
            }
        }
        // The plain "name" property is read only when no language-specific name was found.
        if (localizedSearchTerms.isEmpty()) {
            val search_term = selectedFeature.getProperty("name")
            if (search_term != null) {

                // Use the search language of the rendered map the feature comes from,
                // falling back to English

                val renderedMaps = mapManager.getRenderableDownloadedMapsAt(GeoPoint(point.latitude, point.longitude))
                // Falls back to EN when no renderable map covers the point or the list is null.
                val searchLanguage = renderedMaps?.firstOrNull()?.let { searchManager.getSearchLanguage(SearchContext.TAP_ON_MAP, it.mapId) } ?: SearchLanguage.EN
                localizedSearchTerms[searchLanguage] = search_term.asString
            }
        }
        // Without any name there is nothing to search for, so the click is left unconsumed.
        if (localizedSearchTerms.isEmpty()) {
            return false
        }

        // Determine the layer-specific settings for the selected feature
        var targetLayerSpecificConfiguration: LayerSpecificSettings? = null
        // A feature whose id is "0" skips the layer check, leaving the settings null.
        if (selectedFeature.id() != "0")
        {
            // Fire up an "all(has(id), ==\(name, value), ...)" query to check whether this exact
            // tapped feature is visible inside the selection area on any configured layer
            val matchingClauses = ArrayList<Expression>()

            // "$id" tests for the feature id itself, so features without one never match.
            matchingClauses.add(Expression.has("\$id"))

            if (selectedFeature.hasProperty("name"))
                matchingClauses.add(Expression.eq(Expression.get("name"), selectedFeature.getStringProperty("name")))
            if (selectedFeature.hasProperty("maki"))
                matchingClauses.add(Expression.eq(Expression.get("maki"), selectedFeature.getStringProperty("maki")))

            // With neither name nor maki present, only the id clause is left.
            val entityMatchExpression = Expression.all(*matchingClauses.toTypedArray())

            // Layers are tried in configuration order, and the first one showing the feature wins.
            for (option in configuration.layerSpecificSettings)
            {
                val matchingFeatures = mapboxMap.queryRenderedFeatures(selectionArea, entityMatchExpression, option.layerId)
                // Ids are compared because other features with the same name and maki can also
                // pass the expression.
                if (matchingFeatures.any { it.id() == selectedFeature.id() })
                {
                    // The selected feature is shown on this option's layer
                    targetLayerSpecificConfiguration = option
                    break
                }
            }
        }

        // Begin search for details about the associated POI
        performSearchForLocation(localizedSearchTerms,
                point = point,
                categoryIDs = targetLayerSpecificConfiguration.categoryIds,
                radiusFactor = targetLayerSpecificConfiguration.radiusFactor,
                exactStringMatch = targetLayerSpecificConfiguration.exactNameMatch,
                fallbackToRetry = targetLayerSpecificConfiguration.categoryIds != null)
        // The click is consumed now, while the marker and info card follow later through the
        // search listener.
        return true
    }

    // Search implementation

    private fun performSearchForLocation(localizedSearchTerms: HashMap<ElbedorSearchQuery.SearchLanguage, String>, point: LatLng, categoryIDs: List<String>?, radiusFactor: Double, exactStringMatch: Boolean, fallbackToRetry: Boolean) {
        val searchListener = object : SearchResultListener {
            override fun onResult(result: ElbedorSearchResult) {
                // Without exact matching every place passes; otherwise the first language in EN,
                // DE, FR, ES, IT order where both query and place have a name decides alone, even
                // if a later language would match.
                fun compareString(place: Place): Boolean {
                    if (!exactStringMatch)
                        return true

                    if (localizedSearchTerms[SearchLanguage.EN] != null && place.nameEn != null)
                        return localizedSearchTerms[SearchLanguage.EN] == place.nameEn
                    if (localizedSearchTerms[SearchLanguage.DE] != null && place.nameDe != null)
                        return localizedSearchTerms[SearchLanguage.DE] == place.nameDe
                    if (localizedSearchTerms[SearchLanguage.FR] != null && place.nameFr != null)
                        return localizedSearchTerms[SearchLanguage.FR] == place.nameFr
                    if (localizedSearchTerms[SearchLanguage.ES] != null && place.nameEs != null)
                        return localizedSearchTerms[SearchLanguage.ES] == place.nameEs
                    if (localizedSearchTerms[SearchLanguage.IT] != null && place.nameIt != null)
                        return localizedSearchTerms[SearchLanguage.IT] == place.nameIt

                    // Used only when no localized pair exists, comparing the term for the result's
                    // own name language with the place's plain name.
                    if (localizedSearchTerms[result.placeNameLanguage] != null)
                        return localizedSearchTerms[result.placeNameLanguage] == place.name

                    return false
                }

                // Takes the first passing place in the order the search returned them.
                val matchingResult = result.searchResults.firstOrNull { compareString(it) }

                if (matchingResult != null) {
                    val matchedLocation = matchingResult.location
                    val matchedCoordinates = matchedLocation.latLng

                    // Ensure selected POI is displayed
                    val visibleRegion = mapboxMap.projection.visibleRegion
                    // The camera pans only when the match is off screen; newLatLng keeps the
                    // current zoom.
                    if (!visibleRegion.latLngBounds.contains(matchedCoordinates))
                        mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(matchedCoordinates))

                    // Display selection marker and place info card
                    callback.addSelectionMarker(matchedCoordinates)
                    callback.showPlaceInfo(matchingResult)
                } else if (fallbackToRetry) {
                    // fallbackToRetry is false here, so this retry cannot trigger another.
                    performSearchForLocation(localizedSearchTerms,
                            point = point,
                            categoryIDs = null, // Drop category filters
                            radiusFactor = 1.0, // Reset radius factor
                            exactStringMatch = true,
                            fallbackToRetry = false)
                } else {
                    // Did not find a matching feature, hide marker and info card
                    callback.removeSelectionMarker()
                    callback.hidePlaceInfo()
                }
            }

            override fun onError(error: Exception) {
                // Errors get the same single retry as an empty match.
                if (fallbackToRetry) {
                    performSearchForLocation(localizedSearchTerms,
                            point = point,
                            categoryIDs = null, // Drop category filters
                            radiusFactor = 1.0, // Reset radius factor
                            exactStringMatch = true,
                            fallbackToRetry = false)
                } else {
                    // Reset UI state
                    Logger.e("MapboxOnMapClickListener.performSearchForLocation", "Tap-on-map search failed:", error)
                    callback.removeSelectionMarker()
                    callback.hidePlaceInfo()
                }
            }
        }

        // Search radius of 100 pixels at the tapped latitude, at least 20 meters
        val baseRadiusMeters = mapboxMap.projection.getMetersPerPixelAtLatitude(point.latitude) * 100.0
        // Example: at 0.5 m per pixel the base is 50 m, and a factor of 2.0 gives 100 m; at 0.1 m
        // per pixel the base of 10 m is raised to 20 m before the factor is applied, so a factor
        // below 1 can still go under 20 m.
        val selectionRadius = max(20.0, baseRadiusMeters) * radiusFactor

        val searchQuery = ElbedorSearchQuery(SearchContext.TAP_ON_MAP)
                .setLocalizedQueries(localizedSearchTerms)
                .setSearchType(SearchType.SEARCH_TYPE_DISTANCE)
                .setLocation(GeoPoint(point.latitude, point.longitude))
                .setRadius(selectionRadius.toInt())
                .setPrecision(max(1.0, selectionRadius / 4.0).toInt())
                .setPreferOnlineTimeLimit(500)
                .setMaxHitsToRetrieve(40)
                .setPageOffset(0)
                .setHitsPerPage(40)
                .setSearchStrategy(SearchStrategy.FIRST_COME_FIRST_SERVE)
                .setCategoryIdsToInclude(categoryIDs)
                .setRestrictSearchToNames(true)

        // Stored so the next tap, long press or symbol click can cancel this search.
        searchCancellationTokenSource = searchManager.search(searchQuery, searchListener)
    }

    override fun onMapLongClick(point: LatLng): Boolean {
        if (!shouldHandleClick(point))
            // Unlike onMapClick, an ignored long press still returns true, so nothing else handles
            // it.
            return true // Marks the click as "handled"

        // Cancel any pending tap-on-map search
        searchCancellationTokenSource?.cancel()
        searchCancellationTokenSource = null

        // Vibrate once
        vibrate(100)

        // Show mark and show place info
        callback.addSelectionMarker(point)
        // The pin sits exactly at the pressed point, labelled with the saved-place string.
        val place = PlaceFactory.createUserPin(context.getString(R.string.my_saved_place), point.latitude, point.longitude, context.contentResolver)
        callback.showPlaceInfo(place)

        return true
    }

    /**
     * Suppresses the warning for the deprecated vibrate(Long) used below API 26.
     */
    @Suppress("DEPRECATION")
    private fun vibrate(ms: Long) {
        // VibrationEffect is only available from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(ms)
        }
    }

    override fun onAnnotationClick(t: Symbol?) {
        // A null symbol returns before cancelling, so any pending search keeps running.
        if (t == null)
            return

        // Cancel any pending tap-on-map search
        searchCancellationTokenSource?.cancel()
        searchCancellationTokenSource = null

        // Symbol taps start no search; what follows is left to the callback.
        callback.onSymbolClicked(t)
    }

}
