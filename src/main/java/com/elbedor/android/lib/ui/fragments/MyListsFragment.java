/*
 * Shows the user's place lists in a RecyclerView, either as a plain screen or inside a
 * list-selection dialog whose action decides which lists appear and what a tap does. onCreateView
 * builds the views and reads the action, place or places and source list id from the hosting
 * dialog activity. onStart loads the data and registers an observer on lists and list places, so
 * any change re-runs refreshData until onStop unregisters it. refreshData loads and orders the
 * lists on a background task, then hands them to the adapter and stores containingLists and
 * sourceList. onItemTouched and the unsave menu item use those fields to copy, move or remove
 * places and finish the dialog.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.helpers.concurrency.SimpleRunnableFuture;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.online.OnlineBoundary;
import com.elbedor.android.lib.ui.activities.MyListDetailsActivity;
import com.elbedor.android.lib.ui.activities.MyListsSelectionDialogActivity;
import com.elbedor.android.lib.ui.adapters.MyListsAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Also acts as the adapter's touch listener, so each tap on a row comes back to onItemTouched.
 */
public class MyListsFragment extends ElbedorFragment implements MyListsAdapter.OnItemTouchListener {

    /**
     * Only one of the recycler view, the loading spinner and the placeholder is visible at a time;
     * refreshData shows the spinner and refreshUI picks between the other two.
     */
    private RecyclerView recyclerView;
    private ProgressBar loadingSpinner;
    private LinearLayout placeholder;

    /**
     * Created lazily by the first finished refresh; later refreshes only swap its data, so it
     * stays null until the first load completes.
     */
    private MyListsAdapter contentAdapter;

    /**
     * Set in onCreateView, to NO_ACTION when the host is not the selection dialog; it drives both
     * the data chosen in refreshData and the tap handling in onItemTouched.
     */
    private MyListsSelectionDialogActivity.PlaceListAction action;
    private Place place;                     //for GOTO_LIST, COPY, UNSAVE, MOVE_TO and MOVE_TO_SELECT_ONLY: place selected from dialog caller
    private Long sourceListId;               //for COPY_TO_MULTI and MOVE_TO_MULTI: source list of the multi selection
    private List<Place> places;              //for COPY_TO_MULTI and MOVE_TO_MULTI: places to copy/move
    private Collection<HubList> containingLists; //for COPY and MOVE_TO: all lists containing the place (needed for removing and for tracking)
    private HubList sourceList;              //for COPY_TO_MULTI and MOVE_TO_MULTI: source list filled by refreshData, used for removing and for tracking
    private String listsDialogCameFrom;      //optional information coming from origin e.g. map

    /**
     * Reset on every view creation so the placeholder tracking event is sent at most once per
     * created view.
     */
    private boolean didFirePlaceholderEventSinceLastInit;

    /**
     * Shared by all instances: with a core size of 0 and a maximum of 1, at most one task runs and
     * one waits, and the thread ends after 30 idle seconds. When a task arrives while one runs and
     * one waits, DiscardOldestPolicy drops the waiting one, and that dropped task never runs. Both
     * the list loading task and the drawable task use this executor.
     */
    private static ExecutorService listsRefreshExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1), new NamedThreadFactory("lists-refresh-%1$d"), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Kept so a new refresh can cancel the previous load before starting its own.
     */
    private AsyncTask<Void, Void, Void> loadingTask;

    /**
     * onChange is delivered through the Handler created here, which is bound to the looper of the
     * thread that constructs the fragment. refreshData touches views, so that thread must be the
     * UI thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshData();
        }
    };

    /**
     * Returns null when the selection dialog lacks the data its action needs (a place for
     * single-place actions, places and a source list id for the multi actions), so no view is made
     * in that case.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity act = getLifecycleActivity();
        View v = LayoutInflater.from(act).inflate(R.layout.fragment_my_lists, container, false);

        TextView headerText = (TextView) v.findViewById(R.id.tvHeaderText);
        loadingSpinner = (ProgressBar) v.findViewById(R.id.pbLoading);

        //set up rec view
        recyclerView = (RecyclerView) v.findViewById(R.id.myLists);
        LinearLayoutManager llm = new LinearLayoutManager(act);
        recyclerView.setLayoutManager(llm);
        placeholder = (LinearLayout) v.findViewById(R.id.llNoListPlaceholder);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvNoListsPlaceholderTitle);
        TextView tvTxt = (TextView) v.findViewById(R.id.tvNoListsPlaceholderText);

        if(act instanceof MyListsSelectionDialogActivity){
            MyListsSelectionDialogActivity a = (MyListsSelectionDialogActivity) act;
            action = a.getAction();
            switch (action) {
                // The five single-place actions all need the place chosen by the dialog caller;
                // without it nothing can be shown.
                case GOTO_LIST:                 //fall through intended processing here same as below
                case COPY:                      //fall through intended processing here same as below
                case UNSAVE:                    //fall through intended processing here same as below
                case MOVE_TO:                   //fall through intended processing here same as below
                case MOVE_TO_SELECT_ONLY:
                    place = a.getPlace();
                    if (null == place) return null;
                    break;
                // Multi-place actions need both the selection and its source list; the source list
                // is later hidden from the targets and used for removal and tracking.
                case COPY_TO_MULTI:             //fall through intended processing here same as below
                case MOVE_TO_MULTI:
                    places = a.getPlaces();
                    sourceListId = a.getSourceListId();
                    if (null == places || null == sourceListId) return null;
                    break;
            }

            listsDialogCameFrom = a.getCameFrom();

            //special texts
            if (null != place && action == MyListsSelectionDialogActivity.PlaceListAction.UNSAVE) {
                headerText.setText(Html.fromHtml(getString(R.string.list_unsave_choose, place.getLocalizedName())));
                headerText.setVisibility(View.VISIBLE);
            }
            tvTitle.setText(R.string.no_applicable_lists_in_list_in_selection_placeholder_title);
            tvTxt.setVisibility(View.GONE);
        } else {
            // NO_ACTION reaches the default branches of refreshData and onItemTouched: all lists
            // in the user's preferred sort, and a tap opens the list details.
            action = MyListsSelectionDialogActivity.PlaceListAction.NO_ACTION;
            tvTitle.setText(R.string.placeholder_list_title);
            tvTxt.setVisibility(View.VISIBLE);
        }

        setHasOptionsMenu(true);

        // The view may be recreated for the same fragment, so the flag is reset here rather than
        // at field initialisation.
        didFirePlaceholderEventSinceLastInit = false;

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads once right away; the observers registered below only trigger later reloads.
        refreshData();

        Context ctx = getContext();
        if (ctx != null) {
            ContentResolver cr = ctx.getContentResolver();
            // notifyForDescendants is true, so changes to any URI under the lists and list-places
            // URIs also call onChange.
            cr.registerContentObserver(HubContract.Lists.getContentUri(), true, contentObserver);
            cr.registerContentObserver(HubContract.ListPlaces.getContentUri(), true, contentObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // One unregister call removes the observer from both URIs registered in onStart.
        Context ctx = getContext();
        if (ctx != null)
            ctx.getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Cancels any running load, shows the spinner, then computes the lists for the current action
     * on listsRefreshExecutor. The results are applied on the UI thread in onPostExecute, which
     * also starts a second task for category icons and then calls refreshUI.
     */
    public void refreshData() {
    	final Activity act = getLifecycleActivity();
        if (act == null) {
            return;
        }
    	
    	
    	 // cancel(true) may interrupt the old background thread and makes AsyncTask skip its
    	 // onPostExecute, so stale results never reach the adapter or the fields.
    	 if(loadingTask != null){
             loadingTask.cancel(true);
         }
    	 
    	 final ContentResolver cr = act.getContentResolver();
    	
        //show the loading spinner while the data is fetched
        recyclerView.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

      
        loadingTask = new AsyncTask<Void, Void, Void>() {

            // Results are kept in the task itself and copied to the fragment fields only in
            // onPostExecute on the UI thread, so a cancelled load leaves the fragment state
            // untouched.
            private Collection<HubList> tmpContainingLists;
            private List<HubList> tmpListsForAdapter;
            private HubList tmpSourceList;

            @Override
            protected Void doInBackground(Void... params) {
                //fetch data to be shown
                switch (action) {
                    // GOTO_LIST and UNSAVE show only the lists that already contain the place, and
                    // the same collection is kept as containingLists. If place is null the lists
                    // stay null.
                    case GOTO_LIST:
                        //fall through intended processing here same as below
                    case UNSAVE:
                        if (null != place) {
                            tmpContainingLists = place.getLists(cr);
                            tmpListsForAdapter = new ArrayList<>(tmpContainingLists);
                        }
                        break;
                    case COPY:
                        //fall through intended processing here same as below
                    case MOVE_TO:
                        //fall through intended processing here same as below
                    case MOVE_TO_SELECT_ONLY:
                        // For copy and move targets, every list sorted by name is fetched, then
                        // the lists already holding the place are removed. Those removed lists are
                        // returned for tracking and for removal in MOVE_TO.
                        if (null != place) {
                            //get all lists and filter out lists that possess the place
                            tmpListsForAdapter = new ArrayList<>(HubList.queryForUI(cr, HubList.ListSort.NAME_ALPHABETICAL));
                            tmpContainingLists = filterOutContainingLists(cr, tmpListsForAdapter, place);

                        }
                        break;
                    // For the multi actions the source list is hidden so it can't be picked as its
                    // own target. If it can't be found, all lists stay and tmpSourceList stays
                    // null, which later skips tracking and source removal.
                    case COPY_TO_MULTI:
                        //fall through intended processing here same as below
                    case MOVE_TO_MULTI:
                        //get all lists and if a valid sourceListId is given filter out the source list it so wont be used as target
                        tmpListsForAdapter = new ArrayList<>(HubList.queryForUI(cr, HubList.ListSort.NAME_ALPHABETICAL));
                        if (null != sourceListId) {
                            tmpSourceList = HubList.queryByLocalId(cr, sourceListId);
                            if (null != tmpSourceList)
                                filterOutSingleList(tmpListsForAdapter, tmpSourceList);
                        }
                        break;
                    default:
                        // Uses the user's stored sort. BOUNDARY_ALPHABETICAL and DISTANCE are
                        // reordered below after the query; any other sort keeps the query order.
                        HubList.ListSort listSort = PreferenceHelper.getInstance(act).getListSort();
                        tmpListsForAdapter = new ArrayList<>(HubList.queryForUI(cr, listSort));
                        switch (listSort) {
                            case BOUNDARY_ALPHABETICAL:
                                // Lists without a boundary id sort last. Lists with one are
                                // ordered by localized boundary name, with a missing boundary or
                                // name also last. Example: ids null vs 5 returns 1, so the list
                                // without an id goes after. Collections.sort is stable, so ties
                                // keep their query order.
                                Collections.sort(tmpListsForAdapter, new Comparator<HubList>() {
                                    @Override
                                    public int compare(HubList lhs, HubList rhs) {
                                        Integer lhsBId = lhs.getBoundaryId();
                                        Integer rhsBId = rhs.getBoundaryId();
                                        if (lhsBId == null && rhsBId == null) {
                                            return 0;
                                        } else if (lhsBId == null) {
                                            return 1;
                                        } else if (rhsBId == null) {
                                            return -1;
                                        } else {
                                            OnlineBoundary lhsB = lhs.getBoundary();
                                            OnlineBoundary rhsB = rhs.getBoundary();
                                            String lhsBDesc = null;
                                            String rhsBDesc = null;
                                            if (lhsB != null) {
                                                lhsBDesc = lhsB.getLocalizedName();
                                            }
                                            if (rhsB != null) {
                                                rhsBDesc = rhsB.getLocalizedName();
                                            }
                                            if (lhsBDesc == null && rhsBDesc == null) {
                                                return 0;
                                            } else if (lhsBDesc == null) {
                                                return 1;
                                            } else if (rhsBDesc == null) {
                                                return -1;
                                            } else {
                                                return lhsBDesc.compareTo(rhsBDesc);
                                            }
                                        }
                                    }
                                });
                                break;
                            // Each list is keyed by the distance to its nearest place that has a
                            // location, then the lists are sorted ascending. Example: places at
                            // 200 m and 50 m give a key of 50. A list with no located place keeps
                            // Double.MAX_VALUE and sorts last. Without a recent location the query
                            // order stays.
                            case DISTANCE:
                                LocationEngine locationEngine = LocationEngine.getInstance(act);
                                if (locationEngine != null) {
                                    // accept locations up to 15 minutes old
                                    Location myLoc = locationEngine.getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);
                                    if (myLoc != null) {
                                        GeoPoint myPos = new GeoPoint(myLoc);
                                        List<Pair<Double, HubList>> tmpLists = new ArrayList<>();
                                        for (HubList list : tmpListsForAdapter) {
                                            double shortestDistance = Double.MAX_VALUE;
                                            // This loop variable shadows the fragment's place
                                            // field only inside the loop.
                                            for (HubListPlace place : list.getListPlaces()) {
                                                GeoPoint location = place.getLocation();
                                                if (location != null) {
                                                    double dist = location.distanceToMeters(myPos);
                                                    if (dist < shortestDistance) {
                                                        shortestDistance = dist;
                                                    }
                                                }
                                            }
                                            tmpLists.add(new Pair<>(shortestDistance, list));
                                        }
                                        Collections.sort(tmpLists, new Comparator<Pair<Double, HubList>>() {
                                            @Override
                                            public int compare(Pair<Double, HubList> lhs, Pair<Double, HubList> rhs) {
                                                return lhs.first.compareTo(rhs.first);
                                            }
                                        });
                                        tmpListsForAdapter = new ArrayList<>(tmpLists.size());
                                        for (Pair<Double, HubList> tmpList : tmpLists) {
                                            tmpListsForAdapter.add(tmpList.second);
                                        }
                                    }
                                }
                                break;
                        }
                }

                // Recalculates dirty boundary ids. For each list whose id changed it posts a row
                // refresh to the UI thread, but only if the adapter still holds that same object
                // at that index. The adapter may still show older data, or newer data, by the time
                // the post runs.
                SimpleRunnableFuture simpleRunnableFuture = new SimpleRunnableFuture() {
                    @Override
                    protected void doRun() {
                        int idx = 0;
                        for (final HubList list : tmpListsForAdapter) {
                            if (list.isBoundaryIdDirty() && list.reCalcBoundaryId(cr)) {
                                final int idx2 = idx;
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (contentAdapter != null && contentAdapter.getItem(idx2) == list) {
                                            contentAdapter.notifyItemChanged(idx2);
                                        }
                                    }
                                });
                            }
                            idx++;
                        }
                    }
                };
                // Runs on AsyncTask's shared pool rather than listsRefreshExecutor, whose single
                // thread is busy running this load.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(simpleRunnableFuture);
                try {
                    // An InterruptedException, for example from cancel(true), restarts a fresh
                    // 2-second wait instead of ending the loop. On timeout the load goes on while
                    // the recalculation keeps running, and its row updates arrive later through
                    // runOnUiThread.
                    while (true) {
                        try {
                            simpleRunnableFuture.get(2, TimeUnit.SECONDS);
                            break;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ExecutionException | TimeoutException e) {
                    //currently ignored
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Skips results when a newer refresh cancelled this one or the fragment is no
                // longer attached, since the views and getResources would be unusable.
                if (isCancelled() || !isAdded()) {
                    return;
                }

                // adapter didn't exist
                if (contentAdapter == null) {
                    // The boolean passed to the adapter is true only for UNSAVE. The host listener
                    // always hears the count on the first load.
                    contentAdapter = new MyListsAdapter(act, tmpListsForAdapter, action 
							== MyListsSelectionDialogActivity.PlaceListAction.UNSAVE, MyListsFragment.this);
                    recyclerView.setAdapter(contentAdapter);
                    if(act instanceof ListCountChangedListener) {
                        ListCountChangedListener listener = (ListCountChangedListener) act;
                        listener.onListCountChanged(contentAdapter.getItemCount());
                    }
                } else {
                    // On later loads the host is told the count only when it changed, for example
                    // from 3 lists to 2 after a delete.
                    int oldItemCount = contentAdapter.getItemCount();
                    contentAdapter.setData(tmpListsForAdapter);
                    int newItemCount = contentAdapter.getItemCount();
                    if (oldItemCount != newItemCount && act instanceof ListCountChangedListener) {
                        ListCountChangedListener listener = (ListCountChangedListener) act;
                        listener.onListCountChanged(newItemCount);
                    }
                }
                // Icons for ICON_POI_CAT lists need category queries, so they are built in a
                // separate task after the rows are shown. It is queued on the single-slot
                // executor, so a newer refresh can drop it before it runs.
                final Resources r = getResources();
                final ContentResolver cr = act.getContentResolver();
                new AsyncTask<Void, Void, Map<HubList, Drawable>>() {
                    @Override
                    protected Map<HubList, Drawable> doInBackground(Void... params) {
                        Map<HubList, Drawable> result = new HashMap<>();
                        for (HubList list : tmpListsForAdapter) {
                            if (list.getIcon() == HubList.HubListIcon.ICON_POI_CAT) {
                                result.put(list, ResourcesHelper.createCrossfadingCategoryDrawable(r, list.queryDistinctPrimaryCategories(cr)));
                            }
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Map<HubList, Drawable> listDrawableMap) {
                        // An empty map means no list uses the category icon, so the adapter is
                        // left as is.
                        if (isCancelled()
                                || !isAdded()
                                || listDrawableMap == null
                                || listDrawableMap.isEmpty()) {
                            return;
                        }
                        // contentAdapter is non-null here because the first load always creates it
                        // before this task starts.
                        contentAdapter.setListDrawables(listDrawableMap);

                    }
                }.executeOnExecutor(listsRefreshExecutor);

                // onItemTouched reads these fields, so taps before the first finished load see
                // them as null and skip tracking and source removal.
                MyListsFragment.this.containingLists = tmpContainingLists;
                MyListsFragment.this.sourceList = tmpSourceList;

                refreshUI();
                Logger.d("MyListDetailsFragment.refreshData", "Updating UI done.");
            }
        };
        loadingTask.executeOnExecutor(listsRefreshExecutor);
    }

    /**
     * must be run on UI thread
     */
    private void refreshUI() {
        // Must run on the UI thread. A null adapter counts as non-empty, so the list view is
        // shown.
        loadingSpinner.setVisibility(View.GONE);
        if (contentAdapter != null && contentAdapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
            if(!didFirePlaceholderEventSinceLastInit) {
                TrackingManager.getInstance().tagEvent("No_lists_placeholder_shown");
                didFirePlaceholderEventSinceLastInit = true;
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread. Every selection-dialog action except UNSAVE ends the dialog here; in
     * the multi actions this happens only after the background task finishes. Without a hosting
     * activity the tap is ignored.
     */
    @Override
    public void onItemTouched(final HubList list) {
        final Activity act = getLifecycleActivity();
        if (act == null) {
            return;
        }
        final ContentResolver cr = act.getContentResolver();
        switch (action) {
            case GOTO_LIST:
                // The list details open with the dialog's origin, and the dialog closes with
                // RESULT_OK.
                act.startActivity(MyListDetailsActivity.getDefaultIntent(act, list.getId(), listsDialogCameFrom));
                act.setResult(Activity.RESULT_OK);
                act.finish();
                break;
            case COPY:
                if (null != place) {

                    //tracking (only if the containing lists are known)
                    if (null != containingLists) {
                        // The source list size is tracked only when the place sits in exactly one
                        // list; with 0 or several lists it is sent as null.
                        TrackingManager.getInstance().tagEvent("POI_copy", "copy_channel", listsDialogCameFrom, "source_list_size", containingLists.size()==1 ? containingLists.iterator().next().size() : null, "target_list_size", list.size());
                    }

                    act.setResult(Activity.RESULT_OK);
                    // The add runs on the UI thread through the content resolver; the dialog
                    // closes even when place is null.
                    list.addPlace(cr, place);
                    String msg = getString(R.string.place_copied_to_list, place.getLocalizedName(), list.getName());
                    Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
                }
                act.finish();
                break;
            case UNSAVE:
                //nothing to do here, unsaving is handled via the options menu
                break;
            case MOVE_TO:
                if (null != place) {
                	// The place is removed from every list that held it before it is added to the
                	// target. If containingLists is still null because no load has finished, the
                	// place is only added, so it stays in its old lists.
                	if (null != containingLists) {
                		TrackingManager.getInstance().tagEvent("POI_move", "move_channel", listsDialogCameFrom, "source_list_size", containingLists.size()==1 ? containingLists.iterator().next().size() : null, "target_list_size", list.size());
                        for (HubList containingList : containingLists) {
                            containingList.removePlace(cr, place);
                        }
                	}
                	
                  	list.addPlace(cr, place);
                	act.setResult(Activity.RESULT_OK);
                } 
                act.finish();
                break;
            case MOVE_TO_SELECT_ONLY:
                // only return the selected list
                if (null != place) {
                    Intent data = new Intent();
                    data.putExtra("EXTRA_RESULT_LIST_ID", list.getId().longValue());
                    act.setResult(Activity.RESULT_OK, data);
                }
                act.finish();
                break;
            case COPY_TO_MULTI:
                // An empty or missing selection just closes the dialog.
                int size = (null == places) ? 0 : places.size();
                if (size > 0) {

                    // The dialog can't be cancelled and its maximum equals the number of places,
                    // so it fills one step per place added.
                    final ProgressDialog pd = new ProgressDialog(act);
                    pd.setMessage(getString(R.string.please_wait));
                    pd.setIndeterminate(false);
                    pd.setCancelable(false);
                    pd.setMax(places.size());
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.show();

                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                        	
                        	//tracking (optional, only if source list (also see above in refreshData) is != null):
                        	if (null != sourceList) {
                        		TrackingManager.getInstance().tagEvent("POI_copy", "copy_channel", listsDialogCameFrom, "selection_size", places.size(), "source_list_size", sourceList.size(), "target_list_size", list.size());
                        	}
                        	
                            for (Place currentPlace : places) {
                                list.addPlace(cr, currentPlace);
                                pd.incrementProgressBy(1);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            //dismiss dialog
                            pd.dismiss();
                            // set result and finish activity
                            act.setResult(Activity.RESULT_OK);
                            act.finish();
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    //don't do anything
                    act.finish();
                }
                break;
            case MOVE_TO_MULTI:
                // size is declared in the COPY_TO_MULTI case and reused here, since all cases of a
                // switch share one scope.
                size = (null == places) ? 0 : places.size();
                if (size > 0) {

                    final ProgressDialog pd = new ProgressDialog(act);
                    pd.setMessage(getString(R.string.please_wait));
                    pd.setIndeterminate(false);
                    pd.setCancelable(false);
                    pd.setMax(places.size());
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.show();

                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                        	//tracking (optional, only if source list (also see above in refreshData) is != null):
                        	if (null != sourceList) {
                        		TrackingManager.getInstance().tagEvent("POI_move", "move_channel", listsDialogCameFrom, "selection_size", places.size(), "source_list_size", sourceList.size(), "target_list_size", list.size());
                        	}
                        	 
                            // Each place is removed from the source list before it is added to the
                            // target. If sourceList is null the places are only copied.
                            for (Place currentPlace : places) {
                                if (null != sourceList)
                                    sourceList.removePlace(cr, currentPlace);
                                list.addPlace(cr, currentPlace);
                                pd.incrementProgressBy(1);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            //dismiss dialog
                            pd.dismiss();
                            // set result and finish activity
                            act.setResult(Activity.RESULT_OK);
                            act.finish();
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    //don't do anything
                    act.finish();
                }
                break;
            default:
                // Outside the selection dialog a tap opens the list details and leaves this screen
                // open.
                act.startActivity(MyListDetailsActivity.getDefaultIntent(act, list.getId(), "my_lists_screen"));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity act = getLifecycleActivity();
        // Only the unsave button is handled. It needs the place and a loaded adapter, and it
        // removes the place from every list the user checked.
        if (item.getItemId() == R.id.btn_unsave && act != null && place != null && contentAdapter != null) {
            ContentResolver cr = act.getContentResolver();
            ArrayList<HubList> tmpSelectedLists = contentAdapter.getSelectedLists();
            // With no list checked nothing happens and the dialog stays open.
            if (tmpSelectedLists.size() > 0){
                for (HubList hubList : tmpSelectedLists) {
                    hubList.removePlace(cr, place);
                }

                TrackingHelper.trackUnsave(cr, place, tmpSelectedLists, listsDialogCameFrom);

                Toast.makeText(act, getString(R.string.place_removed_from_multiple_lists, place.getLocalizedName()), Toast.LENGTH_LONG).show();

                act.setResult(Activity.RESULT_OK);
                act.finish();
            }
        }
        // Always returns false, so normal menu processing goes on after this handler.
        return false;
    }

    /**
     * Removes from listsForUI, in place, every list whose non-null id belongs to a list holding
     * the place, and returns those holding lists. Example: UI lists with ids 1, 2 and 3 and the
     * place only in list 2 leave 1 and 3, and return list 2. listsForUI's iterator must support
     * remove.
     */
    private Collection<HubList> filterOutContainingLists(ContentResolver cr, Collection<HubList> listsForUI, Place place) {
        Collection<HubList> containingLists = place.getLists(cr);
        if (!containingLists.isEmpty()) {
            Set<Long> containingListIds = new HashSet<>();
            for (HubList list : place.getLists(cr)) {
                containingListIds.add(list.getId());
            }

            Iterator<HubList> it = listsForUI.iterator();
            Long id;
            while (it.hasNext()){
                id = it.next().getId();
                if (null != id && containingListIds.contains(id))
                    it.remove();
            }
        }

        return containingLists;
    }

    /**
     * Removes only the first list whose id equals the source list's id. A source list without an
     * id changes nothing.
     */
    private void filterOutSingleList(Collection<HubList> listsForUI, HubList sourceList) {
        Long sId = sourceList.getId();
        if (null == sId)
            return;

        Iterator<HubList> it = listsForUI.iterator();
        while(it.hasNext()) {
            if (sId.equals(it.next().getId())) {
                it.remove();
                break;
            }
        }
    }


    /**
     * Implemented by the hosting activity to learn the number of lists shown, after the first load
     * and after each load that changes the count.
     */
    public interface ListCountChangedListener {
        void onListCountChanged(int newCount);
    }
}
