/*
 * Shows recommended places as RecyclerView cards with name, category, distance from a recent
 * device location, a save button and a cover image that loads asynchronously. The host supplies
 * Context, fragment manager, message, screen source and activity launching through
 * RecommendationAdapterListener. The save button's own listener forwards its requests to that
 * host. Tapping a card opens the place screen and tags a tracking event carrying the
 * recommendation hop count plus one. Binding is skipped while the listener's Context is null.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.views.SaveFloatingActionButton;

import java.util.List;

public class PoiRecommendationAdapter extends RecyclerView.Adapter<PoiRecommendationAdapter.ViewHolder> {
    /**
     * The list is held by reference. Binding, the save listener and card clicks all read it by
     * adapter position.
     */
    private List<Place> mPlaces;
    private RecommendationAdapterListener listener;

    /** Construct new adapter.
     * @param listener Listener
     * @param places Places
     */
    public PoiRecommendationAdapter(final RecommendationAdapterListener listener,
                                    final List<Place> places) {
        mPlaces = places;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View view = inflater.inflate(R.layout.item_poi_recommendation, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int listPosition) {
        // Without a Context no distance can be computed, so the row is left unbound and a recycled
        // holder keeps its earlier content.
        if (listener.getContext() == null) {
            return;
        }

        final Place place = mPlaces.get(listPosition);

        holder.tvName.setText(place.getLocalizedName());

        // The distance is null when there is no Context or no recent location, and setText(null)
        // then shows an empty field.
        final String formattedDistance = getFormattedDistance(place);
        holder.tvDistance.setText(formattedDistance);

        // Only persistable places show the save button; the button is refreshed with the place
        // bound here. For other places it is GONE, so it takes no space.
        if (place.isPersistable()) {
            holder.fabSave.setVisibility(View.VISIBLE);
            holder.fabSave.refresh(place);
        } else {
            holder.fabSave.setVisibility(View.GONE);
        }

        holder.tvCategory.setText(place.getDisplayCategoryName());
        // The category icon sits under the cover image. The cover is reset to transparent so the
        // icon shows until the image loads, and so no image from a recycled holder remains.
        holder.ivCoverPlaceholder.setImageResource(place.getPrimaryCategory()
                .getCategoryIconDrawableResourceId());
        holder.ivCover.setImageDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final Long id = place.getUniqueId();
        // Places without a unique id never request a cover and keep only the category icon.
        if (id != null) {
            ElbedorImageLoader.getInstance().getCoverImage(id, ElbedorImageLoader.Size.SMALL, true,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(final ImageLoader.ImageContainer response,
                                               final boolean isImmediate) {
                            // An immediate response is set on this holder during the bind. A later
                            // one requests a rebind of the position rather than writing into a
                            // holder that may have been recycled for another place by then.
                            if (isImmediate) {
                                holder.ivCover.setImageBitmap(response.getBitmap());
                            } else {
                                notifyItemChanged(listPosition);
                            }
                        }

                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            Logger.v("PoiRecommendationAdapter#loadImage", "Image error");
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        return mPlaces.size();
    }

    /**
     * Returns null in three cases: no Context, no LocationEngine, or no location recent enough.
     * Otherwise it measures the place's distance in metres from that location and formats it for
     * the Context through UnitHelper.
     */
    private String getFormattedDistance(final Place place) {
        String formattedDistance = null;

        final Context context = listener.getContext();
        if (context == null) {
            return null;
        }

        final LocationEngine locationEngine = LocationEngine.getInstance(context);
        if (locationEngine != null) {
            // only use a location from the last 15 minutes
            final Location myLocation = locationEngine
                    .getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);

            if (myLocation != null) {
                final double distanceInMeters = place.getDistance(myLocation);
                formattedDistance = UnitHelper.getFormattedDistance(context, distanceInMeters);
            }
        }

        return formattedDistance;
    }

    public interface RecommendationAdapterListener {
        /** Launch a place screen.
         * @param place Place
         * @param screenSource Screen source
         */
        void launchPlaceScreen(Place place, PoiActivity.ScreenSource screenSource);

        /** Start activity for result.
         * @param intent Intent
         */
        void startActivityForResult(Intent intent);

        /** Get fragment manager.
         * @return Fragment manager
         */
        FragmentManager getFragmentManager();

        /** Get message.
         * @return Message
         */
        HubMessage getMessage();

        /** Get the current context.
         * @return Context
         */
        Context getContext();

        /** Get screen source.
         * @return Screen source
         */
        PoiActivity.ScreenSource getScreenSource();

        /** Get the number of recommendation hops so far.
         * @return #hops
         */
        Integer getNumPoiRecommendationHops();
    }

    /**
     * Caches the card's views. It also wires the card click and a save listener that looks up its
     * place and host data at the moment the button asks for them.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FrameLayout cvItem;
        private ImageView ivCover;
        private ImageView ivCoverPlaceholder;
        private TextView tvName;
        private TextView tvCategory;
        private TextView tvDistance;
        private SaveFloatingActionButton fabSave;

        private ViewHolder(final View itemView) {
            super(itemView);
            cvItem = itemView.findViewById(R.id.cv_item);
            ivCover = itemView.findViewById(R.id.iv_cover);
            ivCoverPlaceholder = itemView.findViewById(R.id.iv_cover_placeholder);
            tvCategory = itemView.findViewById(R.id.tv_category);
            tvName = itemView.findViewById(R.id.tv_name);
            fabSave = itemView.findViewById(R.id.fab_poi_recommendation_item_save);
            tvDistance = itemView.findViewById(R.id.tv_distance);

            cvItem.setOnClickListener(this);

            fabSave.setSaveListener(new SaveFloatingActionButton.SaveListener() {
                @Override
                public Place getPlace() {
                    final int position = getAdapterPosition();
                    // The place is resolved from the current adapter position, with a size check.
                    // For example, position 5 in a list of 5 places yields null.
                    return mPlaces != null && position < mPlaces.size()
                            ? mPlaces.get(position)
                            : null;
                }

                @Override
                public PoiActivity.ScreenSource getTrackingPoiScreenSource() {
                    return listener.getScreenSource();
                }

                @Override
                public HubMessage getHubMessage() {
                    return listener.getMessage();
                }

                @Override
                public FragmentManager getFragmentManager() {
                    return listener.getFragmentManager();
                }

                @Override
                public void startActivityForResult(final Intent intent) {
                    listener.startActivityForResult(intent);
                }

                @Override
                public String getTrackingCameFrom() {
                    // The came-from and save-channel values are fixed strings that identify this
                    // recommendation list in the save button's tracking.
                    return "poi_screen_recommendation";
                }

                @Override
                public String getTrackingSaveChannel() {
                    return "poi_screen_recommendations";
                }
            });
        }

        @Override
        public void onClick(final View v) {
            final int position = getAdapterPosition();
            if (v.getId() == R.id.cv_item) {
                if (listener.getContext() == null) {
                    return;
                }

                // A null hop count from the host is treated as 0, so the first hop is reported as
                // 1, and a host reporting 2 is tagged as 3.
                final Integer afterHops = listener.getNumPoiRecommendationHops();

                final Integer newAfterHops = (afterHops == null ? 0 : afterHops) + 1;

                // The place screen is launched first, and only then is the open event tagged with
                // the incremented hop count.
                listener.launchPlaceScreen(mPlaces.get(position),
                        PoiActivity.ScreenSource.POI_SCREEN_RECOMMENDATION);

                TrackingManager.getInstance().tagEvent("poi_recommendation_open",
                        "num_hops", newAfterHops);
            }
        }
    }
}
