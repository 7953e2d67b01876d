package de.caldetix.lokin.models.geonames;

import com.google.gson.annotations.SerializedName;

/**
 * A Wikipedia article near a point, as findNearbyWikipediaJSON lists it. The url comes without
 * a scheme.
 */
public class Geoname {

	@SerializedName("title")
	private String mTitle;

	@SerializedName("summary")
	private String mSummary;

	@SerializedName("wikipediaUrl")
	private String mUrl;

	public String getTitle() {
		return mTitle;
	}

	public String getSummary() {
		return mSummary;
	}

	public String getUrl() {
		return mUrl;
	}
}
