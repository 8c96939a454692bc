/*
 * Connects the app's in-app purchase layer to the Samsung billing helper. At construction a
 * configurator fills the shared SKU and product maps; queryInventory then loads prices, and
 * purchase first queries the purchase inbox so earlier purchases are redeemed before any new
 * payment starts. The helper answers through onGetItem, onGetItemInbox and onPayment, which unlock
 * products, record tracking events and notify the single stored listener. The trigger, campaign
 * and pending SKU are kept in fields between purchase and the payment callback, so a second
 * purchase started before the first completes overwrites them.
 */
package com.elbedor.android.lib.common.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.iap.discounts.NewInstallationIntroDiscount;
import com.elbedor.android.lib.common.iap.samsung.helper.SamsungIapHelper;
import com.elbedor.android.lib.common.iap.samsung.listener.OnGetInboxListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnGetItemListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnPaymentListener;
import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.InboxVo;
import com.elbedor.android.lib.common.iap.samsung.vo.ItemVo;
import com.elbedor.android.lib.common.iap.samsung.vo.PurchaseVo;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class SamsungIAPHandler extends ElbedorIAPHandler implements OnPaymentListener, OnGetItemListener, OnGetInboxListener {

    /**
     * Shared-preference flag that limits the intro discount to a single grant.
     */
    private static final String PREFERENCE_INTRO_DISCOUNT_GIVEN = "intro_discount_given";

    /**
     * Passed unchanged both to SamsungIapHelper.getInstance and to getItemList.
     */
    private static final int MODE;
    static {
        MODE = 0;
    }

    private final SamsungIapHelper vendorIapHelper;
    /**
     * Set by purchase, read when the payment result is tracked and reported, and cleared at the
     * end of onPayment.
     */
    private String lastPurchaseTrigger;
    private String lastPurchaseCampaign;
    private ElbedorIAPListener listener;
    /**
     * The SKU whose payment waits until the inbox query started by purchase has returned; it is
     * cleared just before that payment is posted.
     */
    private String skuToPurchaseAfterInboxQuery = null;
    private ElbedorIAPHandler.IapConfigurator iapConfigurator;

    SamsungIAPHandler(CityMaps2GoApplication app, ElbedorIAPListener listener) {
        super(app);

        // The lite flavor gets the real SKUs and discounts, and every other flavor uses
        // DummyConfigurator.
        if("lite".equals(ElbedorBuildConfig.getFlavorVersion())){
            iapConfigurator = new LiteConfigurator();
        }else {
            iapConfigurator = new DummyConfigurator();
        }
        iapConfigurator.setupSKUs();
        // This must follow setupSKUs, because the known-SKU set is taken from the product map that
        // call just filled.
        ALL_KNOWN_SKUS.addAll(PRODUCT_FOR_SKU.keySet());

        // The listener is stored before the store check so it can be told about a failed
        // initialization right before the exception.
        this.setListenerPrivate(listener);
        // Construction fails on any build not configured for the Samsung store, and the listener
        // is told false first.
        if (!"samsung".equals(ElbedorBuildConfig.getIapStore())) {
            if(listener != null) listener.onInitializationFinished(false);
            throw new RuntimeException("Cannot initialize the SamsungIAPHandler on a non-samsung build!");
        }

        vendorIapHelper = SamsungIapHelper.getInstance(app, MODE);
        if(listener != null) listener.onInitializationFinished(true);
    }

    @Override
    void initDiscounts(Context context){
        super.initDiscounts(context);
        iapConfigurator.initDiscounts(context);
    }

    @Override
    public void setListenerPrivate(ElbedorIAPListener listener){
        this.listener = listener;
    }

    @Override
    public void onGetItem(ErrorVo errVo, ArrayList<ItemVo> itemList) {
        boolean success;
        // Error code 0 means success, and a null error object counts as failure. Success is
        // reported even when the item list is null.
        if (errVo != null) {
            if (errVo.getErrorCode() == 0) {
                Logger.i("SamsungIAPHandler.onGetItem", "Success");
                if(itemList != null) {
                    // Indexing by item id makes the per-SKU lookup below a map hit; for a
                    // duplicate id the last entry wins.
                    Map<String, ItemVo> itemsBySku = new HashMap<>();
                    for(ItemVo itemVo : itemList) {
                        itemsBySku.put(itemVo.getItemId(), itemVo);
                    }
                    // Prices are copied only for SKUs this handler knows about, so store items
                    // that no SKU maps to are ignored.
                    for(String sku: ALL_KNOWN_SKUS){
                        ItemVo itemVo = itemsBySku.get(sku);
                        if(itemVo != null) {
                            // A missing numeric price is passed on as null, not zero.
                            setPriceForSku(sku, itemVo.getItemPriceString(), itemVo.getItemPrice() != null ? itemVo.getItemPrice().floatValue() : null, itemVo.getCurrencyCode());
                        }
                    }
                }
                success = true;
            } else {
                Logger.e("SamsungIAPHandler.onGetItem", "Failure: " + errVo.dump());
                success = false;
            }
        } else {
            Logger.e("SamsungIAPHandler.onGetItem", "Failure: null");
            success = false;
        }

        if(listener != null) {
            listener.onInventoryQueryFinished(success);
        }
    }

    @Override
    public void onGetItemInbox(ErrorVo errVo, ArrayList<InboxVo> purchasedList) {
        if (errVo != null) {
            if (errVo.getErrorCode() == 0) {
                Logger.i("SamsungIAPHandler.onGetItemInbox", "Success");
                if(purchasedList != null) {
                    // Unknown SKUs are logged and skipped, and a product that is already unlocked
                    // is not unlocked or reported again, so repeated inbox results change nothing.
                    for(InboxVo purchase: purchasedList){
                        ElbedorProduct product = getProductForSku(purchase.getItemId());
                        if(product == null){
                            Logger.e("SamsungIAPHandler.onGetItemInbox", "Could not redeem purchase with sku '" + purchase.getItemId() + "'");
                            continue;
                        }
                        if(!product.isUnlocked()) {
                            Logger.i("SamsungIAPHandler.onGetItemInbox", "Redeeming purchase with sku '" + purchase.getItemId() + "'");
                            // Tracked as a restored, successful purchase without trigger or
                            // campaign.
                            trackPurchase(purchase.getItemId(), true, true, null, null, null);
                            product.unlock(localBroadcastManager);
                            if(listener != null) listener.onPurchaseRestored(product);
                        }else{
                            Logger.e("SamsungIAPHandler.onGetItemInbox", "Ignoring already redeeemed purchase with sku '" + purchase.getItemId() + "'");
                        }
                    }
                }
            } else {
                Logger.e("SamsungIAPHandler.onGetItemInbox", "Failure: " + errVo.dump());
            }
        } else {
            Logger.e("SamsungIAPHandler.onGetItemInbox", "Failure: null");
        }

        // This runs even when the inbox query failed. The payment starts only if the product is
        // still locked after redeeming, so an already owned item is not bought again. The pending
        // SKU is cleared first so a later inbox result cannot start a second payment, and the
        // payment is posted to run after this callback returns.
        if(skuToPurchaseAfterInboxQuery != null && ! getProductForSku(skuToPurchaseAfterInboxQuery).isUnlocked()) {
            final String sku = skuToPurchaseAfterInboxQuery;
            skuToPurchaseAfterInboxQuery = null;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    vendorIapHelper.startPayment(sku,true, SamsungIAPHandler.this);
                }
            });
        }
    }

    @Override
    public void onPayment(ErrorVo errVo, PurchaseVo purchaseVo) {
        String usedSku = null;
        // usedSku and unlockedProduct stay null when the payment object is missing or its SKU is
        // not mapped, and both are still passed to tracking and to the listener.
        if(purchaseVo != null) usedSku = purchaseVo.getItemId();
        ElbedorProduct unlockedProduct = null;

        if(usedSku != null){
            unlockedProduct = getProductForSku(usedSku);
        }
        if (errVo != null) {
            if (errVo.getErrorCode() == 0) {
                Logger.d("SamsungIAPHandler", "onPayment: " + purchaseVo);

                // A success code without a known product is logged, sent to crash tracking and
                // tracked as a failed purchase.
                if (purchaseVo != null && unlockedProduct != null) {
                    Logger.i("SamsungIAPHandler.onPayment", "1 Purchase successful.");
                    trackPurchase(usedSku, false, true, null, lastPurchaseTrigger, lastPurchaseCampaign);
                    unlockedProduct.unlock(localBroadcastManager);
                } else {
                    String message = "Could not process purchase with sku '" + usedSku + "'";
                    Logger.e("SamsungIAPHandler.onPayment", message);
                    TrackingManager.getInstance().logException(new Exception(message));
                    trackPurchase(usedSku, false, false, message, lastPurchaseTrigger, lastPurchaseCampaign);
                }
            } else if (errVo.getErrorCode() == -1003) {
                Logger.i("SamsungIAPHandler.onPayment", "Item already owned, launching inventory query");
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        vendorIapHelper.getItemInboxList(TextUtils.join(",", ElbedorIAPHandler.ALL_KNOWN_SKUS), SamsungIAPHandler.this, false);
                    }
                });
            } else {
                String message = "Failure: " + errVo.dump();
                Logger.e("SamsungIAPHandler.onPayment", message);
                TrackingManager.getInstance().logException(new Exception(message));
                trackPurchase(usedSku, false, false, message, lastPurchaseTrigger, lastPurchaseCampaign);
            }
        } else {
            Logger.e("SamsungIAPHandler.onPayment", "Failure: null");
            TrackingManager.getInstance().logException(new Exception("Failure: null"));
            trackPurchase(usedSku, false, false, "Failure: null", lastPurchaseTrigger, lastPurchaseCampaign);
        }

        if(listener != null){
            // Both 0 and -1003 count as success for the listener, even when code 0 came without a
            // known product.
            listener.onPurchaseCompleted(errVo != null && (errVo.getErrorCode() == 0 || errVo.getErrorCode() == -1003), unlockedProduct, usedSku, lastPurchaseTrigger);
        }
        // Cleared after notifying, so the trigger reaches the listener but not the next purchase.
        lastPurchaseTrigger = null;
        lastPurchaseCampaign = null;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }


    @Override
    public void consumeAllPurchases() {
        // nothing to consume
    }

    @Override
    public String getStoreName() {
        return "samsung";
    }

    @Override
    public void purchase(final Activity context, final String sku, final String trigger, final String campaign) {
        Logger.v("SamsungIAPHandler", "purchase(" + sku + "," + trigger+","+campaign+")");
        // Returns without notifying the listener when the SKU or the helper is missing.
        if(sku == null) return;
        if(vendorIapHelper == null) return;

        PackageManager pm =  context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.sec.android.app.billing", 0);
            // The inbox-first flow runs only when the billing package is installed with a version
            // code of at least 400000000; in every other case the code falls through to reporting
            // an outdated billing app.
            if(packageInfo.versionCode >= 400000000) {
                lastPurchaseTrigger = trigger;
                lastPurchaseCampaign = campaign;
                skuToPurchaseAfterInboxQuery = sku;
                trackVendorIapLaunched(sku, trigger, campaign);
                // Queries ownership of all known SKUs joined by commas; the actual payment is
                // started from onGetItemInbox.
                vendorIapHelper.getItemInboxList(TextUtils.join(",", ALL_KNOWN_SKUS), this, false);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        // Posted so the listener learns of the failure after purchase has returned, just as the
        // success path reports asynchronously.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onPurchaseCouldNotBeStarted(R.string.samsung_billing_outdated);
                    listener.onPurchaseCompleted(false, getProductForSku(sku), sku, trigger);
                }
            }
        });
    }

    @Override
    public void queryInventory() {
        PackageManager pm =  CityMaps2GoApplication.get().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.sec.android.app.billing", 0);
            if(packageInfo.versionCode >= 400000000) {
                // Same billing version check as in purchase; the result arrives in onGetItem.
                vendorIapHelper.getItemList(1, ALL_KNOWN_SKUS.size(), "10", MODE, this, false);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        // A missing or older billing package is reported as a failed inventory query.
        if(listener != null) {
            listener.onInventoryQueryFinished(false);
        }
    }


    /**
     * SKU setup for the lite flavor: several discount SKUs map to the same product, so buying any
     * of them unlocks PRO or PREMIUM.
     */
    private class LiteConfigurator implements IapConfigurator {
        private static final String SKU_PRO = "ProFeatures";
        private static final String SKU_PREMIUM = "Premium";
        private static final String SKU_PRO_DISCOUNT_A = "pro_discount1";
        private static final String SKU_PRO_DISCOUNT_B = "pro_discount2";
        private static final String SKU_PRO_DISCOUNT_C = "pro_discount3";
        private static final String SKU_PREMIUM_DISCOUNT_A = "prem_discount1";
        private static final String SKU_PREMIUM_DISCOUNT_B = "prem_discount2";
        private static final String SKU_PREMIUM_DISCOUNT_C = "prem_discount3";
        private static final String SKU_PREMIUM_DISCOUNT_D = "prem_discount4";

        @Override
        public byte[] getKey() {
            return null; // not used with Samsung IAPs
        }

        @Override
        public void setupSKUs() {
            // BASE has no SKU and is never added to PRODUCT_FOR_SKU, so it cannot be bought or
            // redeemed here.
            SKU_FOR_PRODUCT.put(ElbedorProduct.BASE, null);
            SKU_FOR_PRODUCT.put(ElbedorProduct.PRO, SKU_PRO);
            SKU_FOR_PRODUCT.put(ElbedorProduct.PREMIUM, SKU_PREMIUM);

            PRODUCT_FOR_SKU.put(SKU_PRO, ElbedorProduct.PRO);
            PRODUCT_FOR_SKU.put(SKU_PRO_DISCOUNT_A, ElbedorProduct.PRO);
            PRODUCT_FOR_SKU.put(SKU_PRO_DISCOUNT_B, ElbedorProduct.PRO);
            PRODUCT_FOR_SKU.put(SKU_PRO_DISCOUNT_C, ElbedorProduct.PRO);
            PRODUCT_FOR_SKU.put(SKU_PREMIUM, ElbedorProduct.PREMIUM);
            PRODUCT_FOR_SKU.put(SKU_PREMIUM_DISCOUNT_A, ElbedorProduct.PREMIUM);
            PRODUCT_FOR_SKU.put(SKU_PREMIUM_DISCOUNT_B, ElbedorProduct.PREMIUM);
            PRODUCT_FOR_SKU.put(SKU_PREMIUM_DISCOUNT_C, ElbedorProduct.PREMIUM);
            PRODUCT_FOR_SKU.put(SKU_PREMIUM_DISCOUNT_D, ElbedorProduct.PREMIUM);
        }

        @Override
        public void initDiscounts(Context context) {
            // The given-flag is read from the handler's shared preferences, while the first-start
            // version comes from PreferenceHelper.
            boolean introSampleDiscountGiven = sharedPreferences.getBoolean(PREFERENCE_INTRO_DISCOUNT_GIVEN, false);

            // one-time: a completely new installation gets an intro discount
            if (!introSampleDiscountGiven && PreferenceHelper.getInstance(context).getFirstAppstartVersionCode() == ElbedorBuildConfig.getVersionCode()) {
                // Only an installation whose first app start used the current version code
                // qualifies, and the flag is written before the discounts are added, so the grant
                // happens at most once.
                sharedPreferences.edit().putBoolean(PREFERENCE_INTRO_DISCOUNT_GIVEN, true).apply();
                addDiscount(new NewInstallationIntroDiscount(SKU_PRO_DISCOUNT_A, 7), context);
                addDiscount(new NewInstallationIntroDiscount(SKU_PREMIUM_DISCOUNT_A, 7), context);
            }
        }
    }
}
