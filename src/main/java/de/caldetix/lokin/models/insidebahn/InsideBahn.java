package de.caldetix.lokin.models.insidebahn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The inside.bahn news feed: its items, newest first.
 */
public class InsideBahn {

	@SerializedName("items")
	@Expose
	private List<Item> items = new ArrayList<Item>();

	/**
	 * @return The items
	 */
	public List<Item> getItems() {
		return items;
	}
}
