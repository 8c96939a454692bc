/*
 * Shows a scrollable list of hub messages: either the visible stream or only liked (bookmarked)
 * messages, chosen by a boolean argument. In stream mode it also shows a horizontal row of up to
 * ten destination tags, plus an optional upsell slot at the end. newInstance/getArguments build
 * the arguments and onCreate reads them. onCreateView builds both adapters and a content observer,
 * onStart registers the observer (stream mode only) and loads messages, and onStop unregisters it.
 * Loading messages marks unseen ones as seen; when at most one message exists, it starts a
 * first-messages request whose progress is kept in preferences.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.requests.ScheduleFirstMessagesRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.activities.TagSelectorStoryActivity;
import com.elbedor.android.lib.ui.adapters.DiscoverAdapter;
import com.elbedor.android.lib.ui.adapters.DiscoverDestinationAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverMessagesFragment;
import com.elbedor.android.lib.ui.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DiscoverListFragment extends DiscoverMessagesFragment
        implements Toolbar.OnMenuItemClickListener, View.OnClickListener, DiscoverAdapter.OnDiscoverClickListener,
        DiscoverDestinationAdapter.OnDiscoverDestinationClickListener {

    private static final String EXTRA_BOOKMARKS_MODE = "EXTRA_BOOKMARKS_MODE";
    private static final String EXTRA_VISIBLE_MAP_BOUNDS = "EXTRA_VISIBLE_MAP_BOUNDS";

    /**
     * Values stored through PreferenceHelper for the first-messages request. NO means no request
     * has been made or the last one failed, TRY means one has been sent, and GET means the server
     * answered. fetchFirstMessages sends a request only while the stored value is NO.
     */
    private static final int FIRST_MESSAGE_NO = 0;
    private static final int FIRST_MESSAGE_TRY = 1;
    private static final int FIRST_MESSAGE_GET = 2;

    private boolean bookmarksMode;
    private BoundingBox visibleMapBounds;
    private DiscoverDestinationAdapter discoverDestinationAdapter;
    private ContentObserver messagesContentObserver;
    /**
     * Null means every destination tag is enabled. In guide builds it holds only the guide
     * destination tag id; other tags can still appear in the row, but tapping them opens the
     * upsell dialog instead of the destination list.
     */
    private Collection<Long> enabledTagIDs;

    public static DiscoverListFragment newInstance(boolean bookmarksMode, BoundingBox visibleMapBounds) {
        DiscoverListFragment fragment = new DiscoverListFragment();
        fragment.setArguments(getArguments(bookmarksMode, visibleMapBounds));
        return fragment;
    }

    /**
     * The bounds are left out of the bundle when null, so onCreate reads null and the map-based
     * destination lookup in onCreateView is skipped.
     */
    public static Bundle getArguments(boolean bookmarksMode, BoundingBox visibleMapBounds) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_BOOKMARKS_MODE, bookmarksMode);
        if (visibleMapBounds != null) {
            bundle.putParcelable(EXTRA_VISIBLE_MAP_BOUNDS, visibleMapBounds);
        }
        return bundle;
    }

    //region ### LIFECYCLE ###

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is Fragment.getArguments(), not the static overload above, so arguments must
        // already be set, as newInstance does.
        Bundle args = getArguments();
        bookmarksMode = args.getBoolean(EXTRA_BOOKMARKS_MODE, false);
        visibleMapBounds = args.getParcelable(EXTRA_VISIBLE_MAP_BOUNDS);

        TrackingManager.getInstance().tagEvent(bookmarksMode ? "Discover_bookmarks_screen_opened" : "Discover_screen_opened");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final Activity activity = getLifecycleActivity();
        if (activity == null) {
            return null;
        }

        // The adapter starts with an empty message list; onStart fills it, so the list is reloaded
        // on every start.
        discoverAdapter = new DiscoverAdapter(
                activity,
                bookmarksMode ? ElbedorBuildConfig.getFacebookNativeDiscoverPlacementIdBookmarks() : ElbedorBuildConfig.getFacebookNativeDiscoverPlacementIdStream(),
                new ArrayList<HubMessage>(),
                initTagList(activity),
                false,
                false,
                this);

        final ViewGroup root = (ViewGroup)inflater.inflate(bookmarksMode ? R.layout.fragment_discover_bookmarks_list : R.layout.fragment_discover_list, container, false);
        final RecyclerView discoverList = (RecyclerView)root.findViewById(R.id.rv_discover_message_list);
        discoverList.setLayoutManager(new LinearLayoutManager(activity));
        discoverList.setAdapter(discoverAdapter);

        if (!bookmarksMode) {

            // In guide builds only the configured guide destination is enabled, and the
            // destinations button is hidden. INVISIBLE keeps its layout space, unlike GONE.
            enabledTagIDs = ElbedorBuildConfig.isGuideApp() ? Arrays.asList(ElbedorBuildConfig.getGuideDestinationTagId()) : null;
            Logger.w("*** " + enabledTagIDs);

            final Button destinationsButton = (Button)root.findViewById(R.id.btn_destinations);
            final Button interestsButton = (Button)root.findViewById(R.id.btn_interests);
            destinationsButton.setOnClickListener(this);
            destinationsButton.setVisibility(enabledTagIDs == null ? View.VISIBLE : View.INVISIBLE);
            interestsButton.setOnClickListener(this);

            final RecyclerView destinationListRecyclerView = (RecyclerView)root.findViewById(R.id.rv_discover_destinations_list);
            destinationListRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

            // Candidates are added in priority order, and the size checks cap the list at ten. The
            // order is: the tag of the map closest to the visible bounds, the tag of the map
            // closest to the recent location, the user's selected destinations, all destinations
            // by id, and in guide builds all destinations again without the enabled filter.
            // Duplicates are rejected with contains, so HubTag.equals decides what counts as the
            // same tag.
            final ArrayList<HubTag> destinationTagList = new ArrayList<HubTag>(10);

            final ContentResolver cr = activity.getContentResolver();
            final LocationEngine locationEngine = LocationEngine.getInstance(activity);
            final Location recentLocation = locationEngine != null ? locationEngine.getRecentLocation(Const.NEARBY_SEARCH_MAX_LOCATION_AGE_MS) : null;
            final AvailableMap availableMap = visibleMapBounds != null ? MapManager.getInstance().getAvailableMapClosestTo(null, visibleMapBounds) : null;

            if (availableMap != null) {
                final HubTag mapTag = HubTag.queryDestinationTagByMapId(cr, availableMap.getMapId());
                // The first two candidates need no size check, because the list holds at most one
                // tag when they are added.
                if (mapTag != null && !destinationTagList.contains(mapTag) && (enabledTagIDs == null || enabledTagIDs.contains(mapTag.getId()))) {
                    destinationTagList.add(mapTag);
                }
            }
            if (recentLocation != null) {
                final GeoPoint recentLocationGeoPoint = new GeoPoint(recentLocation);
                // A zero-size box at the current position lets the same closest-map lookup used
                // for the visible bounds work on a single point.
                final BoundingBox mapSelectedBB = new BoundingBox(recentLocationGeoPoint, recentLocationGeoPoint);
                final AvailableMap availableMapToMe = MapManager.getInstance().getAvailableMapClosestTo(null, mapSelectedBB);
                if (availableMapToMe != null) {
                    final HubTag toMeTag = HubTag.queryDestinationTagByMapId(cr, availableMapToMe.getMapId());
                    if (toMeTag != null && !destinationTagList.contains(toMeTag) && (enabledTagIDs == null || enabledTagIDs.contains(toMeTag.getId()))) {
                        destinationTagList.add(toMeTag);
                    }
                }
            }

            // Most recently selected destinations come first, and ties are ordered by localized
            // name.
            final Collection<HubTag> selectedDestinations =
                    HubTag.querySelected(cr, HubTag.TagType.Destination, "usertags.createDate DESC, " + HubContract.Tags.getLocalizedNameClause() + " ASC");
            for (final HubTag hubTag: selectedDestinations) {
                if (destinationTagList.size() >= 10) {
                    break;
                }
                // && binds tighter than ||, so a tag is skipped if it is already listed, or if a
                // filter exists and does not include its id.
                if (destinationTagList.contains(hubTag) || enabledTagIDs != null && !enabledTagIDs.contains(hubTag.getId())) {
                    continue;
                }
                destinationTagList.add(hubTag);
            }

            if (destinationTagList.size() < 10) {
                final Collection<HubTag> allDestinations = HubTag.query(
                        cr,
                        HubTag.TagType.Destination,
                        "usertags._id ASC");
                for (final HubTag hubTag: allDestinations) {
                    if (destinationTagList.size() >= 10) {
                        break;
                    }
                    if (destinationTagList.contains(hubTag) || enabledTagIDs != null && !enabledTagIDs.contains(hubTag.getId())) {
                        continue;
                    }
                    destinationTagList.add(hubTag);
                }

                // When a filter is active, the first pass can add very few tags, so this pass
                // fills the remaining slots with disabled destinations in id order. For example,
                // with one enabled id, the first pass adds that tag and this pass adds the next
                // nine.
                if (destinationTagList.size() < 10 && enabledTagIDs != null) {
                    for (final HubTag hubTag: allDestinations) {
                        if (destinationTagList.size() >= 10) {
                            break;
                        }
                        if (destinationTagList.contains(hubTag)) {
                            continue;
                        }
                        destinationTagList.add(hubTag);
                    }
                }
            }

            if (ElbedorBuildConfig.isGuideApp() && ElbedorBuildConfig.getGuideUpsellApplicationId() != null) {
                // Appended after the ten-tag cap, so the row can hold eleven entries.
                // onDestinationItemClick treats this null entry as the upsell slot: with a filter
                // set, contains(null) is false, so tapping it opens the upsell dialog.
                destinationTagList.add(null);
            }

            discoverDestinationAdapter = new DiscoverDestinationAdapter(destinationTagList, enabledTagIDs, R.layout.item_discover_destination_horizontal, this);
            destinationListRecyclerView.addItemDecoration(new DividerItemDecoration(DeviceHelper.dpToPx(10), 0, 0, 0));
            destinationListRecyclerView.setAdapter(discoverDestinationAdapter);
        }

        // The Handler is created on the thread running onCreateView, so onChange runs there. The
        // reload locks the fragment instance and checks the adapter before replacing its messages
        // and refreshing.
        this.messagesContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                synchronized (DiscoverListFragment.this) {
                    if (discoverAdapter != null) {
                        discoverAdapter.setMessages(initDiscoverList());
                        discoverAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        final Activity activity = getLifecycleActivity();
        if (activity != null) {
            final ContentResolver cr = activity.getContentResolver();
            if (!bookmarksMode) {
                // Passing true also reports changes to URIs below these two content URIs.
                // Bookmarks mode registers no observer, so its list is refreshed only when onStart
                // runs.
                cr.registerContentObserver(HubContract.Messages.getContentUri(), true, this.messagesContentObserver);
                cr.registerContentObserver(HubContract.UserMessages.getContentUri(), true, this.messagesContentObserver);
            }
            // Reloading here, after the observer is registered, means a change in between still
            // triggers a later refresh.
            this.discoverAdapter.setMessages(initDiscoverList());
            this.discoverAdapter.notifyDataSetChanged();
        }

        if (this.toolbar != null) {

            this.toolbar.setTitle(bookmarksMode ? R.string.bookmarks : R.string.discover_title);

            final Menu menu = this.toolbar.getMenu();
            if (menu != null) {
                // inflateMenu adds to the existing items, so without clearing first, each onStart
                // would add a second copy of the menu. Clearing also removes the stream menu when
                // the bookmarks screen reuses the toolbar.
                menu.clear();
            }
            if (!bookmarksMode) {
                toolbar.inflateMenu(R.menu.discover_list_menu);
            }

            this.toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().unregisterContentObserver(this.messagesContentObserver);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        FragmentActivity activity = getLifecycleActivity();
        // The bookmarks item opens a new instance of this fragment in bookmarks mode with the same
        // visible bounds. Any other item, or a host that is not a DiscoverActivity, goes to
        // onOptionsItemSelected.
        if (item.getItemId() == R.id.menu_bookmarks && activity instanceof DiscoverActivity) {
            ((DiscoverActivity)activity).showNavigationFragment(DiscoverListFragment.newInstance(true, visibleMapBounds));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    //endregion

    private List<HubMessage> initDiscoverList() {

        // A detached fragment gets an empty list, and the first-messages check is skipped.
        final Context context = getContext();
        if (context == null) {
            return new ArrayList<HubMessage>();
        }

        final List<HubMessage> discoverList;
        final ContentResolver cr = context.getContentResolver();
        if (this.bookmarksMode) {
            discoverList = new ArrayList<HubMessage>(HubMessage.queryLiked(cr));
        } else {
            discoverList = new ArrayList<HubMessage>(HubMessage.queryVisible(cr));
        }

        Logger.v("fetchFirstMessages", "Discover message number: " + discoverList.size());
        // An empty list or a single message counts as too few, so the first-messages request is
        // attempted.
        if (discoverList.size() <= 1) {
            fetchFirstMessages(context);
        }

        // All messages marked seen in one pass share this timestamp. Each message is tracked only
        // the first time it is loaded, because isSeen is checked before setSeenOn and persist.
        long now = System.currentTimeMillis();
        for (HubMessage hubMessage : discoverList) {
            if (!hubMessage.isSeen()) {
                hubMessage.setSeenOn(new Date(now));
                hubMessage.persist(cr);

                Object trigger = hubMessage.getTrigger();
                TrackingManager.getInstance().tagEvent("Discover_message_received",
                        "destination_tag", hubMessage.getFirstDestinationTagId(context.getContentResolver()),
                        "delivery_trigger", trigger != null ? trigger : "unspecified_trigger",
                        "message_id", hubMessage.getId(),
                        "message_name", hubMessage.getTitle_en(),
                        "message_type", hubMessage.getType()
                );
            }
        }

        return discoverList;
    }

    private void fetchFirstMessages(final Context context) {
        Logger.v("fetchFirstMessages", "first message fetching state: " + PreferenceHelper.getInstance(context).getFirstMessagesState());
        // Writing TRY before sending means further list loads do not send a second request while
        // this one is pending. Success stores GET, so no further request is made. An error stores
        // NO again, so the next load with at most one message retries.
        if (PreferenceHelper.getInstance(context).getFirstMessagesState() == FIRST_MESSAGE_NO) {

            PreferenceHelper.getInstance(context).setFirstMessagesState(FIRST_MESSAGE_TRY);
            Logger.v("fetchFirstMessages", "request fired: " + PreferenceHelper.getInstance(context).getFirstMessagesState());

            ElbedorHub.getInstance(context).query(new ScheduleFirstMessagesRequest(new Response.Listener<EmptyHubResponse>() {
                @Override
                public void onResponse(EmptyHubResponse response) {
                    Logger.v("fetchFirstMessages", "response");
                    // The hub is asked to sync only after the server accepts the schedule request,
                    // and the state then becomes GET.
                    ElbedorHub.getInstance(context).requestSync("fetch_first_messages");
                    PreferenceHelper.getInstance(context).setFirstMessagesState(FIRST_MESSAGE_GET);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    PreferenceHelper.getInstance(context).setFirstMessagesState(FIRST_MESSAGE_NO);
                    Logger.v("fetchFirstMessages", error.toString());
                }
            }));
        }
    }

    //region ### ON CLICK ###

    @Override
    public void onItemClick(int position) {
        // The source label tells openMessage and bookmarkMessage which screen the tap came from.
        openMessage(position, true, bookmarksMode ? "bookmarks_screen" : "recommended_screen");
    }

    @Override
    public void onBookmarkClick(int position) {
        bookmarkMessage(position, null, bookmarksMode ? "bookmarks_screen" : "recommended_screen");
    }

    @Override
    public void onDeleteClick(int position) {
        deleteMessage(position);
    }

    @Override
    protected int getExpandedToolbarIconColor(Context context) {
        return ContextCompat.getColor(context, R.color.color_toolbar_secondary);
    }

    @Override
    public void onClick(View view) {
        final FragmentActivity activity = getLifecycleActivity();
        // The interests button opens the tag selector with a CAME_FROM extra marking a manual
        // open. The destinations button only navigates when the host is a DiscoverActivity.
        if (view.getId() == R.id.btn_interests && activity != null) {
            Intent interestStoryIntent = new Intent(activity, TagSelectorStoryActivity.class);
            interestStoryIntent.putExtra("CAME_FROM", "opened_manually");
            startActivity(interestStoryIntent);
        } else if (view.getId() == R.id.btn_destinations && activity instanceof DiscoverActivity) {
            ((DiscoverActivity)activity).showNavigationFragment(new DiscoverDestinationsListFragment());
        }
    }

    @Override
    public void onDestinationItemClick(int position) {
        final FragmentActivity activity = getLifecycleActivity();
        final HubTag hubTag = discoverDestinationAdapter.getTag(position);
        final Long tagId = hubTag == null ? null : hubTag.getId();
        // A null tagId (the upsell slot) or an id outside the filter shows the upsell dialog, with
        // a different source label for each. Only real tags are tracked, and list_position is
        // one-based, so the first entry reports 1. With no filter, a null entry matches neither
        // branch and nothing happens.
        if (enabledTagIDs != null && !enabledTagIDs.contains(tagId)) {
            FrameworkHelper.startGuideToCmtgUpsellDialog(activity, tagId == null ? "Discover_destination_upsell" : "Discover_destination");
            if (tagId != null) {
                TrackingManager.getInstance().tagEvent("Discover_destination_tapped",
                        "destination_tag", tagId,
                        "list_position", position+1,
                        "destination_tag_enabled", "NO");
            }
        } else if (activity instanceof DiscoverActivity && tagId != null) {
            ((DiscoverActivity)activity).showNavigationFragment(DiscoverDestinationListFragment.newInstance(tagId));
            TrackingManager.getInstance().tagEvent("Discover_destination_tapped",
                    "destination_tag", tagId,
                    "list_position", position+1,
                    "destination_tag_enabled", "YES");
        }
    }

    //endregion
}
