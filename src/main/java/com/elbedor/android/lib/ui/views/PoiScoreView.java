/*
 * Shows a rating badge for a Place and stays hidden unless the chosen score is above 6. setData
 * uses the first positive score among the booking reviews score (only for places with booking),
 * the user-visible score and the wiki score. It shows that score with one decimal and styles the
 * badge for booking, a happy rating above 8 or an ok rating.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.poi.entities.Place;

public class PoiScoreView extends LinearLayout
{
    private TextView tvTitle;
    private ImageView ivType;
    private Place poi;

    public PoiScoreView(Context context)
    {
        super(context);
        init();
    }

    public PoiScoreView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.view_poi_score, this);

        tvTitle = (TextView) findViewById(R.id.view_poi_score_tv_score);
        ivType = (ImageView) findViewById(R.id.view_poi_score_iv_rating);
        setVisibility(GONE);
        setData(poi);
    }

    public void setData(Place poi)
    {
        // A null place, or one without a unique id, leaves the badge exactly as it was, without
        // hiding it.
        if(poi == null || poi.getUniqueId() == null) return;

        // When the views are not yet bound, the place is only stored; the setData(poi) call at the
        // end of init then applies it.
        if(ivType == null)
        {
            this.poi = poi;
            return;
        }

        float score = 0f;
        // For example, a booking place with review score 8.6 shows 8.6 even if its user score is
        // positive. A booking place with a null review score, user score 0 and wiki score 7.2
        // shows 7.2.
        if(poi.hasBooking() && poi.getBookingReviewsScore() != null && poi.getBookingReviewsScore() > 0) score =  poi.getBookingReviewsScore();
        else if(poi.getUserVisibleScore() > 0) score = poi.getUserVisibleScore();
        else if(poi.getWikiScore() != null && poi.getWikiScore() > 0) score = poi.getWikiScore();

        // Exactly 6.0 is hidden. A score of 7.5 without booking gets the ok style, and 8.6 without
        // booking gets the happy style.
        if(score > 6f)
        {
            tvTitle.setText(StringHelper.formatToOneDecimalPlace(score));

            // Booking places get the booking style whatever their score, unless the
            // HIDE_BOOKING_COM user property is set; then the score thresholds decide.
            if(poi.hasBooking() && !UserPropertyManager.getInstance().has("HIDE_BOOKING_COM"))
            {
                tvTitle.setBackgroundColor(getResources().getColor(R.color.color_text_booking_blue_light));
                ivType.setImageResource(R.drawable.ic_poi_rating_booking);
            }
            else if(score > 8f)
            {
                tvTitle.setBackgroundColor(getResources().getColor(R.color.color_text_rating_happy));
                ivType.setImageResource(R.drawable.ic_poi_rating_happy);
            }
            else
            {
                tvTitle.setBackgroundColor(getResources().getColor(R.color.color_text_rating_ok));
                ivType.setImageResource(R.drawable.ic_poi_rating_ok);
            }

            setVisibility(VISIBLE);
        }
        else setVisibility(GONE);
    }
}
