/*
 * Decides which paid features the user has by combining user properties with product unlock state.
 * A lazily created singleton registers for local "user_properties_updated" broadcasts and runs
 * refresh once at construction and again on every such broadcast. refresh rewrites legacy
 * properties into current ones, unlocks each product whose properties say it should be, then
 * updates the temporary pro unlock. The has* queries answer true when a feature's own property is
 * present or the product listing that property is unlocked.
 */
package com.elbedor.android.lib.appfeatures;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

public class AppFeatureManager {

    /**
     * Keys read and written through UserPropertyManager; the APP_FEATURE keys are also searched
     * for in each product's property list to find the product that grants the feature.
     */
    public static final String USER_PROPERTY_SHOULD_HAVE_PRODUCT_PREMIUM = "AD_FREE";
    public static final String USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO = "Pro";

    public static final String USER_PROPERTY_TEMPORARY_TUI_PRODUCT_PRO = "TUI_TEMP_FULL_UNLOCK";
    public static final String USER_PROPERTY_TEMPORARY_GENERIC_PRODUCT_PRO = "GENERIC_TEMP_PRO_PRODUCT";


    public static final String USER_PROPERTY_APP_FEATURE_UNLIMITED_MAP_DOWNLOADS = "APP_FEATURE_UNLIMITED_MAPS";
    public static final String USER_PROPERTY_APP_FEATURE_UNLIMITED_WIKI_DOWNLOADS = "APP_FEATURE_UNLIMITED_WIKI";
    public static final String USER_PROPERTY_APP_FEATURE_NO_ADS = "APP_FEATURE_NO_ADS";
    public static final String USER_PROPERTY_APP_FEATURE_LIST_COLORS = "APP_FEATURE_LIST_COLORS";
    public static final String USER_PROPERTY_APP_FEATURE_LIST_ICONS = "APP_FEATURE_LIST_ICONS";
    public static final String USER_PROPERTY_APP_FEATURE_VISITED = "APP_FEATURE_VISITED";

    /**
     * Built on the first getInstance call; the constructor needs CityMaps2GoApplication.get() to
     * return the application for the broadcast manager.
     */
    private static AppFeatureManager instance;
    private UserPropertyManager userPropertyManager;
    private LocalBroadcastManager localBroadcastManager;

    public static AppFeatureManager getInstance() {
        if (instance == null) {
            instance = new AppFeatureManager();
        }
        return instance;
    }

    private AppFeatureManager() {
        userPropertyManager = UserPropertyManager.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(CityMaps2GoApplication.get());
        // Each update broadcast repeats the whole migration and unlock pass; the deletes and has()
        // guards mean a second run finds nothing left to migrate.
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        }, new IntentFilter("user_properties_updated"));

        // Runs the pass immediately so state is current before any query, not only after the first
        // broadcast.
        refresh();
    }

    private void refresh() {

        // legacy temporary property: migrate it and remove it
        HubUserProperty adFreeTmpProp = userPropertyManager.get("AD_FREE_TMP");
        // The property is deleted whether or not it holds a number, so a non-numeric one is
        // dropped without granting anything.
        if (adFreeTmpProp != null) {
            // a numeric value is an expiry date
            if (adFreeTmpProp.getNumberValue() != null) {
                ElbedorProduct.unlockTemporaryPro(localBroadcastManager, adFreeTmpProp.getNumberValue().longValue());
            }

            userPropertyManager.delete(adFreeTmpProp.getKey());
        }

        // Both legacy unlimited-map properties become the Pro property; the has() check avoids
        // inserting it again when Pro, or the other legacy key, already produced it.
        if (userPropertyManager.has("UNLIMITED_MAPS")) {
            userPropertyManager.delete("UNLIMITED_MAPS");
            if (!userPropertyManager.has(USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO)) {
                userPropertyManager.insertOrUpdate(new HubUserProperty(USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO));
            }
        }

        if (userPropertyManager.has("T_MOBILE_UNLIMITED_MAPS")) {
            userPropertyManager.delete("T_MOBILE_UNLIMITED_MAPS");
            if (!userPropertyManager.has(USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO)) {
                userPropertyManager.insertOrUpdate(new HubUserProperty(USER_PROPERTY_SHOULD_HAVE_PRODUCT_PRO));
            }
        }

        // These two are removed without any replacement property.
        if (userPropertyManager.has("HAS_PRODUCT_PRO")) {
            userPropertyManager.delete("HAS_PRODUCT_PRO");
        }
        if (userPropertyManager.has("HAS_PRODUCT_PREMIUM")) {
            userPropertyManager.delete("HAS_PRODUCT_PREMIUM");
        }

        // unlock every product that should be unlocked
        for (ElbedorProduct product : ElbedorProduct.values()) {
            if (product.shouldBeUnlocked(userPropertyManager)) {
                product.unlock(localBroadcastManager);
            }
        }

        // deal with temporary pro unlock
        ElbedorProduct.updateTemporaryPro(userPropertyManager, localBroadcastManager);
    }

    /**
     * Scans products in values() order and each product's properties in list order, returning the
     * first product that lists the key, or null when none does; if two products list the same key
     * the earlier constant wins.
     */
    private ElbedorProduct findProductForProperty(String key) {
        for (ElbedorProduct elbedorProduct : ElbedorProduct.values()) {
            for (HubUserProperty property : elbedorProduct.getProperties()) {
                if (key.equals(property.getKey())) {
                    return elbedorProduct;
                }
            }
        }
        return null;
    }

    /**
     * The || stops early: a user holding only APP_FEATURE_UNLIMITED_MAPS gets true without the
     * owning product being checked.
     */
    public boolean hasUnlimitedMapDownloads() {
        ElbedorProduct productForUnlimitedMapDownloads = getProductForUnlimitedMapDownloads();
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_UNLIMITED_MAP_DOWNLOADS)
                || productForUnlimitedMapDownloads.isUnlocked(userPropertyManager);
    }

    public ElbedorProduct getProductForUnlimitedMapDownloads() {
        return findProductForProperty(USER_PROPERTY_APP_FEATURE_UNLIMITED_MAP_DOWNLOADS);
    }

    public boolean hasUnlimitedWikiDownloads() {
        ElbedorProduct productForUnlimitedWikiDownloads = getProductForUnlimitedWikiDownloads();
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_UNLIMITED_WIKI_DOWNLOADS)
                || productForUnlimitedWikiDownloads.isUnlocked(userPropertyManager);
    }

    public ElbedorProduct getProductForUnlimitedWikiDownloads() {
        return findProductForProperty(USER_PROPERTY_APP_FEATURE_UNLIMITED_WIKI_DOWNLOADS);
    }

    public boolean hasNoAds() {
        ElbedorProduct productForNoAds = getProductForNoAds();
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_NO_ADS)
                || productForNoAds.isUnlocked(userPropertyManager);
    }

    public ElbedorProduct getProductForNoAds() {
        return findProductForProperty(USER_PROPERTY_APP_FEATURE_NO_ADS);
    }

    /**
     * Guide app builds get list colors regardless of properties or products; the property and
     * product checks still run first.
     */
    public boolean hasListColors() {
        ElbedorProduct productForListColors = getProductForListColors();
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_LIST_COLORS)
                || productForListColors.isUnlocked(userPropertyManager)
                || ElbedorBuildConfig.isGuideApp();
    }

    public ElbedorProduct getProductForListColors() {
        return findProductForProperty(USER_PROPERTY_APP_FEATURE_LIST_COLORS);
    }

    /**
     * Same rule as hasListColors, including the guide-app override.
     */
    public boolean hasListIcons() {
        ElbedorProduct productForListIcons = getProductForListIcons();
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_LIST_ICONS)
                || productForListIcons.isUnlocked(userPropertyManager)
                || ElbedorBuildConfig.isGuideApp();
    }

    public ElbedorProduct getProductForListIcons() {
        return findProductForProperty(USER_PROPERTY_APP_FEATURE_LIST_ICONS);
    }

    public boolean hasVisited() {
        ElbedorProduct productForVisited = getProductForVisited();
        return userPropertyManager.has(USER_PROPERTY_APP_FEATURE_VISITED)
                || productForVisited.isUnlocked(userPropertyManager);
    }

    public ElbedorProduct getProductForVisited() {
        return findProductForProperty(USER_PROPERTY_APP_FEATURE_VISITED);
    }
}
