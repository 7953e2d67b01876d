/*
 * Stand-in for Amazon In-App Purchasing v1 (in-app-purchasing-1.0.3.jar, not served here): the kinds of item.
 */
package com.amazon.inapp.purchasing;

public final class Item {

    private Item() {
    }

    /**
     * The stand-in issues no receipts, so it names no item type.
     */
    public enum ItemType {
    }
}
