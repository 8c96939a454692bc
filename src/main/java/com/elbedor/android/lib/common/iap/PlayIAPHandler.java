package com.elbedor.android.lib.common.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app purchases through Google Play Billing: prices of the known SKUs, restoring owned purchases, buying.
 * A product is unlocked only for a purchase Google Play reports as purchased and whose signature matches the app's key
 * (with no key configured, no purchase is taken as paid).
 */
class PlayIAPHandler extends ElbedorIAPHandler implements PurchasesUpdatedListener, BillingClientStateListener {


    private final BillingClient billingClient;
    private final IapConfigurator iapConfigurator;
    private final Map<String, SkuDetails> skuDetailsBySku = new HashMap<>();
    private ElbedorIAPListener listener;
    private String lastPurchaseSku;
    private String lastPurchaseTrigger;
    private String lastPurchaseCampaign;

    PlayIAPHandler(CityMaps2GoApplication app, ElbedorIAPListener listener) {
        super(app);

        if ("lite".equals(ElbedorBuildConfig.getFlavorVersion())) {
            iapConfigurator = new LiteConfigurator();
        } else {
            iapConfigurator = new DummyConfigurator();
        }
        iapConfigurator.setupSKUs();
        ALL_KNOWN_SKUS.addAll(PRODUCT_FOR_SKU.keySet());

        this.setListenerPrivate(listener);
        if (!"play".equals(ElbedorBuildConfig.getIapStore())) {
            if (listener != null) listener.onInitializationFinished(false);
            throw new RuntimeException("Cannot initialize the PlayIAPHandler on a non-play build!");
        }

        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    @Override
    void initDiscounts(Context context) {
        super.initDiscounts(context);
        iapConfigurator.initDiscounts(context);
    }

    @Override
    void setListenerPrivate(ElbedorIAPListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        Logger.i("PlayIAPHandler.onBillingSetupFinished", billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        if (listener != null) listener.onInitializationFinished(success);
        if (success) queryInventory();
    }

    @Override
    public void onBillingServiceDisconnected() {
        Logger.i("PlayIAPHandler.onBillingServiceDisconnected");
    }

    /**
     * Runs whenReady once the billing client is connected, else whenFailed with the response code.
     */
    private void executeWhenConnected(final Runnable whenReady, final ResponseCodeRunnable whenFailed) {
        if (billingClient.isReady()) {
            whenReady.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    whenReady.run();
                } else {
                    Logger.w("PlayIAPHandler.executeWhenConnected", "billing unavailable: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    whenFailed.run(billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.i("PlayIAPHandler.onBillingServiceDisconnected");
            }
        });
    }

    private interface ResponseCodeRunnable {
        void run(int responseCode);
    }

    @Override
    public void queryInventory() {
        executeWhenConnected(new Runnable() {
            @Override
            public void run() {
                querySkuDetails(new ArrayList<>(ALL_KNOWN_SKUS), new Runnable() {
                    @Override
                    public void run() {
                        queryOwnedPurchases();
                    }
                });
            }
        }, new ResponseCodeRunnable() {
            @Override
            public void run(int responseCode) {
                if (listener != null) listener.onInventoryQueryFinished(false);
            }
        });
    }

    private void querySkuDetails(List<String> skus, final Runnable then) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (SkuDetails details : list) {
                        skuDetailsBySku.put(details.getSku(), details);
                        setPriceForSku(details.getSku(), details.getPrice(), details.getPriceAmountMicros() / 1000000f, details.getPriceCurrencyCode());
                    }
                } else {
                    Logger.e("PlayIAPHandler.querySkuDetails", "Failure: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
                then.run();
            }
        });
    }

    private void queryOwnedPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (success && purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (!isPaid(purchase)) {
                            continue;
                        }
                        for (String sku : purchase.getSkus()) {
                            ElbedorProduct product = getProductForSku(sku);
                            if (product == null) {
                                Logger.e("PlayIAPHandler.queryOwnedPurchases", "Could not redeem purchase with sku '" + sku + "'");
                                continue;
                            }
                            if (!product.isUnlocked()) {
                                Logger.i("PlayIAPHandler.queryOwnedPurchases", "Redeeming purchase with sku '" + sku + "'");
                                trackPurchase(sku, true, true, null, null, null);
                                product.unlock(localBroadcastManager);
                                if (listener != null) listener.onPurchaseRestored(product);
                            }
                        }
                        acknowledge(purchase);
                    }
                } else if (!success) {
                    Logger.e("PlayIAPHandler.queryOwnedPurchases", "Failure: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
                if (listener != null) listener.onInventoryQueryFinished(success);
            }
        });
    }

    @Override
    public void purchase(final Activity activity, final String sku, final String trigger, final String campaign) {
        Logger.v("PlayIAPHandler", "purchase(" + sku + "," + trigger + "," + campaign + ")");
        if (sku == null) return;

        lastPurchaseSku = sku;
        lastPurchaseTrigger = trigger;
        lastPurchaseCampaign = campaign;
        trackVendorIapLaunched(sku, trigger, campaign);

        executeWhenConnected(new Runnable() {
            @Override
            public void run() {
                if (skuDetailsBySku.containsKey(sku)) {
                    launchBillingFlow(activity, sku);
                } else {
                    querySkuDetails(Collections.singletonList(sku), new Runnable() {
                        @Override
                        public void run() {
                            launchBillingFlow(activity, sku);
                        }
                    });
                }
            }
        }, new ResponseCodeRunnable() {
            @Override
            public void run(int responseCode) {
                purchaseNotStarted(responseCode, sku, "billing unavailable: " + responseCode);
            }
        });
    }

    private void launchBillingFlow(Activity activity, String sku) {
        SkuDetails details = skuDetailsBySku.get(sku);
        if (details == null) {
            purchaseNotStarted(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, sku, "unknown sku '" + sku + "'");
            return;
        }
        int responseCode = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build()).getResponseCode();
        // the billing library hands a refusal to onPurchasesUpdated too, which tracks it and tells the listener
        if (responseCode != BillingClient.BillingResponseCode.OK
                && responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && listener != null) {
            listener.onPurchaseCouldNotBeStarted(responseCode);
        }
    }

    private void purchaseNotStarted(int responseCode, String sku, String message) {
        Logger.e("PlayIAPHandler.purchase", message);
        trackPurchase(sku, false, false, message, lastPurchaseTrigger, lastPurchaseCampaign);
        if (listener != null) {
            listener.onPurchaseCouldNotBeStarted(responseCode);
            listener.onPurchaseCompleted(false, getProductForSku(sku), sku, lastPurchaseTrigger);
        }
        clearLastPurchase();
    }

    private void onItemAlreadyOwned(String sku) {
        Logger.i("PlayIAPHandler.purchase", "Item already owned, launching inventory query");
        queryInventory();
        if (listener != null) {
            listener.onPurchaseCompleted(true, null, sku, lastPurchaseTrigger);
        }
        clearLastPurchase();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String usedSku = lastPurchaseSku;

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    usedSku = sku;
                    ElbedorProduct product = getProductForSku(sku);
                    if (product != null && isPaid(purchase)) {
                        Logger.i("PlayIAPHandler.onPurchasesUpdated", "Purchase successful: " + sku);
                        trackPurchase(sku, false, true, null, lastPurchaseTrigger, lastPurchaseCampaign);
                        product.unlock(localBroadcastManager);
                        acknowledge(purchase);
                        if (listener != null) listener.onPurchaseCompleted(true, product, sku, lastPurchaseTrigger);
                    } else {
                        String message = purchase.getPurchaseState() == Purchase.PurchaseState.PENDING
                                ? "Purchase with sku '" + sku + "' is pending"
                                : "Could not process purchase with sku '" + sku + "'";
                        Logger.e("PlayIAPHandler.onPurchasesUpdated", message);
                        TrackingManager.getInstance().logException(new Exception(message));
                        trackPurchase(sku, false, false, message, lastPurchaseTrigger, lastPurchaseCampaign);
                        if (listener != null) listener.onPurchaseCompleted(false, product, sku, lastPurchaseTrigger);
                    }
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            onItemAlreadyOwned(usedSku);
            return;
        } else {
            String message = responseCode == BillingClient.BillingResponseCode.USER_CANCELED
                    ? "Canceled by user"
                    : "Failure: " + responseCode + " " + billingResult.getDebugMessage();
            Logger.e("PlayIAPHandler.onPurchasesUpdated", message);
            if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                TrackingManager.getInstance().logException(new Exception(message));
            }
            trackPurchase(usedSku, false, false, message, lastPurchaseTrigger, lastPurchaseCampaign);
            if (listener != null) listener.onPurchaseCompleted(false, getProductForSku(usedSku), usedSku, lastPurchaseTrigger);
        }
        clearLastPurchase();
    }

    private void clearLastPurchase() {
        lastPurchaseSku = null;
        lastPurchaseTrigger = null;
        lastPurchaseCampaign = null;
    }

    /**
     * Whether Google Play reports the purchase as paid and its signature is valid for the configured key.
     */
    private boolean isPaid(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        byte[] key = iapConfigurator.getKey();
        if (key == null) {
            // without the app's key the purchase can't be verified: it is not taken as paid
            Logger.e("PlayIAPHandler.isPaid", "no key to verify the purchase signature with");
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Logger.e("PlayIAPHandler.isPaid", "Could not verify purchase signature", e);
            return false;
        }
    }

    private void acknowledge(Purchase purchase) {
        if (purchase.isAcknowledged()) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Logger.v("PlayIAPHandler.onAcknowledgePurchaseResponse", billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            }
        });
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // the billing library delivers its results to onPurchasesUpdated
        return false;
    }

    @Override
    public void consumeAllPurchases() {
        executeWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (purchases == null) {
                            return;
                        }
                        for (final Purchase purchase : purchases) {
                            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                    Logger.i("PlayIAPHandler.consumeAllPurchases", purchase.getSkus() + ": " + billingResult.getResponseCode());
                                }
                            });
                        }
                    }
                });
            }
        }, new ResponseCodeRunnable() {
            @Override
            public void run(int responseCode) {
                Logger.w("PlayIAPHandler.consumeAllPurchases", "billing unavailable: " + responseCode);
            }
        });
    }

    @Override
    public String getStoreName() {
        return "play";
    }

    private class LiteConfigurator implements IapConfigurator {
        private static final String SKU_PRO = "pro_features";
        private static final String SKU_PREMIUM = "premium";
        private static final String SKU_PRO_DISCOUNT_A = "pro_discount1";
        private static final String SKU_PRO_DISCOUNT_B = "pro_discount2";
        private static final String SKU_PRO_DISCOUNT_C = "pro_discount3";
        private static final String SKU_PREMIUM_DISCOUNT_A = "prem_discount1";
        private static final String SKU_PREMIUM_DISCOUNT_B = "prem_discount2";
        private static final String SKU_PREMIUM_DISCOUNT_C = "prem_discount3";
        private static final String SKU_PREMIUM_DISCOUNT_D = "prem_discount4";

        @Override
        public byte[] getKey() {
            // the app's Google Play licence key is not part of the source
            return null;
        }

        @Override
        public void setupSKUs() {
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
        }
    }
}
