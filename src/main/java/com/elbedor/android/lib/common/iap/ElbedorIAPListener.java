/*
 * Callbacks through which a store handler reports setup, inventory queries, restored purchases,
 * purchases that could not start, and purchase results.
 */
package com.elbedor.android.lib.common.iap;

public interface ElbedorIAPListener {
    void onInitializationFinished(boolean successful);

    void onInventoryQueryFinished(boolean successful);

    void onPurchaseRestored(ElbedorProduct product);

    void onPurchaseCouldNotBeStarted(int responseCode);

    void onPurchaseCompleted(boolean successful, ElbedorProduct product, String identifier, String message);
}
