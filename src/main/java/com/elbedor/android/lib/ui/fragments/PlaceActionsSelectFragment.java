/*
 * Presents a bottom sheet of actions for one saved place: go to its list, copy it, unsave it, or
 * move it to another list. The place and an origin label arrive as fragment arguments, are read in
 * onCreate, and are then used by the click handlers wired in onCreateDialog. Actions that need a
 * list choice or another screen start an activity for a result, and any of those results closes
 * the sheet. Cancelling, swiping the sheet hidden, or a direct single-list unsave also dismiss it,
 * and each dismissal notifies a host activity that implements PlaceActionsDismissedListener.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.MyListDetailsActivity;
import com.elbedor.android.lib.ui.activities.MyListsSelectionDialogActivity;

import java.util.ArrayList;

public class PlaceActionsSelectFragment extends BottomSheetDialogFragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String EXTRA_PLACE = "EXTRA_PLACE";
    private static final String EXTRA_CAME_FROM = "EXTRA_CAME_FROM";
    /**
     * Request codes for the activities started from the sheet; onActivityResult matches on these
     * to close it.
     */
    private static final int REQUEST_GOTO_SINGLE_LIST = 1001;
    private static final int REQUEST_GOTO_MULTI_LIST = 1002;
    private static final int REQUEST_COPY_TO_LIST = 1003;
    private static final int REQUEST_UNSAVE_MULTI_LIST = 1004;
    private static final int REQUEST_MOVE_TO_LIST = 1005;

    /**
     * Both stay null when the fragment has no arguments, because onCreate then skips assigning
     * them.
     */
    private Place place;
    private String cameFrom;

    /**
     * The values go into arguments rather than fields so they survive the framework recreating the
     * fragment through the empty constructor.
     */
    public static PlaceActionsSelectFragment newInstance(final Place place, final String cameFrom) {
        final PlaceActionsSelectFragment fragment = new PlaceActionsSelectFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PLACE, place);
        args.putString(EXTRA_CAME_FROM, cameFrom);
        fragment.setArguments(args);
        return fragment;
    }

    public PlaceActionsSelectFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getArguments();
        if (extras != null) {
            place = extras.getParcelable(EXTRA_PLACE);
            cameFrom = extras.getString(EXTRA_CAME_FROM);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing explicitly after the cancel callback, so that onDismiss below runs and
        // reports the place to the host.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final FragmentActivity activity = getActivity();
        // The host is notified only if it implements the listener, and it receives the place even
        // when that is null.
        if (activity instanceof PlaceActionsDismissedListener) {
            ((PlaceActionsDismissedListener) activity).onPlaceActionsDismissed(place);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final View contentView = View.inflate(getContext(), R.layout.fragment_place_actions, null);
        dialog.setContentView(contentView);

        // After setContentView, the inflated view's parent is the sheet container inside a
        // CoordinatorLayout, so its layout params carry the BottomSheetBehavior that the callback
        // is attached to.
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                ((View) contentView.getParent()).getLayoutParams();
        // instanceof already rules out null; the check keeps the cast from failing if some other
        // behavior is set.
        final CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        LinearLayout llGoTo = (LinearLayout) contentView.findViewById(R.id.llGoToList);
        LinearLayout llCopy = (LinearLayout) contentView.findViewById(R.id.llCopyToList);
        LinearLayout llUnsave = (LinearLayout) contentView.findViewById(R.id.llUnsave);
        LinearLayout llMove = (LinearLayout) contentView.findViewById(R.id.llMoveToList);

        final Context ctx = getContext();
        final ContentResolver cr = ctx.getContentResolver();
        llGoTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists are queried again on every tap, so the count reflects current storage.
                // Exactly one list opens its details directly; zero lists, or two or more, go
                // through the selection dialog instead.
                ArrayList<HubList> lists = new ArrayList<>(place.getLists(cr));
                if (lists.size() == 1) {
                    startActivityForResult(MyListDetailsActivity.getDefaultIntent(ctx, lists.get(0).getId(), cameFrom), REQUEST_GOTO_SINGLE_LIST);
                } else {
                    startActivityForResult(MyListsSelectionDialogActivity.getGoToListIntent(ctx, place, cameFrom), REQUEST_GOTO_MULTI_LIST);
                }
            }
        });
        llCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start of the copy is tracked before the picker opens, tagged with the origin
                // label.
                TrackingManager.getInstance().tagEvent("POI_copy_initiated", "copy_channel", cameFrom);
                startActivityForResult(MyListsSelectionDialogActivity.getCopyToListIntent(ctx, place, cameFrom), REQUEST_COPY_TO_LIST);
            }
        });
        llUnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<HubList> lists = new ArrayList<>(place.getLists(cr));

                // Example: a place saved in a single list is removed from it right here, with a
                // toast and tracking, and the sheet closes at once because no activity result will
                // come; with 0 or 2+ lists the user picks in the selection dialog.
                if (lists.size() == 1) {
                    HubList list = lists.get(0);
                    list.removePlace(cr, place);
                    Toast.makeText(ctx, getString(R.string.place_removed_from_list, place.getLocalizedName(), list.getName()), Toast.LENGTH_LONG).show();
                    TrackingHelper.trackUnsave(cr, place, list, cameFrom);
                    dismiss();
                } else {
                    startActivityForResult(MyListsSelectionDialogActivity.getUnsaveIntent(ctx, place, cameFrom), REQUEST_UNSAVE_MULTI_LIST);
                }
            }
        });
        llMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingManager.getInstance().tagEvent("POI_move_initiated", "move_channel", cameFrom);
                startActivityForResult(MyListsSelectionDialogActivity.getMoveToListIntent(ctx, place, cameFrom), REQUEST_MOVE_TO_LIST);
            }
        });

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request started from this sheet closes it whatever the result code, including a
        // cancelled picker; unknown codes fall through to the default handling.
        switch (requestCode) {
            case REQUEST_GOTO_MULTI_LIST:
            case REQUEST_COPY_TO_LIST:
            case REQUEST_UNSAVE_MULTI_LIST:
            case REQUEST_MOVE_TO_LIST:
            case REQUEST_GOTO_SINGLE_LIST:
                dismiss();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Assigned at construction, so it is ready when onCreateDialog attaches it. Dismissing on
     * STATE_HIDDEN removes the fragment when the user swipes the sheet away, instead of leaving a
     * hidden dialog behind.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                dismiss();
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Implemented by a host activity that wants to know when the sheet closes and for which place.
     */
    public interface PlaceActionsDismissedListener {
        void onPlaceActionsDismissed(Place place);
    }

}
