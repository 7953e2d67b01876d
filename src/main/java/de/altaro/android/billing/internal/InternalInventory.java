package de.altaro.android.billing.internal;

import de.altaro.android.billing.util.Inventory;
import de.altaro.android.billing.util.Purchase;

/**
 * An {@link Inventory} this package fills itself, from the Amazon store's receipts.
 */
class InternalInventory extends Inventory {

    @Override
    protected void addPurchase(Purchase purchase) {
        super.addPurchase(purchase);
    }
}
