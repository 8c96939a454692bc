/*
 * Renders a list of tours in a RecyclerView as cells showing title, review count, a five-star
 * rating row, a localized price, provider text and a remote thumbnail. The constructor captures
 * display metrics and the booking context once, and every cell reuses them. Binding fills each
 * cell from its Tour and starts an async thumbnail fetch. Tapping a cell opens that tour's details
 * with the stored booking channel, screen and place.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.tracking.ScreenSource;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.tour.entities.Tour;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public abstract class ToursAdapter extends RecyclerAdapterWithHeader<ToursAdapter.HeaderViewHolder,
        ToursAdapter.ItemViewHolder, Tour>
{
    /**
     * Filled once in the constructor from the default display and later passed to
     * getThumbnailImageUri, so all cells ask for thumbnails sized against the same screen metrics.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Passed through unchanged to openTourDetails on every cell tap.
     */
    private final ScreenSource bookingChannel, bookingScreen;
    private final Place place;

    protected ToursAdapter(Context context,
            List<? extends Tour> tours,
            ScreenSource bookingChannel, ScreenSource bookingScreen,
            Place place)
    {
        super(tours);

        // Measurement uses the constructor's Context, so it reflects the display at creation time
        // and is not refreshed if the display changes later.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        this.bookingChannel = bookingChannel;
        this.bookingScreen = bookingScreen;

        this.place = place;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    protected ItemViewHolder onCreateItemViewHOlder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_tour_cell, parent, false);
        return new ItemViewHolder(rootView);
    }

    @Override
    protected void onBindItemViewHolder(ItemViewHolder holder, int position) {
        // The item is null-checked before binding, so a null entry leaves the recycled holder
        // showing whatever it last displayed.
        Tour tour = getItem(position);
        if (tour != null) {
            holder.bind(tour, position);
        }
    }


    class ItemViewHolder extends RecyclerView.ViewHolder {

        private View vSeparator;
        private TextView tvTitle;
        private LinearLayout llScoreStars;
        private TextView tvNumberOfReviews;
        private ImageView ivThumbnail;
        private TextView tvPrice;
        private TextView tvProvider;

        private ItemViewHolder(View rootView) {
            super(rootView);

            vSeparator = rootView.findViewById(R.id.view_line);
            tvTitle = (TextView) rootView.findViewById(R.id.tv_tour_title);
            llScoreStars = (LinearLayout) rootView.findViewById(R.id.ll_tour_score_stars);
            tvNumberOfReviews = (TextView) rootView.findViewById(R.id.tv_tour_review_number);
            ivThumbnail = (ImageView) rootView.findViewById(R.id.iv_tour_thumbnail);
            tvPrice = (TextView) rootView.findViewById(R.id.tv_tour_price);
            tvProvider = (TextView) rootView.findViewById(R.id.tv_tour_provider);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time, so the
                    // click follows the item currently in this holder even after inserts or moves.
                    Tour tour = getItem(getAdapterPosition());
                    if (tour != null) {
                        tour.openTourDetails(v.getContext(), bookingChannel, bookingScreen, place);
                    }
                }
            });
        }

        private void bind(Tour tour, int position) {
            Context context = itemView.getContext();
            // Returns before touching any view when no Context is available, leaving the previous
            // content in place.
            if (context == null) {
                return;
            }
            
            Resources resources = context.getResources();

            // Only the first item hides its top separator, so a line appears between cells but not
            // above the first one.
            vSeparator.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            tvTitle.setText(tour.getTitle());

            Integer reviewCount = tour.getReviewCount();
            if (reviewCount != null) {
                tvNumberOfReviews.setText(resources.getString(R.string.string_in_parenthesis, reviewCount.toString()));
            }
            else {
                // Cleared explicitly so a recycled holder does not keep the previous tour's count.
                tvNumberOfReviews.setText(null);
            }

            // Old stars are removed first because holders are recycled; without this each rebind
            // would append five more stars.
            llScoreStars.removeAllViews();
            Float rating = tour.getRating();
            if (rating != null) {
                int roundedRating = rating.intValue();
                // The rating is truncated, and any remainder above 0.3 adds one half star. For
                // example, 3.4 gives three full stars, one half and one empty, while 3.2 gives
                // three full and two empty.
                boolean hasHalf = (rating - roundedRating) > 0.3f;
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                        ContextCompat.getColor(context, R.color.color_poi_red),
                        PorterDuff.Mode.MULTIPLY);
                // Exactly five stars are always drawn, so ratings above five show as five full
                // stars.
                for (int i = 0; i < 5; i++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setColorFilter(colorFilter);
                    imageView.setPadding(0, 0, DeviceHelper.dpToPx(2), 0);
                    if (i < roundedRating) {
                        imageView.setImageResource(R.drawable.ic_rating_full);
                    }
                    else if (hasHalf) {
                        imageView.setImageResource(R.drawable.ic_rating_half);
                        // Reset so that at most one half star is drawn; every later slot falls
                        // through to empty.
                        hasHalf = false;
                    }
                    else {
                        imageView.setImageResource(R.drawable.ic_rating_empty);
                    }
                    llScoreStars.addView(imageView);
                }
            }

            Float priceAmount = tour.getPriceAmount();
            Currency priceCurrency = tour.getPriceCurrency();
            if (priceAmount != null && priceCurrency != null) {
                // The number uses the device locale's layout, but the symbol comes from the tour's
                // own currency. For example, 25.5 in EUR under a US locale formats as €25.50.
                NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
                nf.setCurrency(priceCurrency);
                tvPrice.setText(nf.format(priceAmount));
            }
            else {
                tvPrice.setText(null);
            }

            // The provider string resource is parsed as HTML, so markup inside it is shown as
            // styled text.
            tvProvider.setText(Html.fromHtml(resources.getString(R.string.tours_provider, tour.getProviderName())));

            Uri thumbnailUri = tour.getThumbnailImageUri(displayMetrics);
            // Cleared before loading so a recycled cell never shows the previous tour's image
            // while the new one loads.
            ivThumbnail.setImageBitmap(null);
            if (thumbnailUri != null) {
                ElbedorImageLoader.getInstance().get(thumbnailUri.toString(), new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.d("MyListsAdapter.onBindViewHolder.onErrorResponse", error);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley calls onResponse immediately with isImmediate true, and possibly
                        // a null bitmap, before a network load. A bitmap delivered immediately
                        // came from the cache and is set directly. A later delivery instead asks
                        // the adapter to rebind this position, and that rebind finds the bitmap in
                        // the cache.
                        if (response.getBitmap() != null) {
                            if (isImmediate) {
                                ivThumbnail.setImageBitmap(response.getBitmap());
                            }
                            else {
                                notifyItemChanged(getAdapterPosition());
                            }
                        }
                    }
                });
            }
        }
    }
}
