/*
 * Plain value object for product validity, filled from JSON. Fields whose keys are missing keep
 * their defaults: null for strings and 0 for numbers. ProductValidityModel.createFrom copies it
 * into a model that can be validated and serialised.
 */
package de.altaro.android.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductValidityVO{
	
	public static ProductValidityVO createFrom(JSONObject json) throws JSONException{
		return new ProductValidityVO().updateFrom(json);
	}

	public String productId;
	public long validTo;
	public long validFrom;
	public long dateOfPurchase;
	public String typeOfPayment;
	public String channelOfPurchase;

	private ProductValidityVO updateFrom(JSONObject json) throws JSONException{
		// getLong throws JSONException when a present value cannot be read as a number, which
		// aborts createFrom.
		if(json.has("productId"))
			this.productId = json.getString("productId");
		if(json.has("validTo"))
			this.validTo = json.getLong("validTo");
		if(json.has("validFrom"))
			this.validFrom = json.getLong("validFrom");
		if(json.has("dateOfPurchase"))
			this.dateOfPurchase = json.getLong("dateOfPurchase");
		if(json.has("typeOfPayment"))
			this.typeOfPayment = json.getString("typeOfPayment");
		if(json.has("channelOfPurchase"))
			this.channelOfPurchase = json.getString("channelOfPurchase");
		return this;
	}
}
