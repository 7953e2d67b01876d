package de.caldetix.lokin.models.lounge;

import com.google.gson.annotations.SerializedName;

/**
 * One lounge of lounges.json. The id names the lounge's chat room; the info text is posted as
 * the welcome teaser when the lounge is entered.
 */
public class Lounge {

	@SerializedName("id")
	String mId;

	@SerializedName("title")
	String mTitle;

	@SerializedName("description")
	String mDescription;

	@SerializedName("info")
	String mInfo;

	@SerializedName("active")
	boolean mActive;

	/**
	 * Lounges run by the Bahn show the DB avatar instead of the default one.
	 */
	@SerializedName("dbLounge")
	boolean mDBLounge;

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getInfo() {
		return mInfo;
	}

	public boolean isActive() {
		return mActive;
	}

	public boolean isDBLounge() {
		return mDBLounge;
	}
}
