/*
 * Turns one store purchase into an object. The three-argument constructor keeps the raw JSON and
 * signature as given and reads the order, package, product, time, state, payload and token from
 * the JSON. The no-argument constructor leaves every field unset. Inventory files each Purchase
 * under getSku and filters it by getItemType, so both must be set before it is added.
 */
package de.altaro.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: for Google Play the signed purchase JSON and its signature. The fields are
 * protected for stores that fill them one by one.
 */
public class Purchase {

    protected String mItemType;
    protected String mOrderId;
    protected String mPackageName;
    protected String mSku;
    protected long mPurchaseTime;
    /**
     * 0 means purchased.
     */
    protected int mPurchaseState;
    protected String mDeveloperPayload;
    protected String mToken;
    protected String mOriginalJson;
    protected String mSignature;

    public Purchase() {
    }

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed text makes JSONObject throw JSONException here. After that, each opt call
        // returns an empty string or 0 for a missing key instead of throwing.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOrderId = json.optString("orderId");
        mPackageName = json.optString("packageName");
        mSku = json.optString("productId");
        mPurchaseTime = json.optLong("purchaseTime");
        mPurchaseState = json.optInt("purchaseState");
        mDeveloperPayload = json.optString("developerPayload");
        // Prefers the key "token" and falls back to "purchaseToken"; with neither key the token is
        // an empty string.
        mToken = json.optString("token", json.optString("purchaseToken"));
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase{" +
                "itemType='" + mItemType + '\'' +
                ", orderId='" + mOrderId + '\'' +
                ", sku='" + mSku + '\'' +
                ", purchaseTime=" + mPurchaseTime +
                ", purchaseState=" + mPurchaseState +
                '}';
    }
}
