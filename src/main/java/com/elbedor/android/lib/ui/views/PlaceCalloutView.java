/*
 * Shows a card-style callout for one selected Place, with a title, a subtitle holding distance and
 * category, and a save button, and fades the card and the button in or out together. showPlaceInfo
 * fills the views, computes the distance from a recent location, fades in when needed and
 * registers a ContentObserver on the place's URI and on the list-places URI. Any change then
 * re-reads the place from the local database through reloadPlace, which runs showPlaceInfo again.
 * A local broadcast receiver, registered at construction and again on re-attach, refreshes only
 * the subtitle on "location_update" broadcasts. hidePlaceInfo stops observing, fades out and
 * clears the selection, and CombinedVisibilityChangedListener reports to the caller only once both
 * card and button have finished.
 */
package com.elbedor.android.lib.ui.views;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.PoiActivity;

public class PlaceCalloutView
        extends LinearLayout
        implements View.OnClickListener
{

    // ContentObserver for live updates
    private ContentObserver observer = new ContentObserver(new Handler())
    {
        @Override
        public void onChange(boolean selfChange)
        {
            Logger.i("PlaceSmallDetailView.onChange", "selfChange: " + selfChange);
            // reloadPlace returns at once when nothing is selected, so a notification that arrives
            // after hidePlaceInfo changes nothing.
            reloadPlace();
        }
    };
    /**
     * The broadcast only triggers a refresh. The location itself is read again from
     * LocationEngine, limited to fixes no older than Const.POI_DISTANCE_MAX_LOCATION_AGE_MS, and
     * is null when the engine is unavailable. With a null location, updatePlaceDistance shows the
     * category without a distance.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("location_update".equals(intent.getAction()))
            {
                LocationEngine locationEngine = LocationEngine.getInstance(context);
                Location location = locationEngine != null ? locationEngine.getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS) : null;
                updatePlaceDistance(location);
            }
        }
    };
    /**
     * Null while no place is shown. It is set by showPlaceInfo and cleared at the end of
     * hidePlaceInfo, and reloadPlace and updatePlaceDistance do nothing while it is null.
     */
    private Place selectedPlace;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private View.OnClickListener mClickListener;
    private SaveFloatingActionButton fabSave;
    /**
     * Must be set through setActivity before the save button asks for a fragment manager or starts
     * an activity, because the save listener uses it without a null check.
     */
    private FragmentActivity act;
    /**
     * Records whether mReceiver is registered with LocalBroadcastManager, so attach and detach
     * neither register it twice nor unregister it when it is absent.
     */
    private boolean receiverRegistered = false;

    public PlaceCalloutView(Context context)
    {
        super(context);
        init();
    }

    public PlaceCalloutView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Inflates the layout into this view and sends card clicks to onClick. The save button's
     * listener reads selectedPlace each time it is called, not when it is built. The location
     * receiver is registered here, before the view is attached to any window.
     */
    private void init()
    {
        inflate(getContext(), R.layout.view_place_callout, this);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
        fabSave = (SaveFloatingActionButton)findViewById(R.id.fabSave);
        CardView cvCallout = (CardView)findViewById(R.id.cvCallout);
        cvCallout.setOnClickListener(this);
        fabSave.setSaveListener(new SaveFloatingActionButton.SaveListener() {
            @Override
            public Place getPlace() {
                return selectedPlace;
            }

            @Override
            public String getTrackingSaveChannel() {
                // Needs a selected place at call time. Private places are tracked under the
                // dropped-pin channel and all others under the POI channel.
                return selectedPlace.isPrivate() ? "map_screen_callout_dropped_pin_click" : "map_screen_callout_poi_click";
            }

            @Override
            public String getTrackingCameFrom() {
                return "map_screen_callout_poi_click";
            }

            @Override
            public PoiActivity.ScreenSource getTrackingPoiScreenSource() {
                return null;
            }

            @Override
            public FragmentManager getFragmentManager() {
                return act.getSupportFragmentManager();
            }

            @Override
            public void startActivityForResult(Intent intent) {
                // The result comes back to the activity's onActivityResult with request code 333.
                act.startActivityForResult(intent, 333);
            }

            @Override
            public HubMessage getHubMessage() {
                return null;
            }
        });

        // Because the flag is already set, the first onAttachedToWindow does nothing. After a
        // detach has unregistered the receiver, the next attach registers it again.
        registerLocationReceiver();
    }

    // register receiver for position update (used for distance update)
    private void registerLocationReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("location_update");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (!receiverRegistered)
        {
            registerLocationReceiver();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Unregisters so that LocalBroadcastManager stops holding and calling this view once it
        // leaves the window.
        if (receiverRegistered)
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    public void setActivity(FragmentActivity act) {
        this.act = act;
    }

    /**
     * Stops content updates first. The fade from alpha 1 to 0 runs only while the view is VISIBLE.
     * Otherwise the caller's callback, if any, is called directly and at once. The selection is
     * cleared right away, not when the animation ends.
     */
    public void hidePlaceInfo(final OnVisibilityChangedListener callback)
    {
        final CombinedVisibilityChangedListener combinedListener = new CombinedVisibilityChangedListener(callback);
        getContext().getContentResolver().unregisterContentObserver(observer);


        if (getVisibility() == View.VISIBLE)
        {
            setAlpha(1f);
            animate()
                    .alpha(0f)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                            // A button that is already hidden or hiding is counted as hidden at
                            // once, so the combined listener does not wait on it.
                            if (fabSave.isOrWillBeShown()) {
                                fabSave.hide(combinedListener);
                            } else {
                                combinedListener.onHidden(fabSave);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            // Marks the card as done; the delegate runs here only if the button
                            // has already reported. This happens just before the view is set to
                            // GONE.
                            combinedListener.visibilityChanged();
                            setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {
                        }
                    })
                    .start();
        }
        else
        {
            if (callback != null) {
                callback.visibilityChanged();
            }
        }

        // From here getSelectedPlace returns null and updatePlaceDistance does nothing, even while
        // the fade-out is still running.
        selectedPlace = null;
    }

    /**
     * place must be non-null, since its id is logged first. reloadPlace calls this again with the
     * same place and a null callback. The observer is unregistered first so that registering it at
     * the end never leaves two registrations.
     */
    public void showPlaceInfo(final Place place, final OnVisibilityChangedListener callback)
    {
        Logger.i("PlaceSmallDetailView.showPlaceInfo", "place id: " + place.getUniqueId());
        Context context = getContext();

        final ContentResolver contentResolver = context.getContentResolver();
        contentResolver.unregisterContentObserver(observer);
        Logger.i("PlaceSmallDetailView.showPlaceInfo", "unregister Observer");

        selectedPlace = place;

        final String placenameTranslated = selectedPlace.getLocalizedName();

        // A private place that is neither saved nor persisted gets a placeholder title; all other
        // places show their localized name.
        if (selectedPlace.getType() == Place.Type.PRIVATE && !selectedPlace.isSaved(contentResolver) && !selectedPlace.isPersisted()) {
            tvTitle.setText(R.string.private_place_unsaved_name);
        } else {
            tvTitle.setText(placenameTranslated);
        }
        // The category set here is replaced at once by updatePlaceDistance with the saving hint,
        // distance plus category, or the category alone.
        tvSubtitle.setText(selectedPlace.getDisplayCategoryName());
        fabSave.refresh(place);

        LocationEngine locationEngine = LocationEngine.getInstance(context);
        Location location = locationEngine != null ? locationEngine.getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS) : null;
        updatePlaceDistance(location);

        final CombinedVisibilityChangedListener combinedListener = new CombinedVisibilityChangedListener(callback);

        // Fades in only from GONE or INVISIBLE. When the card is already visible, for example when
        // switching places or reloading, the content changes in place and the callback is called
        // at once.
        if (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE)
        {
            setVisibility(View.VISIBLE);
            setAlpha(0f);
            animate()
                    .alpha(1f)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                            // Mirrors the hide case: a button that is already shown or showing
                            // counts as shown at once.
                            if (fabSave.isOrWillBeHidden()) {
                                fabSave.show(combinedListener);
                            } else {
                                combinedListener.onShown(fabSave);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            combinedListener.visibilityChanged();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {
                        }
                    })
                    .start();
        }
        else
        {
            if (callback != null) {
                callback.visibilityChanged();
            }
        }

        // register observer for content updates
        if (selectedPlace != null)
        {
            // The place's own URI is observed without descendants and the list-places URI with
            // descendants, so a change to either reloads the place. A place whose content URI is
            // null gets no observer and is not reloaded.
            Uri poiUri = selectedPlace.getItemContentUri();
            if (poiUri != null)
            {
                contentResolver.registerContentObserver(poiUri, false, observer);
                contentResolver.registerContentObserver(HubContract.ListPlaces.getContentUri(), true, observer);
                Logger.i("PlaceSmallDetailView.showPlaceInfo", "register Observer for id: " + selectedPlace.getId());
            }
        }
    }

    /**
     * Refreshes the same Place object from the local database, then runs showPlaceInfo again,
     * which registers the observer again. While the card is visible no animation runs, and there
     * is no callback to call.
     */
    public void reloadPlace() {
        if (selectedPlace == null) {
            return;
        }
        selectedPlace.loadFromLocalDb(getContext().getContentResolver());
        showPlaceInfo(selectedPlace, null);
    }

    /**
     * Returns the currently selected place.
     * @return the place
     */
    public Place getSelectedPlace()
    {
        return this.selectedPlace;
    }

    public void setOnDetailClickListener(View.OnClickListener listener)
    {
        mClickListener = listener;
    }

    /**
     * Only clicks on the card are forwarded, and nothing happens until a listener is set.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.cvCallout && mClickListener != null) {
            mClickListener.onClick(v);
        }
    }

    /**
     * A private place that is not saved shows the saving hint whatever the location; unlike the
     * title check, persistence is not considered here. Otherwise, suppose UnitHelper formats the
     * distance as "1.2 km" and the category is "Museum": both are joined through the
     * two_strings_separated_by_dash resource. With no location or an empty distance, the category
     * alone is shown, and it may be null.
     */
    private void updatePlaceDistance(Location location) {
        if (selectedPlace != null) {
            if(selectedPlace.getType() == Place.Type.PRIVATE && !selectedPlace.isSaved(getContext().getContentResolver())) {
                tvSubtitle.setText(R.string.private_place_saving_hint);
            } else {
                String strDistance = null;

                if (location != null) {
                    double distance = selectedPlace.getDistance(location);
                    strDistance = UnitHelper.getFormattedDistance(getContext(), distance);
                }

                String strCategory = selectedPlace.getDisplayCategoryName();

                if (strDistance != null && !StringHelper.isEmpty(strDistance)) {
                    if (strCategory != null && !StringHelper.isEmpty(strCategory)) {
                        tvSubtitle.setText(getContext().getString(R.string.two_strings_separated_by_dash, strDistance, strCategory));
                    } else {
                        tvSubtitle.setText(strDistance);
                    }
                } else {
                    tvSubtitle.setText(strCategory);
                }
            }
        }
    }

    /**
     * Waits for two signals: the card animation, through visibilityChanged, and the button,
     * through onShown or onHidden. The delegate runs once both flags are set. The flags are never
     * reset, so each show or hide call builds its own instance.
     */
    private static class CombinedVisibilityChangedListener extends FloatingActionButton.OnVisibilityChangedListener implements OnVisibilityChangedListener {
        private OnVisibilityChangedListener delegate;
        private boolean fabChanged = false;
        private boolean calloutChanged = false;

        private CombinedVisibilityChangedListener(OnVisibilityChangedListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void visibilityChanged() {
            calloutChanged = true;
            callbackIfDone();
        }

        @Override
        public void onShown(FloatingActionButton fab) {
            fabChanged = true;
            callbackIfDone();
        }

        @Override
        public void onHidden(FloatingActionButton fab) {
            fabChanged = true;
            callbackIfDone();
        }

        private void callbackIfDone() {
            if (fabChanged && calloutChanged) {
                if (delegate != null) {
                    delegate.visibilityChanged();
                }
            }
        }
    }

    /**
     * Called once a show or hide has finished, or at once when no animation was needed.
     */
    public static interface OnVisibilityChangedListener {
        void visibilityChanged();
    }
}
