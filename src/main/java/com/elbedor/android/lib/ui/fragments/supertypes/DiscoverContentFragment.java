package com.elbedor.android.lib.ui.fragments.supertypes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.ui.helpers.ColorIntInterpolator;
import com.elbedor.android.lib.ui.listeners.ToolbarFadingOnAppBarLayoutOffsetChangedListener;

import java.util.HashMap;
import java.util.Map;

/**
 * This fragment shows the content of a Discover message (discover story).
 */
public class DiscoverContentFragment extends ElbedorFragment {

    // ===========================================================
    // Interfaces
    // ===========================================================

    /**
     * An interface for communicating with this fragment when it wants to configure the navigation.
     */
    public interface ToolbarConfigurator {
        /**
         * Configure the up action (navigation icon) of the given toolbar with the given color filter.
         * The color filter results from the fading animation of the toolbar.
         * @param toolbar The toolbar which navigation (icon) to configure.
         * @param colorFilter The color filter to use for the navigation icon of the toolbar.
         */
        void configureUpAction(Toolbar toolbar, ColorFilter colorFilter);
    }

    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG = "DiscoverContentFragment";

    /**
     * Keys for the arguments bundle. onCreate reads the same keys from the activity's intent
     * extras when no arguments are set, so an intent filled via getArguments also works.
     */
    private static final String EXTRA_DISCOVER_MESSAGE = "EXTRA_DISCOVER_MESSAGE";
    private static final String EXTRA_DISCOVER_MESSAGE_POSITION = "EXTRA_DISCOVER_MESSAGE_POSITION";

    // ===========================================================
    // Fields
    // ===========================================================

    protected HubMessage message;                 // the message to show

    protected View rootView;
    protected Context mContext;
    protected Toolbar toolbar;

    /**
     * Stays null when the arguments carry no position, and is tracked as null in "list_position".
     */
    private Integer listPosition;                                                                   // position of the discover message in the list

    private ToolbarFadingOnAppBarLayoutOffsetChangedListener toolbarIconFadeManager;

    /**
     * openTime is set in onViewCreated and closeTime in onDestroyView. Their difference is the
     * reading time tracked on close.
     */
    private long openTime = 0;
    private long closeTime = 0;

    // ===========================================================
    // Constructors & Factory methods
    // ===========================================================

    // Fragment lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.v(TAG, "onAttach()");

        // Kept for trackCloseMessage, which runs from onDestroyView and needs a ContentResolver
        // and preferences.
        mContext = context;
    }

    /**
     * A null position is left out of the bundle rather than stored, so onCreate leaves
     * listPosition null instead of reading a default.
     */
    public static Bundle getArguments(final HubMessage discoverMessage, final Integer listPosition) {
        Bundle args = new Bundle();

        args.putParcelable(EXTRA_DISCOVER_MESSAGE, discoverMessage);

        if (listPosition != null) {
            args.putInt(EXTRA_DISCOVER_MESSAGE_POSITION, listPosition);
        }

        return args;
    }

    public static Bundle getArguments(final HubMessage discoverMessage){
        return getArguments(discoverMessage, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across configuration changes, so onCreate runs once and message and
        // listPosition keep their values. The view is still destroyed and recreated each time, so
        // the onViewCreated/onDestroyView pair runs once per view.
        setRetainInstance(true);

        /**
         * Get extras from bundle or intent.
         */
        FragmentActivity currentFragmentActivity = getLifecycleActivity();
        Bundle args = getArguments();
        // Arguments take precedence. The intent extras are used only when the fragment has no
        // arguments at all.
        if (currentFragmentActivity != null && args == null) {
            args = currentFragmentActivity.getIntent().getExtras();
        }
        if (args != null) {
            if (args.containsKey(EXTRA_DISCOVER_MESSAGE)) {
                message = (HubMessage) args.getParcelable(EXTRA_DISCOVER_MESSAGE);                  // the Discover message to show
            }
            // The containsKey check keeps listPosition null when the key is absent. The 0 default
            // is never reached.
            if(args.containsKey(EXTRA_DISCOVER_MESSAGE_POSITION)) {
                listPosition = args.getInt(EXTRA_DISCOVER_MESSAGE_POSITION, 0);                     // position of the discover message in the list
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reading time starts here and restarts each time the view is recreated.
        openTime = System.currentTimeMillis();

        // the toolbar
        toolbar = view.findViewById(R.id.discover_content_toolbar);
        // The layout may have no toolbar. onResume then skips the navigation setup as well.
        if (toolbar != null) {
            if (message != null) {
                toolbar.setTitle(message.getTitle());
            }
        }

        final Context context = getContext();

        // set the fading of the navigation icon for the toolbar on scrolling/offset change
        AppBarLayout appBarLayout = view.findViewById(R.id.discover_content_appbarlayout);
        if (appBarLayout != null) {
            // Fades the navigation icon between the expanded and collapsed colors as the app bar
            // offset changes. Subclasses change the colors through the two getters.
            toolbarIconFadeManager = new ToolbarFadingOnAppBarLayoutOffsetChangedListener(
                    toolbar,
                    new ColorIntInterpolator(
                            0.7f,
                            0f,
                            getExpandedToolbarIconColor(context),
                            getCollapsedToolbarIconColor(context),
                            new AccelerateDecelerateInterpolator()),
                    null,
                    null,
                    null);
            appBarLayout.addOnOffsetChangedListener(toolbarIconFadeManager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity fragmentActivity = getLifecycleActivity();

        // Runs on every resume, so the icon takes the fade manager's current filter. The filter is
        // null when there is no app bar.
        if (fragmentActivity != null && toolbar != null) {
            // filter for the toolbar navigation icon
            ColorFilter navigationIconColorFilter = toolbarIconFadeManager != null ? toolbarIconFadeManager.getNavigationIconColorFilter() : null;

            // set the functionality and color filter of the navigation icon (back/up icon button)
            // depending on the hosting activity
            if (fragmentActivity instanceof ToolbarConfigurator) {
                // configurator provides extra functionality
                ((ToolbarConfigurator) fragmentActivity).configureUpAction(toolbar, navigationIconColorFilter);
            } else {
                // if there is no configurator
                // pop the back stack or navigate up when pressing back
                final FragmentActivity activity = fragmentActivity;

                // Without a configurator the default arrow is tinted with the same filter, and
                // back goes through the fragment back stack.
                Drawable upArrowDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back);
                upArrowDrawable.setColorFilter(navigationIconColorFilter);
                toolbar.setNavigationIcon(upArrowDrawable);

                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = activity.getSupportFragmentManager();
                        // Pops this fragment when it was added to the back stack. Otherwise it
                        // leaves the activity toward its declared parent.
                        if (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStack();
                        } else {
                            NavUtils.navigateUpFromSameTask(activity);
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.v(TAG, "onDestroyView()");

        // closeTime must be set before tracking, because the reading time is closeTime - openTime.
        closeTime = System.currentTimeMillis();

        trackCloseMessage();
    }

    // ===========================================================
    // Methods for inflation views
    // ===========================================================

    /**
     * Get the color for the navigation icon in the collapsed state.
     * @return The color in collapsed state.
     */
    protected int getCollapsedToolbarIconColor(Context context) {
        return ContextCompat.getColor(context, R.color.color_toolbar_secondary);
    }

    /**
     * Get the color for the navigation icon of the toolbar in the expanded state.
     * @return The color in expanded state.
     */
    protected int getExpandedToolbarIconColor(Context context) {
        return Color.WHITE;
    }
    // ===========================================================
    // Methods (Tracking a.o.)
    // ===========================================================
    private void trackCloseMessage(){
        Logger.v(TAG + ".trackCloseMessage()", "message: " + message + ", position: " + listPosition);
        if(message != null)  {
            long firstDestinationTagId = message.getFirstDestinationTagId(mContext.getContentResolver());
            // Time from opening to the first saved POI, clamped at 0 when the stored value is
            // earlier than openTime. Opened at 10000 and first save at 14500 gives 4500; a save at
            // 9000 gives -1000, which becomes 0.
            long timeOfFirstSave = PreferenceHelper.getInstance(mContext).getFirstSavedDiscoverPoi() - openTime;
            timeOfFirstSave = timeOfFirstSave < 0 ? 0 : timeOfFirstSave;
            int numberOfSavedPois = PreferenceHelper.getInstance(mContext).getNumberSavedDiscoverPoi();

            Map<String, Object> trackingData = new HashMap<>();
            trackingData.put("message_id", message.getId());
            trackingData.put("message_type", message.getType());
            trackingData.put("list_position", listPosition);
            trackingData.put("message_name", message.getTitle_en());

            // type specific
            switch (message.getType()) {
                // Intentional fall-through. SinglePoi, MultiPoi and Web get all five fields.
                // Monetization gets the destination tag and the reading time. Tutorial gets only
                // the reading time. Other types add nothing type specific.
                case SinglePoi:
                case MultiPoi:
                case Web:
                    trackingData.put("time_spent_reading_until_first_save", timeOfFirstSave);
                    trackingData.put("number_of_saves_created_from_message", numberOfSavedPois);
                    // no break
                case Monetization:
                    trackingData.put("destination_tag", firstDestinationTagId);
                    // no break
                case Tutorial:
                    // In milliseconds. Opened at 10000 and closed at 70000 gives 60000.
                    trackingData.put("time_spent_reading_discover_message", closeTime - openTime);
                    break;
                default:
                    break;
            }

            TrackingManager.getInstance().tagEvent("Discover_message_closed", trackingData);
        }
    }
}
