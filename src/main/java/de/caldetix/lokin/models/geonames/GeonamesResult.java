/*
 * Holds the list of Geoname objects that Gson fills from the "geonames" array of a response, with
 * no logic of its own.
 */
package de.caldetix.lokin.models.geonames;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeonamesResult {

	@SerializedName("geonames")
	private ArrayList<Geoname> mGeonames;

	public ArrayList<Geoname> getGeonames() {
		return mGeonames;
	}

	public void setGeonames(ArrayList<Geoname> geonames) {
		this.mGeonames = geonames;
	}

}
