/*
 * Builds the settings screen as a vertical list of item views, optionally extended with debug-only
 * entries, and routes every tap through one click handler that compares the tapped view against
 * the stored fields. Switch and unit subtitles are loaded from preferences and the tracking
 * manager in onResume and written back in onPause, so a toggle only changes the view until the
 * fragment pauses. A local broadcast receiver, registered and unregistered alongside those
 * callbacks, refreshes the hub user label. Debug entries appear at creation in non-release builds,
 * or after five quick logo taps, and offer token invalidation, manual sync and copying Firebase
 * identifiers.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncCallback;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.SelectMapStorageActivity;
import com.elbedor.android.lib.ui.activities.SettingsCommunityActivity;
import com.elbedor.android.lib.ui.activities.WebViewActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.SettingsItemView;
import com.elbedor.android.lib.wkb.CrashTester;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends ElbedorFragment
        implements
            View.OnClickListener, View.OnLongClickListener{
    /**
     * Request code passed to startActivityForResult for the storage picker and matched again in
     * onActivityResult.
     */
    private final static int REQUEST_STORAGE_LOCATION = 101;

    private TextView tvHubUser;

    /**
     * The list entries; each is created with this fragment as its click listener, so onClick tells
     * them apart by reference identity.
     */
    private SettingsItemView storage, community, rate, usageTracking, downloadWikiWithMap, distanceUnits, upsell, copyright, termsAndConditions, privacyStatements;

    /**
     * Debug entries stay null until addDebugItems runs, so in onClick a null field never equals
     * the tapped view and its branch cannot fire.
     */
    private SettingsItemView invalidateAccessToken;
    private SettingsItemView triggerSync;
    private SettingsItemView copyFirebaseToken;
    private SettingsItemView copyFirebaseInstanceId;

    private ImageView logo;
    private LinearLayout llItems;

    /**
     * Tap counter and time of the previous logo tap, used by onClick to detect five taps each
     * within 300 ms of the one before.
     */
    private int logoClickCount = 0;
    private long lastLogoClick = 0;

    /**
     * Guards addDebugItems so the debug entries are inserted at most once per fragment instance.
     */
    private boolean debugItemsAdded = false;

    /**
     * Created in onCreateView and registered only while resumed; it reacts to the "userid_changed"
     * local broadcast by refreshing the hub user label.
     */
    private BroadcastReceiver hubUserChangedBroadcastReceiver;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("SettingsFragment.onCreateView()", "");
        Context ctx = inflater.getContext();

        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        ((TextView) v.findViewById(R.id.settings_tv_app_name)).setText(ElbedorRuntimeHelper.getAppName());
        ((TextView) v.findViewById(R.id.settings_tv_app_version)).setText(getString(R.string.settings_version, getString(R.string.version), ElbedorBuildConfig.getVersionName(), ElbedorBuildConfig.getVersionCode()));
        // Long-pressing the hub user label reaches onLongClick, which has no branch for it and
        // returns false.
        tvHubUser = (TextView) v.findViewById(R.id.settings_tv_hub_user);
        tvHubUser.setOnLongClickListener(this);

        hubUserChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updatedHubUserId();
            }
        };

        storage = new SettingsItemView(ctx, this, R.drawable.ic_settings_storage, R.string.storage_settings);
        community = new SettingsItemView(ctx, this, R.drawable.ic_social, R.string.elbedor_community);
        rate = new SettingsItemView(ctx, this, R.drawable.ic_rate, R.string.settings_rate);

        usageTracking = new SettingsItemView(ctx, this, R.drawable.ic_quality, R.string.usage_tracking, R.string.usage_tracking_text);

        downloadWikiWithMap = new SettingsItemView(ctx, this, R.drawable.ic_download_map_with_wiki, R.string.settings_download_wiki_with_map);
        distanceUnits = new SettingsItemView(ctx, this, R.drawable.ic_distance, R.string.distance_units);
        copyright = new SettingsItemView(ctx, this, R.drawable.ic_copyright, R.string.copyright);
        termsAndConditions = new SettingsItemView(ctx, this, R.drawable.ic_terms, R.string.terms_and_conditions);
        privacyStatements = new SettingsItemView(ctx, this, R.drawable.ic_privacy, R.string.privacy_statements);

        upsell = new SettingsItemView(ctx, this, R.drawable.upgrade, R.string.upgrade_to_product);

        logo = (ImageView) v.findViewById(R.id.settings_iv_ulmonlogo);
        logo.setOnClickListener(this);

        // Crash-test long presses are wired only outside release builds; onLongClick checks the
        // build type again before crashing.
        if (!"release".equals(ElbedorBuildConfig.getBuildType())) {
            community.setOnLongClickListener(this);
            rate.setOnLongClickListener(this);
        }

        List<SettingsItemView> items = new ArrayList<>();
        // The storage entry is listed only when the map manager reports more than one possible
        // storage location.
        if (MapManager.getInstance().supportsMultipleStorageLocations(ctx)) {
            items.add(storage);
        }

        items.add(community);
        items.add(rate);

        items.add(usageTracking);

        items.add(downloadWikiWithMap);
        items.add(distanceUnits);
        items.add(upsell);

        items.add(copyright);
        items.add(termsAndConditions);
        items.add(privacyStatements);

        llItems = (LinearLayout) v.findViewById(R.id.settings_ll_items);

        // Each item is added at its list index, so the on-screen order matches the list order
        // built above.
        for (int i = 0; i < items.size(); i++) {
            llItems.addView(items.get(i), i);
        }

        // Non-release builds show the debug entries straight away; release builds get them only
        // through the logo gesture.
        if (!"release".equals(ElbedorBuildConfig.getBuildType())) {
            addDebugItems(ctx);
        }

        return v;
    }

    /**
     * Creates the four debug entries with no icon and inserts them into llItems, which must
     * already be populated, so this runs only after onCreateView.
     */
    private void addDebugItems(Context ctx) {
        if(debugItemsAdded){
            return;
        }

        debugItemsAdded = true;


        invalidateAccessToken = new SettingsItemView(ctx, this, 0, R.string.settings_debug_invalidate_access_token);

        triggerSync = new SettingsItemView(ctx, this, 0, R.string.settings_debug_trigger_sync);

        copyFirebaseToken = new SettingsItemView(ctx, this, 0, R.string.settings_debug_copy_firebase_token);

        copyFirebaseInstanceId = new SettingsItemView(ctx, this, 0, R.string.settings_debug_copy_firebase_instanceid);

        List<SettingsItemView> items = new ArrayList<>();

        items.add(invalidateAccessToken);

        items.add(triggerSync);

        items.add(copyFirebaseToken);
        items.add(copyFirebaseInstanceId);

        // debug entries go in front of the upsell and legal entries at the end of the list
        for (int i = 0; i < items.size(); i++) {
            // The insertion index grows with the child count, which keeps the debug entries in
            // list order. Example with 10 entries: the first goes to index 6, the list grows to 11
            // and the second goes to index 7, and so on, ending just before upsell.
            llItems.addView(items.get(i), llItems.getChildCount() - 4);
        }
    }

    @Override
    public void onResume() {
        Activity act = getLifecycleActivity();

        if (act != null) {
            // Registration is paired with unregisterReceiver in onPause, so the label is refreshed
            // by broadcasts only while the fragment is resumed.
            LocalBroadcastManager.getInstance(act).registerReceiver(hubUserChangedBroadcastReceiver, new IntentFilter("userid_changed"));

            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(act);

            // Switches show the stored values here; onPause writes back whatever the user toggled.
            usageTracking.setSwitch(TrackingManager.getInstance().isUsageTrackingEnabled());
            downloadWikiWithMap.setSwitch(preferenceHelper.isDownloadWikiAlongWithMapEnabled());
            distanceUnits.setSubTitle(preferenceHelper.isMetricUnit() ? R.string.unit_metric : R.string.unit_imperial);

            String appId = ElbedorBuildConfig.getGuideUpsellApplicationId();

            // Guide apps offer a sponsored entry for another app only when an upsell application
            // id exists and that app is not installed; other apps offer the premium upgrade until
            // it is unlocked.
            if (ElbedorBuildConfig.isGuideApp()) {
                if (appId != null && !DeviceHelper.isAppInstalled(act, appId)) {
                    upsell.setVisibility(View.VISIBLE);
                    upsell.setTitle(act.getString(R.string.guide_app_upsell_cta));
                    upsell.setSponsored(true);
                } else {
                    upsell.setVisibility(View.GONE);
                }
            } else {
                if (!ElbedorProduct.PREMIUM.isUnlocked()) {
                    upsell.setVisibility(View.VISIBLE);
                    // The title resource is formatted with the premium product's display name, so
                    // it reads as an upgrade offer for that product.
                    upsell.setTitle(act.getString(R.string.upgrade_to_product, act.getString(ElbedorProduct.PREMIUM.getNameResId())));
                } else {
                    upsell.setVisibility(View.GONE);
                }
            }
        }

        // Runs even when no activity is attached, since updatedHubUserId has its own context
        // check.
        updatedHubUserId();
        super.onResume();
    }

    /**
     * Sets the label to "<hub user label>: <id>" through a two-string resource; with no context,
     * or if reading the id throws anything, the id part is empty.
     */
    private void updatedHubUserId() {
        String hubUserId;

        try {
            Context context = getContext();
            if (context != null) {
                // peekUserId returns a long, which is turned into decimal text for the label.
                hubUserId = Long.toString(ElbedorHub.getInstance(context).peekUserId());
            } else {
                hubUserId = "";
            }
        } catch (Throwable e) {
            Logger.e("SettingsFragment.onResume", "Couldn't fetch hub user id", e);
            hubUserId = "";
        }

        tvHubUser.setText(getString(R.string.two_strings_separated_by_colon, getString(R.string.settings_hub_user), "" + hubUserId));
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity act = getLifecycleActivity();

        if (act != null) {
            // Unregisters first, matching onResume, so the receiver does not outlive the visible
            // fragment.
            LocalBroadcastManager.getInstance(act).unregisterReceiver(hubUserChangedBroadcastReceiver);

            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(act);

            // The switch states are persisted here, not in onClick, so a toggle takes effect only
            // once the fragment pauses.
            TrackingManager.getInstance().setUsageTrackingEnabled(usageTracking.isChecked());
            preferenceHelper.setDownloadWikiAlongWithMapEnabled(downloadWikiWithMap.isChecked());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_STORAGE_LOCATION:
                // Only a result saying a location was selected is handled; any other result code
                // for this request is ignored.
                if(resultCode == SelectMapStorageActivity.RESULT_STORAGE_LOCATION_SELECTED){
                    MapManager.StorageLocation storageLocation = data.getParcelableExtra(SelectMapStorageActivity.EXTRA_STORAGE_LOCATION);

                    // A selected result carrying no location extra leaves the current storage
                    // location unchanged.
                    if(storageLocation != null) {
                        MapManager.getInstance().setStorageLocation(storageLocation);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Starts the storage picker activity, whose answer returns to onActivityResult under
     * REQUEST_STORAGE_LOCATION.
     */
    public void showSelectStorageDialog(){
        startActivityForResult(SelectMapStorageActivity.getDefaultIntent(getContext()), REQUEST_STORAGE_LOCATION);
    }

    private void showSelectUnitDialog() {
        Activity act = getLifecycleActivity();

        if (act == null) {
            return;
        }

        // Index 0 is metric and 1 is imperial; the current preference preselects the matching row.
        CharSequence[] items = {getString(R.string.unit_metric), getString(R.string.unit_imperial)};
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.distance_units);
        final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(act);
        // Passing null as the item listener means tapping a row only moves the check mark; nothing
        // is saved until OK, and Cancel discards the choice.
        builder.setSingleChoiceItems(items, preferenceHelper.isMetricUnit() ? 0 : 1, null).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checked row is read from the dialog's list at OK time; any position
                        // other than 0 is saved as imperial.
                        int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        if (pos == 0) {
                            distanceUnits.setSubTitle(R.string.unit_metric);
                        } else {
                            distanceUnits.setSubTitle(R.string.unit_imperial);
                        }
                        preferenceHelper.setIsMetricUnit(pos == 0);
                    }
                }).setNegativeButton(R.string.cancel, null);


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(final View v) {
        final Activity act = getLifecycleActivity();

        if (act == null) {
            return;
        }

        // Both languages are looked up on every click, though only the legal-page branches use
        // them.
        Language bundledHTMLLanguage = DeviceHelper.getBundledHTMLLanguageConstant();
        Language uiLanguage = DeviceHelper.getCurrentUILanguageConstant();
        if (storage == v) {
            showSelectStorageDialog();
        } else if (community == v) {
            act.startActivity(new Intent(act, SettingsCommunityActivity.class));
        } else if (rate == v) {
            TrackingManager.getInstance().tagEvent("rate_button_clicked");
            DeviceHelper.openStoreForReview(act);
        } else if (usageTracking == v) {
            // Toggling only flips the view; TrackingManager learns the new value in onPause.
            usageTracking.setSwitch(!usageTracking.isChecked());
        } else if (downloadWikiWithMap == v) {
            downloadWikiWithMap.setSwitch(!downloadWikiWithMap.isChecked());
        } else if (distanceUnits == v) {
            showSelectUnitDialog();
        } else if (v == upsell) {
            if (ElbedorBuildConfig.isGuideApp()) {
                FrameworkHelper.startGuideToCmtgUpsellDialog(act, "Settings");
            } else {
                startActivity(IAPActivity.getIntentForProduct(act, ElbedorProduct.PREMIUM, "settings", null));
            }
        } else if (copyright == v) {
            startActivity(WebViewActivity.getDefaultIntent(act, getString(R.string.copyright), "file:///android_asset/lib/help/" + bundledHTMLLanguage.getLang() + "/copyright.html", true ));
        } else if (termsAndConditions == v) {
            startActivity(WebViewActivity.getDefaultIntent(act, getString(R.string.terms_and_conditions), "https://res.vendor.example/termsandconditions/" + uiLanguage.getLang() + "/android.html", true ));
        } else if (privacyStatements == v) {
            startActivity(WebViewActivity.getDefaultIntent(act, getString(R.string.privacy_statements), "https://res.vendor.example/privacypolicy/" + uiLanguage.getLang() + "/android.html", true ));
        } else if(invalidateAccessToken == v) {
            ElbedorHub.getInstance(act).invalidateAccessToken();
        } else if(triggerSync == v) {
            triggerSync(act);
        } else if (copyFirebaseToken == v) {
            // The instance id lookup is asynchronous; the listener silently returns on failure, on
            // a missing clipboard service or on a null result, and otherwise copies the push token
            // and shows a toast.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboard == null) {
                        return;
                    }

                    InstanceIdResult result = task.getResult();

                    if (result == null) {
                        return;
                    }

                    ClipData clip = ClipData.newPlainText("Firebase Push Token", result.getToken());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(act, "Firebase Token copied", Toast.LENGTH_SHORT).show();

                }
            });
        } else if (copyFirebaseInstanceId == v) {
            // Same flow as the token copy above, but it copies the instance id from the same
            // result.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboard == null) {
                        return;
                    }

                    InstanceIdResult result = task.getResult();

                    if (result == null) {
                        return;
                    }

                    ClipData clip = ClipData.newPlainText("Firebase Instance ID", result.getId());
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(act, "Firebase Instance ID copied", Toast.LENGTH_SHORT).show();

                }
            });
        } else if (logo == v) {
            // five quick taps on the logo unlock the debug entries
            long currentClick = System.currentTimeMillis();

            // A gap of more than 300 ms starts a new sequence. Example: taps at 0, 200, 350, 500
            // and 700 ms reach the count of 5; a pause of 400 ms anywhere resets the count to 1 on
            // the following tap.
            if(currentClick - lastLogoClick > 300){
                logoClickCount = 0;
            }

            logoClickCount++;

            if(logoClickCount == 5){
                addDebugItems(act);

                // Zeroing the previous tap time ensures the next tap counts as a fresh sequence,
                // since its gap is far above 300 ms.
                logoClickCount = 0;
                lastLogoClick = 0;
            }else{
                lastLogoClick = currentClick;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Rechecks the build type so release builds can never trigger the crash tests, even though
        // the listeners are wired only in non-release builds.
        boolean release = "release".equals(ElbedorBuildConfig.getBuildType());

        if (v == community && !release) {
            new CrashTester().crash();
        } else if (v == rate && !release) {
            new CrashTester().nativeCrash();
        }

        // Returning false leaves the long press unconsumed in every case.
        return false;
    }

    /**
     * Requests two separate syncs, one for the hub authority and one for the events authority,
     * each with its own start and finish toasts.
     */
    private void triggerSync(final Activity act) {
        ElbedorHub.getInstance(act).requestSyncForAuthority(act, new SyncCallback() {
            @Override
            public void onSyncStarted() {
                if (!act.isFinishing()) {
                    // The callbacks may run off the main thread, so toasts are posted to the UI
                    // thread, and they are skipped once the activity is finishing.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, "Hub Sync Started", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onSyncFinished(final boolean success) {
                if(!act.isFinishing()) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, success ? "Hub Sync Finished" : "Hub Sync Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, HubContract.getContentAuthority(), "settings_manual", false);

        ElbedorHub.getInstance(act).requestSyncForAuthority(act, new SyncCallback() {
            @Override
            public void onSyncStarted() {
                if (!act.isFinishing()) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, "Event Sync Started", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onSyncFinished(final boolean success) {
                if(!act.isFinishing()) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, success ? "Event Sync Finished" : "Event Sync Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, EventsContract.getContentAuthority(), "settings_manual", false);
    }
}
