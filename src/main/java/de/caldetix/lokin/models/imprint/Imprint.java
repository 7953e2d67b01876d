/*
 * Holds the list of Items objects that Gson fills from the "items" key; ImprintResult wraps it.
 */
package de.caldetix.lokin.models.imprint;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Imprint {

	@SerializedName("items")
	List<Items> mItemList;

	public List<Items> getItemList() {
		return this.mItemList;
	}

	public void setItemList(List<Items> itemList) {
		this.mItemList = itemList;
	}

}
