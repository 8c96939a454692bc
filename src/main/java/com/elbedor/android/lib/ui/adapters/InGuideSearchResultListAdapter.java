/*
 * Shows Place search results in an ArrayAdapter whose data is kept in its own items list rather
 * than ArrayAdapter's internal storage, so getCount, getItem and getItemId all read items.
 * setItems replaces that list, addItems appends to it and clear empties it, and each of them
 * notifies observers so the ListView rebinds. getView recycles rows through a ViewHolder tag and
 * fills in the title, category, score badge, price level, distance and location text. It also asks
 * the shared image loader for a thumbnail for each row, and when a thumbnail arrives later the
 * listener calls notifyDataSetChanged so getView runs and requests the image again.
 */
package com.elbedor.android.lib.ui.adapters;

import android.annotation.SuppressLint;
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

import java.util.List;
import java.util.Locale;

public class InGuideSearchResultListAdapter extends ArrayAdapter<Place> {

	private Context mContext;
	/**
	 * Backs every count and lookup. It is null until setItems or addItems is called, and while it
	 * is null getCount reports 0.
	 */
	private List<Place> items;

	/**
	 * Passes 0 for both resource ids because getView inflates its own row layout and never uses
	 * ArrayAdapter's default inflation.
	 */
	public InGuideSearchResultListAdapter(Context ctx) {
		super(ctx, 0, 0);
		this.mContext = ctx;
	}

	@Override
	public int getCount() {
		if (items != null)
			return items.size();

		return 0;
	}

	@Override
	public Place getItem(int position) {
		return items.get(position);
	}

	/**
	 * Uses the place's unique id as the row id. A null id becomes 0, so several places without an
	 * id share row id 0.
	 */
	public long getItemId(int position) {
		Long id = items.get(position).getUniqueId();
		if (id != null) {
			return id;
		}
		return 0;
	}

	/**
	 * Empties ArrayAdapter's own storage and then clears items in place. Because items is the same
	 * object that was passed to setItems, the caller's list is emptied too. When items is null,
	 * only the super call runs.
	 */
	public void clear() {
		super.clear();

		if (items != null) {
			items.clear();
			notifyDataSetInvalidated();
		}
	}

	/**
	 * Stores the reference, not a copy. Invalidation makes the view treat the previous data as
	 * gone.
	 */
	public void setItems(List<Place> items) {
		this.items = items;
		notifyDataSetInvalidated();
	}

	public List<Place> getItems() {
		return items;
	}

	/**
	 * With no list yet, scoutResults itself becomes the backing list, so later appends change the
	 * caller's list. Otherwise the elements are appended in place and observers are told the data
	 * changed rather than invalidated.
	 */
	public void addItems(List<Place> scoutResults) {

		if (this.items == null)
			setItems(scoutResults);
		else {
			this.items.addAll(scoutResults);
			notifyDataSetChanged();
		}
	}

	@SuppressLint("SetTextI18n")
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		// Inflates only when there is no view to recycle. The holder caches the child views so a
		// recycled row skips the findViewById lookups.
		if (convertView == null)	{
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_poi, null);
			ViewHolder holder = new ViewHolder();
			holder.ivImagePlaceholder = (ImageView) convertView
					.findViewById(R.id.iv_save_list_image_placeholder);
			holder.ivImage = (ImageView) convertView
					.findViewById(R.id.iv_save_list_image);
			holder.tvScore = convertView.findViewById(R.id.item_list_tv_score);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.item_list_save_tv_title);
			holder.tvCategory = (TextView) convertView
					.findViewById(R.id.item_list_save_tv_category);
			holder.tvPriceLevel = (TextView) convertView
					.findViewById(R.id.item_list_save_tv_price_level);
			holder.tvDistance = (TextView) convertView
					.findViewById(R.id.item_list_save_tv_distance);
			holder.tvLocation = (TextView) convertView
					.findViewById(R.id.item_list_save_tv_location);
			convertView.setTag(holder);
		}
		// A recycled view carries the holder that was set when it was first inflated.
		ViewHolder holder = (ViewHolder) convertView.getTag();

		Place item = items.get(position);
        holder.tvTitle.setText(item.getLocalizedName());

        // Only a non-negative stored distance is shown here. The location-based block further down
        // may overwrite it with a distance computed from the current fix.
        double distance = item.getDistance();
        if( distance >= 0.0d ) {
        	holder.tvDistance.setText(UnitHelper.getFormattedDistance(context, distance));
        }

		holder.tvLocation.setText(item.getLocalizedLocationDescription());

		holder.ivImagePlaceholder.setImageResource(item.getPrimaryCategory()
				.getCategoryIconDrawableResourceId());
		// The unique id is also the key for the cover image. Without an id, the image view gets a
		// fully transparent drawable so a recycled row does not keep another place's picture.
		Long imgUrl = item.getUniqueId();
		if (imgUrl != null) {
			// loadImage returns null while the bitmap is still pending. The row is redrawn once
			// the bitmap arrives.
			holder.ivImage.setImageBitmap(loadImage(imgUrl));
		} else {
			holder.ivImage.setImageDrawable(new ColorDrawable(0));
		}

		Float score;

		// Places without a booking, or any place when the user property HIDE_BOOKING_COM is set,
		// show the user-visible score on the gray badge. All other places show the booking reviews
		// score on the blue badge.
		if( !item.hasBooking() || UserPropertyManager.getInstance().has("HIDE_BOOKING_COM") ) {
			score =item.getUserVisibleScore();
			holder.tvScore.setBackgroundColor(mContext.getResources().getColor(R.color.color_darker_gray));
		} else {
			score =item.getBookingReviewsScore();
			holder.tvScore.setBackgroundColor(mContext.getResources().getColor(R.color.color_poi_blue));
		}

		// A null or zero score hides the badge entirely. For example, 0.0 is hidden, while 4.25 is
		// shown through formatToOneDecimalPlace.
		if( score != null && score > 0.0f ) {
			holder.tvScore.setText(StringHelper.formatToOneDecimalPlace(score));
			holder.tvScore.setVisibility(View.VISIBLE);
		} else {
			holder.tvScore.setVisibility(View.GONE);
		}

		holder.tvTitle.setText(item.getLocalizedName());
		String categoryName = item.getDisplayCategoryName();
		holder.tvCategory.setText(categoryName);

		Integer priceLevel = item.getPriceLevel();

		// Levels 1 to 4 become four currency symbols: the first priceLevel symbols are plain and
		// the rest are wrapped in a font tag. With the symbol $ and level 2, the HTML is $$<font
		// color=#EAEAEA>$$</font>. Levels above 4 leave only the dash.
		if (priceLevel != null && priceLevel > 0) {

			String dollars = "";

			if (priceLevel > 0) {
				String currency = UnitHelper.getCurrencyCode(Locale.getDefault());
				dollars = UnitHelper.getCurrencySymbol(currency);

				// A symbol longer than one character is replaced by the USD symbol, so each level
				// is drawn with a single repeated character.
				if (dollars.length() > 1) {
					dollars = UnitHelper.getUSDCurrencySymbol();
				}
			}

			if (priceLevel == 1) {
				dollars = dollars + "<font color=#EAEAEA>" + dollars + dollars
						+ dollars + "</font>";
			} else if (priceLevel == 2) {
				dollars = dollars + dollars + "<font color=#EAEAEA>" + dollars
						+ dollars + "</font>";
			} else if (priceLevel == 3) {
				dollars = dollars + dollars + dollars + "<font color=#EAEAEA>"
						+ dollars + "</font>";
			} else if (priceLevel == 4) {
				dollars = dollars + dollars + dollars + dollars;
			} else {
				dollars = "";
			}

			// Html.fromHtml applies the font tags. The text is prefixed with an em dash and a
			// space.
			holder.tvPriceLevel.setText(Html.fromHtml("\u2014 " + dollars));
			holder.tvPriceLevel.setVisibility(View.VISIBLE);
		} else {
			holder.tvPriceLevel.setVisibility(View.GONE);
		}

        // With location permission and a recent enough fix, the distance is recomputed from the
        // current location. It replaces the stored distance shown above and gets a trailing
        // separator.
        if( RuntimePermissionHelper.isLocationPermissionEnabled(context) ) {
			LocationEngine locationEngine = LocationEngine.getInstance(context);

			if (locationEngine != null) {
				// accept a location fix up to 15 minutes old
				Location location = locationEngine
						.getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);

				if (location != null) {
					String distanceText = UnitHelper.getFormattedDistance(
							context, item.getDistance(location));
					// An empty formatted distance leaves the view's visibility and text as they
					// were.
					if ( !distanceText.equals("") ) {
						holder.tvDistance.setVisibility(View.VISIBLE);
						holder.tvDistance.setText(distanceText + " - ");
					}
				}
			}
		}

		// The location text set earlier is overwritten here only when this value is non-empty.
		String localizedDescription = item.getLocalizedLocationDescription();

		if ( StringHelper.isNotEmpty(localizedDescription) ) {
			holder.tvLocation.setText(localizedDescription);
		}

		return convertView;
	}

	/**
	 * Requests the thumbnail cover image for uniqueId and returns whatever bitmap the container
	 * holds right now, which may be null. A later, non-immediate successful response calls
	 * notifyDataSetChanged so getView runs again. Immediate responses skip that call, because
	 * otherwise every rebind would request another rebind. Errors are only logged.
	 */
	private Bitmap loadImage(long uniqueId) {

		ImageLoader.ImageContainer container = ElbedorImageLoader.getInstance().getCoverImage(
				uniqueId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {

					@Override
					public void onResponse(ImageLoader.ImageContainer response,
							boolean isImmediate) {

						if (response.getBitmap() != null) {
							if (isImmediate == false) {
								notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.v("InGuideSearchResultListAdapter.loadImage", "Image error");
					}
				});
		return container.getBitmap();
	}

	/**
	 * Caches a row's child views. getView stores it as the row's tag.
	 */
	class ViewHolder {

		ImageView ivImagePlaceholder;
		ImageView ivImage;
		TextView tvScore;
		public TextView tvTitle;
		TextView tvCategory;
		TextView tvPriceLevel;
		TextView tvDistance;
		TextView tvLocation;
	}
}
