/*
 * Shows the detail screen for one Place. onCreateView reads the place, an optional HubMessage, the
 * screen source and a recommendation hop count from the saved state or the arguments, then binds
 * the views. For public places it also starts requests for popular photos, extra data with tips,
 * nearby bookable accommodations and similar places, and each response fills its own section when
 * it arrives. showPoiData and showInfo render the header, score, information rows and wiki button
 * from the current place. They run again when the content observer or local broadcast receiver
 * fires; both are registered in onResume and removed in onPause. The isInfoLoaded, isPhotosLoaded
 * and isTipsLoaded flags together gate a single interaction tracking event, while save, note,
 * visited, rename and recommendation actions return through onActivityResult.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.ToursHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.entities.HubTip;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.hub.requests.PoiExtraRequest;
import com.elbedor.android.lib.hub.requests.PoisSimilarRequest;
import com.elbedor.android.lib.hub.requests.image.PopularImageRequest;
import com.elbedor.android.lib.hub.responses.PoiExtraResponse;
import com.elbedor.android.lib.hub.responses.PoisSimilarResponse;
import com.elbedor.android.lib.hub.responses.image.PopularImageResponse;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.online.OpeningHours;
import com.elbedor.android.lib.tour.gyg.requests.GyGTourRequest;
import com.elbedor.android.lib.tour.gyg.requests.GyGToursForLocationRequest;
import com.elbedor.android.lib.tour.gyg.responses.GyGToursReponse;
import com.elbedor.android.lib.ui.activities.DiscoverStoryActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.PoiUserTipsActivity;
import com.elbedor.android.lib.ui.activities.ToursActivity;
import com.elbedor.android.lib.ui.activities.UserNoteActivity;
import com.elbedor.android.lib.ui.adapters.PoiAccommodationsNearbyAdapter;
import com.elbedor.android.lib.ui.adapters.PoiPopularPhotosAdapter;
import com.elbedor.android.lib.ui.adapters.PoiRecommendationAdapter;
import com.elbedor.android.lib.ui.adapters.ToursAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.DividerItemDecoration;
import com.elbedor.android.lib.ui.views.KenBurnsView;
import com.elbedor.android.lib.ui.views.PoiInformationView;
import com.elbedor.android.lib.ui.views.PoiTipView;
import com.elbedor.android.lib.ui.views.SaveFloatingActionButton;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * A fragment representing a single Map object detail screen.
 */
public class PoiFragment extends ElbedorFragment implements View.OnClickListener {
    /**
     * Bundle keys shared by newInstance, onSaveInstanceState and onCreateView. EXTRA_PLACE is also
     * the extra that onActivityResult reads from the save result, so the save screen must return
     * the place under this same key.
     */
    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_SCREEN_SOURCE = "EXTRA_SCREEN_SOURCE";
    private static final String EXTRA_NUM_POI_RECOMMENDATION_HOPS = "EXTRA_NUM_POI_RECOMMENDATION_HOPS";

    /**
     * NUMBER_OF_DAYS sizes the week list that showInfo indexes by day number minus one.
     * MAX_PREVIEW_COUNT caps both the information rows and the tip previews at three.
     */
    private static final int NUMBER_OF_DAYS = 7;
    private static final int MAX_PREVIEW_COUNT = 3;

    /**
     * Request codes that onActivityResult uses to tell results apart. REQUEST_POI_DETAIL and
     * REQUEST_SAVE_PLACE_FROM_RECOMMENDATIONS lead to the same action, a refresh of the
     * recommendations adapter.
     */
    private static final int REQUEST_CODE_USER_NOTE = 120;
    private static final int REQUEST_POI_DETAIL = 130;
    private static final int REQUEST_SAVE_PLACE = 140;
    private static final int REQUEST_SAVE_PLACE_FROM_RECOMMENDATIONS = 150;

    /**
     * Cached so that a second onCreateView call returns the same hierarchy. That call skips
     * argument parsing, view binding and every network fetch.
     */
    private View rootView;

    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateView, so layout
     * managers and casts there can use it. Several calls cast it to Activity, so the fragment must
     * be hosted by an Activity.
     */
    private Context mContext;
    private LinearLayout llSectionScore;
    private LinearLayout llSectionInformation;
    private LinearLayout llSectionWikipedia;
    private LinearLayout llSectionPopularPhotos;
    private LinearLayout llSectionActivities;
    private LinearLayout llSectionTips;
    private LinearLayout llSectionAccommodations;
    private LinearLayout llSectionSimilar;
    private TextView tvScore;
    private TextView tvScoreLabel;
    private TextView tvRatingNumber;
    private TextView tvPoiName;
    private EditText etPoiName;
    private SaveFloatingActionButton fabSave;
    /**
     * Both stay null until onCreateOptionsMenu runs, so onCreateView and the name TextWatcher
     * check for null before touching them.
     */
    private MenuItem menuEdit;
    private MenuItem menuSave;
    private Button btnShowOnMap;
    private Button btnAllInformation;
    private TextView tvCategory;
    private TextView tvLocation;
    private TextView tvAddressDistance;
    private Button btnCheckAvailability;
    private TextView tvUserNote;
    private LinearLayout llNoteMessageSeparator;
    private LinearLayout llMessageLinkSection;
    private TextView tvMessageLinkTitle;
    private TextView tvMessageLinkSubtitle;
    private Button btnVisited;
    private Button btnWikiMore;
    private TextView tvWikiContent;
    private GridView gvPopularPhotos;
    private RecyclerView rvActivities;
    private LinearLayout llTips;
    private Button btnActivitiesViewAll;
    private RecyclerView rvAccommodations;
    private RecyclerView rvPoiRecommendations;
    private ImageView ivFoursquareLogo;
    private KenBurnsView ivCoverImage;

    /**
     * Information rows are created lazily, at most once each, and kept in these fields. Repeated
     * showInfo calls then update the existing row instead of appending a duplicate to
     * llSectionInformation.
     */
    private PoiInformationView infoAddress;
    private PoiInformationView infoBookingPrice;
    private PoiInformationView infoBookingStars;
    private PoiInformationView infoPriceAndWifi;
    private PoiInformationView infoOpeningHours;
    private PoiInformationView infoPhone;
    private PoiInformationView infoWebsite;
    private PoiInformationView infoFacebook;
    private PoiInformationView infoTwitter;
    private PoiInformationView featureCreditCard;
    private PoiInformationView featureReservation;
    private PoiInformationView featureWheelchair;

    private PoiActivity.ScreenSource screenSource;
    /**
     * Tap counter and last tap time for the title. Five taps, each within 300 ms of the previous
     * one, open the data source dialog in onClick.
     */
    private int titleClickCount = 0;
    private long lastTitleClick = 0;
    /**
     * The place on screen. onActivityResult replaces it after a save, and the save button,
     * observers and tracking attributes all read it through this field.
     */
    private Place place;
    /**
     * Only the search results that have booking, filled by the nearby search callback and used by
     * the accommodations view-all button.
     */
    private List<Place> accommodations;
    private PoiAccommodationsNearbyAdapter mAccommodationsAdapter;
    /**
     * The message handed in through newInstance, passed on to the save button and to
     * recommendation launches. onResume looks up its own message from the place's message id
     * instead of using this field.
     */
    private HubMessage message;
    /**
     * Null when the caller gave no count. launchPlaceScreen treats null as 0 and passes the count
     * plus one to the next screen.
     */
    private Integer numPoiRecommendationHops;

    /**
     * Content observer to track the changes on the {@link Place}
     */
    private ContentObserver placeContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Without a URI there is no path to inspect, so the change is ignored.
            if(uri == null) {
                return;
            }

            // A change under a path starting with "listplaces" comes from the list-places
            // registration and only refreshes the save button. Any other change comes from the
            // place's own item URI and triggers a full rebind. Once the place reaches FULL_EXTRA,
            // the info flag is set for tracking and showInfo runs again to pick up the extra
            // fields.
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && !pathSegments.isEmpty() && pathSegments.get(0).equals("listplaces")) {
                fabSave.refresh();
            } else {
                showPoiData();
                if (place.getLoadingState() == Place.PlaceLoadingState.FULL_EXTRA) {
                    isInfoLoaded = true;
                    showInfo();
                }
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager in onResume for exactly two actions and unregistered
     * in onPause, so it only fires while the screen is in the foreground.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("PoiFragment", "onReceive(): " + action + " extras: " + intent.getExtras());
            // For "algolia_data_update" the "unique_id" long extra, default -1, is compared with
            // the place's id. Only a match whose place has reached FULL_EXTRA marks info as loaded
            // and rebinds. For "renderableMapsChanged" only the wiki button is re-evaluated,
            // because whether an offline article can be read depends on the downloaded maps.
            if(action.equals("algolia_data_update")) {
                // If the currently shown {@link Place}'s extra data was downloaded rebind the fragment's views
                // (to show the new, extra data)
                Long uniqueId = place.getUniqueId();
                if(place != null && uniqueId != null && uniqueId.equals(intent.getLongExtra("unique_id", -1))) {
                    if(place.getLoadingState() == Place.PlaceLoadingState.FULL_EXTRA) {
                        isInfoLoaded = true;
                        showPoiData();
                        showInfo();
                    }
                }
            } else if (action.equals("renderableMapsChanged")) {
                updateWikiMoreButton();
            }
        }
    };

    /**
     * isInfoLoaded, isPhotosLoaded and isTipsLoaded must all be true for checkTrackingPossibility
     * to send its event, and isEventSent limits that event to once per fragment instance.
     * isActivitiesLoaded keeps showInfo from requesting tours a second time, even when the first
     * attempt found no usable id.
     */
    boolean isInfoLoaded = false;
    boolean isPhotosLoaded = false;
    boolean isActivitiesLoaded = false;
    boolean isTipsLoaded = false;
    boolean isEventSent = false;

    /**
     * Null arguments are left out of the bundle, so onCreateView finds no key and keeps the
     * field's default. The hop count is stored as a primitive int and restored as a boxed Integer.
     */
    public static PoiFragment newInstance(Place place, HubMessage message, PoiActivity.ScreenSource screenSource, Integer numPoiRecommendationHops) {
        PoiFragment fragment = new PoiFragment();
        Bundle args = new Bundle();
        if(place != null) {
            args.putParcelable(EXTRA_PLACE, place);
        }
        if (message != null) {
            args.putParcelable(EXTRA_MESSAGE, message);
        }
        if(screenSource != null) {
            args.putSerializable(EXTRA_SCREEN_SOURCE, screenSource);
        }
        if(numPoiRecommendationHops != null) {
            args.putInt(EXTRA_NUM_POI_RECOMMENDATION_HOPS, numPoiRecommendationHops);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PoiFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the current state and avoids re-registering listeners or
        // starting the fetches again.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_poi, container, false);

        setHasOptionsMenu(true);

        // Saved state wins over the arguments because onSaveInstanceState writes the current
        // fields, including a place replaced after saving. The code relies on arguments having
        // been set, as newInstance does, when there is no saved state.
        Bundle extras;
        if(savedInstanceState != null) {
            extras  = savedInstanceState;
        } else {
            extras  = getArguments();
        }

        if(extras.containsKey(EXTRA_PLACE)) {
            place = extras.getParcelable(EXTRA_PLACE);
        }

        if(extras.containsKey(EXTRA_MESSAGE)) {
            message = extras.getParcelable(EXTRA_MESSAGE);
        }

        if(extras.containsKey(EXTRA_SCREEN_SOURCE)) {
            screenSource = (PoiActivity.ScreenSource) extras.getSerializable(EXTRA_SCREEN_SOURCE);
        }

        if(extras.containsKey(EXTRA_NUM_POI_RECOMMENDATION_HOPS)) {
            numPoiRecommendationHops = extras.getInt(EXTRA_NUM_POI_RECOMMENDATION_HOPS);
        }

        llSectionScore = (LinearLayout) rootView.findViewById(R.id.ll_poi_score_view);
        llSectionInformation = (LinearLayout) rootView.findViewById(R.id.ll_poi_information_view);
        LinearLayout llSectionNote = (LinearLayout) rootView.findViewById(R.id.ll_poi_note_view);
        llSectionWikipedia = (LinearLayout) rootView.findViewById(R.id.ll_poi_wikipedia_view);
        llSectionPopularPhotos = (LinearLayout) rootView.findViewById(R.id.ll_poi_popular_photos_view);
        llSectionActivities = (LinearLayout) rootView.findViewById(R.id.ll_poi_activities_view);
        llSectionTips = (LinearLayout) rootView.findViewById(R.id.ll_poi_tips_view);
        llSectionAccommodations = (LinearLayout) rootView.findViewById(R.id.ll_poi_accommodations_nearby_view);
        llSectionSimilar = (LinearLayout) rootView.findViewById(R.id.ll_poi_similar_pois_view);
        tvScore = (TextView) rootView.findViewById(R.id.tv_poi_score);
        tvScoreLabel = (TextView) rootView.findViewById(R.id.tv_poi_score_label);
        tvRatingNumber = (TextView) rootView.findViewById(R.id.tv_poi_rating_number);
        tvPoiName = (TextView) rootView.findViewById(R.id.tv_poi_name);
        etPoiName = (EditText) rootView.findViewById(R.id.et_poi_name);
        tvCategory = (TextView) rootView.findViewById(R.id.tv_poi_category);
        tvLocation = (TextView) rootView.findViewById(R.id.tv_poi_location);
        tvAddressDistance = (TextView) rootView.findViewById(R.id.tv_distance);
        fabSave = (SaveFloatingActionButton) rootView.findViewById(R.id.fab_poi_save);
        // Supplies the save button with the current place, the screen source, the message,
        // tracking labels and a launcher for its own screen. Because getPlace reads the field, the
        // button always sees the place that onActivityResult may have swapped in, and the launched
        // screen answers with REQUEST_SAVE_PLACE.
        fabSave.setSaveListener(new SaveFloatingActionButton.SaveListener() {
            @Override
            public Place getPlace() {
                return place;
            }

            @Override
            public PoiActivity.ScreenSource getTrackingPoiScreenSource() {
                return screenSource;
            }

            @Override
            public HubMessage getHubMessage() {
                return message;
            }

            @Override
            public FragmentManager getFragmentManager() {
                return PoiFragment.this.getFragmentManager();
            }

            @Override
            public void startActivityForResult(Intent intent) {
                PoiFragment.this.startActivityForResult(intent, REQUEST_SAVE_PLACE);
            }

            @Override
            public String getTrackingCameFrom() {
                return "mapobj_detail_screen";
            }

            @Override
            public String getTrackingSaveChannel() {
                return "mapobj_detail_screen";
            }
        });
        btnShowOnMap = (Button) rootView.findViewById(R.id.btn_show_on_map);
        btnCheckAvailability = (Button) rootView.findViewById(R.id.btn_check_availability);
        btnAllInformation = (Button) rootView.findViewById(R.id.btn_all_information);
        final LinearLayout llNoteCard = (LinearLayout) rootView.findViewById(R.id.ll_note_card);
        // The card's own touch handling runs first and its result is returned unchanged. On finger
        // lift, the touch point is shifted by the card's left and top offsets and compared with
        // each child's hit rectangle; the first child containing it is passed to onClick. For a
        // card at left 16 and top 100, a touch at (20, 15) is tested as (36, 115).
        llNoteCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = v.onTouchEvent(event);
                if (v == llNoteCard && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int clickX = Math.round(event.getX() + v.getLeft());
                    int clickY = Math.round(event.getY() + v.getTop());

                    Rect hitRect = new Rect();
                    for (int i = 0; i < llNoteCard.getChildCount(); i++) {
                        View child = llNoteCard.getChildAt(i);
                        child.getHitRect(hitRect);

                        if (hitRect.contains(clickX, clickY)) {
                            onClick(child);
                            break;
                        }
                    }
                }

                return consumed;
            }
        });
        tvUserNote = (TextView) rootView.findViewById(R.id.poi_tv_user_note);
        Button btnEditNote = (Button) rootView.findViewById(R.id.btn_poi_edit_note);
        llNoteMessageSeparator = (LinearLayout) rootView.findViewById(R.id.ll_note_message_separator);
        llMessageLinkSection = (LinearLayout) rootView.findViewById(R.id.ll_message_link_section);
        tvMessageLinkTitle = (TextView) rootView.findViewById(R.id.tv_message_link_title);
        tvMessageLinkSubtitle = (TextView) rootView.findViewById(R.id.tv_message_link_subtitle);
        FrameLayout flVisited = (FrameLayout) rootView.findViewById(R.id.fl_visited);
        // The visited frame is shown only when the app feature manager enables visited marking. It
        // is set here and again below when a place exists.
        flVisited.setVisibility(AppFeatureManager.getInstance().hasVisited() ? View.VISIBLE : View.GONE);
        btnVisited = (Button) rootView.findViewById(R.id.btn_poi_visited);
        btnWikiMore = (Button) rootView.findViewById(R.id.btn_poi_wikipedia_download_or_read_more);
        tvWikiContent = (TextView) rootView.findViewById(R.id.tv_poi_wikipedia_content);
        Button btnPopularPhotosViewAll = (Button) rootView.findViewById(R.id.btn_poi_popular_photos_view_all);
        gvPopularPhotos = (GridView) rootView.findViewById(R.id.gv_popular_photos);
        rvActivities = rootView.findViewById(R.id.rv_poi_activities);
        // RecyclerViews need a layout manager before an adapter set by a later response can lay
        // out items. The horizontal lists get a 10 dp divider decoration.
        rvActivities.setLayoutManager(new LinearLayoutManager(getContext()));
        btnActivitiesViewAll = (Button) rootView.findViewById(R.id.btn_poi_activities_view_all);
        llTips = (LinearLayout) rootView.findViewById(R.id.ll_poi_tips);
        Button btnTipsViewAll = (Button) rootView.findViewById(R.id.btn_poi_tips_view_all);
        Button btnAccommodationsViewAll = (Button) rootView.findViewById(R.id.btn_poi_accommodations_view_all);
        rvAccommodations = (RecyclerView) rootView.findViewById(R.id.rv_poi_accommodations_nearby);
        rvAccommodations.addItemDecoration(new DividerItemDecoration(DeviceHelper.dpToPx(10), 0, 0, 0));
        rvAccommodations.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        rvPoiRecommendations = (RecyclerView) rootView.findViewById(R.id.rv_poi_recommendations);
        rvPoiRecommendations.addItemDecoration(new DividerItemDecoration(DeviceHelper.dpToPx(10), 0, 0, 0));
        rvPoiRecommendations.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        ivFoursquareLogo = (ImageView) rootView.findViewById(R.id.iv_poi_foursquare_logo);
        ivCoverImage = (KenBurnsView) rootView.findViewById(R.id.iv_poi_cover_image);
        ImageView ivCoverImagePlaceholder = (ImageView) rootView.findViewById(R.id.iv_poi_cover_image_placeholder);

        // The platform's own action bar title id is looked up by name. The result may be null,
        // which the alpha call below checks before hiding that title.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = ((Activity) mContext).findViewById(actionBarTitleId);

        // Everything that depends on the place, including the click listeners, is skipped when no
        // place was supplied. In that case the buttons stay inert.
        if(place != null) {
            llSectionNote.setVisibility(place.isPersistable() ? View.VISIBLE : View.GONE);
            flVisited.setVisibility(AppFeatureManager.getInstance().hasVisited() ? View.VISIBLE : View.GONE);
            // Network-backed sections are requested only for public places. Extra data needs a
            // unique id, and the nearby search runs only when the place has no booking of its own
            // and the user property HIDE_BOOKING_COM is absent.
            if (place.isPublic()) {
                fetchPoiImages();
                Long uniqueId = place.getUniqueId();
                if (uniqueId != null) {
                    fetchPoiExtra(uniqueId);
                }

                if (!place.hasBooking() && !UserPropertyManager.getInstance().has("HIDE_BOOKING_COM")) {
                    fetchPoiAccommodationsNearby();
                }

                fetchSimilarPois();
            }
            // The category icon is shown as a placeholder while the cover view starts transparent.
            // It stays transparent until setPoiCoverImage receives a bitmap for the first popular
            // photo.
            ivCoverImagePlaceholder.setImageResource(place.getPrimaryCategory().getCategoryHeaderIconDrawableResourceId());
            ivCoverImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Usually null at this point; onCreateOptionsMenu applies the same editable rule when
            // the menu is built.
            if (menuEdit != null) {
                menuEdit.setVisible(place.isEditable());
            }

            tvPoiName.setOnClickListener(this);
            btnAllInformation.setOnClickListener(this);
            btnShowOnMap.setOnClickListener(this);
            btnEditNote.setOnClickListener(this);
            btnVisited.setOnClickListener(this);
            btnWikiMore.setOnClickListener(this);
            btnPopularPhotosViewAll.setOnClickListener(this);
            btnActivitiesViewAll.setOnClickListener(this);
            llTips.setOnClickListener(this);
            btnTipsViewAll.setOnClickListener(this);
            btnAccommodationsViewAll.setOnClickListener(this);

            // Enable/Disable saving depending on whether there's user-entered text in the Poi name edit field
            etPoiName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty name disables the save item and dims its icon to alpha 50 out of
                    // 255. onOptionsItemSelected therefore never persists a blank name from this
                    // field.
                    if (menuSave != null) {
                        boolean enable = s.length() > 0;
                        if (menuSave.getIcon() != null) {
                            menuSave.getIcon().setAlpha(enable ? 255 : 50);
                        }
                        menuSave.setEnabled(enable);
                    }
                }
            });

            // The edit field stays hidden until the edit menu item swaps it in for the title text.
            etPoiName.setVisibility(View.GONE);

            if (actionBarTitle != null)
                actionBarTitle.setAlpha(0);
        }

        return rootView;
    }

    /**
     * Writes the same keys and null rules as newInstance. A recreated fragment then restores the
     * latest place, including a place replaced in onActivityResult.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(place != null) {
            savedInstanceState.putParcelable(EXTRA_PLACE, place);
        }
        if (message != null) {
            savedInstanceState.putParcelable(EXTRA_MESSAGE, message);
        }
        if(screenSource != null) {
            savedInstanceState.putSerializable(EXTRA_SCREEN_SOURCE, screenSource);
        }
        if(numPoiRecommendationHops != null) {
            savedInstanceState.putInt(EXTRA_NUM_POI_RECOMMENDATION_HOPS, numPoiRecommendationHops);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for the whole attachment; most view code and every cast to Activity read this field
        // rather than calling getContext.
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no place nothing is registered or bound. onPause still unregisters, for both the
        // receiver and the observer.
        if(place == null) {
            return;
        }
        Logger.v("PoiFragment.onResume: " + place.toString());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("algolia_data_update");
        intentFilter.addAction("renderableMapsChanged");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);
        Uri itemUri = place.getItemContentUri();
        ContentResolver contentResolver = mContext.getContentResolver();
        // The item URI is observed without descendants. All list places are observed with
        // descendants, so saving this place to any list updates the save button, and both
        // registrations share the observer that branches on the path.
        if (itemUri != null) {
            contentResolver.registerContentObserver(itemUri, false, placeContentObserver);
        }
        // Listen to all changes in List Places to make sure the "save" star in this screen shows what's saved.
        contentResolver.registerContentObserver(HubContract.ListPlaces.getContentUri(), true, placeContentObserver);

        // A non-empty note is shown in the normal text color with links made clickable. An empty
        // or null note shows the "write note" prompt in the disabled color.
        if(place.getUserNote() != null && !place.getUserNote().isEmpty()) {
            tvUserNote.setText(place.getUserNote());
            tvUserNote.setTextColor(mContext.getResources().getColor(R.color.color_text_sub_dark));
            Linkify.addLinks(tvUserNote, Linkify.ALL);
        } else {
            tvUserNote.setText(mContext.getString(R.string.write_note));
            tvUserNote.setTextColor(mContext.getResources().getColor(R.color.color_poi_my_note_disabled_text));
        }

        // This local variable is read from the content resolver through the place's message id, so
        // the link section reflects the stored message rather than the one passed to newInstance.
        HubMessage message = null;
        Long messageId = place.getMessageId();
        if (messageId != null) {
            message = HubMessage.queryByLocalId(mContext.getContentResolver(), messageId);
        }
        if (message != null) {
            llNoteMessageSeparator.setVisibility(View.VISIBLE);
            llMessageLinkSection.setVisibility(View.VISIBLE);
            tvMessageLinkTitle.setText(message.getTitle());
            String host = null;
            // Only Web messages can show a "by host" subtitle. When extractUrlHost gives null, or
            // the type is different, the subtitle is hidden.
            if (message.getType() == HubMessage.MessageType.Web) {
                host = message.extractUrlHost();
            }
            if (host != null) {
                tvMessageLinkSubtitle.setVisibility(View.VISIBLE);
                tvMessageLinkSubtitle.setText(getString(R.string.two_strings_separated_by_space, getString(R.string.by), host));
            } else {
                tvMessageLinkSubtitle.setVisibility(View.GONE);
            }
        } else {
            llNoteMessageSeparator.setVisibility(View.GONE);
            llMessageLinkSection.setVisibility(View.GONE);
        }

        // Runs on every resume so that edits made on other screens (visited date, saved state,
        // note) show up. The tracking check comes last because showPoiData may have set flags.
        updateVisitedButtonState();
        fabSave.refresh();
        showPoiData();
        checkTrackingPossibility();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        mContext.getContentResolver().unregisterContentObserver(placeContentObserver);
    }

    /**
     * Called only after a non-empty image response. It marks photos as loaded for tracking and
     * shows the grid, and tapping any cell opens the full photo screen with a copy of the list
     * plus a "photo_tap" tracking event.
     */
    private void setPopularPhotosPreview() {
        isPhotosLoaded = true;
        checkTrackingPossibility();
        PoiPopularPhotosAdapter poiPopularPhotosAdapter = new PoiPopularPhotosAdapter(mContext, popularPhotos, true);
        gvPopularPhotos.setAdapter(poiPopularPhotosAdapter);
        gvPopularPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (popularPhotos != null && popularPhotos.size() > 0) {
                    FrameworkHelper.startPoiPopularPhotosDetailActivity((Activity) mContext, new ArrayList<>(popularPhotos));

                    Map<String, Object> map = new HashMap<>();
                    map.put("trigger", "photo_tap");
                    fireTrackingEvent("Popular_photos_screen", map);
                }
            }
        });
        llSectionPopularPhotos.setVisibility(View.VISIBLE);
    }

    /**
     * Null until the image response arrives. Its first entry gives both the cover image and the
     * large image URL passed to the full information screen.
     */
    private List<ImageObject> popularPhotos;

    /**
     * Receives the place's string ids and uses at most one of them for the tours section. Returns
     * early when the fragment has no context.
     */
    private void fetchPoiActivities(List<String> gygIds) {
        Logger.d("PoiFragment", "fetchPoiActivities: " + gygIds);
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        // Set before any id is checked, so showInfo will not call this again even if no usable id
        // is found or the request fails.
        isActivitiesLoaded = true;

        // Find ONE supported gygId for now and populate the Activities section
        Long gygId = null;
        ToursHelper.GygType gygType = null;
        // The loop stops at the first id whose type detectGygIdType recognises and whose remaining
        // characters parse as a Long. A recognised id with a non-numeric tail is skipped and the
        // loop moves to the next one. gygType keeps the type of the id that was chosen.
        for (String temp : gygIds) {
            gygType = ToursHelper.detectGygIdType(temp);
            if (gygType != null) {
                try {
                    // the first character specifies the type, the rest is the numeric id
                    gygId = Long.valueOf(temp.substring(1));
                    break;
                } catch (NumberFormatException nfe) {
                    // This string is not numeric!
                }
            }
        }

        if (gygId == null) {
            return;
        }

        // Shared by both request kinds. A null or empty tour list hides the section; otherwise a
        // ToursAdapter with its header switched off fills the list.
        Response.Listener<GyGToursReponse> gygToursReponseListener = new Response.Listener<GyGToursReponse>() {
            @Override
            public void onResponse(GyGToursReponse response) {
                if (response != null) {
                    List tours = response.getTours();
                    if (tours != null && !tours.isEmpty()) {
                        rvActivities.setAdapter(new ToursAdapter(ctx, tours, screenSource, ToursActivity.BookingScreen.POI_MATCHED_TOURS, place) {
                            @Override
                            protected boolean hasHeader() {
                                return false;
                            }

                            @Override
                            protected void onBindHeaderViewHolder(HeaderViewHolder headerHolder, int position) {

                            }

                            @Override
                            protected HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
                                return null;
                            }
                        });
                        llSectionActivities.setVisibility(View.VISIBLE);
                    } else {
                        llSectionActivities.setVisibility(View.GONE);
                    }
                } else {
                    llSectionActivities.setVisibility(View.GONE);
                }
            }
        };

        // A failed request is only logged, with the response body when present, and the section
        // keeps its current visibility.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("PoiFragment.fetchPoiActivities.onErrorResponse()", "GyG API request failed:"
                        + (error.networkResponse != null ? new String(error.networkResponse.data) : error.toString()));
            }
        };

        // A tour id loads that single tour and hides the view-all button. A location id loads at
        // most two tours and stores the id as the button's tag, which onClick reads to open the
        // full tours screen.
        switch (gygType) {
            case GYG_TYPE_TOUR:
                ElbedorHub.getInstance(ctx).query(new GyGTourRequest(gygId, gygToursReponseListener, errorListener));
                btnActivitiesViewAll.setVisibility(View.GONE);
                break;
            case GYG_TYPE_LOCATION:
                ElbedorHub.getInstance(ctx).query(new GyGToursForLocationRequest(gygId, gygToursReponseListener, errorListener).setLimit(2));
                btnActivitiesViewAll.setTag(gygId);
                btnActivitiesViewAll.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Assigned from the extra data response and sorted in place there. It is shared by the tip
     * views, the view-all button and the number_of_tips tracking attribute.
     */
    private List<HubTip> tips;

    private void fetchPoiExtra(long uniqueId) {
        // Set before the request starts, so a failed or slow tips request does not hold back the
        // tracking event. Both callbacks still re-check tracking when they finish.
        isTipsLoaded = true;
        Context context = getContext();
        if (context == null) {
            return;
        }

        ElbedorHub.getInstance(context).query(new PoiExtraRequest(
                uniqueId,
                new Response.Listener<PoiExtraResponse>() {
                    @Override
                    public void onResponse(PoiExtraResponse response) {
                        tips = response.getTips();
                        if (!tips.isEmpty()) {
                            // Old tip views are removed first so a repeated response does not
                            // stack duplicates. After sorting by language and then likes, only the
                            // first tips up to MAX_PREVIEW_COUNT are shown: five tips show three,
                            // two tips show two.
                            llTips.removeAllViews();
                            // Sort tips by the locale of the app's current language first and then the most liked ones
                            Collections.sort(tips, TipsComparator.getComparator(TipsComparator.BY_LANGUAGE,
                                    TipsComparator.BY_LIKE_COUNT));
                            // Always show a maximum of MAX_PREVIEW_COUNT tips only from the sorted list
                            int limit = tips.size() < MAX_PREVIEW_COUNT ? tips.size() : MAX_PREVIEW_COUNT;
                            for (int i = 0; i < limit; i++) {
                                PoiTipView poiTipView = new PoiTipView(mContext, tips.get(i));
                                // Tapping any preview opens the full tips screen with a copy of
                                // the whole sorted list and this screen's tracking attributes,
                                // after tagging "View_all_tips" with trigger "tips_body_click".
                                poiTipView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("trigger", "tips_body_click");
                                        fireTrackingEvent("View_all_tips", map);
                                        if (tips != null && tips.size() > 0) {
                                            mContext.startActivity(PoiUserTipsActivity.getDefaultIntent(mContext, new ArrayList<>(tips),
                                                    (HashMap<String, Object>) getGeneralAttrs()));
                                        }
                                    }
                                });
                                llTips.addView(poiTipView);
                            }

                            if (llTips.getChildCount() > 0) {
                                llSectionTips.setVisibility(View.VISIBLE);
                            }
                        }
                        checkTrackingPossibility();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e("PoiFragment.fetchPoiExtra", "onErrorResponse: ", error);
                        checkTrackingPossibility();
                    }
                }));
    }

    private void fetchPoiAccommodationsNearby() {
        // Searches by distance around the place: radius 10000, precision 1500, at most 12 hits,
        // with one included category id. The search manager calls back with the result or an
        // exception.
        SearchManager.getInstance().search(
                new ElbedorSearchQuery(ElbedorSearchQuery.SearchContext.NEARBY_ACCOMMODATION)
                        .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE)
                        .setLocation(place.getLocation())
                        .setRadius(10000) // 10 KM around the point searched
                        .setPrecision(1500) // 1.5 KM where all POIs are considered to be near the center
                        .setHitsPerPage(12)
                        .setMaxHitsToRetrieve(12)
                        .addCategoryIdsToInclude("4bf58dd8d48988d1fa93_ulm"),
                new SearchResultListener() {
                    @Override
                    public void onResult(ElbedorSearchResult result) {
                        // The loop variable shadows the place field, so inside the loop place
                        // means a search hit. Only hits with booking are kept in accommodations,
                        // and the section is shown once a result arrives.
                        accommodations = new ArrayList<Place>(result.getSearchResults().size());
                        for (Place place : result.getSearchResults()) {
                            // only keep accommodations that can be booked
                            if (place.hasBooking()) {
                                accommodations.add(place);
                            }
                        }
                        llSectionAccommodations.setVisibility(View.VISIBLE);
                        // Taps on an accommodation go through launchPlaceScreen, which carries the
                        // message and the incremented hop count into the new screen.
                        mAccommodationsAdapter = new PoiAccommodationsNearbyAdapter(new PoiAccommodationsNearbyAdapter.AccommodationAdapterListener() {
                            @Override
                            public void launchPlaceScreen(Place place, PoiActivity.ScreenSource screenSource) {
                                PoiFragment.this.launchPlaceScreen(place, screenSource);
                            }

                            @Override
                            public PoiActivity.ScreenSource getScreenSource() {
                                return screenSource;
                            }

                            @Override
                            public Context getContext() {
                                return PoiFragment.this.getContext();
                            }
                        }, accommodations);
                        rvAccommodations.setAdapter(mAccommodationsAdapter);
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.e("fetchPoiAccommodationsNearby", e);
                    }
                });
    }

    /**
     * Needs a unique id and an attached context. The similar-place response is converted to Place
     * objects on the thread pool, and the list is applied on the main thread in onPostExecute.
     */
    private void fetchSimilarPois() {
        Long uniqueId = place != null ? place.getUniqueId() : null;
        if (uniqueId == null) {
            return;
        }

        final Context context = mContext;
        if (context == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();
        ElbedorHub.getInstance(mContext).query(new PoisSimilarRequest(
                uniqueId,
                new Response.Listener<PoisSimilarResponse>() {
                    @Override
                    public void onResponse(PoisSimilarResponse response) {
                        if (response == null) {
                            return;
                        }

                        final List<HubPlace> hubPlaces = response.getPois();
                        if (hubPlaces == null || hubPlaces.isEmpty()) {
                            return;
                        }
                        AsyncTask<Void, Void, List<Place>> task = new AsyncTask<Void, Void, List<Place>>() {
                            @Override
                            protected List<Place> doInBackground(Void... voids) {
                                // PlaceFactory gets the ContentResolver, so conversion runs in the
                                // background. Null conversions are dropped and the place already
                                // shown is skipped: five similar places including this one yield
                                // four cards.
                                List<Place> places = new ArrayList<>(hubPlaces.size());
                                for (HubPlace hubPlace : hubPlaces) {
                                    Place p = PlaceFactory.createFromHubPlace(hubPlace, cr);
                                    if (p != null) {
                                        Long uniqueId = p.getUniqueId();
                                        if (uniqueId != null && uniqueId.equals(place.getUniqueId())) {
                                            // skip the place that is already rendered as we started this request based on it
                                            continue;
                                        }

                                        places.add(p);
                                    }
                                }
                                return places;
                            }

                            @Override
                            protected void onPostExecute(List<Place> data) {
                                // An empty result leaves the section hidden and sends no event.
                                // Otherwise the number of recommendations is tagged and the
                                // adapter is built.
                                if (data.size() > 0) {
                                    TrackingManager.getInstance().tagEvent("poi_screen_recommendations_loaded", "num_recommendations", data.size());
                                    llSectionSimilar.setVisibility(View.VISIBLE);
                                    mRecommendationAdapter = new PoiRecommendationAdapter(new PoiRecommendationAdapter.RecommendationAdapterListener() {
                                        @Override
                                        public void launchPlaceScreen(Place place, PoiActivity.ScreenSource screenSource) {
                                            PoiFragment.this.launchPlaceScreen(place, screenSource);
                                        }

                                        @Override
                                        public PoiActivity.ScreenSource getScreenSource() {
                                            return screenSource;
                                        }

                                        @Override
                                        public HubMessage getMessage() {
                                            return message;
                                        }

                                        @Override
                                        public Integer getNumPoiRecommendationHops() {
                                            return numPoiRecommendationHops;
                                        }

                                        @Override
                                        public Context getContext() {
                                            return PoiFragment.this.getContext();
                                        }

                                        @Override
                                        public FragmentManager getFragmentManager() {
                                            return PoiFragment.this.getFragmentManager();
                                        }

                                        @Override
                                        public void startActivityForResult(Intent intent) {
                                            // Saves started from a recommendation card answer with
                                            // their own request code, so onActivityResult
                                            // refreshes the recommendations instead of replacing
                                            // this screen's place.
                                            PoiFragment.this.startActivityForResult(intent, REQUEST_SAVE_PLACE_FROM_RECOMMENDATIONS);
                                        }
                                    }, data);
                                    rvPoiRecommendations.setAdapter(mRecommendationAdapter);
                                }
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e("PoiFragment.fetchSimilarPois", "Could not fetch Similar Pois", error);
                    }
                }));
    }

    /**
     * Kept so onActivityResult can refresh the cards after a recommended place was opened or
     * saved; null until recommendations have loaded.
     */
    private PoiRecommendationAdapter mRecommendationAdapter;

    private void fetchPoiImages() {
        // Repeats the public check made by onCreateView, so the method can also be called without
        // it. The request also needs a unique id and an attached context.
        if (!place.isPublic()) {
            return;
        }

        Long uniqueId = place.getUniqueId();
        Context context = getContext();
        if (uniqueId == null || context == null) {
            return;
        }

        ElbedorHub.getInstance(context).query(new PopularImageRequest(
                uniqueId,
                new Response.Listener<PopularImageResponse>() {
                    @Override
                    public void onResponse(PopularImageResponse response) {
                        // Null or empty images leave the photos flag false, so the interaction
                        // event is not sent for this screen. Errors are ignored without logging
                        // and have the same effect.
                        popularPhotos = response.getImages();
                        if (popularPhotos != null && !popularPhotos.isEmpty()) {
                            setPoiCoverImage(popularPhotos.get(0).getUrl());
                            setPopularPhotosPreview();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }));
    }

    /**
     * Volley's ImageLoader can call onResponse first with isImmediate true and a null bitmap while
     * it fetches, so only a non-null bitmap replaces the transparent cover.
     */
    private void setPoiCoverImage(String url) {
        ElbedorImageLoader elbedorImageLoader = ElbedorImageLoader.getInstance();

        elbedorImageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    ivCoverImage.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiCoverPhoto.loadImage", "Image error");
            }
        });
    }


    /**
     * True only when the place has booking and the user property HIDE_BOOKING_COM is absent. This
     * decides the score colors and availability button in showPoiData and onBookNowClicked's entry
     * point.
     */
    private boolean bookingAvailable() {
        return place.hasBooking() && !UserPropertyManager.getInstance().has("HIDE_BOOKING_COM");
    }

    /**
     * Displays some data for the selected POI.
     */
    private void showPoiData() {
        // The same name fills the title text, the hidden edit field and the activity title. The
        // activity title is skipped when getLifecycleActivity gives null.
        String name = place.getLocalizedName();
        tvPoiName.setText(name);
        etPoiName.setText(name);

        FragmentActivity lifecycleActivity = getLifecycleActivity();
        if(lifecycleActivity != null) {
            lifecycleActivity.setTitle(name);
        }
        tvCategory.setText(place.getDisplayCategoryName());
        tvLocation.setText(place.getLocalizedLocationDescription());

        // The distance line is hidden when no recent location or distance is available.
        String formattedDistance = getFormattedDistance();
        if(StringHelper.isNotEmpty(formattedDistance)) {
            tvAddressDistance.setText(formattedDistance);
        } else {
            tvAddressDistance.setVisibility(View.GONE);
        }

        //
        // save button
        //
        fabSave.setVisibility(place.isPersistable() ? View.VISIBLE : View.GONE);

        //
        // "show on map" button
        //
        btnShowOnMap.setVisibility(View.VISIBLE);
        // for guide apps only: hide "show on map" button if it's outside the covered region
        if (ElbedorBuildConfig.isGuideApp()) {
            // A missing bundled map leaves the button visible; only a map that exists and does not
            // cover the place hides it.
            AvailableMap bundledMap = MapManager.getInstance().getAvailableMap(ElbedorBuildConfig.getGuideBundledMapId());
            if (bundledMap != null) {
                if (!bundledMap.covers(place.getLocation())) {
                    btnShowOnMap.setVisibility(View.GONE);
                }
            }
        }

        //
        // score
        //
        Float score;
        String scoreLabel;
        String ratingNumber;
        // With booking the score band turns blue, shows the availability button and uses the
        // booking review score, label and review count. Without booking it turns gray and uses the
        // user-visible score and general label with no count.
        if (bookingAvailable()) {
            llSectionScore.setBackgroundColor(mContext.getResources().getColor(R.color.color_poi_blue));
            btnCheckAvailability.setVisibility(View.VISIBLE);
            btnCheckAvailability.setOnClickListener(this);

            score = place.getBookingReviewsScore();
            scoreLabel = place.getBookingReviewsScoreLabel(mContext);
            ratingNumber = place.getBookingReviewsNumberLabel(mContext);

            tvRatingNumber.setVisibility(View.VISIBLE);
            tvRatingNumber.setText(ratingNumber);
        } else {
            llSectionScore.setBackgroundColor(mContext.getResources().getColor(R.color.color_darker_gray));
            btnCheckAvailability.setVisibility(View.GONE);

            score = place.getUserVisibleScore();
            scoreLabel = place.getGeneralScoreLabel(mContext);

            tvRatingNumber.setVisibility(View.GONE);
        }

        // A null, zero or negative score hides the whole score band; a positive score is shown
        // with one decimal place.
        if (score != null && score > 0) {
            llSectionScore.setVisibility(View.VISIBLE);
            tvScore.setText(StringHelper.formatToOneDecimalPlace(score));
            tvScoreLabel.setText(scoreLabel);
        } else {
            // only show POI score if it's positive
            llSectionScore.setVisibility(View.GONE);
        }

        // Called from here so every rebind also refreshes the information rows and may start the
        // tours request.
        showInfo();

        //
        // wikipedia abstract
        //
        String localizedWikiAbstract = place.getLocalizedWikiAbstract();

        // The wiki section and its button state are shown only when a localized abstract exists.
        if(StringHelper.isNotEmpty(localizedWikiAbstract)) {
            tvWikiContent.setText(localizedWikiAbstract);
            llSectionWikipedia.setVisibility(View.VISIBLE);
            updateWikiMoreButton();
        } else {
            llSectionWikipedia.setVisibility(View.GONE);
        }

        //
        // Foursquare logo (data source 3)
        //
        if(place.checkDataSourceMap(3)) {
            ivFoursquareLogo.setVisibility(View.VISIBLE);
        } else {
            ivFoursquareLogo.setVisibility(View.INVISIBLE);
        }
    }

    private void showInfo() {
        // Starts from the rows already present, so rows added by earlier calls count toward the
        // cap of three. Rows are tried in a fixed priority order: address, booking price, stars,
        // price and wifi, opening hours, phone, website, social links, then features. Once three
        // rows exist, later calls update none of them; a place with address, phone, website and a
        // social link shows only the first three.
        int showCount = llSectionInformation.getChildCount();

        //
        // Address
        //
        String displayableAddress = place.getDisplayableAddress();
        if(showCount < MAX_PREVIEW_COUNT && StringHelper.isNotEmpty(displayableAddress)) {
            if (infoAddress == null) {
                infoAddress = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.ADDRESS);
                llSectionInformation.addView(infoAddress);
                showCount++;
            }
            infoAddress.setDataA(displayableAddress);
        }

        //
        // Price
        //
        String bookingPriceLabel = place.getBookingPriceLabel(mContext);
        if(showCount < MAX_PREVIEW_COUNT && StringHelper.isNotEmpty(bookingPriceLabel)) {
            if (infoBookingPrice == null) {
                infoBookingPrice = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.BOOKING_PRICE);
                llSectionInformation.addView(infoBookingPrice);
                showCount++;
            }
            infoBookingPrice.setDataA(bookingPriceLabel);
        }

        //
        // Booking Stars
        //
        Float bookingRating = place.getBookingRating();
        // A positive rating is truncated to an int before formatting, so 3.7 is shown as "3-"
        // followed by the stars string.
        if(showCount < MAX_PREVIEW_COUNT && (bookingRating != null && bookingRating > 0)) {
            if (infoBookingStars == null) {
                infoBookingStars = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.BOOKING_STARS);
                llSectionInformation.addView(infoBookingStars);
                showCount++;
            }
            String labelA = String.format("%d-" + getString(R.string.poi_booking_stars), (int) (float) bookingRating);
            infoBookingStars.setDataA(labelA);
        }

        //
        // Price & Wifi
        //
        Integer priceLevel = place.getPriceLevel();
        Integer wifiExist = place.getExtraWifiInfo();
        // The row appears when the price level is positive or the wifi value is known, and either
        // label may stay empty.
        if(showCount < MAX_PREVIEW_COUNT && ((priceLevel != null && priceLevel > 0) || wifiExist != null)) {
            String labelA = "";
            String labelB = "";

            //
            // price
            //
            if(priceLevel != null && priceLevel > 0) {
                // A currency symbol longer than one character is replaced by the USD symbol so the
                // four-slot scale stays one character per slot. The first priceLevel symbols are
                // normal and the rest sit in a light gray font tag: level 2 with "$" gives "$$"
                // then "$$" in gray. Levels above 4 leave the label empty.
                String currencySymbol = UnitHelper.getCurrencySymbol(UnitHelper.getCurrencyCode(Locale.getDefault()));
                if (currencySymbol.length() > 1) {
                    currencySymbol = UnitHelper.getUSDCurrencySymbol();
                }
                if(priceLevel == 1) {
                    labelA = currencySymbol + "<font color=#EAEAEA>" + currencySymbol + currencySymbol + currencySymbol + "</font>";
                } else if(priceLevel == 2) {
                    labelA = currencySymbol + currencySymbol + "<font color=#EAEAEA>" + currencySymbol + currencySymbol + "</font>";
                } else if(priceLevel == 3) {
                    labelA = currencySymbol + currencySymbol + currencySymbol + "<font color=#EAEAEA>" + currencySymbol + "</font>";
                } else if(priceLevel == 4) {
                    labelA = currencySymbol + currencySymbol + currencySymbol + currencySymbol;
                }
            }

            //
            // wifi
            //
            if(wifiExist != null) {
                // A value of 0 means no wifi, and any other known value means wifi is available.
                labelB = wifiExist == 0 ?
                        getString(R.string.poi_no_wifi_available) :
                        getString(R.string.poi_wifi_available);
            }


            if (infoPriceAndWifi == null) {
                infoPriceAndWifi = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_B, PoiInformationView.Mode.PRICE_AND_WIFI);
                llSectionInformation.addView(infoPriceAndWifi);
                showCount++;
            }
            infoPriceAndWifi.setDataB(labelA, labelB, true);
        }

        //
        // Opening hours
        //
        String openingHoursLabelA = "";
        StringBuilder openingHoursLabelB_Builder = new StringBuilder();
        // Opening hours are only worked out while there is room below the cap. Complex hours take
        // precedence, and plain text is used only when no complex hours exist.
        if(showCount < MAX_PREVIEW_COUNT) {
            if(place.getComplexOpeningHours() != null) {
                // The long form (today or tomorrow with times) is used only when the helper
                // reports the place's distance from a recent location as within its range.
                // Otherwise, or without a location engine, the weekly summary is built.
                LocationEngine locationEngine = LocationEngine.getInstance(mContext);
                boolean locationInArea = false;
                if (locationEngine != null)
                {
                    Location location = locationEngine.getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);
                    locationInArea = UnitHelper.getFormattedDistanceIsWithin(place.getDistance(location));
                }
                OpeningHours openingHours = place.getComplexOpeningHours();

                // Builds a seven-slot list indexed by day number minus one. Days missing from the
                // data stay null and count as closed: days 1 and 3 give slots 0 and 2 filled and
                // the rest null.
                List<OpeningHours.DayOfWeek> days = new ArrayList<>();
                for(int i = 0; i < NUMBER_OF_DAYS; i++) {
                    days.add(null);
                }
                for(OpeningHours.DayOfWeek day : openingHours.getDays()) {
                    days.set(day.getDay() - 1, day);
                }

                Calendar calendar = Calendar.getInstance();
                // Today and tomorrow are converted with the same helper so they can be compared
                // with the getDay values in the list.
                int nowDay = UnitHelper.formattedCalendarDay(calendar.get(Calendar.DAY_OF_WEEK));
                int tomorrowDay = UnitHelper.formattedCalendarDay(calendar.get(Calendar.DAY_OF_WEEK) + 1);

                if(locationInArea) {
                    boolean isOpen = false;
                    // check if open, starting with today so it is looked at before tomorrow
                    for(int k = 0; k < days.size(); k ++ ) {
                        // Walks the week starting at today and wraps around. With today as day 3,
                        // k=0 gives slot 2 (day 3) and k=5 gives ((5+2) % 7 + 7) % 7 = 0, which is
                        // day 1.
                        int i = ((k + nowDay - 1) % days.size() + days.size()) % days.size();
                        if(days.get(i) == null) {
                            continue;
                        }
                        // check if open today
                        if(days.get(i).getDay() == nowDay) {
                            // Minutes since midnight, so 14:30 becomes 870, in the same unit as
                            // getFrom and getTo.
                            int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                            for(OpeningHours.OpeningHoursPerDay openingHoursPerDay : days.get(i).getOpen()) {
                                // A period containing now gives "open today until" with its end
                                // time, or "open today" with the 24-hour text. A period that
                                // starts later gives "open today" with its from-to range. Several
                                // matches are joined with the "and" string, and periods that
                                // already ended add nothing.
                                if(openingHoursPerDay.getFrom() <= time && openingHoursPerDay.getTo() >= time) {
                                    isOpen = true;
                                    if(openingHoursPerDay.isTwentyFourHours()) {
                                        openingHoursLabelA = getString(R.string.poi_open_today);
                                        openingHoursLabelB_Builder.append(getString(R.string.open_twenty_four_hours));
                                    } else {
                                        openingHoursLabelA = getString(R.string.poi_open_today_until);
                                        if (openingHoursLabelB_Builder.length() > 0) {
                                            openingHoursLabelB_Builder.append(getString(R.string.and));
                                        }
                                        openingHoursLabelB_Builder.append(openingHoursPerDay.getReadableHourTo());
                                    }
                                } else if(openingHoursPerDay.getFrom() > time) {
                                    isOpen = true;
                                    openingHoursLabelA = getString(R.string.poi_open_today);
                                    if (openingHoursLabelB_Builder.length() > 0) {
                                        openingHoursLabelB_Builder.append(getString(R.string.and));
                                    }
                                    openingHoursLabelB_Builder.append(openingHoursPerDay.getReadableHourFrom());
                                    openingHoursLabelB_Builder.append(" — ");
                                    openingHoursLabelB_Builder.append(openingHoursPerDay.getReadableHourTo());
                                }
                            }
                            // When today has no current or later period, the loop goes on so that
                            // tomorrow's hours are looked at next.
                            if(isOpen) {
                                // today's current or upcoming hours were found, no need to look at the other days
                                break;
                            }
                            // check if open tomorrow
                        } else if(days.get(i).getDay() == tomorrowDay) {
                            isOpen = true;
                            openingHoursLabelA = getString(R.string.poi_open_tomorrow);
                            for(OpeningHours.OpeningHoursPerDay openingHoursPerDay : days.get(i).getOpen()) {
                                if(openingHoursPerDay.isTwentyFourHours()) {
                                    openingHoursLabelB_Builder.append(getString(R.string.open_twenty_four_hours));
                                } else {
                                    if (openingHoursLabelB_Builder.length() > 0) {
                                        openingHoursLabelB_Builder.append(getString(R.string.and));
                                    }
                                    openingHoursLabelB_Builder.append(openingHoursPerDay.getReadableHourFrom());
                                    openingHoursLabelB_Builder.append(" — ");
                                    openingHoursLabelB_Builder.append(openingHoursPerDay.getReadableHourTo());
                                }
                            }
                            break;
                        } else {
                            openingHoursLabelA = getString(R.string.poi_closed);
                        }
                    }
                } else {
                    // Builds the weekly summary. Any closed day lists the closed day names joined
                    // by commas. If every period matches the first period's from and to, a single
                    // range is shown. Otherwise a first-day to last-day range is shown. For
                    // example, hours 9–17 on all seven days give "open" with one range.
                    boolean isSequence = true;
                    boolean isEqual = true;
                    OpeningHours.OpeningHoursPerDay firstOpeningHours = null;
                    StringBuilder closedDaysBuilder = new StringBuilder();
                    for(int i = 0; i < days.size(); i ++ ) {
                        if (days.get(i) == null) {
                            isSequence = false;
                            if (closedDaysBuilder.length() > 0) {
                                closedDaysBuilder.append(", ");
                            }
                            closedDaysBuilder.append(UnitHelper.formattedOpeningHoursDay(i + 1, 1));
                            continue;
                        }
                        for(OpeningHours.OpeningHoursPerDay day : days.get(i).getOpen()) {
                            if (firstOpeningHours == null) {
                                firstOpeningHours = day;
                            }
                            if(!(day.getFrom() == firstOpeningHours.getFrom() && day.getTo() == firstOpeningHours.getTo())) {
                                isEqual = false;
                            }
                        }
                    }
                    // at least one day without opening hours: list the closed days
                    if (!isSequence) {
                        openingHoursLabelA = getString(R.string.poi_closed);
                        openingHoursLabelB_Builder = closedDaysBuilder;
                    } else if (isEqual && firstOpeningHours != null) {
                        openingHoursLabelA = getString(R.string.poi_open);
                        openingHoursLabelB_Builder.append(firstOpeningHours.getReadableHourFrom());
                        openingHoursLabelB_Builder.append(" — ");
                        openingHoursLabelB_Builder.append(firstOpeningHours.getReadableHourTo());
                    } else {
                        openingHoursLabelA = getString(R.string.poi_open);
                        openingHoursLabelB_Builder.append(UnitHelper.formattedOpeningHoursDay(days.get(0).getDay(), 1));
                        openingHoursLabelB_Builder.append(" — ");
                        openingHoursLabelB_Builder.append(UnitHelper.formattedOpeningHoursDay(days.get(days.size() - 1).getDay(), 1));
                    }
                }
            } else if (place.getComplexOpeningHours() == null && place.getOpeningHours() != null) {
                //
                // plain opening hours text
                //
                openingHoursLabelB_Builder.append(place.getOpeningHours());
            }

            // The row is added only when there is text to show. The first label gets a trailing
            // space before both labels go to the row.
            if(openingHoursLabelB_Builder.length() > 0) {
                if (infoOpeningHours == null) {
                    infoOpeningHours = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_B, PoiInformationView.Mode.OPENING_HOURS);
                    llSectionInformation.addView(infoOpeningHours);
                    showCount++;
                }
                infoOpeningHours.setDataB(openingHoursLabelA + " ", openingHoursLabelB_Builder.toString(), false);
            }
        }

        //
        // Phone
        //
        String phone = place.getPhone();
        if(showCount < MAX_PREVIEW_COUNT && StringHelper.isNotEmpty(phone)) {
            if (infoPhone == null) {
                infoPhone = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.PHONE);
                llSectionInformation.addView(infoPhone);
                showCount++;
            }
            infoPhone.setDataA(UnitHelper.formattedPhoneNumber(phone, place.getCountryCode()));
        }

        //
        // Website
        //
        String website = place.getWebsite();
        // The website row needs a URL that StringHelper.isAllowedWebUrl accepts, not just a
        // non-empty string, and uses the preview row type.
        if(showCount < MAX_PREVIEW_COUNT && StringHelper.isAllowedWebUrl(website)) {
            if (infoWebsite == null) {
                infoWebsite = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A_PREVIEW, PoiInformationView.Mode.WEBSITE);
                llSectionInformation.addView(infoWebsite);
                showCount++;
            }
            infoWebsite.setDataA(website);
        }

        //
        // Facebook
        //
        String facebook = place.getFacebook();
        if(showCount < MAX_PREVIEW_COUNT && StringHelper.isNotEmpty(facebook)) {
            if (infoFacebook == null) {
                infoFacebook = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.FACEBOOK);
                llSectionInformation.addView(infoFacebook);
                showCount++;
            }
            infoFacebook.setDataA(facebook);
        }

        //
        // Twitter
        //
        String twitter = place.getTwitter();
        if(showCount < MAX_PREVIEW_COUNT && StringHelper.isNotEmpty(twitter)) {
            if (infoTwitter == null) {
                infoTwitter = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.TWITTER);
                llSectionInformation.addView(infoTwitter);
                showCount++;
            }
            infoTwitter.setDataA(twitter);
        }

        //
        // CreditCard
        //
        Boolean takesCreditCards = place.getTakesCreditCards();
        if(showCount < MAX_PREVIEW_COUNT && takesCreditCards != null && takesCreditCards) {
            if (featureCreditCard == null) {
                featureCreditCard = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.FEATURES);
                llSectionInformation.addView(featureCreditCard);
                showCount++;
            }
            featureCreditCard.setDataA(getString(R.string.takes_credit_cards));
        }

        //
        // Reservation
        //
        Boolean takesReservations = place.getTakesReservations();
        if(showCount < MAX_PREVIEW_COUNT && takesReservations != null && takesReservations) {
            if (featureReservation == null) {
                featureReservation = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.FEATURES);
                llSectionInformation.addView(featureReservation);
                showCount++;
            }
            featureReservation.setDataA(getString(R.string.takes_reservations));
        }

        //
        // Wheelchair
        //
        Boolean isWheelchairAccessible = place.getIsWheelchairAccessible();
        // Last row in the order, so showCount is not needed after it and is not incremented.
        if(showCount < MAX_PREVIEW_COUNT && isWheelchairAccessible != null && isWheelchairAccessible) {
            if (featureWheelchair == null) {
                featureWheelchair = new PoiInformationView(mContext, PoiInformationView.ViewType.VIEW_TYPE_A, PoiInformationView.Mode.FEATURES);
                llSectionInformation.addView(featureWheelchair);
            }
            featureWheelchair.setDataA(getString(R.string.is_wheelchair_accessible));
        }

        // The first row hides its divider line. The section and the all-information button appear
        // only when at least one row exists.
        if(llSectionInformation.getChildCount() > 0) {
            llSectionInformation.getChildAt(0).findViewById(R.id.view_line).setVisibility(View.GONE);
            llSectionInformation.setVisibility(View.VISIBLE);
            btnAllInformation.setVisibility(View.VISIBLE);
        }

        // Tours are requested at most once, when the place has ids and the user property
        // HIDE_GETYOURGUIDE is absent. Running this from showInfo lets ids that arrive with later
        // extra data start the request.
        if (place.getGygIds() != null && place.getGygIds().size() > 0 && !isActivitiesLoaded
                && !UserPropertyManager.getInstance().has("HIDE_GETYOURGUIDE")) {
            fetchPoiActivities(place.getGygIds());
        }
        checkTrackingPossibility();
    }

    /**
     * Uses a location no older than the allowed maximum age. A negative distance is treated as
     * unknown, and an empty formatted string is returned as null.
     */
    private String getFormattedDistance() {
        LocationEngine locationEngine = LocationEngine.getInstance(mContext);
        // no location engine available
        if (locationEngine == null)
            return null;

        Location location = locationEngine.getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);
        String formattedDistance = null;
        double distance = place.getDistance(location);
        if (distance >= 0) {
            formattedDistance = UnitHelper.getFormattedDistance(mContext, distance);
        }

        return StringHelper.isNotEmpty(formattedDistance) ? formattedDistance : null;
    }

    /**
     * Both items start hidden. Edit shows only for editable places, and save shows only after edit
     * is tapped.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.poi_detail, menu);

        menuEdit = menu.findItem(R.id.menu_poi_edit);
        menuEdit.setVisible(false);
        menuSave = menu.findItem(R.id.menu_poi_save);
        menuSave.setVisible(false);

        if(place != null) {
            if (place.isEditable()) {
                menuEdit.setVisible(true);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Saves the edited name on the place, persists it and switches back to the title view. The
        // persist also triggers the item content observer. Returning false lets the menu event go
        // on to other handlers.
        if (menuItem.getItemId() == R.id.menu_poi_save) {
            String newName = etPoiName.getText().toString();
            place.setName(newName);
            place.persist(mContext.getContentResolver());

            tvPoiName.setVisibility(View.VISIBLE);
            etPoiName.setVisibility(View.GONE);

            tvPoiName.setText(newName);

            menuEdit.setVisible(true);
            menuSave.setVisible(false);

            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etPoiName.getWindowToken(), 0);
        } else if (menuItem.getItemId() == R.id.menu_poi_edit) {
            // Swaps in the edit field, selects its text so typing replaces it, and asks for the
            // soft keyboard.
            tvPoiName.setVisibility(View.GONE);
            etPoiName.setVisibility(View.VISIBLE);
            etPoiName.requestFocus();
            etPoiName.selectAll();

            menuEdit.setVisible(false);
            menuSave.setVisible(true);

            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etPoiName, InputMethodManager.SHOW_IMPLICIT);
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Counts title taps. A gap over 300 ms resets the count before adding one, so taps at 0,
        // 200, 400, 600 and 800 ms open the dialog on the fifth tap. The dialog shows the unique
        // id and a flag for each data source index; after it opens, both counters reset.
        if (id == R.id.tv_poi_name) {
            long now = System.currentTimeMillis();
            if(now - lastTitleClick > 300) {
                titleClickCount = 0;
            }
            titleClickCount ++;
            if(titleClickCount == 5) {
                StringBuilder dbg = new StringBuilder()
                        .append("Unique ID: ").append(place.getUniqueId())
                        .append("\nis OSM: ").append(place.checkDataSourceMap(0))
                        .append("\nis Wiki: ").append(place.checkDataSourceMap(1))
                        .append("\nis Booking: ").append(place.checkDataSourceMap(2))
                        .append("\nis Foursquare: ").append(place.checkDataSourceMap(3))
                        .append("\nis Boundary: ").append(place.checkDataSourceMap(6))
                        .append("\nis Elbedor: ").append(place.checkDataSourceMap(4))
                        .append("\nis User: ").append(place.checkDataSourceMap(5));
                new AlertDialog.Builder(mContext)
                        .setMessage(dbg)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();
                titleClickCount = 0;
                lastTitleClick = 0;
            } else {
                lastTitleClick = now;
            }
        } else if (id == R.id.btn_show_on_map) {
            fireTrackingEvent("Show_on_map", null);
            startActivity(MapActivity.getFocusPoiIntent(mContext, place));
        } else if (id == R.id.btn_all_information) {
            fireTrackingEvent("POI_see_all_information", null);
            // The first popular photo's large image, or an empty string when no photos have
            // loaded, is passed to the full information screen.
            String imageUrl = "";
            if (popularPhotos != null && popularPhotos.size() > 0) {
                imageUrl = popularPhotos.get(0).getLargeImage();
            }
            startActivity(PoiDetailActivity.getDefaultIntent(mContext, place, screenSource, imageUrl));
        } else if (id == R.id.btn_check_availability) {
            onBookNowClicked();
        } else if (id == R.id.btn_poi_edit_note || id == R.id.ll_note_section) {
            showUserNoteEditScreen();
        } else if (id == R.id.btn_poi_visited) {
            toggleVisited();
        } else if (id == R.id.btn_poi_wikipedia_download_or_read_more) {
            onGuideDownloadOrReadMoreClicked();
        } else if (id == R.id.btn_poi_popular_photos_view_all) {
            if (popularPhotos != null && popularPhotos.size() > 0) {
                Map<String, Object> map = new HashMap<>();
                map.put("trigger", "view_all_button");
                fireTrackingEvent("Popular_photos_screen", map);
                FrameworkHelper.startPoiPopularPhotosDetailActivity((Activity) mContext, new ArrayList<ImageObject>(popularPhotos));
            }
        } else if (id == R.id.btn_poi_activities_view_all) {
            // The tag is a Long only when a location-type tour id was loaded, so the tours screen
            // opens only in that case.
            Object object = btnActivitiesViewAll.getTag();
            if (object != null && object instanceof Long) {
                mContext.startActivity(
                        ToursActivity.getDefaultIntent(mContext, null, (Long) object, null, screenSource,
                                ToursActivity.BookingScreen.POI_MATCHED_TOURS_VIEW_ALL, place));
            }
        } else if (id == R.id.btn_poi_tips_view_all) {
            Map<String, Object> map = new HashMap<>();
            map.put("trigger", "view_all_button");
            fireTrackingEvent("View_all_tips", map);
            if (tips != null && tips.size() > 0) {
                mContext.startActivity(PoiUserTipsActivity.getDefaultIntent(mContext, new ArrayList<>(tips),
                        (HashMap<String, Object>) getGeneralAttrs()));
            }
        } else if (id == R.id.btn_poi_accommodations_view_all) {
            fireTrackingEvent("View_all_accommodation_nearby", null);
            if (accommodations != null && accommodations.size() > 0) {
                FrameworkHelper.startPoiAccommodationsDetailActivity((Activity) mContext, new ArrayList<>(accommodations));
            }
        } else if (id == R.id.ll_message_link_section) {
            // The message is looked up again through the place's message id, the same way onResume
            // fills the link section.
            Long messageId = place != null ? place.getMessageId() : null;
            if (messageId != null) {
                HubMessage message = HubMessage.queryByLocalId(mContext.getContentResolver(), messageId);
                if (message != null) {
                    mContext.startActivity(DiscoverStoryActivity.getDefaultIntent(mContext, message));
                }
            }
        }
    }

    public void startPoiDetailImagePagerActivity() {

    }

    /**
     * Sends "Mapobj_detail_screen_interaction" the first time info, photos and tips are all
     * flagged. Every later call returns without sending.
     */
    private void checkTrackingPossibility() {
        if (isInfoLoaded && isPhotosLoaded && isTipsLoaded && !isEventSent) {
            isEventSent = true;
            fireTrackingEvent("Mapobj_detail_screen_interaction", null);
        }
    }

    /**
     * Builds the attributes shared by every tracking event on this screen. Generic place
     * attributes come first, then came_from, then map_id when a containing downloaded map exists,
     * then YES/NO detail flags and the tip and photo counts, which are 0 while not loaded. Later
     * puts override earlier keys, and screenSource must be non-null here.
     */
    private Map<String, Object> getGeneralAttrs() {
        boolean hasMap = false;
        DownloadedMap downloadedMap = place.getContainingDownloadedMap();
        if(downloadedMap != null) {
            hasMap = true;
        }

        // True when any one of eleven optional flags is true. Null flags count as false.
        boolean hasFeatures = (place.getTakesReservations() != null && place.getTakesReservations())
                || (place.getTakesCreditCards() != null && place.getTakesCreditCards())
                || (place.getHasOutdoorSeating() != null && place.getHasOutdoorSeating())
                || (place.getHasParking() != null && place.getHasParking())
                || (place.getHasStreetParking() != null && place.getHasStreetParking())
                || (place.getHasValetParking() != null && place.getHasValetParking())
                || (place.getHasWifi() != null && place.getHasWifi())
                || (place.getHasMusic() != null && place.getHasMusic())
                || (place.getHasCoatcheck() != null && place.getHasCoatcheck())
                || (place.getHasRestroom() != null && place.getHasRestroom())
                || (place.getIsWheelchairAccessible() != null && place.getIsWheelchairAccessible());

        Map<String, Object> attrs = new HashMap();
        attrs.putAll(TrackingHelper.getGenericPlaceAttrs(mContext, place));
        attrs.put("came_from", screenSource.getNameForTracking());
        if(hasMap) {
            attrs.put("map_id", downloadedMap.getMapId());
        }

        HashMap<String, Object> detailAttrs = new HashMap<>();
        detailAttrs.put("user_has_map", (hasMap ? "YES" : "NO"));
        detailAttrs.put("has_address", StringHelper.isNotEmpty(place.getDisplayableAddress()) ? "YES" : "NO");
        detailAttrs.put("has_price_level", ((place.getPriceLevel() != null && place.getPriceLevel() > 0) ? "YES" : "NO"));
        detailAttrs.put("has_wifi", ((place.getHasWifi() != null && place.getHasWifi()) ? "YES" : "NO"));
        detailAttrs.put("has_phone", StringHelper.isNotEmpty(place.getPhone()) ? "YES" : "NO");
        detailAttrs.put("has_website", StringHelper.isNotEmpty(place.getWebsite()) ? "YES" : "NO");
        detailAttrs.put("has_facebook", StringHelper.isNotEmpty(place.getFacebook()) ? "YES" : "NO");
        detailAttrs.put("has_twitter", StringHelper.isNotEmpty(place.getTwitter()) ? "YES" : "NO");
        detailAttrs.put("has_opening_hours", ((place.getComplexOpeningHours() != null) ? "YES" : "NO"));
        detailAttrs.put("has_features", (hasFeatures ? "YES" : "NO"));
        detailAttrs.put("has_wiki_abstract", StringHelper.isNotEmpty(place.getLocalizedWikiAbstract()) ? "YES" : "NO");
        detailAttrs.put("number_of_tips", tips != null ? tips.size() : 0);
        detailAttrs.put("number_of_photos", popularPhotos != null ? popularPhotos.size() : 0);

        attrs.putAll(detailAttrs);

        return attrs;
    }


    /**
     * The extra attributes are added after the general ones, so an extra key such as "trigger"
     * overrides a general key with the same name.
     */
    private void fireTrackingEvent(String eventId, Map<String, Object> extraAttrs) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.putAll(getGeneralAttrs());
        if (extraAttrs != null)
            attrs.putAll(extraAttrs);
        TrackingManager.getInstance().tagEvent(eventId, attrs);
    }

    /**
     * Orders tips for the preview. getComparator chains the constants, and the first non-zero
     * comparison decides.
     */
    private enum TipsComparator implements Comparator<HubTip> {
        BY_LANGUAGE {
            // Built once, when the enum initialises, from "en" and the current language. Indexes 1
            // for the current language, 0 for "en" and -1 for anything else are compared in
            // descending order. With German current, tips sort German, then English, then other
            // languages.
            List<String> order = Arrays.asList("en", DeviceHelper.getCurrentLanguage().getLang());

            @Override
            public int compare(HubTip tip1, HubTip tip2) {
                return Integer.valueOf(order.indexOf(tip2.getLanguage())).compareTo(
                        Integer.valueOf(order.indexOf(tip1.getLanguage())));
            }
        },
        BY_LIKE_COUNT {
            @Override
            public int compare(HubTip tip1, HubTip tip2) {
                // Descending by like count, so the most liked tip comes first among tips with
                // equal language rank.
                return tip2.getLikesCount().compareTo(tip1.getLikesCount());
            }
        };

        public static Comparator<HubTip> getComparator(
                final TipsComparator... multipleOptions) {
            return new Comparator<HubTip>() {
                public int compare(HubTip tip1, HubTip tip2) {
                    // Tries each option in the given order and returns the first non-zero result;
                    // returns 0 only when every option ties.
                    for (TipsComparator option : multipleOptions) {
                        int result = option.compare(tip1, tip2);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                }
            };
        }
    }

    /**
     * The button is selected when the place is visited and then shows the visit date in short
     * format for the UI language. Otherwise it shows the "mark as visited" prompt.
     */
    private void updateVisitedButtonState() {
        btnVisited.setSelected(place.isVisited());
        if(place.isVisited()) {
            Locale locale = DeviceHelper.getCurrentUILanguageConstant().getLocale();
            btnVisited.setText(getString(R.string.marked_as_visited, DateFormat.getDateInstance(DateFormat.SHORT, locale).format(place.getVisitDate().getTime())));
        } else {
            btnVisited.setText(R.string.mark_as_visited);
        }
    }

    private void showUserNoteEditScreen() {
        // Sends the place name, current note and the source label "POI_screen". The edited note
        // comes back to onActivityResult.
        startActivityForResult(UserNoteActivity.getDefaultIntent(mContext, place.getLocalizedName(), place.getUserNote(), "POI_screen"), REQUEST_CODE_USER_NOTE);
    }

    /**
     * Clearing the visit date unmarks the place. The change is persisted before the button is
     * updated, so the item observer sees the stored value.
     */
    private void toggleVisited() {
        if(place.isVisited()) {
            place.setVisitDate(null);
        } else {
            place.setVisited();
        }
        place.persist(mContext.getContentResolver());
        updateVisitedButtonState();
    }

    /**
     * True when the button's click should go through the downloaded map's offline article. False
     * sends it straight to the article viewer.
     */
    private boolean forceOfflineWiki;

    private void updateWikiMoreButton() {
        // The online check runs on the thread pool while the offline branch below sets the button
        // at once. A HEAD request answering HTTP 200 from the language-specific wikipedia.org host
        // later turns the button into "read" and clears forceOfflineWiki, so a confirmed online
        // article takes precedence over the offline state.
        forceOfflineWiki = false;
        if(place.hasLocalizedOnlineWiki() && DeviceHelper.isOnline(getContext())) {
            final String url = place.getLocalizedOnlineWikiArticlePathName();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    HttpsURLConnection urlConnection = null;
                    Boolean isValid = null;
                    try {
                        // The multi-argument java.net.URI constructor quotes characters that are
                        // not legal in a path, so an article name containing spaces or other such
                        // characters still gives a valid URL.
                        URL uri = new URI("https",
                                DeviceHelper.getCurrentUILanguageConstant() + ".wikipedia.org", "/wiki/" + url, null).toURL();
                        urlConnection = (HttpsURLConnection) uri.openConnection();
                        urlConnection.setRequestMethod("HEAD");
                        int responseCode = urlConnection.getResponseCode();
                        isValid = (responseCode == HttpsURLConnection.HTTP_OK);
                    } catch (IOException | URISyntaxException e) {
                        Logger.e("PoiFragment.updateWikiMoreButton", e);
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                    // Null after an IOException or URISyntaxException, which onPostExecute treats
                    // the same as a non-200 answer.
                    return isValid;
                }

                @Override
                protected void onPostExecute(Boolean isValid) {
                    if (isValid != null && isValid) {
                        btnWikiMore.setText(R.string.poi_wikipedia_read);
                        btnWikiMore.setVisibility(View.VISIBLE);
                        forceOfflineWiki = false;
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
        // Offline handling needs a localized offline wiki and a containing downloaded map. A
        // downloaded localized wiki with the article shows "read"; one without the article hides
        // the button; a map without the wiki offers "download". No map or no offline wiki hides
        // the button.
        if (place.hasLocalizedOfflineWiki()) {
            DownloadedMap downloadedMap = place.getContainingDownloadedMap();
            forceOfflineWiki = true;
            if(downloadedMap != null) {
                if(downloadedMap.isWikiIsDownloadedLocalized()) {
                    if (place.hasZippedLocalizedOfflineWikiArticle() || place.hasUnzippedLocalizedOfflineWikiArticle()) {
                        btnWikiMore.setText(R.string.poi_wikipedia_read);
                    } else {
                        btnWikiMore.setVisibility(View.INVISIBLE);
                    }
                } else {
                    btnWikiMore.setText(R.string.poi_wikipedia_download);
                }
            } else {
                btnWikiMore.setVisibility(View.INVISIBLE);
            }
        } else {
            btnWikiMore.setVisibility(View.INVISIBLE);
        }
    }

    private void onGuideDownloadOrReadMoreClicked() {
        // In offline mode a transient map status only shows a toast. A renderable map opens the
        // article if it is present. If the wiki is not downloaded, the user must be online and
        // confirm a dialog showing the map name and wiki size before the download starts. Any
        // other status does nothing.
        if(forceOfflineWiki) {
            DownloadedMap downloadedMap = place.getContainingDownloadedMap();
            if(downloadedMap != null) {
                if(downloadedMap.getStatus().isTransient()) {
                    Toast.makeText(mContext, R.string.poi_wiki_download_toast_downloading_in_progress, Toast.LENGTH_SHORT).show();
                } else if(downloadedMap.getStatus().isRenderable()) {
                    if(downloadedMap.isWikiIsDownloadedLocalized()) {
                        if(place.hasZippedLocalizedOfflineWikiArticle() || place.hasUnzippedLocalizedOfflineWikiArticle()) {
                            FrameworkHelper.startViewWikiActivity((Activity) mContext, place);
                        } else {
                            Logger.e("PoiFragment.onClick", "missing wiki body for poi:" + place.getUniqueId() + " of map:" + downloadedMap.getMapId() + ", this button should never have been visible");
                        }
                    } else {
                        if (!DeviceHelper.isOnline(mContext)) {
                            Toast.makeText(mContext, getString(R.string.error_no_connection_toast), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AvailableMap availableMap = MapManager.getInstance().getAvailableMap(downloadedMap.getMapId());
                        if(availableMap != null) {
                            Logger.i("onGuideDownloadOrReadMoreClicked()", "size: " + availableMap.getWikiDownloadSizeLocalized());
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setMessage(getString(R.string.poi_wiki_download_dialog_message,
                                    availableMap.getNameLocalized(),
                                    StringHelper.formatFileSize(availableMap.getWikiDownloadSizeLocalized())));
                            builder.setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            startWikiDownload();
                                        }
                                    });
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.create().show();

                        }
                    }
                }
            }
        } else {
            // Not forced offline means the online article was confirmed, so the viewer opens
            // directly.
            FrameworkHelper.startViewWikiActivity((Activity) mContext, place);
        }
    }

    /**
     * Reads the containing map again at click time and starts its download with the
     * "wiki_on_demand" source label. When the map is no longer found, nothing happens.
     */
    private void startWikiDownload() {
        DownloadedMap downloadedMap = place.getContainingDownloadedMap();
        if(downloadedMap != null) {
            MapManager.getInstance().startMapDownload(mContext, downloadedMap.getMapId(), false, true, "wiki_on_demand", null);
        }
    }

    /**
     * Opens the place's booking page in the browser.
     */
    private void onBookNowClicked() {
        // Tags the booking tracking event with booking and generic place attributes, then opens
        // the hotel page in the browser. The link is the domain plus "hotel/", the place's booking
        // path and fixed query parameters.
        if(place.hasBooking()) {
            Map<String, Object> attrs = new HashMap<>();
            attrs.putAll(TrackingHelper.getBookingWebAttrs(place, screenSource, "banner_POI_screen"));
            attrs.putAll(TrackingHelper.getGenericPlaceAttrs(mContext, place));
            TrackingManager.getInstance().tagEvent("Hotel_booking_web", attrs);
            String bookingLink = getBookingDomain(mContext) + "hotel/" + place.getBookingUrl() + "?aid=BOOKING_AFFILIATE_ID&label=Android_Phone";
            Logger.d("PoiFragment.book.onClick", "opening url:" + bookingLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookingLink));
            startActivity(intent);
        } else {
            Logger.e("PoiFragment.book.onClick", "url was null:" + place);
        }
    }

    /**
     * Tablets get the www host and phones the m host. Both end in a slash because the caller
     * appends "hotel/" directly.
     */
    public static String getBookingDomain(Context context) {
        if (DeviceHelper.isTablet(context)) {
            return "https://www.booking.com/";
        }

        return "https://m.booking.com/";
    }

    /**
     * Returns the current field, which may be the place returned by the save screen rather than
     * the one passed to newInstance.
     */
    public Place getPlace() {
        return place;
    }

    /**
     * Opens another place with this screen's message and the hop count plus one: null or 0 becomes
     * 1, and 2 becomes 3. The result comes back under REQUEST_POI_DETAIL.
     */
    public void launchPlaceScreen(Place place, PoiActivity.ScreenSource screenSource) {
        Context context = getContext();
        HubMessage msg = message;
        Integer numHops = numPoiRecommendationHops;
        if (numHops == null) {
            numHops = 0;
        }
        numHops++;
        startActivityForResult(PoiActivity.getDefaultIntent(context, place, msg, screenSource,
                numHops), REQUEST_POI_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled only for an OK result on a persistable place. The note is persisted only when it
        // changed: from "a" to "a" nothing is written, and from "a" to null null is written. The
        // text view is refreshed either way, and an empty new note shows the prompt.
        if (requestCode == REQUEST_CODE_USER_NOTE && resultCode == Activity.RESULT_OK && place.isPersistable()) {
            if (data != null) {
                String existingNote = place.getUserNote();
                String newNote = data.getStringExtra("EXTRA_NOTE");
                boolean noteChanged = (newNote == null && existingNote != null) ||
                        (newNote != null && (!newNote.equals(existingNote)));
                if (noteChanged) {
                    place.setUserNote(newNote);
                    place.persist(mContext.getContentResolver());
                }
                if (StringHelper.isEmpty(newNote)) {
                    tvUserNote.setText(mContext.getString(R.string.write_note));
                    tvUserNote.setTextColor(mContext.getResources().getColor(R.color.color_poi_my_note_disabled_text));
                } else {
                    tvUserNote.setText(newNote);
                    tvUserNote.setTextColor(mContext.getResources().getColor(R.color.color_text_sub_dark));
                    Linkify.addLinks(tvUserNote, Linkify.ALL);
                }
            }
        } else if (requestCode == REQUEST_SAVE_PLACE) {
            // Handle update of the Place data as a result to the user saving this Place object to My Places (List).
            // In case the returned Intent is not null and has a Place object, replace the current Place object with the returned one.
            if (data != null && data.hasExtra(EXTRA_PLACE)) {
                // Only the field is replaced here. When the fragment resumes afterwards, onResume
                // rebinds the views and registers the observer for the new place's item URI.
                Place returnedPlace = data.getParcelableExtra(EXTRA_PLACE);
                if (returnedPlace != null) {
                    place = returnedPlace;
                }
            }
        } else if (requestCode == REQUEST_POI_DETAIL || requestCode == REQUEST_SAVE_PLACE_FROM_RECOMMENDATIONS) {
            // Refresh the recommendations list
            if (mRecommendationAdapter != null) {
                mRecommendationAdapter.notifyDataSetChanged();
            }
        }
    }
}
