/*
 * Shows a discover-list card that is either an in-app upsell panel or a Facebook native ad, and
 * switches between them by toggling the visibility of the two sections. The upsell is filled once
 * in init, from the guide-app texts or from the first available product, and gets a discount
 * ribbon and description when the IAP handler reports an active discount. addNativeAd starts a
 * load with this view as listener. onAdLoaded binds the ad and hides the upsell, while onError and
 * removeNativeAd bring the upsell back. The nativeAd field is the shared state, and callbacks for
 * any ad other than the current one are ignored.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.ui.drawables.DiagonalRibbonDrawable;

import java.util.ArrayList;
import java.util.List;

public class DiscoverAdView extends RelativeLayout implements AdListener, NativeAdListener {

    /**
     * Ad placement passed to NativeAd; only a null value makes addNativeAd skip loading.
     */
    private final String placementId;
    /**
     * Current ad: replaced on each addNativeAd call, set to null by removeNativeAd, and compared
     * by identity in onAdLoaded.
     */
    private NativeAd nativeAd;
    /**
     * Created on the first accepted load only; later loads keep the same instance in rlAdChoices.
     */
    private AdChoicesView adChoicesView;

    private LinearLayout llUpsell;
    private RelativeLayout rlAd;
    private RelativeLayout rlAdChoices;
    private RelativeLayout rlAdClick;
    private MediaView ivCover;
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvSubTitle;
    private TextView tvBtnText;

    private final Context context;

    /**
     * Zero-based position in the discover list; onAdClicked reports it one-based, so index 0 is
     * tagged as placement discover_1.
     */
    private int discoverAdListIndex;

    /**
     * Passes an empty placement id, which is not null, so addNativeAd still creates an ad request.
     */
    public DiscoverAdView(Context context) {
        this(context, "");
    }

    public DiscoverAdView(Context context, String placementId) {
        super(context);
        this.context = context;
        this.placementId = placementId;
        init();
    }

    public void setDiscoverAdListIndex(int discoverAdListIndex) {
        this.discoverAdListIndex = discoverAdListIndex;
    }

    private void init() {
        // Inflates the layout into this view; every lookup below depends on it.
        View.inflate(context, R.layout.item_discover_ad, this);

        // These locals belong to the upsell panel; this local tvTitle shadows the field, which is
        // the ad title and is assigned below via this.tvTitle.
        TextView tvTitle = findViewById(R.id.tv_discover_upsell_ad_title);
        TextView tvUpsellBody = findViewById(R.id.tv_discover_upsell_ad_body);
        TextView tvUpsellCta = findViewById(R.id.tv_discover_upsell_ad_cta);
        TextView tvDiscountDescr = findViewById(R.id.tv_discount_description);

        llUpsell = findViewById(R.id.ll_upsell);
        rlAd = findViewById(R.id.rl_ad);
        rlAdChoices = findViewById(R.id.rl_ad_choices_view);
        rlAdClick = findViewById(R.id.rl_ad_click_view);
        ivCover = findViewById(R.id.iv_ads_cover);
        ivIcon = findViewById(R.id.iv_ads_icon);
        this.tvTitle = findViewById(R.id.tv_ads_title);
        tvSubTitle = findViewById(R.id.tv_ads_sub_title);
        tvBtnText = findViewById(R.id.tv_ads_btn_title);

        // The upsell starts without a ribbon or discount text; both are added only when an active
        // discount is found below.
        llUpsell.getOverlay().clear();
        tvDiscountDescr.setVisibility(GONE);

        if (ElbedorBuildConfig.isGuideApp()) {
            tvTitle.setText(R.string.guide_app_upsell_title);
            tvUpsellBody.setText(Html.fromHtml(context.getString(R.string.guide_app_upsell_description_discover_ad)));
            tvUpsellCta.setText(R.string.guide_app_upsell_cta);
        } else {
            ElbedorProduct proUp = null;

            // PREMIUM is preferred over PRO; if neither is available, the title keeps its layout
            // text and no discount is looked up.
            if (ElbedorProduct.PREMIUM.isAvailable()) {
                tvTitle.setText(context.getString(R.string.upgrade_to_product, context.getString(ElbedorProduct.PREMIUM.getNameResId())));
                proUp = ElbedorProduct.PREMIUM;
            } else if (ElbedorProduct.PRO.isAvailable()) {
                tvTitle.setText(context.getString(R.string.upgrade_to_product, context.getString(ElbedorProduct.PRO.getNameResId())));
                proUp = ElbedorProduct.PRO;
            }
            if (proUp != null) {

                ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                // When getInstance returns null, the upsell is shown without discount details.
                if (iapHandler != null) {

                    Discount discount = iapHandler.getActiveDiscountForProduct(proUp);
                    String originalSku = iapHandler.getRegularSkuForProduct(proUp);

                    // Both are required because the badge, the description and the saved amount
                    // are all computed against the regular SKU.
                    if (discount != null && originalSku != null) {

                        Resources resources = context.getResources();
                        // The ribbon is drawn as an overlay on the upsell panel, with red fill,
                        // white text and its size capped by dimension resources.
                        llUpsell.getOverlay().add(new DiagonalRibbonDrawable(
                                ContextCompat.getColor(context, R.color.iap_discount_ribbon_red),
                                ContextCompat.getColor(context, android.R.color.white),
                                discount.getBadgeText(context, iapHandler, originalSku))
                                .setDesiredTextSize(resources.getDimension(R.dimen.iap_discount_ribbon_text_size))
                                .setMaxSideLength(resources.getDimension(R.dimen.iap_discount_ribbon_max_width_discover)));

                        tvDiscountDescr.setVisibility(VISIBLE);
                        tvDiscountDescr.setText(discount.getDescriptionText(context, iapHandler, originalSku));

                        String amountSavedFormatted = discount.getSavedAmountFormatted(iapHandler, originalSku);
                        // Without a saved amount, the body keeps the text from the layout.
                        if (amountSavedFormatted != null) {
                            tvUpsellBody.setText(Html.fromHtml(context.getString(R.string.and_save_amount, amountSavedFormatted)));
                        }
                    }
                }
            }
        }

    }

    /**
     * Tears down the current ad, if any, and shows the upsell; with nativeAd null, a late callback
     * for the old ad fails the identity check in onAdLoaded.
     */
    public void removeNativeAd() {
        if (nativeAd != null) {
            Logger.v("FacebookNativeAdsView", "removeNativeAd()");
            nativeAd.unregisterView();
            nativeAd.destroy();
            nativeAd.setAdListener(null);
            nativeAd = null;
        }
        rlAd.setVisibility(GONE);
        llUpsell.setVisibility(VISIBLE);
    }

    /**
     * Starts a new load with this view as listener; a previous ad is only replaced in the field,
     * and its later onAdLoaded is ignored because it no longer matches nativeAd.
     */
    public synchronized void addNativeAd() {
        if (placementId == null) {
            return;
        }
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Falls back to the upsell and reports the error message as the load status.
        Logger.e("FacebookNativeAdsView", "onError - ad: " + ad + ", AdError: " + adError.getErrorMessage());
        rlAd.setVisibility(GONE);
        llUpsell.setVisibility(VISIBLE);
        TrackingManager.getInstance().tagEvent("Ad_load", "screen", "discover", "type", "native", "load_status", adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Logger.v("FacebookNativeAdsView", "onAdLoaded - ad: " + ad + ", nativeAd: " + nativeAd);

        // Ignore an ad that has been replaced by a later addNativeAd() call
        if(ad != nativeAd) {
            return;
        }

        // Reached on each accepted call, including the repeat from onMediaDownloaded, so the
        // success event and the binding below run each time.
        TrackingManager.getInstance().tagEvent("Ad_load", "screen", "discover", "type", "native", "load_status", "success");

        if (adChoicesView == null) {
            adChoicesView = new AdChoicesView(context, nativeAd);
            rlAdChoices.addView(adChoicesView, 0);
        }

        // Show the ad once it's loaded
        rlAd.setVisibility(VISIBLE);
        llUpsell.setVisibility(GONE);

        // Any exception from binding is logged and swallowed, leaving the ad section visible with
        // whatever text was already set.
        try {

            String nativeAdTitle = nativeAd.getAdHeadline();
            String nativeAdCallToAction = nativeAd.getAdCallToAction();
            String nativeAdBody = nativeAd.getAdBodyText();

            tvTitle.setText(nativeAdTitle);
            tvSubTitle.setText(nativeAdBody);
            tvBtnText.setText(nativeAdCallToAction);

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(rlAdClick);
            // Registers the whole view, with ivCover as media and ivIcon as icon, but only
            // rlAdClick is passed as clickable.
            nativeAd.registerViewForInteraction(this, ivCover, ivIcon, clickableViews);
        } catch (Exception e) {
            Logger.e("FacebookNativeAdsView", e);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        TrackingManager.getInstance().tagEvent("Ad_click", "screen", "discover", "type", "native_loaded", "placement", "discover_" + (discoverAdListIndex + 1));
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Logger.v("FacebookNativeAdsView", "onLoggingImpression - ad" + ad);
    }

    @Override
    public void onMediaDownloaded(Ad ad) {
        // Re-runs the loaded handler once media is available; the identity check still applies.
        onAdLoaded(ad);
    }
}
