/*
 * Shows hub tags as destination tiles in a RecyclerView; a null entry in the list becomes an
 * upsell tile instead. Destination tiles use a caller-supplied layout that must contain
 * discover_item, discover_title, discover_image and locked. A tile gets a locked overlay when an
 * enabled-id collection is given and lacks its tag id. Images load by image id, and clicks report
 * the raw adapter position, which indexes hubTags directly.
 */
package com.elbedor.android.lib.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubTag;

import java.util.Collection;
import java.util.List;

/**
 * RecyclerViews Adapter implementation for discover destinations.
 */
public class DiscoverDestinationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static int VIEW_TYPE_UPSELL = 0;
    private final static int VIEW_TYPE_DESTINATION = 1;

    /**
     * Layout inflated only for destination tiles; upsell tiles always use item_discover_upsell.
     */
    private int layoutId;

    private List<HubTag> hubTags;
    /**
     * Null means no tile is shown as locked.
     */
    private Collection<Long> enabledTagIDs;

    private final OnDiscoverDestinationClickListener onDiscoverDestinationClickListener;

    public DiscoverDestinationAdapter(final List<HubTag> hubTags, final Collection<Long> enabledTagIds,
            int layoutId,
            final OnDiscoverDestinationClickListener onDiscoverDestinationClickListener) {
        super();
        this.hubTags = hubTags;
        this.enabledTagIDs = enabledTagIds;
        this.layoutId = layoutId;
        this.onDiscoverDestinationClickListener = onDiscoverDestinationClickListener;
    }

    public HubTag getTag(final int position) {
        return hubTags.get(position);
    }

    @Override
    public int getItemViewType(final int position) {
        // Null entries in hubTags are the upsell slots.
        return getTag(position) == null ? VIEW_TYPE_UPSELL : VIEW_TYPE_DESTINATION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        switch (viewType) {
            case VIEW_TYPE_UPSELL:
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_upsell, parent, false);
                return new UpsellViewHolder(view);
            case VIEW_TYPE_DESTINATION:
                final View view2 = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                return new DestinationViewHolder(view2);
            default:
                // Not reached, since getItemViewType returns only the two types above.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final HubTag hubTag = hubTags.get(position);
        // The instanceof check keeps a null tag or an upsell holder from being bound as a
        // destination.
        if(hubTag != null && holder instanceof DestinationViewHolder) {
            final DestinationViewHolder destinationViewHolder = (DestinationViewHolder) holder;
            final Long imageId = hubTag.getImageId();
            destinationViewHolder.tvTitle.setText(hubTag.getName());
            // Cleared first so a recycled tile does not keep the previous tag's image while this
            // one loads.
            destinationViewHolder.ivImage.setImageBitmap(null);
            // With enabled ids {1,2}, tag 3 shows the overlay and tag 2 does not; with a null
            // collection nothing is locked.
            destinationViewHolder.flLocked.setVisibility(enabledTagIDs != null
                    && !enabledTagIDs.contains(hubTag.getId()) ? View.VISIBLE : View.GONE);
            if (imageId != null) {
                ElbedorImageLoader.getInstance().getImage(imageId, ElbedorImageLoader.Size.LARGE, true, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(final ImageLoader.ImageContainer imageContainer, final boolean isImmediate) {
                        if (imageContainer.getBitmap() != null) {
                            // A cached bitmap is set at once; a later network delivery instead
                            // rebinds the item, and on that rebind the image comes back as an
                            // immediate cache hit.
                            if (isImmediate) {
                                destinationViewHolder.ivImage.setImageBitmap(imageContainer.getBitmap());
                            } else {
                                notifyItemChanged(destinationViewHolder.getAdapterPosition());
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.d("DiscoverDestinationAdapter.onBindViewHolder.onErrorResponse", volleyError);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return hubTags.size();
    }

    public interface OnDiscoverDestinationClickListener {
        void onDestinationItemClick(int position);
    }

    class UpsellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public UpsellViewHolder(final View itemView) {
            super(itemView);

            final FrameLayout flDiscover = (FrameLayout) itemView.findViewById(R.id.discover_item);
            flDiscover.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.discover_item) {
                // No header row is present, so the adapter position is the index into hubTags.
                onDiscoverDestinationClickListener.onDestinationItemClick(getAdapterPosition());
            }
        }
    }

    class DestinationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvTitle;
        private ImageView ivImage;
        private FrameLayout flLocked;

        public DestinationViewHolder(final View itemView) {
            super(itemView);

            final FrameLayout flDiscoverItem = (FrameLayout) itemView.findViewById(R.id.discover_item);

            tvTitle = (TextView) itemView.findViewById(R.id.discover_title);
            ivImage = (ImageView) itemView.findViewById(R.id.discover_image);
            flLocked = (FrameLayout) itemView.findViewById(R.id.locked);

            flDiscoverItem.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (view.getId() == R.id.discover_item) {
                onDiscoverDestinationClickListener.onDestinationItemClick(getAdapterPosition());
            }
        }
    }
}
