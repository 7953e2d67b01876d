/*
 * Gson wrapper that maps the "items" key to a single WCount object, left null when the key is
 * missing.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

public class WCountResult {

    @SerializedName("items")
    private WCount mItem;


    public WCount getItem() {
        return mItem;
    }

    public void setItem(WCount item) {
        this.mItem = item;
    }
}
