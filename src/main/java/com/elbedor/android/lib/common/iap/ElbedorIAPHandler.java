/*
 * Provides a store-independent in-app purchase handler, created once as a subclass chosen by the
 * configured store name, and manages price-reducing discounts for each product. Discounts are held
 * in memory per product. They are loaded from two places: a JSON list in the store's shared
 * preferences and a JSON user property shared through UserPropertyManager. After a change they are
 * written back to both. A local broadcast of user property changes reloads them. Each added
 * discount reschedules one reminder alarm. Prices reported by the store are cached per SKU and
 * feed the tracking events for purchase launches and results.
 */
package com.elbedor.android.lib.common.iap;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.common.iap.discounts.NotValidBeforeOrAfterDiscount;
import com.elbedor.android.lib.common.tracking.IAPTrackingHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.service.DiscountReminderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class ElbedorIAPHandler {

    /**
     * Key of the local discount JSON array in the per-store preferences file; prices live in the
     * same file, keyed by the bare SKU plus the suffixed keys below.
     */
    private static final String PREFERENCES_DISCOUNTS = "discounts";
    private static final String PREFERENCES_AMOUNT_SUFFIX = "_amount";
    private static final String PREFERENCES_CURRENCYCODE_SUFFIX = "_currencycode";
    /**
     * Filled with the IAP store and flavor in the constructor, so each store and flavor pair keeps
     * its own shared discount list; for store play and flavor lite the name is
     * ANDROID_IAP_DISCOUNTS_play_lite.
     */
    private static final String USER_PROPERTY_ANDROID_DISCOUNTS_FORMAT = "ANDROID_IAP_DISCOUNTS_%1$s_%2$s";
    /**
     * Kept statically so the instance created lazily in getInstance can be built with a listener
     * set earlier through setListener.
     */
    private static ElbedorIAPListener listener;
    final SharedPreferences sharedPreferences;
    final LocalBroadcastManager localBroadcastManager;
    private final UserPropertyManager userPropertyManager;
    /**
     * Sets use the discounts' natural order, and getActiveDiscountForProduct returns the first
     * valid one in that order; every read and write of this map happens while holding its lock.
     */
    private final Map<ElbedorProduct,SortedSet<Discount>> discounts;
    private final String discountsUserPropertyName;

    /**
     * Maps every SKU the app knows, regular or discounted, to its product; SKU_FOR_PRODUCT holds
     * only the primary SKU of each product.
     */
    static final Map<String, ElbedorProduct> PRODUCT_FOR_SKU = new HashMap<>();
    static final Map<ElbedorProduct, String> SKU_FOR_PRODUCT = new HashMap<>();
    static final List<String> ALL_KNOWN_SKUS = new ArrayList<>();

    private static ElbedorIAPHandler instance;
    private static boolean hasInstance = false;

    /**
     * Builds the instance on the first call only; later calls return the same object or null, and
     * null also sticks when no application was available on that first call. Discounts are loaded
     * after the subclass constructor has finished.
     */
    public static synchronized ElbedorIAPHandler getInstance() {
        if (!hasInstance) {
            hasInstance = true; // so that we don't try again if a configuration cannot be found

            String storeName = ElbedorBuildConfig.getIapStore();
            CityMaps2GoApplication application = CityMaps2GoApplication.get();

            if (application != null) {
                if ("play".equals(storeName)) {
                    instance = new PlayIAPHandler(application, listener);
                } else if ("samsung".equals(storeName)) {
                    instance = new SamsungIAPHandler(application, listener);
                }

                if (instance != null) {
                    instance.initDiscounts(application);
                }
            }
        }

        return instance;
    }

    /**
     * The preferences file name includes getStoreName(), so cached prices and local discounts are
     * kept apart per store. The receiver stays registered for the handler's lifetime and rebuilds
     * the discount map whenever user properties change.
     */
    ElbedorIAPHandler(CityMaps2GoApplication application) {
        sharedPreferences = application.getSharedPreferences("iapPrices_" + getStoreName(), 0);
        localBroadcastManager = LocalBroadcastManager.getInstance(application);
        userPropertyManager = UserPropertyManager.getInstance();

        discounts = new HashMap<>();
        String iapStore = ElbedorBuildConfig.getIapStore();
        String flavor = ElbedorBuildConfig.getFlavorVersion();
        discountsUserPropertyName = String.format(Locale.US, USER_PROPERTY_ANDROID_DISCOUNTS_FORMAT, iapStore, flavor);

        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The user properties changed! Reload the discounts!
                reloadDiscounts(context);
            }
        }, new IntentFilter("user_properties_updated"));
    }


    /**
     * Adds a Discount
     *
     * @return true if the discount became effective
     */
    public final boolean addDiscount(Discount discount, Context context) {
        // Public entry always persists, so a discount added from outside survives a restart.
        return addDiscount(discount, true, context);
    }

    /**
     * Adds a Discount
     *
     * @return true if the discount became effective
     */
    private boolean addDiscount(Discount discount, boolean persist, Context context) {
        if (discount != null && discount.isSane() && discount.willBecomeValid()) {
            final ElbedorProduct product = getProductForSku(discount.getSku());
            if (product != null) {
                if (!product.isUnlocked()) {
                    synchronized (discounts) {
                        SortedSet<Discount> availableDiscounts = discounts.get(product);
                        if (availableDiscounts == null) {
                            availableDiscounts = new TreeSet<>();
                            discounts.put(product, availableDiscounts);
                        }

                        // TreeSet.add leaves an existing equal element in place, so the old entry
                        // is removed first to let the new object replace it.
                        if (availableDiscounts.contains(discount)) {
                            availableDiscounts.remove(discount);
                        }

                        availableDiscounts.add(discount);
                    }

                    if (persist) {
                        persistDiscounts();
                    }

                    // Runs for each accepted discount, also during a reload; every call cancels
                    // the previous alarm and sets one for the currently chosen discount.
                    scheduleDiscountAlarm(context, 0);

                    return true;
                } else {
                    Logger.w("ElbedorIapHandler.addDiscount", "ignoring discount " + discount + "; product already unlocked!");
                }
            } else {
                Logger.w("ElbedorIapHandler.addDiscount", "ignoring discount " + discount + "; SKU not linked to any product!");
            }
        }

        return false;
    }

    /**
     * Schedule a DiscountReminderService alarm for the next discount that expires more than
     * minDelay from now. The alarm goes off 10 hours before that discount expires, but not
     * before it becomes valid.
     *
     * @param minDelay the minimum time until the discount expires. If this is smaller than
     *                 1 hour, 1 hour will be the lowest minimum
     */
    public void scheduleDiscountAlarm(Context context, long minDelay) {
        // Floor of one hour (3,600,000 ms), so discounts about to expire get no reminder.
        minDelay = Math.max(minDelay, 60 * 60 * 1000);
        final NotValidBeforeOrAfterDiscount nextActiveNotValidBeforeOrAfterDiscount = getNextActiveNotValidBeforeOrAfterDiscount(minDelay);
        final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent discountReminderServiceIntent = new Intent(context, DiscountReminderService.class);
        final ElbedorProduct product = nextActiveNotValidBeforeOrAfterDiscount != null ? getProductForSku(nextActiveNotValidBeforeOrAfterDiscount.getSku()) : null;

        discountReminderServiceIntent.setAction("NOTIFY_DISCOUNT");
        if (product != null) {
            discountReminderServiceIntent.putExtra("EXTRA_PRODUCT", product.ordinal());
            discountReminderServiceIntent.putExtra("EXTRA_DISCOUNT_ID", nextActiveNotValidBeforeOrAfterDiscount.getInternalId());
        }
        // The request code, action and component never change and intent equality ignores extras,
        // so this always refers to the same PendingIntent; cancel removes any earlier alarm and
        // FLAG_UPDATE_CURRENT swaps in the new extras.
        final PendingIntent pendingIntent = PendingIntent.getService(context, 0, discountReminderServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarms.cancel(pendingIntent);
        if (product != null) {
            // Trigger time is ten hours before expiry, but never before the start. Valid from T to
            // T+48h rings at T+38h. Valid from T+5h to T+12h gives max(T+2h, T+5h) = T+5h. RTC
            // does not wake the device.
            alarms.set(AlarmManager.RTC, Math.max(nextActiveNotValidBeforeOrAfterDiscount.getNotValidAfter().getTime() - 10 * 60 * 60 * 1000, nextActiveNotValidBeforeOrAfterDiscount.getNotValidBefore().getTime()), pendingIntent);
        }
    }

    /**
     * Called once by getInstance after construction.
     */
    void initDiscounts(Context context) {
        reloadDiscounts(context);
    }

    /**
     * Local discounts are added before shared ones, so for an equal pair the shared copy replaces
     * the local one. Each add skips persisting, and one persist at the end writes the result and
     * drops entries that can no longer become valid.
     */
    private void reloadDiscounts(Context context) {
        final List<Discount> allDiscounts = new ArrayList<>();
        allDiscounts.addAll(readLocalDiscounts());
        allDiscounts.addAll(readSharedDiscounts());

        synchronized (discounts) {
            discounts.clear();
            for (Discount discount : allDiscounts) {
                addDiscount(discount, false, context);
            }
        }

        persistDiscounts();
    }

    /**
     * Splits the in-memory discounts by storage type, then merges each group with what is already
     * stored. Stored discounts that were rejected from memory, for example because their product
     * is unlocked or their SKU is unknown, are kept as long as they can still become valid.
     */
    private void persistDiscounts() {
        List<Discount> localDiscounts = new ArrayList<>();
        List<Discount> sharedDiscounts = new ArrayList<>();

        synchronized (discounts) {
            for (SortedSet<Discount> productDiscounts : discounts.values()) {
                for (Discount discount : productDiscounts) {
                    switch (discount.getStorageType()) {
                        case LOCAL_PREFERENCES:
                            localDiscounts.add(discount);
                            break;

                        case SHARED_PROPERTIES:
                            sharedDiscounts.add(discount);
                            break;
                    }
                }
            }
        }

        writeLocalDiscounts(mergeStorageWithMemoryDiscounts(localDiscounts, readLocalDiscounts()));
        writeSharedDiscounts(mergeStorageWithMemoryDiscounts(sharedDiscounts, readSharedDiscounts()));
    }

    private void writeLocalDiscounts(List<Discount> discountList) {
        final String data = Discount.toJsonArray(discountList);

        // apply() writes asynchronously; the in-memory map already holds the state.
        sharedPreferences.edit().putString(PREFERENCES_DISCOUNTS, data).apply();
    }

    /**
     * No property is created just to store an empty list; an existing property is still
     * overwritten when its list becomes empty.
     */
    private void writeSharedDiscounts(List<Discount> discountList) {
        final String data = Discount.toJsonArray(discountList);
        HubUserProperty property = userPropertyManager.get(discountsUserPropertyName);

        if (property == null) {
            if (discountList.isEmpty()) {
                return;
            }

            property = new HubUserProperty(discountsUserPropertyName);
        } else if (data.equals(property.getStringValue())) {
            // nothing changed; do not trigger an update
            return;
        }

        property.setStringValue(data);
        userPropertyManager.insertOrUpdate(property);
    }

    /**
     * Never returns null: missing data or a null parse result both yield an empty list.
     */
    private Collection<Discount> readLocalDiscounts() {
        String data = sharedPreferences.getString(PREFERENCES_DISCOUNTS, null);
        Collection<Discount> result = null;
        if (data != null) {
            result = Discount.fromJsonArray(data);
        }
        if (result == null) {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * Same contract as readLocalDiscounts: an absent property, an absent string value or a null
     * parse result all give an empty list.
     */
    private Collection<Discount> readSharedDiscounts() {
        Collection<Discount> result = null;
        final HubUserProperty property = userPropertyManager.get(discountsUserPropertyName);
        if (property != null) {
            String data = property.getStringValue();
            if (data != null) {
                result = Discount.fromJsonArray(data);
            }
        }
        if (result == null) {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * Stored entries come first, but only those not in memory (by equals) that can still become
     * valid; memory entries follow, minus expired ones. Memory {A}, stored {A, B} with B expired
     * gives [A]. The capacity is only an initial size hint.
     */
    private List<Discount> mergeStorageWithMemoryDiscounts(Collection<Discount> memoryDiscounts, Collection<Discount> storedDiscounts) {
        List<Discount> combinedDiscounts = new ArrayList<>(Math.max(memoryDiscounts.size(), storedDiscounts.size()));

        for (Discount discount : storedDiscounts) {
            if (!memoryDiscounts.contains(discount) && discount.willBecomeValid()) {
                combinedDiscounts.add(discount);
            }
        }

        for (Discount discount : memoryDiscounts) {
            if (discount.willBecomeValid()) {
                combinedDiscounts.add(discount);
            }
        }

        return combinedDiscounts;
    }

    /**
     * Linear search by internal ID within one product's set; returns null when the product has no
     * discounts or no ID matches.
     */
    public final Discount findDiscount(ElbedorProduct product, String internalDiscountId) {
        synchronized (discounts) {
            SortedSet<Discount> productDiscounts = discounts.get(product);
            if (productDiscounts != null) {
                for (Discount productDiscount : productDiscounts) {
                    if (productDiscount.getInternalId().equals(internalDiscountId)) {
                        return productDiscount;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Always the primary SKU, ignoring discounts.
     */
    public String getRegularSkuForProduct(ElbedorProduct product) {
        if (product == null) {
            return null;
        }
        return SKU_FOR_PRODUCT.get(product);
    }

    /**
     * Only the first valid discount in set order is returned, so a later valid one is hidden while
     * an earlier one is valid.
     */
    public Discount getActiveDiscountForProduct(ElbedorProduct product) {
        synchronized (discounts) {
            Collection<Discount> availableDiscounts = discounts.get(product);
            if (availableDiscounts != null) {
                for (Discount potentiallyValidDiscount : availableDiscounts) {
                    if (potentiallyValidDiscount.isValid()) {
                        return potentiallyValidDiscount;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Scans only locked products and only NotValidBeforeOrAfterDiscount entries. It keeps the one
     * whose end lies more than the given delay ahead and is earliest; on equal ends the
     * higher-ordinal product wins. The break limits each product to its first replacing candidate
     * in set order. With now = 0 and a 1 h minimum, ends at 30 min, 5 h and 3 h in three products
     * give the 3 h one.
     */
    private NotValidBeforeOrAfterDiscount getNextActiveNotValidBeforeOrAfterDiscount(long minMillisToNextEvent) {
        final Date now = new Date();
        NotValidBeforeOrAfterDiscount result = null;
        synchronized (discounts) {
            for (Map.Entry<ElbedorProduct, SortedSet<Discount>> productDiscounts : discounts.entrySet()) {
                if (productDiscounts.getKey().isUnlocked()) {
                    continue;
                }

                final Collection<Discount> availableDiscounts = productDiscounts.getValue();
                if (availableDiscounts != null) {
                    for (Discount discount : availableDiscounts) {
                        if (discount instanceof NotValidBeforeOrAfterDiscount) {
                            NotValidBeforeOrAfterDiscount discountCandidate = (NotValidBeforeOrAfterDiscount) discount;
                            final Date discountCandidateNotValidAfter = discountCandidate.getNotValidAfter();
                            final Date resultNotValidAfter = result == null ? null : result.getNotValidAfter();
                            if (discountCandidateNotValidAfter.getTime() - now.getTime() > minMillisToNextEvent &&
                                    (resultNotValidAfter == null ||
                                            resultNotValidAfter.after(discountCandidateNotValidAfter) ||
                                            (resultNotValidAfter.equals(discountCandidateNotValidAfter) && getProductForSku(result.getSku()).ordinal() < getProductForSku(discountCandidate.getSku()).ordinal()) // tie-break for BASE<PRO<PREMIUM
                                    )) {
                                result = discountCandidate;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Prefers the active discount's SKU, so getPrice, isProductAvailableForPurchase and purchase
     * pick up discounts automatically.
     */
    private String getSkuForProduct(ElbedorProduct product) {
        if (product == null) {
            return null;
        }

        final Discount discount = getActiveDiscountForProduct(product);
        return discount != null ? discount.getSku() : getRegularSkuForProduct(product);
    }

    public final boolean isDiscounted(ElbedorProduct product) {
        return getActiveDiscountForProduct(product) != null;
    }

    public final ElbedorProduct getProductForSku(String sku) {
        return PRODUCT_FOR_SKU.get(sku);
    }

    /**
     * The SKU must already be mapped to this product in PRODUCT_FOR_SKU; an unknown SKU maps to
     * null and fails for any non-null product.
     */
    public final void setPrimarySkuForProduct(ElbedorProduct product, String sku) throws IllegalArgumentException {
        if (getProductForSku(sku) != product) {
            throw new IllegalArgumentException("SKU '" + sku + "' is linked to Product " + getProductForSku(sku) + ", not to " + product);
        }

        SKU_FOR_PRODUCT.put(product, sku);
    }

    abstract void setListenerPrivate(ElbedorIAPListener listener);


    /**
     * The amount key is written only for a non-null amount, so getPriceAmount can tell a missing
     * amount apart by key presence.
     */
    final void setPriceForSku(String sku, String priceString, Float amount, String currencyCode) {
        SharedPreferences.Editor prefs = sharedPreferences.edit();
        prefs
                .putString(sku, priceString)
                .putString(sku + PREFERENCES_CURRENCYCODE_SUFFIX, currencyCode);

        if (amount != null) {
            prefs.putFloat(sku + PREFERENCES_AMOUNT_SUFFIX, amount);
        }

        prefs.apply();
    }

    public final String getPrice(ElbedorProduct product) {
        return getPrice(getSkuForProduct(product));
    }

    public final String getPrice(String sku) {
        if (sku == null) {
            return null;
        }
        return sharedPreferences.getString(sku, null);
    }

    /**
     * The contains check lets the method return null instead of getFloat's 0f default when no
     * amount was ever stored.
     */
    public final Float getPriceAmount(String sku) {

        if (sku == null) {
            return null;
        }
        if (!sharedPreferences.contains(sku + PREFERENCES_AMOUNT_SUFFIX)) {
            return null;
        }

        return sharedPreferences.getFloat(sku + PREFERENCES_AMOUNT_SUFFIX, 0f);
    }

    public final String getPriceCurrencyCode(String sku) {
        if (sku == null) {
            return null;
        }

        return sharedPreferences.getString(sku + PREFERENCES_CURRENCYCODE_SUFFIX, null);
    }

    /**
     * True when either an active discount or a primary SKU exists for the product.
     */
    public final boolean isProductAvailableForPurchase(ElbedorProduct product) {
        return getSkuForProduct(product) != null;
    }

    /**
     * Stores the listener statically first, so an instance created inside getInstance receives it
     * through its constructor; the subclass is then told about it as well, and this call may
     * itself trigger creation.
     */
    public static synchronized void setListener(ElbedorIAPListener listener) {
        ElbedorIAPHandler.listener = listener;

        ElbedorIAPHandler instance = ElbedorIAPHandler.getInstance();
        if (instance != null) {
            instance.setListenerPrivate(listener);
        }
    }

    /**
     * A null product or one with no SKU is ignored silently, with no callback to the listener.
     */
    public final void purchase(Activity activity, ElbedorProduct product, String campaignId, String campaignTrigger) {
        if (product == null) {
            return;
        }

        final String sku = getSkuForProduct(product);
        if (sku != null)
            purchase(activity, sku, campaignId, campaignTrigger);
    }


    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent intent);

    public abstract void purchase(Activity activity, String sku, String campaignId, String campaignTrigger);

    public abstract void queryInventory();

    public abstract void consumeAllPurchases();

    public abstract String getStoreName();

    /**
     * Matches any stored discount with this SKU, valid or not; a purchase of the regular SKU
     * yields null.
     */
    private String getDiscountInternalIdForProductAndSku(ElbedorProduct product, String sku) {
        if (product != null) {
            synchronized (discounts) {
                Collection<Discount> availableDiscounts = discounts.get(product);
                if (availableDiscounts != null) {
                    for (Discount d : availableDiscounts) {
                        if (d.getSku().equals(sku)) {
                            return d.getInternalId();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Price fields come from the preferences cache and are null for SKUs whose price was never
     * stored.
     */
    final void trackVendorIapLaunched(String sku, String trigger, String campaignName) {
        final ElbedorProduct product = getProductForSku(sku);
        TrackingManager.getInstance().tagEvent("In_app_purchase_opened"
                , "in_app_purchase_name", sku
                , "product", product
                , "app_store", getStoreName()
                , "price", getPrice(sku)
                , "price_value", getPriceAmount(sku)
                , "currency", getPriceCurrencyCode(sku)
                , "active_discount", getDiscountInternalIdForProductAndSku(product, sku)
                , "trigger", trigger
                , "campaign", campaignName);
    }

    /**
     * Restored purchases carry no active discount. Successful restores go to TrackingManager as
     * In_app_purchase. Successful new purchases add price data and go through
     * IAPTrackingHelper.trackIAPWithLTV instead. Failures add fail_reason, and restored failures
     * also get a Restored completion state.
     */
    final void trackPurchase(String sku, boolean restored, boolean successful, String failReason, String trigger, String campaignName) {
        final ElbedorProduct product = getProductForSku(sku);
        final Map<String, Object> properties = new HashMap<>();
        properties.put("in_app_purchase_name", sku);
        properties.put("product", product);
        properties.put("app_store", getStoreName());
        properties.put("trigger", trigger);
        properties.put("campaign", campaignName);

        if (!restored) {
            properties.put("active_discount", getDiscountInternalIdForProductAndSku(product, sku));
        }

        if (successful) {
            if (restored) {
                TrackingManager.getInstance().tagEvent("In_app_purchase", properties
                        , "in_app_purchase_completion_state", "Restored");
            } else {
                properties.put("in_app_purchase_completion_state", "Purchased");
                properties.put("price", getPrice(sku));
                properties.put("price_value", getPriceAmount(sku));
                properties.put("currency", getPriceCurrencyCode(sku));

                IAPTrackingHelper.trackIAPWithLTV(properties);
            }

        } else {
            properties.put("fail_reason", failReason);

            if (restored) {
                TrackingManager.getInstance().tagEvent("In_app_purchase_failed", properties
                        , "in_app_purchase_completion_state", "Restored");
            } else {
                TrackingManager.getInstance().tagEvent("In_app_purchase_failed", properties);
            }
        }
    }

    interface IapConfigurator {
        void setupSKUs();
        void initDiscounts(Context context);
        byte[] getKey();
    }

    /**
     * No-op configurator whose getKey returns null.
     */
    final static class DummyConfigurator implements IapConfigurator {
        @Override
        public void setupSKUs() {
        }

        @Override
        public void initDiscounts(Context context) {
        }

        @Override
        public byte[] getKey() {
            return null;
        }
    }
}
