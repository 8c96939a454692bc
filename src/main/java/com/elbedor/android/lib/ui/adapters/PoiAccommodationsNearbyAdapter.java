/*
 * Binds nearby accommodation places into RecyclerView cards showing name, lowest price, location
 * text, star rating and a cover image that loads asynchronously. The host supplies its Context,
 * screen source and place launching through AccommodationAdapterListener, and binding stops
 * whenever that Context is null. Tapping the card opens the place screen. The check-availability
 * button tags a tracking event and opens the place's hotel page in an external app. The places
 * list is read by adapter position on every bind and click, so it must not change without the
 * matching notify call.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.PoiActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiAccommodationsNearbyAdapter extends RecyclerView.Adapter<PoiAccommodationsNearbyAdapter.ViewHolder> {
    /**
     * The list is held by reference, not copied. getItemCount, binding and both click paths all
     * index into it.
     */
    private List<Place> places;
    private AccommodationAdapterListener listener;

    public PoiAccommodationsNearbyAdapter(AccommodationAdapterListener listener, List<Place> places) {
        this.listener = listener;
        this.places = places;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_poi_accommodation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int listPosition) {
        // The listener's Context is needed for string resources. When it is null the row is not
        // bound at all, so a recycled holder keeps the content of its previous place.
        final Context context = listener.getContext();
        if (context == null) {
            return;
        }

        Place place = places.get(listPosition);

        holder.tvName.setText(place.getLocalizedName());

        Float price = place.getBookingPriceMin();
        // A missing or non-positive price hides the field with INVISIBLE rather than GONE, so the
        // row keeps its layout space.
        if (price != null && price > 0) {
            // The format string receives the currency first and then the whole-number price. A
            // minimum of 89.9 is truncated by intValue to 89.
            String priceText = String.format(context.getString(R.string.booking_price_from), place.getBookingCurrency(), price.intValue());
            // The formatted text is parsed as HTML, so markup inside the localized resource is
            // rendered instead of shown literally.
            holder.tvPrice.setText(Html.fromHtml(priceText));
            holder.tvPrice.setVisibility(View.VISIBLE);
        } else {
            holder.tvPrice.setVisibility(View.INVISIBLE);
        }

        String locationDescription = place.getLocalizedLocationDescription();
        // Falls back to the global description when the localized one is empty.
        locationDescription = StringHelper.isEmpty(locationDescription) ? place.getLocationDescriptionGlobal() : locationDescription;
        holder.tvLocation.setText(locationDescription);

        Float stars = place.getBookingRating();
        if (stars != null && stars > 0) {
            // The rating is truncated to an int and prefixed to the localized word. For example, a
            // rating of 4.5 gives "4-" followed by that word.
            holder.tvStars.setText(String.format("%d-" + context.getString(R.string.poi_booking_stars), stars.intValue()));
        } else {
            // The text is cleared explicitly so a recycled holder does not keep the stars of the
            // place it showed before.
            holder.tvStars.setText("");
        }

        // The category icon sits under the cover image. The cover is reset to transparent so the
        // icon shows until a bitmap arrives, and so no image from a recycled holder lingers.
        holder.ivCoverPlaceholder.setImageResource(place.getPrimaryCategory().getCategoryIconDrawableResourceId());
        holder.ivCover.setImageDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Long id = place.getUniqueId();
        // Places without a unique id never request a cover and keep only the category icon.
        if (id != null) {
            ElbedorImageLoader.getInstance().getCoverImage(id, ElbedorImageLoader.Size.SMALL, true,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // An immediate response arrives during this bind and is set on the
                            // holder directly. A later response does not touch the holder, which
                            // may show another place by then; it asks the adapter to rebind this
                            // position instead.
                            if (isImmediate) {
                                holder.ivCover.setImageBitmap(response.getBitmap());
                            } else {
                                notifyItemChanged(listPosition);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.v("PoiAccommodationsNearbyAdapter.loadImage", "Image error");
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    /**
     * This is the host side of the adapter. It supplies the Context used for resources, tracking
     * and starting the browser, the screen source used in tracking, and navigation to a place.
     */
    public interface AccommodationAdapterListener {
        PoiActivity.ScreenSource getScreenSource();

        void launchPlaceScreen(Place place, PoiActivity.ScreenSource screenSource);

        Context getContext();
    }

    /**
     * Caches the row's views and receives clicks from both the card frame and the availability
     * button, telling them apart by view id.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private FrameLayout cvItem;
        private ImageView ivCover, ivCoverPlaceholder;
        private TextView tvName, tvStars, tvLocation, tvScore, tvReviewCount, tvPrice;
        private Button btnCheckAvailability;

        private ViewHolder(View itemView) {
            super(itemView);
            cvItem = itemView.findViewById(R.id.cv_item);
            ivCover = itemView.findViewById(R.id.iv_cover);
            ivCoverPlaceholder = itemView.findViewById(R.id.iv_cover_placeholder);
            tvName = itemView.findViewById(R.id.tv_hotel_name);
            tvStars = itemView.findViewById(R.id.tv_hotel_stars);
            tvLocation = itemView.findViewById(R.id.tv_hotel_location);
            tvScore = itemView.findViewById(R.id.tv_hotel_score);
            tvReviewCount = itemView.findViewById(R.id.tv_hotel_review_count);
            tvPrice = itemView.findViewById(R.id.tv_hotel_price);
            btnCheckAvailability = itemView.findViewById(R.id.btn_check_availability);

            cvItem.setOnClickListener(this);
            btnCheckAvailability.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than captured at bind, so it follows items
            // that moved after binding.
            int position = getAdapterPosition();
            if (v.getId() == R.id.cv_item) {
                Place place = places.get(position);
                // A card click always reports NEARBY_ACCOMMODATION as the source, whatever screen
                // source the listener returns.
                listener.launchPlaceScreen(place, PoiActivity.ScreenSource.NEARBY_ACCOMMODATION);
            } else if (v.getId() == R.id.btn_check_availability) {
                Context context = listener.getContext();
                if (context == null) {
                    return;
                }

                Place place = places.get(position);

                // Only places that report booking data get the tracking event and the link. Others
                // are logged and nothing opens.
                if (place.hasBooking()) {
                    Map props = new HashMap<>();
                    // Booking web attributes, tied to the listener's screen source and this banner
                    // name, are merged with the generic place attributes. Because of the putAll
                    // order, a generic key overwrites a booking key of the same name.
                    props.putAll(TrackingHelper.getBookingWebAttrs(place, listener.getScreenSource(), "banner_accommodation_nearby"));
                    props.putAll(TrackingHelper.getGenericPlaceAttrs(context, place));
                    TrackingManager.getInstance().tagEvent("Hotel_booking_web", props);

                    StringBuilder urlBuilder = new StringBuilder();
                    // Tablets get the desktop host and phones the mobile host. The place's booking
                    // path follows "hotel/", and a fixed query string is appended after '?'.
                    urlBuilder.append(DeviceHelper.isTablet(context) ? "https://www.booking.com/" : "https://m.booking.com/")
                            .append("hotel/")
                            .append(place.getBookingUrl())
                            .append('?')
                            .append("aid=YOUR_BOOKING_AFFILIATE_ID&label=Android_Phone");

                    String url = urlBuilder.toString();
                    Logger.d("PoiAccommodationsNearbyAdapter.book.onClick", "opening url:" + url);

                    // ACTION_VIEW hands the URL to whichever installed app handles web links.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);
                } else {
                    Logger.e("PoiAccommodationsNearbyAdapter.book.onClick", "url was null:" + place);
                }
            }
        }
    }
}
