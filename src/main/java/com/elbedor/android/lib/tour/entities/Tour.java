/*
 * Provider-neutral view of a single tour, which lets CombinedToursSource put GetYourGuide and
 * Viator results in one list. It covers title, provider, rating, price, images and opening a
 * detail screen.
 */
package com.elbedor.android.lib.tour.entities;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.elbedor.android.lib.common.tracking.ScreenSource;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.Currency;

public interface Tour {

    String getTitle();

    String getProviderName();

    Float getRating();

    Integer getReviewCount();

    Float getPriceAmount();

    Currency getPriceCurrency();

    Uri getThumbnailImageUri(DisplayMetrics metrics);

    Uri getImageUri(DisplayMetrics metrics);

    void openTourDetails(Context context, ScreenSource source, ScreenSource parentSource, Place place);
}
