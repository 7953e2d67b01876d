package de.caldetix.lokin.models.tac;

import com.google.gson.annotations.SerializedName;

/**
 * One paragraph of the page, as HTML.
 */
public class Items {

	@SerializedName("text")
	String mText;

	public String getText() {
		return mText;
	}
}
