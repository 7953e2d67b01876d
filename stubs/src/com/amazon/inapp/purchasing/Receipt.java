/*
 * Stand-in for Amazon In-App Purchasing v1 (in-app-purchasing-1.0.3.jar, not served here): the receipt of a
 * bought item. The stand-in sells nothing, so it issues none.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {

    private String sku;
    private String purchaseToken;
    private Item.ItemType itemType;
    private SubscriptionPeriod subscriptionPeriod;

    private Receipt() {
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }

    public SubscriptionPeriod getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
