/*
 * Gson model for the netiquette content: the JSON "items" array is read into mItemList, which the
 * getter and setter expose unchanged.
 */
package de.caldetix.lokin.models.netiquette;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Netiquette {

    @SerializedName("items")
    List<Items> mItemList;

    public List<Items> getItemList() {
        return mItemList;
    }

    public void setItemList(List<Items> itemList) {
        mItemList = itemList;
    }
}
