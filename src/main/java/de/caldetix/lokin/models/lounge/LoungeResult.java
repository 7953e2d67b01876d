/*
 * Holds the lounges that Gson reads from "lounges" and checks whether a given id is among them.
 */
package de.caldetix.lokin.models.lounge;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoungeResult {

	@SerializedName("lounges")
	List<Lounge> mItemList;

	public List<Lounge> getItemList() {
		return this.mItemList;
	}

	public void setItemList(List<Lounge> itemList) {
		this.mItemList = itemList;
	}

	public boolean containsID(String id) {
		// Stops at the first equal id. An empty list gives false, while a null list or a null
		// lounge id throws NullPointerException.
		for(Lounge l : mItemList) {
			if(l.getId().equals(id)) {
				return true;
			}
		}

		return false;
	}
}
