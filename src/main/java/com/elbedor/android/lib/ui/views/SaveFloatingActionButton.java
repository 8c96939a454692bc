/*
 * A floating action button whose click behaviour and selected state both depend on whether the
 * SaveListener's place is saved, as read through the content resolver. Every constructor installs
 * the click handler through init, but clicks do nothing until setSaveListener supplies the place,
 * fragment manager and tracking values. For a saved place, a click opens
 * PlaceActionsSelectFragment and re-reads the state when that dialog is dismissed. For an unsaved
 * place, it builds an AddToListActivity intent and hands it to the listener to launch. refresh
 * sets the selected look from the current saved state.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.AddToListActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.fragments.PlaceActionsSelectFragment;

public class SaveFloatingActionButton extends FloatingActionButton {

    private SaveListener saveListener;

    public SaveFloatingActionButton(final Context context) {
        super(context);
        init();
    }

    public SaveFloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SaveFloatingActionButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveListener != null) {
                    Context context = getContext();
                    final Place place = saveListener.getPlace();

                    // Both a context and a place are required; if either is missing, the click is
                    // ignored.
                    if (context != null && place != null) {

                        boolean isSaved = place.isSaved(context.getContentResolver());

                        if (isSaved) {
                            final FragmentManager fm = saveListener.getFragmentManager();
                            if (fm != null) {
                                PlaceActionsSelectFragment placeActionsSelectFragment = PlaceActionsSelectFragment.newInstance(place, saveListener.getTrackingCameFrom());
                                placeActionsSelectFragment.show(fm, placeActionsSelectFragment.getTag());
                                // Forces the show transaction to run now, so getDialog returns the
                                // created dialog before the dismiss listener is attached to it.
                                fm.executePendingTransactions();
                                placeActionsSelectFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Re-reads the saved state after the user acts in the
                                        // dialog, so the button's selected look follows any change
                                        // made there.
                                        refresh();
                                    }
                                });
                            }

                        } else {
                            Intent i = AddToListActivity.getDefaultIntent(context,
                                    place,
                                    saveListener.getHubMessage(),
                                    saveListener.getTrackingSaveChannel(),
                                    saveListener.getTrackingPoiScreenSource());
                            // Launching is delegated to the listener, whose owner is the one that
                            // receives the activity result.
                            saveListener.startActivityForResult(i);
                        }
                    }
                }
            }
        });
    }

    public void refresh() {
        refresh(saveListener != null ? saveListener.getPlace() : null);
    }

    public void refresh(final Place place) {
        // Selected means saved. A missing context or place counts as not saved, so calling
        // refresh() with no listener deselects the button.
        boolean isSaved = (getContext() != null && place != null && place.isSaved(getContext().getContentResolver()));
        setSelected(isSaved);
    }

    public void setSaveListener(SaveListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * Supplies the place and host objects the button needs. If getFragmentManager returns null,
     * clicking a saved place does nothing.
     */
    public interface SaveListener {
        Place getPlace();
        FragmentManager getFragmentManager();
        void startActivityForResult(Intent i);
        HubMessage getHubMessage();

        PoiActivity.ScreenSource getTrackingPoiScreenSource();

        String getTrackingCameFrom();

        String getTrackingSaveChannel();


    }
}
