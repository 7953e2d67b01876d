/*
 * Wraps the top-level list of FAQItem entries that Gson reads from the JSON "data" key; nested
 * entries hang off each FAQItem.
 */
package de.caldetix.lokin.models.faq;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FAQItems {

	@SerializedName("data")
	private ArrayList<FAQItem> mItems;

	public FAQItems(ArrayList<FAQItem> items) {
		this.mItems = items;
	}

	public ArrayList<FAQItem> getItems() {
		return mItems;
	}

	public void setItems(ArrayList<FAQItem> items) {
		this.mItems = items;
	}

}
