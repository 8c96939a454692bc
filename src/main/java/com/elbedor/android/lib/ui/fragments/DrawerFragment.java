/*
 * Builds and maintains the navigation drawer of the map screen: the account header, the navigation
 * buttons, the user's downloaded maps, nearby map suggestions, and the upsell and redeem entries.
 * onAttach and onDetach own the context and a single-thread executor. onCreateView inflates and
 * wires the views and registers a local broadcast receiver that refreshes the map lists until
 * onDestroyView. onResume and onPause register and remove the content and sync observers that keep
 * the message badge, account header and sync spinner current. Nearby maps are loaded in the
 * background on the executor, and NearbyMapsAdapter filters them so that maps already in the
 * user's list are not suggested again.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.requests.ResendVerificationEmailRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.sync.SyncCallback;
import com.elbedor.android.lib.hub.sync.SyncObserver;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LogoutTask;
import com.elbedor.android.lib.maps.MapDownloadHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.activities.ChangeEmailActivity;
import com.elbedor.android.lib.ui.activities.ChangePasswordActivity;
import com.elbedor.android.lib.ui.activities.EditProfileActivity;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.MyListsActivity;
import com.elbedor.android.lib.ui.activities.RegistrationActivity;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.drawables.DiagonalRibbonDrawable;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.layouts.AdapterLinearLayout;
import com.elbedor.android.lib.ui.views.MyMapListCell;
import com.elbedor.android.lib.ui.views.NearbyMapListCell;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the views whose ids onClick checks: the upsell banner, the
 * guide-app upgrade banner, redeem, more nearby maps and the account menu toggle.
 */
public class DrawerFragment extends ElbedorFragment implements View.OnClickListener {

    private LinearLayout llMyMaps;
    private LinearLayout llNearbyMaps;
    private ProgressBar pbNearbyMaps;
    private LinearLayout btnRestoreMaps;
    private LinearLayout btnChangePassword;
    private LinearLayout btnMoreNearbyMaps;

    private LinearLayout standardMenu;
    private LinearLayout accountMenu;

    private LinearLayout llUpsell;
    private TextView tvUpsellBtnSubtitle;
    private TextView tvUpsellDiscountDescription;
    private LinearLayout btnRedeem;
    private TextView btnRegister;

    private CircleImageView userImage;
    /**
     * Produces 60x60 rectangular letter drawables, used as the avatar whenever no photo bitmap is
     * available.
     */
    private TextDrawable.IBuilder userImageBuilder;
    private TextView userName;
    private TextView userEmail;
    private ImageView btnOpenAccountMenu;
    private ImageView ivNotVerified;
    private LinearLayout llVerifyEmail;
    private ImageView ivSyncIndicator;
    /**
     * Infinite 2-second rotation, attached to ivSyncIndicator only while a sync is running.
     */
    private Animation syncAnimation;

    /**
     * Shared by the cells of both adapters; receives clicks and deletions on downloaded maps.
     */
    private MapDownloadHelper mapDownloadHelper;

    private NearbyMapsAdapter nearbyMapsAdapter;
    private MyMapsAdapter myMapsAdapter;
    /**
     * Set in onAttach and cleared in onDetach, so the many null checks on it test whether the
     * fragment is attached; getMapActivity casts it.
     */
    Context mContext;
    /**
     * One worker thread and a queue of one, with discard-oldest: at most one nearby load runs and
     * one waits, and a newer request replaces the waiting one. Example: three quick loads mean the
     * first runs, the second is queued, and the third evicts the second.
     */
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * Latest result delivered by processMapsSubstitutions; it is handed to the restore-maps
     * screen.
     */
    private HashMap<DownloadedMap, AvailableMap> substitutedMaps;

    private ViewGroup rootView;
    /**
     * Registered at the end of onCreateView and unregistered in onDestroyView, so it lives exactly
     * as long as the view.
     */
    private BroadcastReceiver broadcastReceiver;

    private TextView tvNumOfNewMsg;
    /**
     * This observer and the user profile one below are registered in onResume and removed in
     * onPause.
     */
    private ContentObserver discoverMessageCountContentObserver;

    private ContentObserver userProfileContentObserver;
    /**
     * Current avatar request, kept so the same URL is not fetched twice and a changed URL can
     * cancel the old request.
     */
    private ImageLoader.ImageContainer imageContainer;

    private SyncObserver syncObserver;

    /**
     * Read once per view creation; when true, nearby loading, upselling and redeem are all
     * skipped.
     */
    private boolean isGuideApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment object, and so its fields, across recreation of the host activity;
        // only the view is rebuilt here.
        setRetainInstance(true);

        isGuideApp = ElbedorBuildConfig.isGuideApp();

        LayoutInflater layoutInflater = LayoutInflater.from(getLifecycleActivity());
        rootView = (ViewGroup) layoutInflater.inflate(R.layout.fragment_drawer, container, false);

        standardMenu = rootView.findViewById(R.id.drawer_ll_content);
        LinearLayout btnDiscover = rootView.findViewById(R.id.drawer_btn_discover);
        tvNumOfNewMsg = rootView.findViewById(R.id.tv_number_new_discover_msg);
        LinearLayout btnLists = rootView.findViewById(R.id.drawer_btn_lists);
        LinearLayout btnSettings = rootView.findViewById(R.id.drawer_btn_settings);
        LinearLayout btnSearch = rootView.findViewById(R.id.drawer_btn_search);
        LinearLayout btnBrowse = rootView.findViewById(R.id.drawer_btn_browse);
        llMyMaps = rootView.findViewById(R.id.drawer_ll_my_maps);
        AdapterLinearLayout lvMyMapsList = rootView.findViewById(R.id.drawer_lv_my_maps_list);
        btnRestoreMaps = rootView.findViewById(R.id.drawer_btn_restore_maps);
        llNearbyMaps = rootView.findViewById(R.id.drawer_ll_nearby_maps);
        AdapterLinearLayout lvNearbyMapsList = rootView.findViewById(R.id.drawer_ll_nearby_maps_list);
        pbNearbyMaps = rootView.findViewById(R.id.pb_nearby_maps);
        btnMoreNearbyMaps = rootView.findViewById(R.id.drawer_btn_more_nearby_maps);
        llUpsell = rootView.findViewById(R.id.drawer_ll_upsell);
        tvUpsellBtnSubtitle = rootView.findViewById(R.id.drawer_tv_upsell_btn_subtitle);
        tvUpsellDiscountDescription = rootView.findViewById(R.id.drawer_tv_upsell_discount_description);
        btnRedeem = rootView.findViewById(R.id.drawer_btn_redeem);
        btnRegister = rootView.findViewById(R.id.drawer_register);

        userImage = rootView.findViewById(R.id.drawer_user_photo);
        // Placeholder avatar showing "?", coloured by hashing the same text, so it looks the same
        // on every build.
        userImageBuilder = TextDrawable.builder().beginConfig().width(60).height(60).endConfig().rect();
        userImage.setImageDrawable(userImageBuilder.build("?", ColorGenerator.MATERIAL.getColor("?")));
        userName = rootView.findViewById(R.id.drawer_user_name);
        userEmail = rootView.findViewById(R.id.drawer_user_email);
        ivNotVerified = rootView.findViewById(R.id.ivNotVerified);

        accountMenu = rootView.findViewById(R.id.account_menu);
        llVerifyEmail = rootView.findViewById(R.id.drawer_btn_verify_email);
        btnOpenAccountMenu = rootView.findViewById(R.id.drawer_open_account_menu);
        ivSyncIndicator = rootView.findViewById(R.id.drawer_sync_indicator);
        // Rotates from 360 to 0 degrees around the view's centre, which is a counter-clockwise
        // spin.
        syncAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        syncAnimation.setRepeatCount(Animation.INFINITE);
        syncAnimation.setDuration(2000);

        LinearLayout btnEditProfile = rootView.findViewById(R.id.drawer_btn_edit_profile);
        LinearLayout btnChangeEmail = rootView.findViewById(R.id.drawer_btn_change_email);
        btnChangePassword = rootView.findViewById(R.id.drawer_btn_change_password);
        LinearLayout btnLogout = rootView.findViewById(R.id.drawer_btn_logout);

        // The header stays hidden until updateAccountMenu finds a user who is not anonymous.
        userImage.setVisibility(View.GONE);
        userName.setVisibility(View.GONE);
        userEmail.setVisibility(View.GONE);
        btnOpenAccountMenu.setVisibility(View.GONE);

        // The guide build hides the offline-maps header, search, browse, the my-maps header, the
        // separators, upsell and redeem, none of which get click listeners here.
        if (isGuideApp) {
            //pre-handling of several views

            View offlineMapSeparator = rootView.findViewById(R.id.v_offline_maps_separator);
            offlineMapSeparator.setVisibility(View.GONE);

            TextView tvOfflineMaps = rootView.findViewById(R.id.drawer_tv_header_offline_maps);
            tvOfflineMaps.setVisibility(View.GONE);

            btnSearch.setVisibility(View.GONE);
            btnBrowse.setVisibility(View.GONE);

            TextView tvMyLists = rootView.findViewById(R.id.drawer_tv_header_my_maps);
            tvMyLists.setVisibility(View.GONE);

            View moreSeparator = rootView.findViewById(R.id.v_more_separator);
            moreSeparator.setVisibility(View.GONE);
            llUpsell.setVisibility(View.GONE);
            btnRedeem.setVisibility(View.GONE);

            TextView tvGuideAppUpsellDescription = rootView.findViewById(R.id.tv_guide_app_upsell_description);
            tvGuideAppUpsellDescription.setText(Html.fromHtml(getString(R.string.guide_app_upsell_description)));

            FrameLayout flGuideAppUpgrade = rootView.findViewById(R.id.fl_guide_app_upgrade);
            String guideUpsellApplicationId = ElbedorBuildConfig.getGuideUpsellApplicationId();
            // The upgrade banner appears only when an upsell application id is configured and that
            // app is not installed on this device.
            if (guideUpsellApplicationId != null && !DeviceHelper.isAppInstalled(mContext, guideUpsellApplicationId)) {
                flGuideAppUpgrade.setVisibility(View.VISIBLE);
                flGuideAppUpgrade.setOnClickListener(this);
            } else {
                flGuideAppUpgrade.setVisibility(View.GONE);
            }
        } else {
            // Only the non-guide build routes the banner and the more-nearby button to onClick.
            llUpsell.setOnClickListener(this);
            btnMoreNearbyMaps.setOnClickListener(this);

            btnBrowse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBrowseByCountryActivity();
                }
            });
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMapSearchActivity();
                }
            });
            btnSearch.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, so the view's default
                    // long-click handling still applies.
                    return false;
                }
            });
        }

        // Both builds need the account menu toggle, so it is wired outside the build branch.
        btnOpenAccountMenu.setOnClickListener(this);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegistrationActivity();
            }
        });
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditProfileActivity();
            }
        });
        btnChangeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChangeEmailActivity();
            }
        });
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChangePasswordActivity();
            }
        });
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        btnDiscover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMapActivity casts the attached context, so this relies on the drawer being
                // hosted by MapActivity.
                getMapActivity().startDiscoverActivity();
            }
        });
        btnLists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMyListsActivity();
            }
        });
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SettingsActivity.getDefaultIntent(mContext));
            }
        });
        btnRestoreMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the latest result stored by updateMapsSubstitutions.
                getMapActivity().startSubstituteMapsActivity(substitutedMaps);
            }
        });

        if (!DeviceHelper.supportsDiscover()) {
            btnDiscover.setVisibility(View.GONE);
        } else {
            btnDiscover.setVisibility(View.VISIBLE);
        }

        //create a mapdownloadhelper for handling user interactions with downloadedmaps
        this.mapDownloadHelper = new MapDownloadHelper(mContext, "drawer", new MapDownloadHelper.MapInteractionListener() {
            @Override
            public void onMapClicked(DownloadedMap downloadedMap) {
                // Only renderable maps open; the drawer closes first, and the null check skips
                // everything once the fragment is detached.
                if (downloadedMap.getStatus().isRenderable()) {
                    //the map is fully downloaded and renderable, open map activity
                    MapActivity mapActivity = getMapActivity();
                    if (mapActivity != null) {
                        mapActivity.closeDrawer();
                        startActivity(MapActivity.getShowMapIntent(mapActivity, downloadedMap.getMapId()));
                    }
                } else {
                    //map is not renderable yet, show an error
                    Logger.d("DrawerFragment.onMapClicked", "map " + downloadedMap.getMapId() + " is not renderable");
                    NotificationHelper.showDialog(mContext, R.string.error_map_not_available);
                }
            }

            @Override
            public void onMapDeleted(DownloadedMap downloadedMap) {
                // After a deletion, if no renderable maps remain, the host MapActivity is told so
                // it can react to having none left.
                if (MapManager.getInstance().getRenderableDownloadedMaps().isEmpty()) {
                    //last map was deleted
                    Activity activity = getLifecycleActivity();
                    if (activity  instanceof MapActivity) {
                        ((MapActivity) activity).onLastMapDeleted();
                    }
                }
            }
        });

        // Both adapters must exist before updateMapLists, which fills them.
        myMapsAdapter = new MyMapsAdapter(mContext);
        lvMyMapsList.setAdapter(myMapsAdapter);

        nearbyMapsAdapter = new NearbyMapsAdapter(mContext);
        lvNearbyMapsList.setAdapter(nearbyMapsAdapter);

        updateMapLists();

        // "downloadedMapChanged" only recomputes substitutions, while "uiDisplayableMapsChanged"
        // rebuilds both lists, which also recomputes substitutions when maps exist.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    case "downloadedMapChanged":
                        updateMapsSubstitutions(null);
                        break;
                    case "uiDisplayableMapsChanged":
                        updateMapLists();
                        break;
                }
            }
        };

        // A Handler built without arguments uses the current thread's looper, and onCreateView
        // runs on the main thread, so onChange can touch views directly.
        discoverMessageCountContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                updateNumberOfNewMessage();
            }
        };

        userProfileContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                updateAccountMenu();
            }
        };

        // Registration is skipped without a context; onDestroyView unregisters under the same
        // condition.
        if (mContext != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("uiDisplayableMapsChanged");
            intentFilter.addAction("downloadedMapChanged");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, intentFilter);
        }

        llVerifyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null) {
                    // Each toast is shown only if the fragment still has an activity when the hub
                    // answers.
                    ElbedorHub.getInstance(mContext).query(new ResendVerificationEmailRequest(new Response.Listener<EmptyHubResponse>() {
                        @Override
                        public void onResponse(final EmptyHubResponse response) {
                            Activity activity = getLifecycleActivity();
                            if (activity != null) {
                                Toast.makeText(activity, R.string.resend_verification_success, Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError e) {
                            Activity activity = getLifecycleActivity();
                            if (activity != null) {
                                Toast.makeText(activity, R.string.resend_verification_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }));
                }
            }
        });

        return rootView;
    }

    /**
     * Fills the my-maps list with one (available, downloaded) pair per displayable downloaded map
     * and hides those catalog entries from the nearby list. Example: downloaded ids 4 and 7, with
     * only 4 known to the catalog, give the pairs (A4, D4) and (null, D7), and nearby excludes A4.
     */
    private void updateMapLists() {
        MapManager instance = MapManager.getInstance();
        Collection<DownloadedMap> uiDisplayableDownloadedMaps = instance.getUIDisplayableDownloadedMaps();
        // A null collection is handled like an empty one.
        if (uiDisplayableDownloadedMaps != null && !uiDisplayableDownloadedMaps.isEmpty()) {
            Set<AvailableMap> hiddenAvailableMaps = new HashSet<>();

            List<Pair<AvailableMap, DownloadedMap>> dataForMyMaps = new ArrayList<>(uiDisplayableDownloadedMaps.size());
            for (DownloadedMap downloadedMap : uiDisplayableDownloadedMaps) {
                AvailableMap availableMap = instance.getAvailableMap(downloadedMap.getMapId());
                dataForMyMaps.add(new Pair<>(availableMap, downloadedMap));
                // A map missing from the catalog still gets a row, but there is nothing to exclude
                // from the nearby list.
                if (availableMap != null) {
                    hiddenAvailableMaps.add(availableMap);
                }
            }
            myMapsAdapter.setData(dataForMyMaps);
            nearbyMapsAdapter.excludeHiddenItems(hiddenAvailableMaps);

            // The nearby section shows only if suggestions remain after the exclusion.
            llNearbyMaps.setVisibility(nearbyMapsAdapter.hasMaps() ? View.VISIBLE : View.GONE);
            llMyMaps.setVisibility(View.VISIBLE);

            updateMapsSubstitutions(null);
        } else {
            // With no downloaded maps, nothing is excluded from nearby, and the substitution state
            // is left as it was.
            myMapsAdapter.setData(new ArrayList<Pair<AvailableMap, DownloadedMap>>());
            nearbyMapsAdapter.excludeHiddenItems(null);

            llMyMaps.setVisibility(View.GONE);
        }
        // Set in both branches, because an exclusion change can push the count over or under the
        // visible limit.
        btnMoreNearbyMaps.setVisibility(nearbyMapsAdapter.hasMore() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext != null) {
            ContentResolver cr = mContext.getContentResolver();
            // Passing true also reports changes to URIs below these content URIs.
            cr.registerContentObserver(HubContract.UserMessages.getContentUri(), true, discoverMessageCountContentObserver);
            cr.registerContentObserver(HubContract.Users.getContentUri(), true, userProfileContentObserver);

            // Each sync start and finish toggles the spinner while the fragment is resumed.
            syncObserver = ElbedorHub.getInstance(mContext).registerSyncObserver(mContext, new SyncCallback() {
                @Override
                public void onSyncStarted() {
                    updateSyncIndicator(true);
                }

                @Override
                public void onSyncFinished(boolean success) {
                    updateSyncIndicator(false);
                }
            }, false);
        }
        // Runs after registration so that state changed while paused is picked up.
        refreshUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mContext != null) {
            // Mirrors onResume, so the observers only fire while the fragment is resumed.
            ContentResolver cr = mContext.getContentResolver();
            cr.unregisterContentObserver(discoverMessageCountContentObserver);
            cr.unregisterContentObserver(userProfileContentObserver);

            if (syncObserver != null) {
                syncObserver.unregister(mContext);
            }
        }
    }

    /**
     * Recomputes every state-driven part of the drawer from current data; it is public so the host
     * can force a refresh, for example after a purchase.
     */
    public void refreshUI() {
        updateUpselling();
        updateRedeemView();
        updateNumberOfNewMessage();
        updateSyncIndicator();
        updateAccountMenu();
    }

    private void updateSyncIndicator() {
       if (mContext != null) { //for safety we do this null check here
           // Covers a sync that started while no callback was registered, such as when resuming in
           // the middle of one.
           updateSyncIndicator(ElbedorHub.getInstance(mContext).isCurrentlySyncing());
       }
    }

    private void updateSyncIndicator(boolean isSyncing) {
        if (isSyncing) {
            ivSyncIndicator.setVisibility(View.VISIBLE);
            ivSyncIndicator.setAnimation(syncAnimation);
        } else {
            // The animation is cleared before hiding, so a hidden indicator does not keep a
            // running animation.
            ivSyncIndicator.setAnimation(null);
            ivSyncIndicator.setVisibility(View.GONE);
        }
    }

    private void updateAccountMenu() {
        Activity activity = getLifecycleActivity();
        if (activity == null) { //protect from crash, when inside of this method getActivity() return null
            return;
        }
        ContentResolver cr = activity.getContentResolver();
        // A user counts as signed in only if a self record exists and its status is non-null and
        // not ANONYMOUS.
        HubUser self = HubUser.getSelf(cr);
        HubUser.AuthenticationStatus authStatus = self != null ? self.getAuthenticationStatus() : null;
        if (authStatus != null && authStatus != HubUser.AuthenticationStatus.ANONYMOUS) {
            // A registered user whose verification is pending sees the warning icon and the resend
            // row.
            if (authStatus == HubUser.AuthenticationStatus.REGISTERED_AUTHENTICATION_PENDING) {
                ivNotVerified.setVisibility(View.VISIBLE);
                llVerifyEmail.setVisibility(View.VISIBLE);
            } else {
                ivNotVerified.setVisibility(View.GONE);
                llVerifyEmail.setVisibility(View.GONE);
            }
            // User profile
            userName.setText(self.getName());

            String userEmailStr = self.getEmail();
            boolean hasEmail = StringHelper.isNotEmpty(userEmailStr);
            // Without an email, both the change-password entry and the email line are hidden.
            btnChangePassword.setVisibility(hasEmail ? View.VISIBLE:View.GONE);
            userEmail.setVisibility(hasEmail ? View.VISIBLE:View.GONE);
            if (hasEmail) {
                userEmail.setText(userEmailStr);
            }
            btnRegister.setVisibility(View.GONE);
            userImage.setVisibility(View.VISIBLE);
            String picUrlPreview = self.getPicUrlPreview();
            if (picUrlPreview != null) {
                // If the URL changed, the old request is cancelled so a stale picture cannot
                // overwrite the new one.
                if (imageContainer!=null && !picUrlPreview.equals(imageContainer.getRequestUrl())) {
                    imageContainer.cancelRequest();
                    imageContainer = null;
                }

                // Volley's ImageLoader calls onResponse at once, with a null bitmap when the image
                // is not cached, and calls it again when the real bitmap arrives.
                if (imageContainer == null) {
                    ElbedorImageLoader ir = ElbedorImageLoader.getInstance();
                    imageContainer = ir.get(picUrlPreview, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            userImage.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
                }
            }
            String userNameStr = self.getName();
            // While no bitmap is available, the avatar shows the name's letters, coloured by
            // hashing those letters so the same name always gets the same colour.
            if (imageContainer == null || imageContainer.getBitmap() == null) {
                if (userNameStr != null) {
                    String letterStr = StringHelper.extractCapitalFirstLetters(userNameStr, 2);
                    userImage.setImageDrawable(userImageBuilder.build(letterStr, ColorGenerator.MATERIAL.getColor(letterStr)));
                }
            }
            userName.setVisibility(View.VISIBLE);
            btnOpenAccountMenu.setVisibility(View.VISIBLE);
        } else {
            // Signed out: the header is hidden, register is shown, and an open account menu is
            // closed so the standard menu returns.
            ivNotVerified.setVisibility(View.GONE);
            llVerifyEmail.setVisibility(View.GONE);
            // User profile
            btnRegister.setVisibility(View.VISIBLE);
            userImage.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
            userEmail.setVisibility(View.GONE);
            btnOpenAccountMenu.setVisibility(View.GONE);
            if (isAccountMenuActive()) {
                toggleAccountMenu();
            }
        }
    }

    private void updateNumberOfNewMessage() {
        // Example: 3 unseen messages show as "3" plus the upper-cased "new" text, joined by the
        // two-strings format; 0 hides the badge.
        int numOfNewMessage = HubMessage.queryNumberOfUnseenMessages(mContext.getContentResolver());
        if (numOfNewMessage == 0) {
            tvNumOfNewMsg.setVisibility(View.GONE);
        } else {
            tvNumOfNewMsg.setText(getString(R.string.two_strings_separated_by_space, String.valueOf(numOfNewMessage),
                    getString(R.string.discover_item_new).toUpperCase()));
            tvNumOfNewMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entry point for the host to pass the visible area; the guide build never loads suggestions.
     */
    public void updateNearbyMaps(BoundingBox boundingBox) {
        if (!isGuideApp) {
            loadNearbyMaps(boundingBox);
        }
    }

    /**
     * Returns true if MapManager scheduled a computation; its callback then stores the result,
     * shows or hides restore, and forwards the result to the caller's processor. Returns false
     * otherwise: the state is reset to empty, restore is hidden, and the caller's processor is
     * never called.
     */
    public boolean updateMapsSubstitutions(final MapManager.SubstituteMapsProcessor substituteMapsProcessor) {
        boolean taskScheduled = MapManager.getInstance().processMapsSubstitutions(new MapManager.SubstituteMapsProcessor() {
            @Override
            public void onSubstituteMaps(final HashMap<DownloadedMap, AvailableMap> substitutedMaps) {
                DrawerFragment.this.substitutedMaps = substitutedMaps;
                // The callback can arrive when no view has been created yet.
                if (btnRestoreMaps != null) {
                    btnRestoreMaps.setVisibility(substitutedMaps.isEmpty() ? View.GONE : View.VISIBLE);
                }
                if (substituteMapsProcessor != null) {
                    substituteMapsProcessor.onSubstituteMaps(substitutedMaps);
                }
            }
        });

        if (taskScheduled) {
            return true;
        } else {
            // Reuses the existing map when there is one, so substitutedMaps is never null after
            // this branch.
            if (substitutedMaps == null) {
                substitutedMaps = new HashMap<>();
            } else {
                substitutedMaps.clear();
            }
            if (btnRestoreMaps != null) {
                btnRestoreMaps.setVisibility(View.GONE);
            }
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mContext = activity;
        // A fresh executor is made on each attach because onDetach shuts the previous one down.
        threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                new NamedThreadFactory("nearbymap-worker-%1$d"),
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        // After shutdown, queued work still finishes, but new submissions are silently dropped by
        // the discard-oldest policy.
        threadPoolExecutor.shutdown();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Clears the suggestions, resets the limit to three, shows the spinner and hides "more" before
     * any work, so stale entries disappear at once.
     */
    private void loadNearbyMaps(BoundingBox boundingBox) {
        Logger.i("DrawerFragment", "loadNearbyMaps");
        nearbyMapsAdapter.setItems(new ArrayList<AvailableMap>());
        nearbyMapsAdapter.resetMoreNearbyMapsToShow();
        pbNearbyMaps.setVisibility(View.VISIBLE);
        btnMoreNearbyMaps.setVisibility(View.GONE);

        // Without an area there is nothing to search, so the whole section is hidden.
        if (boundingBox == null) {
            llNearbyMaps.setVisibility(View.GONE);
            return;
        }

        // Call into the MapManager to find the Nearby Maps
        final MapManager mapManager = MapManager.getInstance();
        // Runs on the one-slot executor, so only the newest pending request survives.
        // onPostExecute runs on the main thread, sets the sorted suggestions, then removes the
        // catalog entries of downloaded maps.
        new AsyncTask<Void, Void, Pair<Collection<AvailableMap>, Collection<AvailableMap>>>() {
            @Override
            protected Pair<Collection<AvailableMap>, Collection<AvailableMap>> doInBackground(Void... params) {
                List<AvailableMap> nearbyAvailableMapsData = mapManager.getSortedNearbyAvailableMapSuggestions(boundingBox);

                // Second part: Fetch all available map data from downloaded maps, so that they are excluded from the nearby output
                Collection<DownloadedMap> downloadedMapsData = mapManager.getUIDisplayableDownloadedMaps();
                Collection<Integer> downloadedMapsIds = new ArrayList<>(downloadedMapsData.size());
                for (DownloadedMap downloadedMap : downloadedMapsData) {
                    downloadedMapsIds.add(downloadedMap.getMapId());
                }
                Collection<AvailableMap> downloadedMapsAsAvailableMaps = mapManager.getAvailableMaps(downloadedMapsIds);

                // The cast widens the List to the Collection type the Pair declares.
                return new Pair<>((Collection<AvailableMap>) nearbyAvailableMapsData, downloadedMapsAsAvailableMaps);
            }

            @Override
            protected void onPostExecute(Pair<Collection<AvailableMap>, Collection<AvailableMap>> result) {
                nearbyMapsAdapter.setItems(result.first);
                nearbyMapsAdapter.excludeHiddenItems(result.second);
                // Checked after exclusion, because removing items changes whether more than the
                // limit remain.
                btnMoreNearbyMaps.setVisibility(nearbyMapsAdapter.hasMore() ? View.VISIBLE : View.GONE);
                llNearbyMaps.setVisibility(nearbyMapsAdapter.hasMaps() ? View.VISIBLE : View.GONE);
                pbNearbyMaps.setVisibility(View.GONE);
            }
        }.executeOnExecutor(threadPoolExecutor);
    }

    private void updateUpselling() {
        if (isGuideApp) {
            return;
        }

        // The banner hides once PRO is unlocked or when it cannot be bought.
        if (ElbedorProduct.PRO.isUnlocked() || !ElbedorProduct.PRO.isAvailable()) {
            llUpsell.setVisibility(View.GONE);
            return;
        }
        // The banner is reset to its plain form first; clearing the overlay stops ribbons from
        // stacking up over repeated refreshes.
        llUpsell.setVisibility(View.VISIBLE);
        llUpsell.getOverlay().clear();
        tvUpsellDiscountDescription.setVisibility(View.GONE);
        tvUpsellBtnSubtitle.setText(R.string.map_paywall_banner_description);

        Activity activity = getLifecycleActivity();
        ElbedorIAPHandler instance = ElbedorIAPHandler.getInstance();
        // Without an activity or an IAP handler, the plain banner stays.
        if (activity == null || instance == null) {
            return;
        }
        Discount bestDiscount = instance.getActiveDiscountForProduct(ElbedorProduct.PRO);
        String sku = instance.getRegularSkuForProduct(ElbedorProduct.PRO);
        // Discount details are shown only when both a discount and the regular SKU are known,
        // since every text below needs the SKU.
        if(bestDiscount != null && sku != null) {
            //show discount ribbon and description
            Resources r = activity.getResources();

            llUpsell.getOverlay().add(
                    new DiagonalRibbonDrawable(
                            ContextCompat.getColor(activity, R.color.iap_discount_ribbon_red),
                            ContextCompat.getColor(activity, android.R.color.white),
                            bestDiscount.getBadgeText(activity, instance, sku))
                            .setDesiredTextSize(r.getDimension(R.dimen.iap_discount_ribbon_text_size))
                            .setMaxSideLength(r.getDimension(R.dimen.iap_discount_ribbon_max_width_drawer))
            );

            tvUpsellDiscountDescription.setVisibility(View.VISIBLE);
            tvUpsellDiscountDescription.setText(bestDiscount.getDescriptionText(activity, instance, sku));

            String savedAmount = bestDiscount.getSavedAmountFormatted(instance, sku);
            // The subtitle switches to the "and save" text only when a formatted saved amount
            // exists.
            if(savedAmount != null) {
                tvUpsellBtnSubtitle.setText(Html.fromHtml(
                        activity.getString(R.string.and_save_amount, savedAmount)));
            }
        }
    }

    /**
     * This and the following start methods do nothing when the fragment is detached.
     */
    private void startRegistrationActivity() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.startActivity(RegistrationActivity.getDefaultIntent(activity));
        }
    }

    private void startEditProfileActivity() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.startActivity(EditProfileActivity.getDefaultIntent(activity));
        }
    }

    private void startChangeEmailActivity() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.startActivity(ChangeEmailActivity.getDefaultIntent(activity));
        }
    }

    private void startChangePasswordActivity() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.startActivity(ChangePasswordActivity.getDefaultIntent(activity));
        }
    }

    /**
     * Shows a non-cancellable progress dialog while LogoutTask syncs and logs out. The task calls
     * back for a failed sync, for confirmation, and for the outcome; the dialog is hidden before
     * each prompt and shown again when work resumes.
     */
    private void logout() {
        final Activity act = getLifecycleActivity();
        if (act == null) {
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(act);
        dialog.setMessage(getString(R.string.syncing_unsynced_data));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        new LogoutTask(act, new LogoutTask.LogoutListener() {
            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable>void onPreLogoutSyncFailed(final T callback) {
                // sync failed dialog
                dialog.hide();
                PreAccountActionSyncFailedDialog d = new PreAccountActionSyncFailedDialog(
                        act,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogClicked, int which) {
                                callback.doContinue();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogClicked, int which) {
                                callback.doRetry();
                                dialog.show();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogClicked, int which) {
                                callback.doAbort();
                            }
                        });

                // show the dialog
                d.show();
            }

            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable>void onLogoutAboutToStart(final T callback) {
                // confirm logout
                dialog.hide();
                AlertDialog d = new AlertDialog.Builder(act)
                        .setTitle(R.string.logout_confirmation_dialog_title)
                        .setMessage(R.string.logout_confirmation_dialog_text)
                        .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogClicked, int which) {
                                callback.doContinue();
                                dialog.setMessage(getString(R.string.logging_out));
                                dialog.show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogClicked, int which) {
                                callback.doAbort();
                            }
                        })
                        .create();
                d.show();
            }

            @Override
            public void onLogoutFailed() {
                dialog.hide();
                Toast.makeText(act, R.string.logout_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLogoutCompletedSuccessfully() {
                dialog.hide();

                // force IAP query after logout
                ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                if (iapHandler != null) {
                    iapHandler.queryInventory();
                }
                Toast.makeText(act, R.string.logout_success, Toast.LENGTH_LONG).show();
            }
        }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startMyListsActivity() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.startActivity(MyListsActivity.getDefaultIntent(activity));
        }
    }

    private void startBrowseByCountryActivity() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            // Started through the activity, so the result reaches the activity's onActivityResult
            // and not this fragment's.
            Intent intent = AllMapsActivity.getBrowseIntent(activity, "country_list");
            activity.startActivityForResult(intent, 111);
        }
    }

    private void startMapSearchActivity() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            Intent intent = AllMapsActivity.getSearchIntent(activity, "search_map_name", "");
            activity.startActivityForResult(intent, 111);
        }
    }

    /**
     * Starts downloads of map ids 1 through 15 in order, each labelled "fake" with the same flags;
     * it does nothing without a context.
     */
    private void startFakeMapDownload() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        MapManager mm = MapManager.getInstance();
        mm.startMapDownload(context,1, "fake", true, true, null);
        mm.startMapDownload(context,2, "fake", true, true, null);
        mm.startMapDownload(context,3, "fake", true, true, null);
        mm.startMapDownload(context,4, "fake", true, true, null);
        mm.startMapDownload(context,5, "fake", true, true, null);
        mm.startMapDownload(context,6, "fake", true, true, null);
        mm.startMapDownload(context,7, "fake", true, true, null);
        mm.startMapDownload(context,8, "fake", true, true, null);
        mm.startMapDownload(context,9, "fake", true, true, null);
        mm.startMapDownload(context,10, "fake", true, true, null);
        mm.startMapDownload(context,11, "fake", true, true, null);
        mm.startMapDownload(context,12, "fake", true, true, null);
        mm.startMapDownload(context,13, "fake", true, true, null);
        mm.startMapDownload(context,14, "fake", true, true, null);
        mm.startMapDownload(context,15, "fake", true, true, null);
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id; ids that do not match are ignored.
        if (v.getId() == R.id.drawer_ll_upsell) {
            Activity activity = getLifecycleActivity();
            if (activity != null) {
                activity.startActivity(
                        IAPActivity.getIntentForProduct(
                                activity,
                                ElbedorProduct.PRO,
                                "in_app_purchase_drawer_banner",
                                null));
            }
        } else if (v.getId() == R.id.fl_guide_app_upgrade) {
            FragmentActivity activity = getLifecycleActivity();
            if (activity != null) {
                FrameworkHelper.startGuideToCmtgUpsell(activity, "Drawer");
            }
        } else if (v.getId() == R.id.drawer_btn_redeem) {
            showRedeemDialog();
        }  else if (v.getId() == R.id.drawer_btn_more_nearby_maps) {
            // Raises the limit by five, for example from 3 to 8, and "more" stays only if items
            // remain beyond the new limit.
            nearbyMapsAdapter.setMoreNearbyMapsToShow(5);
            btnMoreNearbyMaps.setVisibility(nearbyMapsAdapter.hasMore() ? View.VISIBLE : View.GONE);
        } else if (v.getId() == R.id.drawer_open_account_menu) {
            toggleAccountMenu();
        }
    }

    private boolean isAccountMenuActive() {
        return this.accountMenu.getVisibility() == View.VISIBLE ? true : false;
    }

    /**
     * Swaps which menu is visible and switches the toggle icon between open and close.
     */
    private void toggleAccountMenu() {
        if (!isAccountMenuActive()) {
            accountMenu.setVisibility(View.VISIBLE);
            standardMenu.setVisibility(View.GONE);
            btnOpenAccountMenu.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.close_accountmenu));
        } else {
            standardMenu.setVisibility(View.VISIBLE);
            accountMenu.setVisibility(View.GONE);
            btnOpenAccountMenu.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.open_accountmenu));
        }
    }

    private MapActivity getMapActivity() {
        // Returns null while detached because mContext is cleared; a non-MapActivity context would
        // fail the cast.
        return (MapActivity) mContext;
    }



    /**
     * Keeps the ordered suggestions (allItems), the set left after exclusions (shownItems) and a
     * visible limit, and update rebuilds the adapter's rows from all three.
     */
    private class NearbyMapsAdapter extends ArrayAdapter<AvailableMap> {
        private final int MIN_NEARBY_MAPS_VISIBLE = 3;
        private final int MORE_NEARBY_MAPS_VISIBLE = 5;

        private Collection<AvailableMap> allItems;
        private Set<AvailableMap> shownItems;
        private int maxMapsToShow = MIN_NEARBY_MAPS_VISIBLE;
        private boolean hasMore;

        NearbyMapsAdapter(Context context) {
            super(context, -1);
        }

        /**
         * Keeps a reference to the given collection as allItems and drops earlier exclusions, so
         * every item counts as shown until excludeHiddenItems runs.
         */
        void setItems(Collection<AvailableMap> items) {
            this.allItems = items;
            shownItems = new HashSet<>();
            shownItems.addAll(items);
            update();
        }

        /**
         * Rebuilds from allItems each time, so exclusions replace rather than add up, and passing
         * null restores everything.
         */
        void excludeHiddenItems(Collection<AvailableMap> exclude) {
            shownItems = new HashSet<>();
            if (allItems != null) {
                shownItems.addAll(allItems);
            }
            if (exclude != null) {
                shownItems.removeAll(exclude);
            }
            update();
        }

        void setMoreNearbyMapsToShow(int delta) {
            // A negative delta removes the limit entirely.
            if (delta < 0) {
                maxMapsToShow = Integer.MAX_VALUE;
            } else {
                maxMapsToShow += delta; //has an increasing effect on number of items to show
            }
            update();
        }

        void resetMoreNearbyMapsToShow() {
            maxMapsToShow = MIN_NEARBY_MAPS_VISIBLE;
            update();
        }

        boolean hasMore() {
            return hasMore;
        }

        /**
         * Counts items left after exclusion, ignoring the visible limit.
         */
        boolean hasMaps() {
            if (shownItems != null) {
                return !shownItems.isEmpty();
            } else if (allItems != null) {
                return !allItems.isEmpty();
            } else {
                return false;
            }
        }

        /**
         * Example: allItems [A, B, C, D, E] with B excluded and a limit of 3 shows A, C and D; the
         * counter reaches 4 at E, so hasMore becomes true.
         */
        private void update() {
            // Before the first setItems nothing is built, and hasMore keeps its old value.
            if (allItems == null || shownItems == null) {
                return;
            }
            List<AvailableMap> toShow = new ArrayList<>();
            int i = 0;
            hasMore = false;
            for (AvailableMap availableMap : allItems) { //iterate the collection of all items to maintain ordering
                if (!shownItems.contains(availableMap)) {
                    continue; //ignore items not in shownItems
                }
                if (++i > maxMapsToShow) { //increment counter and check current limitation
                    hasMore = true;
                    break;
                }
                toShow.add(availableMap);
            }
            // clear and addAll on ArrayAdapter each notify the attached list.
            clear();
            if (!toShow.isEmpty()) {
                addAll(toShow);
            }


        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AvailableMap availableMap = getItem(position);
            if (availableMap != null) {
                // A recycled cell is rebound in place; otherwise a new one is made, and a missing
                // item yields an empty cell.
                if (convertView instanceof NearbyMapListCell) {
                    return ((NearbyMapListCell) convertView).set(mapDownloadHelper, availableMap, availableMap.getCountryNameLocalized());
                } else {
                    return new NearbyMapListCell(mContext, mapDownloadHelper, availableMap, availableMap.getCountryNameLocalized());
                }
            } else {
                return new NearbyMapListCell(mContext);
            }
        }

    }

    /**
     * Remembers the most recently bound cell for each map id through weak references, so lookups
     * by id do not keep discarded cells alive. A cell is marked selected when its map id equals
     * selectedMapId, which starts at 0.
     */
    private class MyMapsAdapter extends ArrayAdapter<Pair<AvailableMap, DownloadedMap>> {

        private SparseArray<WeakReference<MyMapListCell>> views;
        private int selectedMapId;

        MyMapsAdapter(Context context) {
            super(context, -1);
            views = new SparseArray<>();
            selectedMapId = 0;
        }

        /**
         * Replaces all rows; clear also drops the remembered cells.
         */
        public void setData(Collection<Pair<AvailableMap, DownloadedMap>> data) {
            clear();
            addAll(data);
        }

        /**
         * Returns null if no cell was bound for that id or the cell has been garbage collected.
         */
        public MyMapListCell getView(int mapId) {
            WeakReference<MyMapListCell> ref = views.get(mapId);
            if (ref != null) {
                return ref.get();
            } else {
                return null;
            }
        }

        @Override
        public void clear() {
            super.clear();
            views.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<AvailableMap, DownloadedMap> pair = getItem(position);
            if (pair == null) {
                // A missing row is bound with two nulls instead of failing on getItem.
                pair = new Pair<AvailableMap, DownloadedMap>(null, null);
            }
            MyMapListCell view;
            if (convertView instanceof MyMapListCell) {
                view = ((MyMapListCell) convertView).set(mapDownloadHelper, pair.first, pair.second);
            } else {
                view = new MyMapListCell(mContext, mapDownloadHelper, pair.first, pair.second);
            }
            view.setSelected(pair.second.getMapId() == selectedMapId);
            // Overwrites any earlier entry, so getView(mapId) returns the cell bound last.
            views.put(pair.second.getMapId(), new WeakReference<>(view));
            return view;
        }

    }

    private void updateRedeemView() {
        if (isGuideApp) {
            return;
        }

        if (btnRedeem != null) {
            // The listener is set on every refresh, and the entry hides once PREMIUM is unlocked.
            btnRedeem.setOnClickListener(this);
            btnRedeem.setVisibility(ElbedorProduct.PREMIUM.isUnlocked() ? View.GONE : View.VISIBLE);
        }
    }

    public void showRedeemDialog() {
        MapActivity activity = getMapActivity();

        if (activity == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        // rootView only supplies layout parameters; the view is not attached to it.
        View layout = inflater.inflate(R.layout.dlg_redeem, rootView, false);
        final EditText et = (EditText) layout.findViewById(R.id.et);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
        dlgBuilder.setTitle(R.string.redeem);
        dlgBuilder.setView(layout);

        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String code = et.getText().toString();
                // Empty codes are ignored without feedback; otherwise a progress dialog is shown
                // before redeeming.
                if (!StringHelper.isEmpty(code)) {
                    activity.showRedeemProgressDialog();
                    PromotionHelper.redeemCode(activity, activity, code);
                }
            }
        });

        AlertDialog dialog = dlgBuilder.create();
        dialog.show();
    }
}
