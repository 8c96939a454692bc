/*
 * Renders the purchase page for one product tier and keeps its buy button in step with the billing
 * state. The product, an analytics trigger, and an optional campaign and SKU arrive as fragment
 * arguments. They are read in onCreate, and the product picks the layout and button background in
 * onCreateView. updateBuyButton rebuilds the button's text, enabled state, click action and
 * discount ribbon from the billing handler. It runs on every resume and, while resumed, on each
 * local product-changed broadcast. A product that cannot be bought in-app may instead link to
 * another app's store listing.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.common.iap.discounts.SingleShotDiscount;
import com.elbedor.android.lib.ui.drawables.DiagonalRibbonDrawable;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class IAPPageFragment extends ElbedorFragment {

	private static final String EXTRA_IAP_PRODUCT = "EXTRA_IAP_PRODUCT";
	private static final String EXTRA_IAP_TRIGGER = "EXTRA_IAP_TRIGGER";
	private static final String EXTRA_IAP_CAMPAIGN = "EXTRA_IAP_CAMPAIGN";
	private static final String EXTRA_IAP_SKU = "EXTRA_IAP_SKU";

	private ElbedorProduct product;
	private String trigger;
	private String campaign;
	private String sku;

	private BroadcastReceiver broadcastReceiver;

	private Button btnBuy;
	private CardView cvBtnContainer;
	private TextView tvRegularPrice;
	private TextView tvDiscountPrice;
	private TextView tvDiscountDescription;
	private LinearLayout llDiscountInfo;

	/**
	 * campaign and sku go into the bundle only when non-null, and onCreate checks containsKey
	 * before reading them, so a missing key leaves the field null. trigger is stored even when
	 * null.
	 */
	public static IAPPageFragment newInstance(ElbedorProduct product, String trigger, String campaign, String sku) {
		Bundle args = new Bundle();

		args.putSerializable(EXTRA_IAP_PRODUCT, product);
		args.putString(EXTRA_IAP_TRIGGER, trigger);
		if (campaign != null) {
			args.putString(EXTRA_IAP_CAMPAIGN, campaign);
		}
		if (sku != null) {
			args.putString(EXTRA_IAP_SKU, sku);
		}
		IAPPageFragment fragment = new IAPPageFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			product = (ElbedorProduct) extras.getSerializable(EXTRA_IAP_PRODUCT);
			trigger = extras.getString(EXTRA_IAP_TRIGGER);
			if (extras.containsKey(EXTRA_IAP_CAMPAIGN)) {
				campaign = extras.getString(EXTRA_IAP_CAMPAIGN);
			}
			if (extras.containsKey(EXTRA_IAP_SKU)) {
				sku = extras.getString(EXTRA_IAP_SKU);
			}
		}

		// The receiver is built once but registered only between onResume and onPause, so
		// broadcasts sent while paused are missed. onResume calls updateBuyButton directly to
		// catch up.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateBuyButton();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getContext();

		View view = null;
		Drawable background = null;

		// BASE keeps the layout's own button style. PRO and PREMIUM swap in their own background
		// drawable after inflation.
		switch (product) {
			case BASE:
				view = inflater.inflate(R.layout.fragment_iap_page_basic, container, false);
				break;

			case PRO:
				view = inflater.inflate(R.layout.fragment_iap_page_pro, container, false);
				background = ContextCompat.getDrawable(context, R.drawable.btn_pro_iap_background);
				break;

			case PREMIUM:
				view = inflater.inflate(R.layout.fragment_iap_page_premium, container, false);
				background = ContextCompat.getDrawable(context, R.drawable.btn_premium_iap_background);
				break;
		}

		// A lookup returns null when the inflated layout lacks that id, which is why
		// updateBuyButton checks btnBuy and cvBtnContainer before using them.
		cvBtnContainer = (CardView) view.findViewById(R.id.cvBtnContainer);
		btnBuy = (Button) view.findViewById(R.id.btnBuy);
		if (btnBuy != null && background != null) {
			btnBuy.setBackground(background);
		}
		llDiscountInfo = (LinearLayout) view.findViewById(R.id.llDiscountInfo);
		tvRegularPrice = (TextView) view.findViewById(R.id.tvRegularPrice);
		tvDiscountPrice = (TextView) view.findViewById(R.id.tvDiscountPrice);
		tvDiscountDescription = (TextView) view.findViewById(R.id.tvDiscountDescription);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();
		if (context != null) {
			LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
					new IntentFilter("ELBEDOR_PRODUCT_CHANGED"));
		}
		updateBuyButton();
	}

	@Override
	public void onPause() {
		super.onPause();
		Context context = getContext();
		if (context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
		}
	}

	private void updateBuyButton() {
		if (btnBuy == null) {
			return;
		}
		// The ribbon overlay and discount row are reset first, so each call starts clean and
		// repeated broadcasts never stack ribbons. Both are added back below only while a discount
		// still applies.
		if (cvBtnContainer != null) {
			cvBtnContainer.getOverlay().clear();

		}
		if (llDiscountInfo != null) {
			llDiscountInfo.setVisibility(View.GONE);
		}
		// An owned product gets a disabled button. Only PRO and PREMIUM have a purchased label, so
		// an unlocked BASE keeps whatever text the button already showed.
		if (product.isUnlocked()) {
			btnBuy.setAllCaps(false);
			btnBuy.setEnabled(false);

			switch (product) {
				case PRO:
					btnBuy.setText(R.string.iap_pro_button_purchased);
					break;

				case PREMIUM:
					btnBuy.setText(R.string.iap_premium_button_purchased);
					break;
			}

		} else {
			btnBuy.setAllCaps(true);
			btnBuy.setEnabled(true);
			if (product.isAvailable()) {
				btnBuy.setVisibility(View.VISIBLE);

				String price = null;

				// With no attached activity, no price is looked up and no click action is set, so
				// the label falls back to the no-price text below.
				final Activity activity = getLifecycleActivity();

				if (activity != null) {

					final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();

					if (iapHandler != null && iapHandler.isProductAvailableForPurchase(product)) {
						// An explicit sku overrides the product's own SKU for both the shown price
						// and the purchase. The product still supplies the regular SKU used for
						// the savings comparison.
						if (sku != null) {
							price = iapHandler.getPrice(sku);
						} else {
							price = iapHandler.getPrice(product);
						}

						btnBuy.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (sku != null) {
									iapHandler.purchase(activity, sku, trigger, campaign);
								} else {
									iapHandler.purchase(activity, product, trigger, campaign);
								}
							}
						});

						// A given sku is treated as a one-off discount on the product. Otherwise
						// the handler returns the product's active discount, which may be null.
						if (cvBtnContainer != null) {
							Discount discount;
							if (sku != null) {
								discount = new SingleShotDiscount(sku);
							} else {
								discount = iapHandler.getActiveDiscountForProduct(product);
							}
							if (discount != null) {
								Resources res = activity.getResources();
								String regularSku = iapHandler.getRegularSkuForProduct(product);
								if (regularSku != null) {
									// The ribbon is drawn only when the discount saves a positive
									// amount against the regular SKU. A null or zero saving shows
									// the page as undiscounted.
									Float savedAmount = discount.getSavedAmount(iapHandler, regularSku);
									if (savedAmount != null && savedAmount > 0) {
										cvBtnContainer.getOverlay().add(new DiagonalRibbonDrawable(
												ContextCompat.getColor(activity, R.color.iap_discount_ribbon_red),
												ContextCompat.getColor(activity, android.R.color.white),
												discount.getBadgeText(activity, iapHandler, regularSku))
												.setDesiredTextSize(res.getDimension(R.dimen.iap_discount_ribbon_text_size))
												.setMaxSideLength(res.getDimension(R.dimen.iap_discount_ribbon_max_width_iap_screen))
										);
										String regularPrice = iapHandler.getPrice(regularSku);
										// The comparison row needs both the discounted price from
										// above and the regular SKU's price. If either is unknown,
										// the ribbon still shows but the row stays hidden.
										if (price != null && regularPrice != null) {
											llDiscountInfo.setVisibility(View.VISIBLE);
											tvRegularPrice.setText(regularPrice);
											tvDiscountPrice.setText(price);
											tvDiscountDescription.setText(discount.getDescriptionText(activity, iapHandler, regularSku));
										}
									}
								}
							}
						}
					} else if (product.getUpsellApplicationId() != null) {

						// When in-app purchase is not possible but the product names an upsell
						// application, the button opens that app's store listing instead.
						final String upsellAppId = product.getUpsellApplicationId();
						final PackageManager packageManager = activity.getPackageManager();

						btnBuy.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								switch (ElbedorBuildConfig.getReviewStore()) {
									case "play":
										intent.setData(Uri.parse("market://details?id=" + upsellAppId));
										if (packageManager.queryIntentActivities(intent, 0).size() == 0) {
											intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
													+ upsellAppId));
										}
										break;

									case "amazon":
										intent.setData(Uri.parse("amzn://android?p=" + upsellAppId));
										if (activity.getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
											intent.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?p="
													+ upsellAppId));
										}

										break;

									case "samsung":
										intent.setData(Uri.parse("samsungapps://ProductDetail/" + upsellAppId));
										if (packageManager.queryIntentActivities(intent, 0).size() == 0) {
											intent.setData(Uri.parse("https://galaxystore.samsung.com/detail/" + upsellAppId));
										}
										break;
								}
								// This check keeps startActivity from throwing
								// ActivityNotFoundException when not even a browser can handle the
								// URI.
								if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
									startActivity(intent);
								}
							}
						});
					}
				}

				// With a price, the product name and price are both filled into iap_button.
				// Without one, only the name goes into iap_button_no_price.
				if (price != null) {
					btnBuy.setText(getString(R.string.iap_button, getString(product.getNameResId()), price));
				} else {
					btnBuy.setText(getString(R.string.iap_button_no_price, getString(product.getNameResId())));
				}
			} else {
				btnBuy.setVisibility(View.GONE);
			}
		}
	}
}
