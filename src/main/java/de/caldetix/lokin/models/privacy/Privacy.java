/*
 * Gson model for the privacy content: the JSON "items" array is read into mItemList, which the
 * getter and setter expose unchanged.
 */
package de.caldetix.lokin.models.privacy;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Privacy {

    @SerializedName("items")
    List<Items> mItemList;

    public List<Items> getItemList() {
        return mItemList;
    }

    public void setItemList(List<Items> itemList) {
        mItemList = itemList;
    }
}
