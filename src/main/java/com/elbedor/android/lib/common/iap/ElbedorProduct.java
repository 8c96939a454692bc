/*
 * Defines the purchasable product tiers, each unlocked when the user has a required property plus
 * a list of feature properties. A tier also counts as unlocked when any higher tier is. PRO is
 * additionally unlocked by a temporary property that holds an expiry in epoch seconds, or by a
 * separate full-unlock property. Unlocking writes the missing properties through
 * UserPropertyManager and sends a local product-changed broadcast. Changes to the temporary PRO
 * property send the same broadcast.
 */
package com.elbedor.android.lib.common.iap;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public enum ElbedorProduct {
    /**
     * With no required property and no features, BASE always counts as unlocked.
     */
    BASE(0, null, R.string.product_base
    ),

    PRO(1, "Pro", R.string.product_pro
            , new HubUserProperty("APP_FEATURE_UNLIMITED_MAPS")
            , new HubUserProperty("APP_FEATURE_UNLIMITED_WIKI")
            , new HubUserProperty("APP_FEATURE_NO_ADS")
            , new HubUserProperty("APP_FEATURE_VISITED")
    ),

    PREMIUM(2, "AD_FREE", R.string.product_premium
            , new HubUserProperty("APP_FEATURE_UNLIMITED_MAPS")
            , new HubUserProperty("APP_FEATURE_UNLIMITED_WIKI")
            , new HubUserProperty("APP_FEATURE_NO_ADS")
            , new HubUserProperty("APP_FEATURE_VISITED")
            , new HubUserProperty("APP_FEATURE_LIST_COLORS")
            , new HubUserProperty("APP_FEATURE_LIST_ICONS")
    );

    public static final String BROADCAST_ELBEDOR_PRODUCT_CHANGED = "ELBEDOR_PRODUCT_CHANGED";
    private final static String TEMPORARY_PRO_PROPERTY = "GENERIC_TEMP_PRO_PRODUCT";

    /**
     * Shadows nothing of Enum.ordinal() but parallels it. isUnlocked walks Enum.ordinal() values
     * while fromOrdinal maps these explicit numbers, which works only because the constants are
     * declared in the order 0, 1, 2.
     */
    private final int ordinal;
    private final String propertyShouldHave;
    private Collection<HubUserProperty> properties;
    private final int nameResId;

    ElbedorProduct(int ordinal, String propertyShouldHave, int nameResId, HubUserProperty... properties) {
        this.ordinal = ordinal;
        this.propertyShouldHave = propertyShouldHave;
        this.nameResId = nameResId;

        // Empty varargs give an empty array, not null, so BASE gets an empty list here too.
        if (properties != null) {
            this.properties = Arrays.asList(properties);
        } else {
            this.properties = new ArrayList<>();
        }
    }

    public int getOrdinal() {
        return ordinal;
    }

    public static ElbedorProduct fromOrdinal(int ordinal) {
        switch (ordinal) {
            case 0:
                return BASE;

            case 1:
                return PRO;

            case 2:
                return PREMIUM;

            default:
                throw new RuntimeException("ordinal not handled in switch: " + ordinal);
        }
    }

    public int getNameResId() {
        return nameResId;
    }

    /**
     * Replaces the feature list on the shared enum constant, changing every later isUnlocked and
     * unlock call app-wide.
     */
    public void setProperties(Collection<HubUserProperty> properties) {
        this.properties = properties;
    }

    public Collection<HubUserProperty> getProperties() {
        return properties;
    }

    /**
     * Checks only the required property, not the feature list.
     */
    public boolean shouldBeUnlocked() {
        return propertyShouldHave == null || shouldBeUnlocked(UserPropertyManager.getInstance());
    }

    public boolean shouldBeUnlocked(UserPropertyManager userPropertyManager) {
        return propertyShouldHave == null || userPropertyManager.has(propertyShouldHave);
    }

    /**
     * A higher tier implies this one: PRO reports unlocked when PREMIUM is, even if PRO's own
     * properties are missing. PREMIUM has no higher tier, so its loop is empty.
     */
    public boolean isUnlocked() {
        // check if any higher product is unlocked; it wouldn't hold the feature
        // properties we are checking for here then but would imply them
        for (int o = ordinal() + 1; o < values().length; ++o) {
            if (fromOrdinal(o).isUnlocked()) {
                return true;
            }
        }

        return isUnlocked(UserPropertyManager.getInstance());
    }

    public boolean isUnlocked(UserPropertyManager userPropertyManager) {
        // hasTemporaryPro does not compare the stored expiry; updateTemporaryPro removes the
        // property once that time has passed.
        if (this == PRO && (hasTemporaryPro(userPropertyManager) || userPropertyManager.has("TUI_TEMP_FULL_UNLOCK"))) {
            return true;
        }

        return hasAllRequiredFeatures(userPropertyManager);
    }

    private boolean hasAllRequiredFeatures(UserPropertyManager userPropertyManager) {
        if (propertyShouldHave != null && !userPropertyManager.has(propertyShouldHave)) {
            return false;
        }

        for (HubUserProperty property : properties) {
            if (!userPropertyManager.has(property.getKey())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes all properties only when at least one is missing, yet broadcasts the change in every
     * case unless no broadcast manager is given.
     */
    public void unlock(LocalBroadcastManager localBroadcastManager) {
        final UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
        if (!hasAllRequiredFeatures(userPropertyManager)) {
            if (propertyShouldHave != null) {
                userPropertyManager.insertOrUpdate(new HubUserProperty(propertyShouldHave));
            }
            for (HubUserProperty property : properties) {
                userPropertyManager.insertOrUpdate(property);
            }
        }

        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(new Intent(ElbedorProduct.BROADCAST_ELBEDOR_PRODUCT_CHANGED));
        }
    }

    /**
     * A product also counts as available when it has an upsell app ID, even without a handler or
     * SKU.
     */
    public boolean isAvailable() {
        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();

        return (iapHandler != null && iapHandler.isProductAvailableForPurchase(this))
                || getUpsellApplicationId() != null;
    }

    public String getUpsellApplicationId() {
        switch (this) {
            case BASE:
                return null; // cannot buy base

            case PRO:
                return ElbedorBuildConfig.getProUpsellApplicationId();

            case PREMIUM:
                return null;

            default:
                throw new IllegalStateException("Product not handled in switch!");
        }
    }

    public static void unlockTemporaryPro(LocalBroadcastManager localBroadcastManager, long unlockedUntilSeconds) {
        unlockTemporaryPro(UserPropertyManager.getInstance(), localBroadcastManager, unlockedUntilSeconds);
    }


    /**
     * unlockedUntilSeconds is compared against System.currentTimeMillis() / 1000 in
     * updateTemporaryPro, so it must be in epoch seconds.
     */
    public static void unlockTemporaryPro(UserPropertyManager userPropertyManager, LocalBroadcastManager localBroadcastManager, long unlockedUntilSeconds) {
        userPropertyManager.insertOrUpdate(new HubUserProperty(TEMPORARY_PRO_PROPERTY, unlockedUntilSeconds));
        if (localBroadcastManager != null) {
            localBroadcastManager.sendBroadcast(new Intent(ElbedorProduct.BROADCAST_ELBEDOR_PRODUCT_CHANGED));
        }
    }

    public static boolean hasTemporaryPro(UserPropertyManager userPropertyManager) {
        return userPropertyManager.has(TEMPORARY_PRO_PROPERTY);
    }

    public static void updateTemporaryPro(LocalBroadcastManager localBroadcastManager) {
        updateTemporaryPro(UserPropertyManager.getInstance(), localBroadcastManager);
    }

    /**
     * Removes the temporary property when it has no number or that number is already past; with a
     * value of 1000 and the current time at 1001 s it is deleted. The broadcast is sent only when
     * something was deleted.
     */
    public static void updateTemporaryPro(UserPropertyManager userPropertyManager, LocalBroadcastManager localBroadcastManager) {
        HubUserProperty property = userPropertyManager.get(TEMPORARY_PRO_PROPERTY);
        if (property != null && (property.getNumberValue() == null || property.getNumberValue() < (System.currentTimeMillis() / 1000))) {
            userPropertyManager.delete(property.getKey());
            if (localBroadcastManager != null) {
                localBroadcastManager.sendBroadcast(new Intent(ElbedorProduct.BROADCAST_ELBEDOR_PRODUCT_CHANGED));
            }
        }
    }
}
