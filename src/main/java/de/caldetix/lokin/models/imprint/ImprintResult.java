/*
 * Wraps a single Imprint read by Gson from the "imprint" key; the no-argument constructor leaves
 * it null until it is set.
 */
package de.caldetix.lokin.models.imprint;

import com.google.gson.annotations.SerializedName;

public class ImprintResult {

	@SerializedName("imprint")
	Imprint mImprint;

	public ImprintResult() {
	}

	public Imprint getImprint() {
		return mImprint;
	}

	public void setImprint(Imprint imprint) {
		this.mImprint = imprint;
	}

}
