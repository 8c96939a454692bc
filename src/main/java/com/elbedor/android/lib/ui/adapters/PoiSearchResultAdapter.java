/*
 * Binds a list of Place search results to list rows and reports a tap on a row to an
 * OnSearchResultClickedListener. The adapter keeps its own copy of the places: setPlaces replaces
 * it and addPlaces appends to it with a range-insert notification. Each ViewHolder looks up its
 * views once, then bind fills them from one Place: name, category, score badge, price level,
 * location text, a category icon under a thumbnail that loads asynchronously, and a distance from
 * the device's recent location. A click looks up its place through getItem at click time, so it
 * follows the holder's current position rather than the position it was bound with.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView} adapter for {@link Place}s list.
 */
public class PoiSearchResultAdapter extends RecyclerView.Adapter<PoiSearchResultAdapter.ViewHolder> {

    /**
     * Null until the first setPlaces or addPlaces; while it is null, getItemCount reports 0 and
     * getItem returns null.
     */
    private List<Place> places;
    private final OnSearchResultClickedListener listener;

    public PoiSearchResultAdapter(OnSearchResultClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_poi, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem returns null for out-of-range positions, and such rows are left unbound.
        Place place = getItem(position);
        if (place != null) {
            holder.bind(place, position);
        }
    }

    @Override
    public int getItemCount() {
        return places != null ? places.size() : 0;
    }

    public Place getItem(int position) {
        // Returns null rather than throwing for a negative or too-large position, which covers
        // RecyclerView.NO_POSITION (-1) from a click on a row that is being removed.
        return (places != null && position >= 0 && places.size() > position) ? places.get(position): null;
    }

    public void setPlaces(Collection<Place> places) {
        // Copies the collection, so later addPlaces calls grow this adapter's list and never the
        // caller's collection; null clears the list.
        this.places = places != null ? new ArrayList<>(places) : null;
        notifyDataSetChanged();
    }

    public void addPlaces(Collection<Place> places) {
        if (places != null) {
            if (this.places == null) {
                setPlaces(places);
            } else {
                // The old count is the position of the first new row, e.g. 10 existing places plus
                // 5 new ones gives notifyItemRangeInserted(10, 5).
                int positionStart = this.getItemCount();
                this.places.addAll(places);
                notifyItemRangeInserted(positionStart, places.size());
            }
        }
    }

    public interface OnSearchResultClickedListener {
        void onPlaceClicked(Place place);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private ImageView ivImagePlaceholder;
        private ImageView ivImage;
        private TextView tvScore;
        private TextView tvTitle;
        private TextView tvCategory;
        private TextView tvPriceLevel;
        private TextView tvDistance;
        private TextView tvLocation;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Looks the place up from the holder's current adapter position at the
                        // moment of the click.
                        Place selectedPlace = getItem(getAdapterPosition());
                        if (selectedPlace != null ) {
                            listener.onPlaceClicked(selectedPlace);
                        }
                    }
                }
            });

            ivImagePlaceholder = (ImageView) itemView.findViewById(R.id.iv_save_list_image_placeholder);
            ivImage = (ImageView) itemView.findViewById(R.id.iv_save_list_image);
            tvScore = (TextView) itemView.findViewById(R.id.item_list_tv_score);
            tvTitle = (TextView) itemView.findViewById(R.id.item_list_save_tv_title);
            tvCategory = (TextView) itemView.findViewById(R.id.item_list_save_tv_category);
            tvPriceLevel = (TextView) itemView.findViewById(R.id.item_list_save_tv_price_level);
            tvDistance = (TextView) itemView.findViewById(R.id.item_list_save_tv_distance);
            tvLocation = (TextView) itemView.findViewById(R.id.item_list_save_tv_location);
        }

        /**
         * position is captured by the image callback below, so a thumbnail that arrives late can
         * refresh this row.
         */
        public void bind(Place item, final int position) {

            final Context context = itemView.getContext();
            double distance = item.getDistance();

            tvTitle.setText(item.getLocalizedName());
            // A negative distance leaves the text empty; the permission and location check further
            // down decides whether the distance view is shown and with what text.
            tvDistance.setText(distance >= 0 ? (UnitHelper.getFormattedDistance(context, distance)) : null);
            tvLocation.setText(item.getLocalizedLocationDescription());

            // The category icon sits under ivImage, and ivImage is cleared to transparent so that
            // a recycled row never shows the previous place's thumbnail while the new one loads.
            ivImagePlaceholder.setImageResource(item.getPrimaryCategory().getCategoryIconDrawableResourceId());
            ivImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            Long uniqueId = item.getUniqueId();
            if (uniqueId != null) {
                ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // A bitmap delivered immediately from the loader's cache is set directly;
                        // one that arrives later triggers a rebind of this position, which then
                        // receives it immediately. A null bitmap leaves the category icon visible.
                        if (response.getBitmap() != null) {
                            if (isImmediate) {
                                ivImage.setImageBitmap(response.getBitmap());
                            } else {
                                notifyItemChanged(position);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.d("PoiSearchResultAdapter.ViewHolder.bind.onErrorResponse()", error);
                    }
                });
            }

            Float score;
            // The booking reviews score on a blue badge is used only when the place has booking
            // data and the user property HIDE_BOOKING_COM is absent; otherwise the user-visible
            // score is shown on a gray badge.
            if (item.hasBooking()  && !UserPropertyManager.getInstance().has("HIDE_BOOKING_COM")) {
                score = item.getBookingReviewsScore();
                tvScore.setBackgroundColor(ContextCompat.getColor(context, R.color.color_poi_blue));
            } else {
                score = item.getUserVisibleScore();
                tvScore.setBackgroundColor(ContextCompat.getColor(context, R.color.color_darker_gray));
            }
            // Only a positive score is shown, formatted to one decimal place; a null or zero score
            // hides the badge.
            if (score != null && score > 0f) {
                tvScore.setText(StringHelper.formatToOneDecimalPlace(score));
                tvScore.setVisibility(View.VISIBLE);
            } else {
                tvScore.setVisibility(View.GONE);
            }

            tvTitle.setText(item.getLocalizedName());
            tvCategory.setText(item.getDisplayCategoryName());

            final Integer priceLevel = item.getPriceLevel();
            // Only a level above zero shows the price view. Levels 1 to 4 fill four currency slots
            // and gray out the unused ones with an HTML font tag, e.g. level 2 with "$" gives "$$"
            // followed by "$$" in #EAEAEA, all after an em dash. A level above 4 shows only the
            // dash.
            if (priceLevel != null && priceLevel > 0) {
                String priceLevelString = "";
                //show price level if known
                if (priceLevel > 0) {
                    final String currency = UnitHelper.getCurrencySymbol(UnitHelper.getCurrencyCode(Locale.getDefault()));
                    String currencyToUse = currency;
                    // A currency symbol longer than one character is replaced by the US dollar
                    // symbol, so each slot holds exactly one character.
                    if (currency.length() > 1) {
                        currencyToUse = UnitHelper.getUSDCurrencySymbol();
                    }
                    if (priceLevel == 1 ) {
                        priceLevelString= currencyToUse + "<font color=#EAEAEA>" + currencyToUse + currencyToUse + currencyToUse + "</font>";
                    } else if (priceLevel == 2 ) {
                        priceLevelString= currencyToUse + currencyToUse + "<font color=#EAEAEA>" + currencyToUse + currencyToUse + "</font>";
                    } else if (priceLevel == 3 ) {
                        priceLevelString= currencyToUse + currencyToUse + currencyToUse + "<font color=#EAEAEA>" + currencyToUse + "</font>";
                    } else if (priceLevel == 4) {
                        priceLevelString= currencyToUse + currencyToUse + currencyToUse + currencyToUse;
                    }
                }
                tvPriceLevel.setText(Html.fromHtml("\u2014 " + priceLevelString));
                tvPriceLevel.setVisibility(View.VISIBLE);
            } else {
                tvPriceLevel.setVisibility(View.GONE);
            }
            // The distance stays hidden unless location permission is granted, a LocationEngine
            // exists, it has a location no older than Const.POI_DISTANCE_MAX_LOCATION_AGE_MS, and
            // the formatted distance is non-empty; the text shown ends with " - ".
            tvDistance.setVisibility(View.GONE);
            if (RuntimePermissionHelper.isLocationPermissionEnabled(context)) {
                LocationEngine locationEngine = LocationEngine.getInstance(context);
                if (locationEngine != null){
                    long fifteenMin = Const.POI_DISTANCE_MAX_LOCATION_AGE_MS;
                    Location lastKnownLocation = locationEngine.getRecentLocation(fifteenMin);
                    if (lastKnownLocation != null) {
                        String distanceStr = UnitHelper.getFormattedDistance(context, item.getDistance(lastKnownLocation));
                        if (!distanceStr.equals("")) {
                            tvDistance.setVisibility(View.VISIBLE);
                            tvDistance.setText(distanceStr + " - ");
                        }
                    }
                }
            }
            String locDesc = item.getLocalizedLocationDescription();
            // An empty description is set as null, which clears the text.
            tvLocation.setText( StringHelper.isNotEmpty(locDesc) ? locDesc : null);
        }
    }
}
