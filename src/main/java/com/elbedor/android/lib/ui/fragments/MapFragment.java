/*
 * Hosts a Mapbox map screen with a location button, a place callout, a map-suggestion button, a
 * clear-search-results label and a banner ad, and passes map events between helper objects and
 * these views. Any work that needs the MapboxMap goes through runWithMapboxMap. That work is
 * queued until onCreateView has a MapView, then delivered through getMapAsync, and dropped when
 * the activity is gone or finishing. Once the map is ready, a MapboxMapHelper and a
 * MapSuggestionHelper are built, a saved location lock is restored, and the queued work is
 * drained. The banner stays hidden while a bottom callout or the quick-maps dialog is open, and is
 * reloaded when they close. Processor objects move the camera to a map or place and rerun
 * themselves with growing delays when the camera animation is cancelled.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.PlaceAnnotation;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.AppSnackBarWrapper;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.helpers.admob.AdmobAdListner;
import com.elbedor.android.lib.ui.helpers.admob.BannerAdCallback;
import com.elbedor.android.lib.ui.helpers.mapbox.AnnotationHandler;
import com.elbedor.android.lib.ui.helpers.mapbox.LocationComponentHandler;
import com.elbedor.android.lib.ui.helpers.mapbox.LocationLockMode;
import com.elbedor.android.lib.ui.helpers.mapbox.LocationLockModeKt;
import com.elbedor.android.lib.ui.helpers.mapbox.MapClickListener;
import com.elbedor.android.lib.ui.helpers.mapbox.MapSuggestion;
import com.elbedor.android.lib.ui.helpers.mapbox.MapSuggestionHelper;
import com.elbedor.android.lib.ui.helpers.mapbox.MapboxMapHelper;
import com.elbedor.android.lib.ui.helpers.mapbox.SearchPlaceAnnotationInvocation;
import com.elbedor.android.lib.ui.views.PlaceCalloutView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Implements the click, banner-ad, map-click, annotation and map-suggestion callbacks itself, so
 * the helpers created in onCreateView call straight back into this fragment.
 */
public class MapFragment extends ElbedorFragment implements View.OnClickListener, BannerAdCallback, MapClickListener.Actions, AnnotationHandler.Actions, MapSuggestionHelper.MapSuggestionActions {

    /**
     * Bundle key under which onSaveInstanceState stores the location lock mode; it is read back in
     * the map setup callback, defaulting to LOCATION_LOCK_OFF.
     */
    private static final String EXTRA_LOCATIONLOCK = "extra_locationlock";

    private FloatingActionButton fabLocation;
    private FloatingActionButton fabMap;
    private PlaceCalloutView placeCalloutView;

    private TextView tvClearSearchResults;

    private MapSuggestionHelper mapSuggestionHelper;
    private MapSuggestion lastMapSuggestion;

    private MapboxMapHelper mapboxMapHelper;

    private MapView mapView;

    private AdView bannerAdView;
    private Space sPlaceCallout;
    private Space spacerFabMap;
    /**
     * Set by loadAd: true when ads are enabled and a banner request was made, false when the
     * no-ads feature is active.
     */
    private boolean shouldAdViewBeShown;
    /**
     * True while the place callout or the quick-maps dialog covers the bottom of the screen;
     * onAdLoaded keeps the banner hidden while it is set.
     */
    private boolean bottomCalloutActive;

    private LocationManager locationManager;

    /**
     * Holds runnables submitted while mapView is still null; they are drained in submission order
     * by the first onMapReady in onCreateView, and only when an activity is attached.
     */
    private ArrayDeque<MapboxMapRunnable> mapboxMapRunnableQueue = new ArrayDeque<>();

    /**
     * The quick-maps dialog currently shown, or null; showMapSuggestions dismisses it before
     * showing a new one, and its dismiss listener clears it.
     */
    private QuickMapsFragment quickMapsFragment;

    /**
     * Listens on the local broadcast manager for permission-grant broadcasts; registered in
     * onCreateView and unregistered in onDestroyView.
     */
    private final BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only location requests matter here, and a missing request code reads as 0. The null
            // check covers a grant that arrives before the map is ready.
            if (intent.getIntExtra(RuntimePermissionHelper.EXTRA_REQUEST_CODE, 0) == RuntimePermissionHelper.REQUEST_LOCATION && mapboxMapHelper != null) {
                // the location component is set up with the style: set the style up again, now that it may locate
                mapboxMapHelper.updateStyle(new Function1<Style, Unit>() {
                    @Override
                    public Unit invoke(Style style) {
                        startLocating();
                        return null;
                    }
                });
            }
        }
    };

    /**
     * Runs the task with the map once it is ready, or queues it if there is no MapView yet. The
     * main-thread check matters because the queue is a plain ArrayDeque with no locking.
     */
    private void runWithMapboxMap(MapboxMapRunnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("runWithMapboxMap must be called on the main thread");
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull MapboxMap mapboxMap) {
                    Activity activity = getLifecycleActivity();
                    // A task is dropped, not retried, when the fragment has no activity or the
                    // activity is finishing.
                    if (activity != null && !activity.isFinishing()) {
                        runnable.run(activity, mapboxMap);
                    }
                }
            });
        } else {
            // Before onCreateView finds the MapView, the task waits here in submission order.
            mapboxMapRunnableQueue.add(runnable);
        }
    }

    /**
     * A unit of map work; it receives the live activity and the ready map.
     */
    private interface MapboxMapRunnable {
        void run(Activity activity, @NonNull MapboxMap mapboxMap);
    }

    /**
     * Like MapboxMapRunnable but returns a value; used by callWithMapboxMapSync.
     */
    private interface MapboxMapCallable<ReturnType> {
        ReturnType call(Activity activity, @NonNull MapboxMap mapboxMap);
    }

    /**
     * Returns the callable's value only if getMapAsync ran the callback before returning.
     * Otherwise, and also when mapView is null or the activity is gone, it returns defaultResult,
     * so getZoom may give 0 and getVisibleBounds may give null.
     */
    private <ReturnType> ReturnType callWithMapboxMapSync(MapboxMapCallable<ReturnType> callable, ReturnType defaultResult) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("runWithMapboxMap must be called on the main thread");
        if (mapView != null) {
            // A one-element array lets the anonymous callback write a value that the enclosing
            // method reads afterwards.
            final Object[] result = new Object[] {defaultResult};
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull MapboxMap mapboxMap) {
                    Activity activity = getLifecycleActivity();
                    if (activity != null && !activity.isFinishing()) {
                        result[0] = callable.call(activity, mapboxMap);
                    }
                }
            });
            return (ReturnType) result[0];
        } else {
            return defaultResult;
        }
    }

    @Override
    public void onLowMemory() {
        Logger.v("MapFragment.onLowMemory()");
        super.onLowMemory();
        // The MapView exists only after onCreateView, so the signal is forwarded only then.
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("MapFragment.onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // The application context is passed to the location manager, the helpers, the toasts and
        // the broadcast registration below, instead of the activity.
        Context context = inflater.getContext().getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        mapView = rootView.findViewById(R.id.view_map_map);
        if (mapView != null) {
            // MapView needs its lifecycle calls forwarded, starting with onCreate and the saved
            // state, before any other call.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(@NonNull MapboxMap mapboxMap) {
                    // mapboxMapHelper stays null until this callback runs; most callers check for
                    // that before using it.
                    mapboxMapHelper = new MapboxMapHelper(context, mapView, mapboxMap, MapFragment.this, MapFragment.this, new LocationComponentHandler.LocationActions() {
                        @Override
                        public void locationLockModeChanged(LocationLockMode locationLockMode) {
                            // The icon depends on both lock mode and staleness, so each event
                            // recomputes it from the helper's current state.
                            updateLocationIcon(mapboxMapHelper.getLocationStale());
                        }

                        @Override
                        public void locationStale(boolean stale) {
                            updateLocationIcon(mapboxMapHelper.getLocationStale());
                            if (stale) {
                                // The waiting toast appears only when at least one provider exists
                                // and is switched on; with none enabled, updateLocationIcon
                                // already shows the location-off icon.
                                if ((isGpsAvailable() && !isGpsDisabled()) || (isNetworkServiceAvailable() && !isNetworkServiceDisabled()))
                                    Toast.makeText(context, getString(R.string.waiting_for_location) + "…", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void locationOutOfBounds(Location location) {
                            Toast.makeText(context, getString(R.string.error_location_not_in_map), Toast.LENGTH_LONG).show();
                        }
                    });
                    mapSuggestionHelper = new MapSuggestionHelper(context, mapboxMap, MapFragment.this);
                    // Runs after the helper's setup finishes. Suggestions start except in guide
                    // builds, and a lock mode saved before recreation is reapplied.
                    mapboxMapHelper.setup(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("renderableMapsChanged");
                            if (!ElbedorBuildConfig.isGuideApp()) {
                                mapSuggestionHelper.start();
                            }
                            LocationLockMode locationLockMode = LocationLockModeKt.getLocationLockMode(savedInstanceState, EXTRA_LOCATIONLOCK, LocationLockMode.LOCATION_LOCK_OFF);
                            // Only a mode other than LOCATION_LOCK_OFF is applied; otherwise the
                            // helper keeps its initial mode.
                            if (locationLockMode != LocationLockMode.LOCATION_LOCK_OFF) {
                                setLocationLock(locationLockMode);
                            }
                            return null;
                        }
                    });
                    // Drains the tasks queued before the map existed; with no activity attached
                    // they stay queued.
                    Activity activity = getLifecycleActivity();
                    while (activity != null && !mapboxMapRunnableQueue.isEmpty()) {
                        mapboxMapRunnableQueue.removeFirst().run(activity, mapboxMap);
                    }
                }
            });
        }

        bannerAdView = rootView.findViewById(R.id.map_adView);
        // The listener is given this fragment, which also implements the BannerAdCallback methods
        // loadAd, onAdLoaded and onAdFailedToLoad.
        bannerAdView.setAdListener(new AdmobAdListner(this));

        fabLocation = rootView.findViewById(R.id.fabLocation);
        fabLocation.setOnClickListener(this);

        sPlaceCallout = rootView.findViewById(R.id.sPlaceCallout);

        placeCalloutView = rootView.findViewById(R.id.placeCalloutView);
        // Detail clicks arrive in onClick, where the id cvCallout opens the place screen.
        placeCalloutView.setOnDetailClickListener(this);
        placeCalloutView.setActivity(getLifecycleActivity());

        spacerFabMap = rootView.findViewById(R.id.spacerFabMap);
        fabMap = rootView.findViewById(R.id.fabMap);
        fabMap.setOnClickListener(this);

        tvClearSearchResults = rootView.findViewById(R.id.tvClearSearchResults);
        tvClearSearchResults.setOnClickListener(this);

        // Registered with the same application context; onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(permissionGrantedReceiver, new IntentFilter(RuntimePermissionHelper.BROADCAST_PERMISSION_GRANTED));

        return rootView;
    }

    /**
     * Opens the quick-maps dialog for the last suggestion and replaces any open one. Without a
     * suggestion or a fragment manager, only the old dialog is dismissed.
     */
    private void showMapSuggestions() {
        if (quickMapsFragment != null) {
            quickMapsFragment.dismiss();
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null && lastMapSuggestion != null) {
            // The banner is hidden while the dialog covers the bottom; the dismiss listener below
            // brings it back through loadAd.
            bottomCalloutActive = true;
            bannerAdView.setVisibility(View.GONE);
            quickMapsFragment = QuickMapsFragment.newInstance(lastMapSuggestion.getNearbyAvailableMapIds(), lastMapSuggestion.getBoundingBox());
            quickMapsFragment.show(fm, quickMapsFragment.getTag());
            // Runs the show transaction now, so that getDialog returns the created dialog instead
            // of null.
            fm.executePendingTransactions();
            Dialog dialog = quickMapsFragment.getDialog();
            if (dialog != null) {
                // Captured so the listener forwards to the dialog fragment it belongs to, even
                // after quickMapsFragment is reassigned.
                final QuickMapsFragment shownFragment = quickMapsFragment;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Setting a listener replaces the one DialogFragment installs on its
                        // dialog, so the fragment's own onDismiss is called by hand.
                        shownFragment.onDismiss(dialog);
                        quickMapsFragment = null;
                        bottomCalloutActive = false;
                        loadAd();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.v("MapFragment.onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Logger.v("MapFragment.onStart()");
        super.onStart();

        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        Logger.v("MapFragment.onResume()");
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        // Refreshes the callout's place on every resume.
        placeCalloutView.reloadPlace();
    }

    @Override
    public void onPause() {
        Logger.v("MapFragment.onPause()");

        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.v("MapFragment.onSaveInstanceState()");
        // Stores the current lock mode under EXTRA_LOCATIONLOCK, or null when the map is not ready
        // yet.
        LocationLockModeKt.setLocationLockMode(outState, EXTRA_LOCATIONLOCK, mapboxMapHelper != null ? mapboxMapHelper.getLocationLockMode() : null);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStop() {
        Logger.v("MapFragment.onStop()");

        // Saves the camera position to preferences before the fragment and the MapView stop.
        runWithMapboxMap(new MapboxMapRunnable() {
            @Override
            public void run(Activity activity, @NonNull MapboxMap mapboxMap) {
                int guideBundledMapId = ElbedorBuildConfig.getGuideBundledMapId();
                DownloadedMap downloadedMap = null;
                if (ElbedorBuildConfig.isGuideApp()) {
                    downloadedMap = MapManager.getInstance().getDownloadedMap(guideBundledMapId);
                }
                CameraPosition cameraPosition = mapboxMap.getCameraPosition();
                // In guide builds the position is saved only if the bundled map is downloaded and
                // covers the camera target, so a target outside the guide map leaves the stored
                // value unchanged. Other builds, and guide builds without that map, always save.
                if (downloadedMap == null || downloadedMap.covers(new GeoPoint(cameraPosition.target))) {
                    PreferenceHelper.getInstance(getContext()).setMapCameraPosition(cameraPosition);
                }
            }
        });

        super.onStop();

        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        Logger.v("MapFragment.onDestroyView()");
        // Unregistering comes first, so a late permission broadcast cannot reach the map torn down
        // below.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(permissionGrantedReceiver);

        if (mapView != null) {
            mapView.onDestroy();
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
            // Nulled so that loadAd skips the destroyed banner.
            bannerAdView = null;
        }

        if (mapSuggestionHelper != null) {
            mapSuggestionHelper.stop();
        }
        if (mapboxMapHelper != null) {
            mapboxMapHelper.destroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.v("MapFragment.onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        final FragmentActivity activity = getLifecycleActivity();

        // Clicks that arrive after the fragment is detached are ignored.
        if (activity == null) return;

        if (v.getId() == R.id.fabLocation) {
            // A true result starts locating at once. Otherwise a later grant reaches
            // permissionGrantedReceiver, which starts locating then.
            if (RuntimePermissionHelper.requestLocationPermission(activity)) {
                startLocating();
            } else {
                // When no rationale is due, a snackbar with a Settings action opens this app's
                // details screen.
                if (!RuntimePermissionHelper.shouldShowLocationPermissionRationale(activity)) {
                    AppSnackBarWrapper appSnackBarWrapper = AppSnackBarWrapper.make(activity, R.string.location_permission_denied, 0);
                    appSnackBarWrapper.setAction(R.string.settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ElbedorBuildConfig.getApplicationId(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    appSnackBarWrapper.show();
                }
            }
        } else if (v.getId() == R.id.tvClearSearchResults) {
            clearSearchResultPins();
        } else if (v.getId() == R.id.fabMap) {
            showMapSuggestions();
        } else if (v.getId() == R.id.cvCallout) {
            // Only a MapActivity can open the place screen; other hosts ignore the click.
            if (activity instanceof MapActivity) {
                ((MapActivity) activity).launchPlaceScreen(placeCalloutView.getSelectedPlace());
            }
        }
    }

    /**
     * Toggles the location lock through the helper, so mapboxMapHelper must be set, meaning the
     * map must be ready. When the toggle lands on LOCATION_LOCK_OFF and some provider exists but
     * is switched off, a non-cancelable dialog offers the location settings.
     */
    public void startLocating() {
        if (mapboxMapHelper.toggleLocationLock() == LocationLockMode.LOCATION_LOCK_OFF) {
            if ((isGpsAvailable() && isGpsDisabled()) || (isNetworkServiceAvailable() && isNetworkServiceDisabled())) {
                final AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(getLifecycleActivity());
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                };

                String appName = ElbedorRuntimeHelper.getAppName();

                confirmationDialogBuilder.setMessage(getResources().getString(R.string.please_enable_location, appName))
                        .setCancelable(false)
                        .setPositiveButton(R.string.please_enable_location_enable, listener)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                // Cancel keeps the lock while any provider is on and forces it off
                                // otherwise. For example, GPS off with network on leaves the lock
                                // unchanged.
                                if ((isGpsAvailable() && !isGpsDisabled()) || (isNetworkServiceAvailable() && !isNetworkServiceDisabled())) {
                                    // Nothing to do, a location provider is enabled
                                } else {
                                    setLocationLock(LocationLockMode.LOCATION_LOCK_OFF);
                                }
                            }
                        });
                AlertDialog alert = confirmationDialogBuilder.create();
                alert.show();
            }
        }
    }

    /**
     * True when the name is among all providers, enabled or not; false without a location manager.
     */
    private boolean isServiceAvailable(final String serviceName) {
        if (locationManager == null) return false;
        List<String> availableProviders = locationManager.getAllProviders();
        for (String availableProvider : availableProviders) {
            if (serviceName.equals(availableProvider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no location manager every provider counts as disabled. For example, a device with GPS
     * switched off gives isGpsAvailable true and isGpsDisabled true.
     */
    private boolean isServiceDisabled(final String serviceName) {
        return (locationManager == null || !locationManager.isProviderEnabled(serviceName));
    }

    private boolean isGpsAvailable() {
        return isServiceAvailable(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkServiceAvailable() {
        return isServiceAvailable(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isGpsDisabled() {
        return isServiceDisabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkServiceDisabled() {
        return isServiceDisabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void hidePlaceInfo() {
        // The follow-up runs once the callout has finished hiding: the spacer collapses, the
        // banner may return, and the map button reappears if a suggestion exists.
        placeCalloutView.hidePlaceInfo(new PlaceCalloutView.OnVisibilityChangedListener() {
            @Override
            public void visibilityChanged() {
                sPlaceCallout.setVisibility(View.GONE);
                bottomCalloutActive = false;
                loadAd();
                if (lastMapSuggestion != null) {
                    showFabMap();
                }
            }
        });
    }

    @Override
    public void showPlaceInfo(Place place) {
        // The map button and banner make room for the callout, and the spacer reserves space for
        // it.
        hideFabMap();
        sPlaceCallout.setVisibility(View.VISIBLE);
        bottomCalloutActive = true;
        bannerAdView.setVisibility(View.GONE);
        placeCalloutView.showPlaceInfo(place, null);
    }

    /**
     * Refreshes the callout with new place data, but never opens it when nothing is selected.
     */
    public void updatePlaceInfo(Place place) {
        if (placeCalloutView.getSelectedPlace() != null) {
            // update only if a place is selected
            showPlaceInfo(place);
        }
    }

    @Override
    public void addSelectionMarker(LatLng location) {
        // This and the other forwarders to the helper do nothing until the map is ready.
        if (mapboxMapHelper != null)
            mapboxMapHelper.addSelectionMarker(location);
    }

    @Override
    public void removeSelectionMarker() {
        if (mapboxMapHelper != null)
            mapboxMapHelper.removeSelectionMarker();
    }

    @Override
    public void onSymbolClicked(Symbol symbol) {
        if (mapboxMapHelper != null)
            mapboxMapHelper.onSymbolClicked(symbol);
    }

    @Override
    public void mapSuggestionUnavailable() {
        hideFabMap();
    }

    /**
     * Remembers the suggestion for the map button and restyles the button. It becomes turquoise
     * with a download icon when available maps are preferred. Otherwise it follows the first
     * nearby downloaded map: a media-missing colour and icon when its status is MEDIA_MISSING, and
     * white with the downloaded icon in any other case.
     */
    @Override
    public void mapSuggestionAvailable(MapSuggestion mapSuggestion) {
        Logger.d("MapFragment.mapSuggestionAvailable(" + mapSuggestion + ")");
        lastMapSuggestion = mapSuggestion;
        FragmentActivity activity = requireActivity();
        // The button is hidden before restyling; it is shown again only if no place is selected.
        if (fabMap.isOrWillBeShown()) {
            hideFabMap();
        }
        if (mapSuggestion.getShouldPreferAvailableMaps()) {
            fabMap.setBackgroundTintList(new ColorStateList(new int[][]{new int[0]}, new int[] {ContextCompat.getColor(activity, R.color.elbedor_turquoise)}));
            fabMap.setImageResource(R.drawable.ic_map_to_download);
        } else {
            // Relies on at least one nearby downloaded map whenever available maps are not
            // preferred.
            if (mapSuggestion.getNearbyDownloadedMaps().get(0).getStatus() == DownloadedMap.Status.MEDIA_MISSING) {
                fabMap.setBackgroundTintList(new ColorStateList(new int[][]{new int[0]}, new int[] {ContextCompat.getColor(activity, R.color.fab_background_sd_missing)}));
                fabMap.setImageResource(R.drawable.ic_missing_sd_fab);
            } else {
                fabMap.setBackgroundTintList(new ColorStateList(new int[][]{new int[0]}, new int[] {ContextCompat.getColor(activity, android.R.color.white)}));
                fabMap.setImageResource(R.drawable.ic_map_downloaded);
            }
        }
        // While the callout is open the button stays hidden; hidePlaceInfo shows it later.
        if (placeCalloutView.getSelectedPlace() == null) {
            showFabMap();
        }
    }

    private void hideFabMap() {
        // The spacer collapses in onHidden, only after the hide has completed.
        fabMap.hide(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onHidden(FloatingActionButton fab) {
                spacerFabMap.setVisibility(View.GONE);
            }
        });
    }

    private void showFabMap() {
        // The spacer is shown first and then the button, the reverse of hideFabMap.
        spacerFabMap.setVisibility(View.VISIBLE);
        fabMap.show();
    }

    /**
     * Returns true when back was used up by closing an open callout; false lets the host handle
     * it.
     */
    public boolean onBackPressed() {
        if (placeCalloutView.getVisibility() == View.VISIBLE) {
            removeSelectionMarker();
            hidePlaceInfo();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hides the location button when the device has neither a GPS nor a network provider.
     * Otherwise it picks an icon: location-off when no provider is enabled; active or searching
     * under LOCATION_LOCK_LOCATION; compass or searching under LOCATION_LOCK_ROTATION; plain
     * location when unlocked. For example, rotation lock with GPS on and a stale fix gives the
     * searching icon.
     */
    private void updateLocationIcon(boolean stale) {
        if (isGpsAvailable() || isNetworkServiceAvailable()) {
            boolean locationEnabled = (isGpsAvailable() && !isGpsDisabled()) || (isNetworkServiceAvailable() && !isNetworkServiceDisabled());
            int iconRes;
            switch (mapboxMapHelper.getLocationLockMode()) {
                case LOCATION_LOCK_OFF:
                default:
                    iconRes = locationEnabled ? R.drawable.ic_action_location : R.drawable.ic_action_location_off;
                    break;
                case LOCATION_LOCK_LOCATION:
                    iconRes = locationEnabled ? (stale ? R.drawable.ic_action_location_searching : R.drawable.ic_action_location_active) : R.drawable.ic_action_location_off;
                    break;
                case LOCATION_LOCK_ROTATION:
                    iconRes = locationEnabled ? (stale ? R.drawable.ic_action_location_searching : R.drawable.ic_action_location_compass) : R.drawable.ic_action_location_off;
                    break;
            }
            fabLocation.setImageResource(iconRes);
            fabLocation.show();
        } else {
            fabLocation.hide();
        }
    }

    public void showMap(int mapId) {
        // Ids of zero or below are ignored.
        if (mapId > 0) {
            runWithMapboxMap(new ShowMapProcessor(mapId));
        }
    }

    public void focusPlace(Place place) {
        if (place != null) {
            runWithMapboxMap(new ShowPlaceProcessor(place, true));
        }
    }

    public void focusMapPlace(Place place) {
        if (place != null) {
            runWithMapboxMap(new ShowMapPlaceProcessor(place, true));
        }
    }

    public BoundingBox getVisibleBounds() {
        // Null when the map could not be queried synchronously.
        return callWithMapboxMapSync(new MapboxMapCallable<BoundingBox>() {
            @Override
            public BoundingBox call(Activity activity, @NonNull MapboxMap mapboxMap) {
                return new BoundingBox(mapboxMap.getProjection().getVisibleRegion().latLngBounds);
            }
        }, null);
    }

    public double getZoom() {
        // 0 when the map could not be queried synchronously.
        return callWithMapboxMapSync(new MapboxMapCallable<Double>() {
            @Override
            public Double call(Activity activity, @NonNull MapboxMap mapboxMap) {
                return mapboxMap.getCameraPosition().zoom;
            }
        }, 0d);
    }

    private void setLocationLock(LocationLockMode locationLockMode) {
        if (mapboxMapHelper != null)
            mapboxMapHelper.setLocationLockMode(locationLockMode);
    }

    @Override
    public void showClearMapButton() {
        tvClearSearchResults.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideClearMapButton() {
        tvClearSearchResults.setVisibility(View.GONE);
    }

    public void showSearchResults(Integer mapId, ArrayList<PlaceAnnotation> items, boolean animatePosition) {
        // mapId may be null; the call is ignored before the map is ready.
        if (mapboxMapHelper != null)
            mapboxMapHelper.displaySearchResultAnnotations(mapId, items, animatePosition);
    }

    private void clearSearchResultPins() {
        if (mapboxMapHelper != null)
            mapboxMapHelper.clearSearchResultAnnotations();
    }

    /**
     * Returns a new list, empty when no search results are shown, so callers may change it.
     */
    public ArrayList<PlaceAnnotation> getSearchResults() {
        if (mapboxMapHelper != null) {
            SearchPlaceAnnotationInvocation placeAnnotationInvocation = mapboxMapHelper.getSearchResultInvocation();
            if (placeAnnotationInvocation != null) {
                return new ArrayList<>(placeAnnotationInvocation.getAnnotations());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns 0 when there is no search, or when the search has no map id.
     */
    public int getSearchMapId() {
        if (mapboxMapHelper != null) {
            SearchPlaceAnnotationInvocation placeAnnotationInvocation = mapboxMapHelper.getSearchResultInvocation();
            if (placeAnnotationInvocation != null) {
                Integer mapId = placeAnnotationInvocation.getMapId();
                return mapId != null ? mapId : 0;
            }
        }
        return 0;
    }

    /**
     * Guards shouldAdViewBeShown and the banner visibility, which loadAd and the ad callbacks
     * share.
     */
    private final Object adViewSync = new Object();

    @Override
    public void loadAd() {
        Logger.d("loadAd()");
        if (bannerAdView != null) {
            // Without the no-ads feature a new banner request is made, and visibility is decided
            // when it loads.
            if (!AppFeatureManager.getInstance().hasNoAds()) {
                synchronized (adViewSync) {
                    shouldAdViewBeShown = true;
                    AdRequest request = new AdRequest.Builder()
                            .build();
                    bannerAdView.loadAd(request);
                }
            } else {
                synchronized (adViewSync) {
                    shouldAdViewBeShown = false;
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onAdLoaded() {
        Logger.d("onAdLoaded()");
        synchronized (adViewSync) {
            // The banner appears only if ads are wanted and no bottom callout is open. For
            // example, an ad that loads while a place is shown stays hidden until hidePlaceInfo
            // calls loadAd again.
            int visibility = (shouldAdViewBeShown && !bottomCalloutActive) ? View.VISIBLE : View.GONE;
            bannerAdView.setVisibility(visibility);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Logger.w("onAdFailedToLoad(" + errorCode + ")");
        synchronized (adViewSync) {
            // A failed load hides the banner; the next loadAd tries again.
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the camera to a downloaded map's bounds and retries when the animation is cancelled.
     */
    private class ShowMapProcessor implements MapboxMapRunnable {
        /**
         * Counts retries across reruns; it lives on the instance because the same processor is
         * resubmitted.
         */
        private int retryCount;
        private int mapId;

        ShowMapProcessor(int mapId) {
            this.mapId = mapId;
            this.retryCount = 0;
        }

        @Override
        public void run(Activity activity, @NonNull final MapboxMap mapboxMap) {
            if (mapId > 0) {
                MapManager mapManager = MapManager.getInstance();
                MapManager.DownloadedMapProcessor processor = new MapManager.DownloadedMapProcessor() {
                    @Override
                    public void process(DownloadedMap downloadedMap) {
                        try {
                            // Skips the move when the map is missing or the visible region already
                            // roughly matches it.
                            if (downloadedMap != null && !downloadedMap.approximatelyCoincident(new BoundingBox(mapboxMap.getProjection().getVisibleRegion().latLngBounds))) {
                                BoundingBox downloadedMapBounds = downloadedMap.detectLargestBox();
                                // Eases to the map's largest box with 20 px padding over 2000 ms.
                                mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(downloadedMapBounds.getLatLngBounds(), 20), 2000, new MapboxMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        // On cancel, the same processor reruns after 20 × 2^n ms:
                                        // 40, 80, 160, 320 and 640 ms for retries 1 to 5. A sixth
                                        // cancel gives up.
                                        if (++retryCount <= 5) {
                                            // new Handler() binds to the calling thread's looper,
                                            // so the delayed rerun stays on that thread for
                                            // runWithMapboxMap's main-thread check.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    runWithMapboxMap(ShowMapProcessor.this);
                                                }
                                            }, 20L * (long) (Math.pow(2, retryCount)));
                                        }
                                    }
                                    @Override
                                    public void onFinish() {
                                    }
                                });
                                // The lock is turned off right after the ease starts.
                                setLocationLock(LocationLockMode.LOCATION_LOCK_OFF);
                            }
                        } catch (Exception e) {
                            // Errors inside the callback are reported and logged, not thrown.
                            TrackingManager.getInstance().logException(e);
                            Logger.e("showMap", e);
                        }
                    }
                };
                // The processor is handed to the map manager; a false result means the map cannot
                // be rendered, and an error dialog is shown.
                if (!mapManager.isRenderableDownloadedMap(mapId, processor)) {
                    NotificationHelper.showDialog(activity, R.string.error_map_not_available);
                }
            }
        }
    }

    /**
     * Centres a place at zoom 16 and then opens its callout.
     */
    private class ShowPlaceProcessor implements MapboxMapRunnable {
        private final Place place;
        private final boolean animateCamera;
        private int retryCount;

        ShowPlaceProcessor(Place place, boolean animateCamera) {
            this.place = place;
            this.animateCamera = animateCamera;
            this.retryCount = 0;
        }

        @Override
        public void run(Activity activity, @NonNull final MapboxMap mapboxMap) {
            // Clears any earlier selection first; each retry repeats this.
            removeSelectionMarker();
            hidePlaceInfo();

            final LatLng focusLatLng = place.getLocation().getLatLng();
            if (animateCamera) {
                mapboxMap.easeCamera(CameraUpdateFactory.newLatLngZoom(focusLatLng, 16.0), 2000, new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        if (++retryCount <= 5) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runWithMapboxMap(ShowPlaceProcessor.this);
                                }
                            }, 20L * (long) (Math.pow(2, retryCount)));
                        }
                    }
                    @Override
                    public void onFinish() {
                        // The marker and callout wait until the camera has arrived.
                        addSelectionMarker(focusLatLng);
                        showPlaceInfo(place);
                    }
                });
            } else {
                addSelectionMarker(focusLatLng);
                showPlaceInfo(place);
            }
        }
    }

    /**
     * Centres a place at its primary category's default zoom, then shows map suggestions instead
     * of a callout.
     */
    private class ShowMapPlaceProcessor implements MapboxMapRunnable {
        private final Place place;
        private final boolean animateCamera;
        private int retryCount;

        ShowMapPlaceProcessor(Place place, boolean animateCamera) {
            this.place = place;
            this.animateCamera = animateCamera;
            this.retryCount = 0;
        }

        @Override
        public void run(Activity activity, @NonNull final MapboxMap mapboxMap) {
            removeSelectionMarker();
            hidePlaceInfo();

            final LatLng focusLatLng = place.getLocation().getLatLng();
            if (animateCamera) {
                mapboxMap.easeCamera(CameraUpdateFactory.newLatLngZoom(focusLatLng, place.getPrimaryCategory().getDefaultZoomLevel()), 2000, new MapboxMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        if (++retryCount <= 5) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runWithMapboxMap(ShowMapPlaceProcessor.this);
                                }
                            }, 20L * (long) (Math.pow(2, retryCount)));
                        }
                    }
                    @Override
                    public void onFinish() {
                        // Uses lastMapSuggestion; if there is none, only an open quick-maps dialog
                        // is dismissed.
                        showMapSuggestions();
                    }
                });
            } else {
                showMapSuggestions();
            }
        }
    }
}
