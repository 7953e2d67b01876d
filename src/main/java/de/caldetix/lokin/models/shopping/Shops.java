/*
 * Gson fills each field from the key named above it; the JSON spells "ShopHours" and
 * "PaymentTypes" with capitals. No field has an initializer, so a missing key leaves its getter
 * returning null, the two lists included.
 */
package de.caldetix.lokin.models.shopping;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One shop of a branch. The contact values hold "-" when the shop has none.
 */
public class Shops {
    @SerializedName("name")
    String mName;
    @SerializedName("location")
    String mLocation;
    @SerializedName("phone")
    String mPhone;
    @SerializedName("fax")
    String mFax;
    @SerializedName("email")
    String mEmail;
    @SerializedName("web")
    String mWeb;
    /**
     * Entries keep the JSON array's order; nothing here sorts them by day.
     */
    @SerializedName("ShopHours")
    List<ShopHours> mShopHours;
    @SerializedName("PaymentTypes")
    List<String> mPaymentTypes;

    public String getName() {
        return mName;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getFax() {
        return mFax;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getWeb() {
        return mWeb;
    }

    public List<ShopHours> getShopHours() {
        return mShopHours;
    }

    public List<String> getPaymentTypes() {
        return mPaymentTypes;
    }
}
