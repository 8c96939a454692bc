/*
 * Shows the places of one saved list, identified by a local list id taken from the host activity,
 * and keeps the screen in step with the content provider. getList() reads the list again through
 * the ContentResolver on every call, and a ContentObserver registered between onStart and onStop
 * calls refreshData() when the list or user places change. refreshData() builds a filtered, sorted
 * list of entries on a background AsyncTask and hands it to MyListDetailsAdapter. refreshUI() and
 * refreshListIcon() fill the header. Menu items, adapter swipe callbacks and onActivityResult
 * drive selection, copy, move, delete and share, and each change is written back through the
 * ContentResolver.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.SavedPlaceIconIdKt;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.hub.requests.ShareListRequest;
import com.elbedor.android.lib.hub.responses.ShareListResponse;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.AppSnackBarWrapper;
import com.elbedor.android.lib.ui.activities.EditListActivity;
import com.elbedor.android.lib.ui.activities.MyListDetailsActivity;
import com.elbedor.android.lib.ui.activities.MyListsSelectionDialogActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity;
import com.elbedor.android.lib.ui.activities.SortByActivity;
import com.elbedor.android.lib.ui.adapters.MyListDetailsAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.helpers.ColorIntInterpolator;
import com.elbedor.android.lib.ui.listeners.ToolbarFadingOnAppBarLayoutOffsetChangedListener;
import com.elbedor.android.lib.wkb.Box;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Registered with the adapter as its OnItemTouchListener, so taps, swipe deletes and swipe moves
 * on rows come back here as onItemTouched, onItemDeleted, onItemMoveRequested and onItemMoved.
 */
public class MyListDetailsFragment extends ElbedorFragment implements MyListDetailsAdapter.OnItemTouchListener {

    /**
     * Request codes that onActivityResult uses to tell results apart. MOVE and COPY both end
     * selection mode on RESULT_OK, and ITEM_MOVE settles a single swiped row's pending move in the
     * adapter.
     */
    private static final int REQUEST_POI_DETAIL = 111;
    private static final int REQUEST_LIST_SELECTION_FOR_MOVE = 112;
    private static final int REQUEST_LIST_SELECTION_FOR_ITEM_MOVE = 113;
    private static final int REQUEST_LIST_SELECTION_FOR_COPY = 114;

    private RecyclerView recyclerView;
    private ProgressBar loadingSpinner;
    private MyListDetailsAdapter contentAdapter;
    private CardView cvPoiList;
    private ImageView myListImage;
    private ImageView listVisibility;
    private ImageView listVisited;
    private TextView listPlaceCount;
    private ImageView listCoverImage;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Local id of the displayed list, copied from MyListDetailsActivity in onCreateView. Under any
     * other host it keeps its previous value, which starts at 0.
     */
    private long listId;
    /**
     * Passed to the adapter when refreshData first creates it, so selection mode chosen before
     * data arrives still applies.
     */
    private boolean selectionMode;
    private FloatingActionButton fabSearchInArea;
    private LinearLayout llPlaceholder;
    /**
     * Holds the most recent load so that a newer refreshData call can cancel it before starting
     * its own.
     */
    private AsyncTask<Void, Void, List<HubListPlace>> loadingTask;
    /**
     * Null until onCreateView runs, which is why getNavigationIconColorFilter checks it.
     */
    private ToolbarFadingOnAppBarLayoutOffsetChangedListener toolbarIconFadeManager;

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, so onChange,
     * and with it refreshData, is delivered on that thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshData();
        }
    };
    /**
     * Guards against registering the same observer twice. It is read and written only inside the
     * two synchronized methods below.
     */
    private boolean contentObserverRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getLifecycleActivity();
        // The list id comes only from this host activity type. The fragment takes no arguments
        // bundle for it.
        if (activity instanceof MyListDetailsActivity) {
            listId = ((MyListDetailsActivity) activity).getListId();
        }

        final View ret = LayoutInflater.from(activity).inflate(R.layout.fragment_my_list_details, container, false);
        myListImage = (ImageView) ret.findViewById(R.id.mylist_image);
        listVisibility = (ImageView) ret.findViewById(R.id.mylist_visibility);
        listVisited = (ImageView) ret.findViewById(R.id.mylist_visited);
        listPlaceCount = (TextView) ret.findViewById(R.id.mylist_count);
        listCoverImage = (ImageView) ret.findViewById(R.id.iv_list_cover);
        fabSearchInArea = (FloatingActionButton) ret.findViewById(R.id.fabSearchInArea);
        final View listDetailsHeader = ret.findViewById(R.id.ll_list_details_header);
        collapsingToolbarLayout = (CollapsingToolbarLayout) ret.findViewById(R.id.collapsing_toolbar_layout);

        final int colorSecondaryWhite = ContextCompat.getColor(activity, R.color.color_toolbar_secondary);
        final Toolbar toolbar = (Toolbar) ret.findViewById(R.id.toolbar);
        final AppBarLayout appBarLayout = (AppBarLayout) ret.findViewById(R.id.app_bar_layout);
        // Both the navigation and menu icon interpolators fade between white and
        // color_toolbar_secondary as the app bar collapses. The listener is then attached so it
        // sees every offset change.
        toolbarIconFadeManager = new ToolbarFadingOnAppBarLayoutOffsetChangedListener(
                toolbar,
                new ColorIntInterpolator(0.7f, 0f, Color.WHITE, colorSecondaryWhite, new AccelerateDecelerateInterpolator()),
                new ColorIntInterpolator(0.7f, 0f, Color.WHITE, colorSecondaryWhite, new AccelerateDecelerateInterpolator()),
                null, null);
        appBarLayout.addOnOffsetChangedListener(toolbarIconFadeManager);


        listDetailsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header opens the same editor as the edit menu item.
                activity.startActivity(EditListActivity.getDefaultIntent(activity, listId));
            }
        });
        fabSearchInArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HubList list = getList();
                final String hint = getString(R.string.search_query_hint, list.getName());
                // The search is limited to the box around the places currently in the adapter and
                // is tagged with the "list" source.
                activity.startActivity(PoiSearchActivity.getSearchIntent(activity, null, null, getBoundingBox(), hint, "list"));
            }
        });

        recyclerView = (RecyclerView) ret.findViewById(R.id.my_list_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        loadingSpinner = (ProgressBar) ret.findViewById(R.id.pbLoading);

        // Each new view starts outside selection mode, even if the fragment instance is reused.
        selectionMode = false;

        cvPoiList = (CardView) ret.findViewById(R.id.cv_list_pois);
        llPlaceholder = (LinearLayout) ret.findViewById(R.id.llNoPlacesPlaceholder);

        setHasOptionsMenu(true);

        return ret;
    }

    /**
     * Builds the smallest box holding every loaded place. A degenerate box is started at the first
     * point, and each later point is passed to expand. When the adapter doesn't exist yet or holds
     * no places, the whole world (-90,-180 to 90,180) is returned instead.
     */
    private BoundingBox getBoundingBox() {
        if (contentAdapter != null) {
            final List<HubListPlace> data = contentAdapter.getData();
            Box box = null;
            for (final HubListPlace hubListPlace : data) {
                final GeoPoint location = hubListPlace.getLocation();
                if (box == null) {
                    box = new Box(location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude());
                } else {
                    box.expand(location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude());
                }
            }
            if (box != null) {
                // Box getters are re-ordered into BoundingBox's min-lat, min-lng, max-lat, max-lng
                // argument order.
                return new BoundingBox(box.getMinLat(), box.getMinLng(), box.getMaxLat(), box.getMaxLng());
            }
        }

        return new BoundingBox(-90, -180, 90, 180);
    }

    /**
     * Nothing is cached: each call runs a fresh query, so a method that calls this several times
     * performs several queries. It returns null once the fragment has no context.
     */
    @Override
    public HubList getList() {
        final Context context = getContext();
        return context != null ? HubList.queryByLocalId(context.getContentResolver(), listId, false) : null;
    }

    /**
     * Observation is re-enabled first, so changes that happen during the reload also trigger a
     * refresh. The header is drawn at once without a category icon, and the entries are reloaded.
     */
    @Override
    public void onStart() {
        super.onStart();
        final Context context = getContext();
        if (context != null) {
            registerContentObserver(context.getContentResolver());
        }
        refreshUI(null);
        refreshData();
    }

    /**
     * Observes two URIs. The list's own URI is watched without descendants, so only the list row
     * counts. The user-places URI is watched with descendants, so a change to any single user
     * place also triggers a refresh.
     */
    private synchronized void registerContentObserver(final ContentResolver contentResolver) {
        if (!contentObserverRegistered) {
            contentResolver.registerContentObserver(HubContract.Lists.buildUri(listId), /* notifyForDescendants= */false, contentObserver);
            contentResolver.registerContentObserver(HubContract.UserPlaces.getContentUri(), /* notifyForDescendants= */true, contentObserver);
            contentObserverRegistered = true;
        }
    }

    /**
     * A single unregister call removes both URIs because they share one observer. The return value
     * tells callers whether they must re-register afterwards, which keeps a stopped fragment
     * unregistered.
     */
    private synchronized boolean unregisterContentObserver(final ContentResolver contentResolver) {
        if (contentObserverRegistered) {
            contentResolver.unregisterContentObserver(contentObserver);
            contentObserverRegistered = false;
            return true;
        }

        return false;
    }

    /**
     * While stopped, provider changes are ignored. onStart re-registers and reloads everything
     * anyway.
     */
    @Override
    public void onStop() {
        super.onStop();
        final Context context = getContext();
        if (context != null) {
            unregisterContentObserver(context.getContentResolver());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this fragment doesn't handle fall through to the superclass.
        return handleMenuSelection(item) || super.onOptionsItemSelected(item);
    }

    private boolean handleMenuSelection(MenuItem item) {
        final Activity act = getLifecycleActivity();
        final HubList list = getList();
        // With no activity or no stored list, no item is handled here and false is returned.
        if (act != null && list != null) {
            if (item.getItemId() == R.id.menu_select_places) {
                setSelectionMode(true);
                TrackingManager.getInstance().tagEvent("List_detail_select_clicked", list.getTrackingParams());
                return true;
            } else if (item.getItemId() == R.id.menu_sort_by) {
                startActivity(SortByActivity.getIntraListSortIntent(act, listId));
                return true;
            } else if (item.getItemId() == R.id.menu_edit_list) {
                startActivity(EditListActivity.getDefaultIntent(act, listId));
                return true;
            } else if (item.getItemId() == R.id.menu_delete_list) {
                // Deleting only sets the deleted flag and persists it. The row stays, which lets
                // the undo action restore it by clearing the flag and persisting again.
                list.setDeleted(true);
                final ContentResolver cr = act.getContentResolver();
                list.persist(cr);
                // The snackbar is built with the application context, not the activity that
                // finish() ends a few lines below. The undo listener keeps its own references to
                // list and cr.
                AppSnackBarWrapper appSnackBarWrapper =
                        AppSnackBarWrapper.make(
                                act.getApplicationContext(),
                                getString(R.string.list_deleted, list.getName()),
                                Snackbar.LENGTH_LONG
                        );
                appSnackBarWrapper.setAction(
                        R.string.undo,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                list.setDeleted(false);
                                list.persist(cr);
                                Toast.makeText(act.getApplicationContext(), R.string.list_restored, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                appSnackBarWrapper.show();
                act.finish();

                // Tracking runs after finish(), which only schedules the activity's end, so this
                // code still executes.
                TrackingManager.getInstance()
                    .tagEvent(
                        "List_deleted",
                        list.getTrackingParams(),
                        "delete_channel",
                        "List_detail_more_button"
                    );
                return true;
            } else if (item.getItemId() == R.id.menu_share_list) {
                shareList();
            } else if (item.getItemId() == R.id.menu_select_all) {
                contentAdapter.selectAll();
                return true;
            } else if (item.getItemId() == R.id.menu_select_none) {
                contentAdapter.clearSelection();
                return true;
            } else if (item.getItemId() == R.id.menu_copy_places) {
                // Copy starts only when at least one place is selected. A RESULT_OK result under
                // REQUEST_LIST_SELECTION_FOR_COPY then ends selection mode.
                final ArrayList<Place> selectedPlaces = contentAdapter.getSelectedPlaces();
                if (!selectedPlaces.isEmpty()) {
                    TrackingManager
                            .getInstance()
                            .tagEvent(
                                    "POI_copy_initiated",
                                    "copy_channel",
                                    "selection",
                                    "selection_size",
                                    selectedPlaces.size()
                            );
                    // getList() is queried again here for the intent rather than reusing list.
                    startActivityForResult(MyListsSelectionDialogActivity.getCopyToListIntent(act, getList(), selectedPlaces, "selection"), REQUEST_LIST_SELECTION_FOR_COPY);

                }
                return true;
            } else if (item.getItemId() == R.id.menu_move_places) {
                final ArrayList<Place> selectedPlaces = contentAdapter.getSelectedPlaces();
                if (!selectedPlaces.isEmpty()) {
                    TrackingManager
                            .getInstance()
                            .tagEvent(
                                    "POI_move_initiated",
                                    "move_channel",
                                    "selection",
                                    "selection_size",
                                    selectedPlaces.size()
                            );
                    startActivityForResult(MyListsSelectionDialogActivity.getMoveToListIntent(act, getList(), selectedPlaces, "selection"), REQUEST_LIST_SELECTION_FOR_MOVE);
                }
                return true;
            } else if (item.getItemId() == R.id.menu_delete_places) {
                final ArrayList<Place> selectedPlaces = contentAdapter.getSelectedPlaces();
                if (!selectedPlaces.isEmpty()) {
                    // The dialog's maximum equals the number of selected places, and the
                    // background loop adds one per removed place. It is not cancellable, so the
                    // user waits until onPostExecute dismisses it.
                    final ProgressDialog progressDialog = new ProgressDialog(act);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setMax(selectedPlaces.size());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();

                    // Removals run off the main thread one place at a time, followed by a single
                    // unsave tracking call for the whole selection. onPostExecute then drops the
                    // rows from the adapter, leaves selection mode and redraws the header and
                    // icon.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            final ContentResolver contentResolver = act.getContentResolver();
                            for (final Place place : selectedPlaces) {
                                list.removePlace(contentResolver, place);
                                progressDialog.incrementProgressBy(1);
                            }
                            TrackingHelper.trackUnsave(contentResolver, selectedPlaces, list, "selection");
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            contentAdapter.removeSelectedPlaces();
                            setSelectionMode(false);
                            refreshUI(null);
                            refreshListIcon(act.getContentResolver());
                            progressDialog.dismiss();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Asks the hub for a share URL using the list's hub id, not the local id. If the list has no
     * hub id, or the request fails, the URL is null and an error dialog is shown whose retry
     * button runs this whole method again with a new progress dialog and request.
     */
    private void shareList() {
        final HubList list = getList();
        if (list == null) {
            return;
        }

        final Context context = getContext();

        final ProgressDialog progressDialog = ProgressDialog.show(context, null, getString(R.string.share_list_preparation), true);

        final Long listId = list.getHubId();
        // object_type is added to the list's tracking map once. The same map then goes with
        // Share_initiated and with the later Share_failed or Share_completed event.
        final Map<String, Object> trackingParams = list.getTrackingParams();
        trackingParams.put("object_type", "list");
        TrackingManager.getInstance().tagEvent("Share_initiated", trackingParams);
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                if (listId != null) {
                    final RequestFuture<ShareListResponse> future = RequestFuture.newFuture();
                    ElbedorHub.getInstance(context).query(new ShareListRequest(listId, future, future));

                    try {
                        // keep waiting for the response when interrupted
                        while (true) {
                            try {
                                return future.get().getUrl();
                            } catch (InterruptedException ex) {
                            }
                        }
                    } catch (ExecutionException ex) {
                        return null;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String url) {
                progressDialog.dismiss();
                if (url == null) {
                    new AlertDialog.Builder(context).setTitle(R.string.generic_error).setMessage(context.getString(R.string.share_list_failed))
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            shareList();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
                    TrackingManager.getInstance().tagEvent("Share_failed", trackingParams, "fail_reason",
                            "no_share_url");
                } else {
                    PromotionHelper.shareList(context, list.getName(), url);
                    TrackingManager.getInstance().tagEvent("Share_completed", trackingParams);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lets the host activity tint its navigation icon to match the toolbar fade. It returns null
     * before onCreateView.
     */
    public ColorFilter getNavigationIconColorFilter() {
        return toolbarIconFadeManager != null ? toolbarIconFadeManager.getNavigationIconColorFilter() : null;
    }

    /**
     * Redraws the header from a fresh query and ends the loading state that refreshData set, by
     * showing the recycler, hiding the spinner and showing the search button.
     * crossfadeCategoryIcon is used only for ICON_POI_CAT lists. onStart and refreshData pass
     * null, and refreshListIcon passes the built drawable.
     */
    private void refreshUI(@Nullable Drawable crossfadeCategoryIcon) {
        final Context context = getContext();
        final HubList list = getList();
        if (context != null && list != null) {
            recyclerView.setVisibility(View.VISIBLE);
            loadingSpinner.setVisibility(View.GONE);
            fabSearchInArea.show();

            final Long imageId = list.getImageId();
            Integer listColor = list.getColor();
            // A list with no stored color uses the list_default resource color for the tint and
            // the icon.
            if (listColor == null) {
                listColor = ContextCompat.getColor(context, R.color.list_default);
            }

            // The placeholder cover is tinted by multiplying with the list color. When a cover
            // bitmap arrives, the filter is cleared so the photo is shown untinted. On an error
            // the tinted placeholder stays and the error is only logged.
            listCoverImage.setColorFilter(listColor, PorterDuff.Mode.MULTIPLY);
            listCoverImage.setImageResource(R.drawable.list_cover_placeholder);
            if (imageId != null) {
                ElbedorImageLoader.getInstance().getImage(imageId, ElbedorImageLoader.Size.LARGE, true,
                        new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                if (response.getBitmap() != null) {
                                    listCoverImage.clearColorFilter();
                                    listCoverImage.setImageBitmap(response.getBitmap());
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger.d("MyListDetailsFragment.refreshUI.onErrorResponse", error);
                            }
                        });
            }

            final AppFeatureManager fm = AppFeatureManager.getInstance();
            final Resources resources = context.getResources();
            Drawable drawable;
            final HubList.HubListIcon icon = list.getIcon();
            // Category-icon lists get a colored star with an optional top layer. Every other icon
            // is looked up by an id built from the icon and the color.
            if (icon == HubList.HubListIcon.ICON_POI_CAT) {
                drawable = ResourcesHelper.createColoredStarWithTopLayerDrawable(resources, listColor, crossfadeCategoryIcon);
            } else {
                drawable = ResourcesHelper.getInstance().getSavedPlaceDrawable(resources, SavedPlaceIconIdKt.createSavedPlaceIconId(false, icon, listColor));
            }
            myListImage.setImageDrawable(drawable);

            collapsingToolbarLayout.setTitle(list.getName());

            final int count = list.size();
            // The visibility indicator appears only when the list is hidden from the map.
            listVisibility.setVisibility(list.isShownOnMap() ? View.GONE : View.VISIBLE);

            // With the visited feature on, the count text joins two plurals with the
            // two_strings_separated_by_dot format. For example, 5 places with 2 visited gives the
            // list_places text for 5 and the visited_list_places text for 2. The visited indicator
            // appears only when the list hides visited places.
            if (fm.hasVisited()) {
                int placesVisited = list.getNumVisited();

                listPlaceCount.setText(getString(R.string.two_strings_separated_by_dot,
                        resources.getQuantityString(R.plurals.list_places, count, count),
                        resources.getQuantityString(R.plurals.visited_list_places, placesVisited, placesVisited)));
                listVisited.setVisibility(list.isShowVisited() ? View.GONE : View.VISIBLE);
            } else {
                listPlaceCount.setText(resources.getQuantityString(R.plurals.list_places, count, count));
                listVisited.setVisibility(View.GONE);
            }

            // An empty list swaps the places card for the no-places placeholder.
            cvPoiList.setVisibility((count == 0) ? View.GONE : View.VISIBLE);
            llPlaceholder.setVisibility((count == 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reloads the entries in the background. Any earlier load is cancelled, and the recycler is
     * hidden behind the spinner until refreshUI shows it again. Does nothing when there is no
     * context or no stored list.
     */
    public void refreshData() {
        final Context context = getContext();
        final HubList list = getList();
        if (context != null && list != null) {
            // The entries and their count are read here on the calling thread, and the background
            // task works on this snapshot.
            final Collection<HubListPlace> listPlaces = list.getListPlaces();
            final int count = listPlaces.size();

            if (loadingTask != null) {
                loadingTask.cancel(true);
            }

            recyclerView.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.VISIBLE);
            fabSearchInArea.hide();

            // Runs in four stages: collect the place ids, fetch every place in one query, build
            // sort keys, then sort. isCancelled() is checked inside each loop so that a superseded
            // load stops early and returns null.
            loadingTask = new AsyncTask<Void, Void, List<HubListPlace>>() {

                @Override
                protected List<HubListPlace> doInBackground(Void... voids) {
                    final long start = System.currentTimeMillis();
                    final List<ListPlaceSortHelper> sortList = new ArrayList<>(count);
                    final LocationEngine le = LocationEngine.getInstance(context);
                    // Without a location engine or a recent fix, userLocation is null, every
                    // distance becomes 0, and DISTANCE sorting leaves the entries in their
                    // original order.
                    final Location userLocation = le != null ? le.getRecentLocation(900000L) : null;
                    final ContentResolver cr = context.getContentResolver();
                    final AppFeatureManager fm = AppFeatureManager.getInstance();
                    // Visited entries are skipped only when the visited feature is on and the list
                    // hides visited places. For example, with the feature on and isShowVisited
                    // false, an entry whose isVisited is true never enters the map and so never
                    // reaches the adapter.
                    final boolean allowAll = list.isShowVisited() || !fm.hasVisited();
                    // The keys are collected first with null values so that the places can be
                    // fetched in one batch. Duplicate place ids collapse into one key, and entries
                    // whose place isn't found keep a null value and are dropped below.
                    final Map<Long, Place> placesById = new HashMap(count);
                    for (final HubListPlace hubListPlace : listPlaces) {
                        if (isCancelled()) {
                            return null;
                        }
                        if (allowAll || !hubListPlace.isVisited()) {
                            placesById.put(hubListPlace.getPlaceId(), null);
                        }
                    }

                    final Collection<Place> places = PlaceFactory.queryByLocalIds(cr, placesById.keySet());
                    for (final Place place : places) {
                        if (isCancelled()) {
                            return null;
                        }
                        placesById.put(place.getId(), place);
                    }

                    for (final HubListPlace hubListPlace : listPlaces) {
                        if (isCancelled()) {
                            return null;
                        }
                        final Place place = placesById.get(hubListPlace.getPlaceId());
                        if (place != null) {
                            // Each entry gets its own sort helper, even when several entries share
                            // a Place, so duplicates still appear once per entry.
                            final ListPlaceSortHelper sortHelper = new ListPlaceSortHelper(list.getListPlaceSort(), hubListPlace, place, userLocation);
                            sortList.add(sortHelper);
                        }
                    }

                    final long start2 = System.currentTimeMillis();
                    // Collections.sort is stable, so entries that compare equal, such as all of
                    // them under DISTANCE with no location or under an unhandled sort mode, keep
                    // the iteration order of getListPlaces().
                    Collections.sort(sortList);
                    final long end = System.currentTimeMillis();

                    final List<HubListPlace> sortedPlaces = new ArrayList(count);

                    for (final ListPlaceSortHelper sortHelper : sortList) {
                        if (isCancelled()) {
                            return null;
                        }
                        sortedPlaces.add(sortHelper.hubListPlace);
                    }

                    final long end2 = System.currentTimeMillis();

                    // The timing log splits the total into setup (the fetch and helper building),
                    // the sort itself, and copying the result out.
                    Logger.d("MyListDetailsFragment.refreshData", "List sorting done; took " + (end2 - start) + "ms in total, ("
                                    + (start2 - start) + "ms setup, " + (end - start2) + "ms sorting, " + (end2 - end) + "ms teardown)."
                    );

                    return sortedPlaces;
                }

                @Override
                protected void onPostExecute(List<HubListPlace> result) {
                    if (isCancelled()) {
                        return;
                    }

                    // A null result is treated as an empty list, which also ends selection mode
                    // below.
                    List<HubListPlace> sortedPlaces = result != null ? result : new ArrayList<HubListPlace>();

                    Logger.d("MyListDetailsFragment.refreshData", "Updating UI...");

                    // The first completed load creates the adapter and attaches the swipe handling
                    // once. Later loads reuse that adapter and only replace its data.
                    if (contentAdapter == null) {
                        contentAdapter = new MyListDetailsAdapter(sortedPlaces, context, selectionMode, true, MyListDetailsFragment.this);
                        recyclerView.setAdapter(contentAdapter);

                        new ItemTouchHelper(contentAdapter.getTouchHelperCallback()).attachToRecyclerView(recyclerView);
                    } else {
                        synchronized (contentAdapter) {
                            final List<HubListPlace> oldList = contentAdapter.getData();
                            // Data counts as changed when the size differs or any position holds
                            // an entry that isn't equal. For example, old [A, B] against new [A,
                            // C] differs at index 1, so setData runs. Null old entries are skipped
                            // in the comparison.
                            boolean changed = (oldList.size() != sortedPlaces.size());

                            for (int i = 0; i < oldList.size() && !changed; i++) {
                                final HubListPlace oldListPlace = oldList.get(i);
                                if (oldListPlace != null && !oldListPlace.equals(sortedPlaces.get(i))) {
                                    changed = true;
                                }
                            }

                            // An empty list can have no selection, so selection mode is left even
                            // when the data didn't change.
                            if (sortedPlaces.isEmpty()) {
                                setSelectionMode(false);
                            }
                            if (changed) {
                                contentAdapter.setData(sortedPlaces);
                            }
                        }
                    }

                    // The header is redrawn with no category icon first. refreshListIcon may
                    // redraw it again once its own task finishes.
                    refreshUI(null);
                    refreshListIcon(context.getContentResolver());

                    Logger.d("MyListDetailsFragment.refreshData", "Updating UI done.");
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only category-icon lists need this. The distinct primary categories are queried and turned
     * into a crossfading drawable off the main thread, and refreshUI then layers that drawable on
     * the colored star.
     */
    private void refreshListIcon(final ContentResolver contentResolver) {
        final HubList list = getList();
        if (list != null && list.getIcon() == HubList.HubListIcon.ICON_POI_CAT) {
            new AsyncTask<Void, Void, Drawable>() {
                @Override
                protected Drawable doInBackground(final Void... params) {
                    return ResourcesHelper.createCrossfadingCategoryDrawable(getResources(), list.queryDistinctPrimaryCategories(contentResolver));
                }

                @Override
                protected void onPostExecute(final Drawable crossfadingCategoryDrawable) {
                    refreshUI(crossfadingCategoryDrawable);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Leaving selection mode clears the selection before the adapter's state is switched, and the
     * whole adapter is then redrawn. Without an adapter, only the flag is stored, and the adapter
     * picks it up when it is created. The host is always asked to update its navigation icon.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

        if (contentAdapter != null) {
            if (!selectionMode) {
                contentAdapter.clearSelection(false);
            }
            contentAdapter.setSelectionState(selectionMode, false);
            contentAdapter.notifyDataSetChanged();
        }

        Activity activity = getLifecycleActivity();
        if (activity instanceof MyListDetailsActivity) {
            ((MyListDetailsActivity) activity).updateNavigationIcon();
        }
    }

    public boolean isInSelectionMode() {
        return selectionMode;
    }

    /**
     * Reports 0 outside selection mode or before the adapter exists.
     */
    public int getSelectionCount() {
        return (selectionMode && contentAdapter != null) ? contentAdapter.getSelectionCount() : 0;
    }


    @Override
    public void onItemTouched(Place place) {
        final Context context = getContext();
        if (context != null) {
            // Opens the place's detail screen with SAVED_PLACES as the source.
            startActivityForResult(PoiActivity.getDefaultIntent(context, place, null, PoiActivity.ScreenSource.SAVED_PLACES), REQUEST_POI_DETAIL);
        }
    }

    /**
     * The observer is removed around the removal so that this fragment's own write doesn't trigger
     * a full refreshData reload. It is restored only if it was registered before, so a stopped
     * fragment stays unregistered.
     */
    @Override
    public void onItemDeleted(Place place) {
        final Context context = getContext();
        final HubList list = getList();
        if (context != null && list != null) {
            final ContentResolver contentResolver = context.getContentResolver();
            final boolean observerRegistered = unregisterContentObserver(contentResolver);
            list.removePlace(contentResolver, place);
            if (observerRegistered) {
                registerContentObserver(contentResolver);
            }
            refreshListIcon(contentResolver);

            TrackingHelper.trackUnsave(contentResolver, place, list, "List_detail_swipe");
        }
    }

    @Override
    public void onItemMoveRequested(Place place) {
        final Context context = getContext();
        final HubList list = getList();
        if (context != null && list != null) {
            // A swipe move always concerns exactly one place, so the tracked selection size is
            // fixed at 1.
            final int selectionCount = 1;
            TrackingManager
                    .getInstance()
                    .tagEvent(
                            "POI_move_initiated",
                            "move_channel",
                            "List_detail_swipe",
                            "selection_size",
                            selectionCount
                    );
            // The chosen list comes back through onActivityResult under
            // REQUEST_LIST_SELECTION_FOR_ITEM_MOVE.
            startActivityForResult(MyListsSelectionDialogActivity.getMoveToSelectOnlyListIntent(context, place), REQUEST_LIST_SELECTION_FOR_ITEM_MOVE);
        }
    }

    @Override
    public void onItemMoved(Place place, final HubList targetList) {
        final Context context = getContext();
        final HubList sourceList = getList();
        if (context != null && sourceList != null) {
            final ContentResolver contentResolver = context.getContentResolver();
            // The list sizes are tracked before the move, so they show the counts as they were
            // before the place moved.
            TrackingManager
                    .getInstance()
                    .tagEvent(
                            "POI_move",
                            "move_channel",
                            "List_detail_swipe",
                            "source_list_size",
                            sourceList.size(),
                            "target_list_size",
                            targetList.size()
                    );
            // Both writes happen while the observer is removed, which keeps the move from
            // triggering a reload. The icon is then rebuilt because the source list's categories
            // may have changed.
            final boolean observerRegistered = unregisterContentObserver(contentResolver);
            sourceList.removePlace(contentResolver, place);
            targetList.addPlace(contentResolver, place);
            if (observerRegistered) {
                registerContentObserver(contentResolver);
            }
            refreshListIcon(contentResolver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LIST_SELECTION_FOR_MOVE:
            case REQUEST_LIST_SELECTION_FOR_COPY:
                if (resultCode == Activity.RESULT_OK) {
                    setSelectionMode(false);
                }
                break;
            case REQUEST_LIST_SELECTION_FOR_ITEM_MOVE:
                // A missing intent or a missing extra gives 0, which is treated as a cancelled
                // move, as is any result other than RESULT_OK.
                long hubId = (data != null) ? data.getLongExtra("EXTRA_RESULT_LIST_ID", 0l) : 0l;
                if ((resultCode == Activity.RESULT_OK) && (hubId != 0l)) {
                    contentAdapter.moveFinished(hubId);
                } else {
                    contentAdapter.moveCancelled();
                }
                break;
        }
        // The superclass receives every result, including the codes handled above and
        // REQUEST_POI_DETAIL.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes a one-time snapshot of each entry's sort keys, so sorting compares plain fields
     * instead of reading the entry and its Place again for every comparison.
     */
    private static class ListPlaceSortHelper implements Comparable<ListPlaceSortHelper> {

        private HubList.ListPlaceSort sortMode;
        private HubListPlace hubListPlace;
        private String placeName;
        private Date lastModified;
        private float score;
        private double distance;

        private ListPlaceSortHelper(HubList.ListPlaceSort sortMode, HubListPlace hubListPlace, Place place, Location userLocation) {
            this.sortMode = sortMode;
            this.hubListPlace = hubListPlace;
            this.placeName = place.getLocalizedName();

            // The date falls back from the entry's modified date to the place's last-modified
            // date, and then to the epoch. Under the newest-first DATE_ADDED order, epoch entries
            // therefore sort after every entry with a later date.
            Date modifiedOn = hubListPlace.getModifiedOn();
            if (modifiedOn != null) {
                this.lastModified = modifiedOn;
            } else {
                Date updatedOn = place.getLastModified();
                if (updatedOn != null) {
                    this.lastModified = updatedOn;
                } else {
                    this.lastModified = new Date(0);
                }
            }
            this.score = place.getUserVisibleScore();

            // Without a user location, every helper gets distance 0, so they all compare equal
            // under DISTANCE.
            if (userLocation != null) {
                distance = place.getDistance(userLocation);
            } else {
                distance = 0;
            }
        }

        @Override
        public int compareTo(final ListPlaceSortHelper another) {
            final int ret;

            switch (sortMode) {
                case ALPHABETICAL:
                    ret = placeName.compareTo(another.placeName);
                    break;
                case DATE_ADDED:
                    ret = another.lastModified.compareTo(lastModified);
                    break;
                case POPULAR:
                    ret = Float.compare(another.score, score);
                    break;
                case DISTANCE:
                    ret = Double.compare(distance, another.distance);
                    break;
                default:
                    ret = 0;
                    break;
            }

            return ret;
        }
    }

}
