package de.altaro.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Google Play describes it (one entry of the billing service's DETAILS_LIST).
 */
public class SkuDetails {

    private final String mItemType;
    private final String mSku;
    private final String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        mSku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * "inapp" or "subs".
     */
    public String getType() {
        return mItemType;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
