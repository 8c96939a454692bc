package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.List;

/**
 * The rows of the "accommodations nearby" list: per hotel its name, stars, booking score, the price "from", the
 * distance, the location and the cover image (over its category icon).
 */
public class AccommodationsListAdapter extends ArrayAdapter<Place> {

    /** accept a location fix up to 15 minutes old */
    private static final long MAX_LOCATION_AGE = 900000L;

    private final Location referenceLocation;

    /**
     * @param referenceLocation where distances are measured from; null for the device's recent location
     */
    public AccommodationsListAdapter(Context context, List<Place> places, Location referenceLocation) {
        super(context, 0, places);
        this.referenceLocation = referenceLocation;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_poi, parent, false);
            holder = new ViewHolder();
            holder.ivImagePlaceholder = convertView.findViewById(R.id.iv_save_list_image_placeholder);
            holder.ivImage = convertView.findViewById(R.id.iv_save_list_image);
            holder.tvScore = convertView.findViewById(R.id.item_list_tv_score);
            holder.tvTitle = convertView.findViewById(R.id.item_list_save_tv_title);
            holder.tvCategory = convertView.findViewById(R.id.item_list_save_tv_category);
            holder.tvPrice = convertView.findViewById(R.id.item_list_save_tv_price_level);
            holder.tvDistance = convertView.findViewById(R.id.item_list_save_tv_distance);
            holder.tvLocation = convertView.findViewById(R.id.item_list_save_tv_location);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Place place = getItem(position);

        holder.tvTitle.setText(place.getLocalizedName());

        Float stars = place.getBookingRating();
        if (stars != null && stars > 0) {
            holder.tvCategory.setText(String.format("%d-" + context.getString(R.string.poi_booking_stars), stars.intValue()));
        } else {
            holder.tvCategory.setText(place.getDisplayCategoryName());
        }

        Float score = place.getBookingReviewsScore();
        if (score != null && score > 0) {
            holder.tvScore.setText(StringHelper.formatToOneDecimalPlace(score));
            holder.tvScore.setBackgroundColor(context.getResources().getColor(R.color.color_poi_blue));
            holder.tvScore.setVisibility(View.VISIBLE);
        } else {
            holder.tvScore.setVisibility(View.GONE);
        }

        Float price = place.getBookingPriceMin();
        if (price != null && price > 0) {
            String priceText = String.format(context.getString(R.string.booking_price_from), place.getBookingCurrency(), price.intValue());
            holder.tvPrice.setText(Html.fromHtml(priceText));
            holder.tvPrice.setVisibility(View.VISIBLE);
        } else {
            holder.tvPrice.setVisibility(View.GONE);
        }

        Location location = referenceLocation;
        if (location == null && RuntimePermissionHelper.isLocationPermissionEnabled(context)) {
            LocationEngine locationEngine = LocationEngine.getInstance(context);
            if (locationEngine != null) {
                location = locationEngine.getRecentLocation(MAX_LOCATION_AGE);
            }
        }
        String distanceText = location != null ? UnitHelper.getFormattedDistance(context, place.getDistance(location)) : "";
        if (StringHelper.isNotEmpty(distanceText)) {
            holder.tvDistance.setText(distanceText + " - ");
            holder.tvDistance.setVisibility(View.VISIBLE);
        } else {
            holder.tvDistance.setVisibility(View.GONE);
        }

        String locationDescription = place.getLocalizedLocationDescription();
        holder.tvLocation.setText(StringHelper.isEmpty(locationDescription) ? place.getLocationDescriptionGlobal() : locationDescription);

        holder.ivImagePlaceholder.setImageResource(place.getPrimaryCategory().getCategoryIconDrawableResourceId());
        Long id = place.getUniqueId();
        Bitmap cover = id != null ? loadCover(id) : null;
        if (cover != null) {
            holder.ivImage.setImageBitmap(cover);
        } else {
            holder.ivImage.setImageDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        return convertView;
    }

    private Bitmap loadCover(long uniqueId) {
        ImageLoader.ImageContainer container = ElbedorImageLoader.getInstance().getCoverImage(uniqueId,
                ElbedorImageLoader.Size.SMALL, true, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (!isImmediate && response.getBitmap() != null) {
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.v("AccommodationsListAdapter.loadCover", "Image error");
                    }
                });
        return container != null ? container.getBitmap() : null;
    }

    private static class ViewHolder {
        ImageView ivImagePlaceholder;
        ImageView ivImage;
        TextView tvScore;
        TextView tvTitle;
        TextView tvCategory;
        TextView tvPrice;
        TextView tvDistance;
        TextView tvLocation;
    }
}
