/*
 * Mutable product validity record built either from a parsed transfer object or straight from
 * JSON, and serialisable back to JSON. Both factories start from a blank instance, so absent JSON
 * keys leave the strings null and the numbers 0. isValid rejects the record when ValidatorUtils
 * reports an empty value among the three text fields or a negative among the three long fields.
 */
package de.altaro.android.sdk.model;

import de.altaro.android.util.Validable;
import de.altaro.android.util.ValidatorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductValidityModel implements Validable{
	
	public static ProductValidityModel createFrom(ProductValidityVO copy){
		return new ProductValidityModel().updateFrom(copy);
	}
	
	public static ProductValidityModel createFrom(JSONObject json) throws JSONException{
		return new ProductValidityModel().updateFrom(json);
	}
	
	public String productId;
	public long validTo;
	public long validFrom;
	public long dateOfPurchase;
	public String typeOfPayment;
	public String channelOfPurchase;
	
	private ProductValidityModel updateFrom(JSONObject json) throws JSONException{
		// Each key is read only when present; getLong throws JSONException when a present value
		// cannot be read as a number.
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
	
	private ProductValidityModel updateFrom(ProductValidityVO copy) {
		// Copies field by field, so later changes to the VO's fields do not reach this model; the
		// immutable strings are shared.
		this.productId = copy.productId;
		this.validTo = copy.validTo;
		this.validFrom = copy.validFrom;
		this.dateOfPurchase = copy.dateOfPurchase;
		this.typeOfPayment = copy.typeOfPayment;
		this.channelOfPurchase = copy.channelOfPurchase;
		return this;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// JSONObject.put with a null value removes the key, so unset strings are left out of the
		// output, while the longs are always written, as 0 when unset.
		json.put("productId", this.productId);
		json.put("validTo", this.validTo);
		json.put("validFrom", this.validFrom);
		json.put("dateOfPurchase", this.dateOfPurchase);
		json.put("typeOfPayment", this.typeOfPayment);
		json.put("channelOfPurchase", this.channelOfPurchase);
		return json;
	}

	@Override
	public boolean isValid() {
		return !ValidatorUtils.containEmptyString(productId, typeOfPayment, channelOfPurchase)
				&& !ValidatorUtils.containNegativeValue(validTo, validFrom, dateOfPurchase);
	}
}
