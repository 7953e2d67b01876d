package de.altaro.android.billing.internal;

/**
 * Results arrive through listeners; the method itself returns nothing.
 */
public interface RestoreTransactions {

    /**
     * Restored all already purchased subscriptions and consumables
     */
    void restoreAllPurchased();
}
