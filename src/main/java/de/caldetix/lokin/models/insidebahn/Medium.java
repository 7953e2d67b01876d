package de.caldetix.lokin.models.insidebahn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An image of a feed item.
 */
public class Medium {

	@SerializedName("url")
	@Expose
	private String url;

	/**
	 * @return The url
	 */
	public String getUrl() {
		return url;
	}
}
