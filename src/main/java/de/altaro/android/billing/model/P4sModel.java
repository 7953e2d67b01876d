/*
 * Carries the identity and receipt data that the billing code sends to a purchase server:
 * customer, udid, device and user ids, the server url and user agent, the Google receipt JSON with
 * its Base64 form and signature, the Amazon user id and purchase token, and an ipx path and
 * product id. It is filled through constructors, setters or getJson from a JSONObject, and toJson
 * writes it out under the same fourteen key names. UriUtil reads these fields to build request
 * URLs. isValid asks ValidatorUtils whether any of ten of the fields is an empty string.
 */
package de.altaro.android.billing.model;

import de.altaro.android.util.Validable;
import de.altaro.android.util.ValidatorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class P4sModel implements Validable {

    private String customerId;

    private String udid;

    private String userId;

    private String deviceId;

    private String productType;

    /**
     * Base URL that every UriUtil builder taking a P4sModel starts from before appending its own
     * path.
     */
    private String url;

    private String userAgent;

    /**
     * Path that UriUtil.getIpxUriParser appends to url, while ipxProductId below goes out as that
     * request's productId parameter.
     */
    private String ipxPath;

    private String ipxProductId;

    /**
     * Only google
     */

    private String signedReceiptJson;

    /**
     * Base64 form of the receipt; UriUtil sends this, not signedReceiptJson, as the signedReceipt
     * parameter.
     */
    private String signedReceiptBase64;

    private String signature;

    /**
     * Only amazon
     */

    private String amazonUserId;

    /**
     * Sent by UriUtil under the parameter name receiptId.
     */
    private String amazonPurchaseToken;

    public P4sModel() {

    }

    /**
     * Sets only the four identifiers; every other field stays null until a setter or getJson fills
     * it.
     */
    public P4sModel(String customerId, String udid, String deviceId, String userId) {
        this.customerId = customerId; this.udid = udid; this.deviceId = deviceId; this.userId = userId;
    }

    /**
     * url and userAgent are not taken here and stay null, even though isValid includes both.
     */
    public P4sModel(String customerId, String udid, String deviceId, String userId, String signedReceiptJson,
                    String signedReceiptBase64, String signature, String productType) {
        this(customerId, udid, deviceId, userId);
        this.signedReceiptJson = signedReceiptJson;
        this.signedReceiptBase64 = signedReceiptBase64;
        this.signature = signature;
        this.productType = productType;
    }

    /**
     * Copies the identifiers, the Google receipt fields, productType, url and userAgent. The
     * Amazon and ipx fields of the copy stay null, and a null argument yields an empty model.
     */
    public P4sModel(P4sModel other) {
        if (other != null) {
            this.customerId = other.getCustomerId();
            this.udid = other.getUdid();
            this.deviceId = other.getDeviceId();
            this.userId = other.getUserId();
            this.signedReceiptJson = other.getSignedReceiptJson();
            this.signedReceiptBase64 = other.getSignedReceiptBase64();
            this.signature = other.getSignature();
            this.productType = other.getProductType();
            this.userAgent = other.getUserAgent();
            this.url = other.getUrl();
        }
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSignedReceiptJson() {
        return signedReceiptJson;
    }

    public void setSignedReceiptJson(String signedReceiptJson) {
        this.signedReceiptJson = signedReceiptJson;
    }

    public String getSignedReceiptBase64() {
        return signedReceiptBase64;
    }

    public void setSignedReceiptBase64(String signedReceiptBase64) {
        this.signedReceiptBase64 = signedReceiptBase64;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public void setAmazonUserId(String amazonUserId) {
        this.amazonUserId = amazonUserId;
    }

    public String getAmazonPurchaseToken() {
        return amazonPurchaseToken;
    }

    public void setAmazonPurchaseToken(String amazonPurchaseToken) {
        this.amazonPurchaseToken = amazonPurchaseToken;
    }

    /**
     * org.json drops a key whose value is null, so unset fields are left out of the result rather
     * than written as JSON null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("customerId", customerId);
        jsonObject.put("udid", udid);
        jsonObject.put("deviceId", deviceId);
        jsonObject.put("userId", userId);
        jsonObject.put("signedReceiptJson", signedReceiptJson);
        jsonObject.put("signedReceiptBase64", signedReceiptBase64);
        jsonObject.put("signature", signature);
        jsonObject.put("productType", productType);
        jsonObject.put("url", url);
        jsonObject.put("userAgent", userAgent);
        jsonObject.put("amazonUserId", amazonUserId);
        jsonObject.put("amazonPurchaseToken", amazonPurchaseToken);
        jsonObject.put("ipxPath", ipxPath);
        jsonObject.put("ipxProductId", ipxProductId);
        return jsonObject;
    }

    /**
     * Overwrites all fourteen fields of this instance and returns it, so the object is both target
     * and result; jsonObject must not be null. optString yields an empty string for a missing key.
     * For example, a model with a null signature passed through toJson comes back here with
     * signature set to "".
     */
    public P4sModel getJson(JSONObject jsonObject) throws JSONException {
        /* Null isn't an option anymore*/
        customerId = jsonObject.optString("customerId");
        udid = jsonObject.optString("udid");
        deviceId =jsonObject.optString("deviceId");
        userId = jsonObject.optString("userId");
        signedReceiptJson = jsonObject.optString("signedReceiptJson");
        signedReceiptBase64 = jsonObject.optString("signedReceiptBase64");
        signature = jsonObject.optString("signature");
        productType = jsonObject.optString("productType");
        url = jsonObject.optString("url");
        userAgent = jsonObject.optString("userAgent");
        amazonPurchaseToken = jsonObject.optString("amazonPurchaseToken");
        amazonUserId = jsonObject.optString("amazonUserId");
        ipxPath = jsonObject.optString("ipxPath");
        ipxProductId = jsonObject.optString("ipxProductId");
        return this;
    }

    @Override
    public String toString() {
        return "P4sModel{" +
                "customerId='" + customerId + '\'' +
                ", udid='" + udid + '\'' +
                ", userId='" + userId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", productType='" + productType + '\'' +
                ", url='" + url + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", ipxPath='" + ipxPath + '\'' +
                ", ipxProductId='" + ipxProductId + '\'' +
                ", signedReceiptJson='" + signedReceiptJson + '\'' +
                ", signedReceiptBase64='" + signedReceiptBase64 + '\'' +
                ", signature='" + signature + '\'' +
                ", amazonUserId='" + amazonUserId + '\'' +
                ", amazonPurchaseToken='" + amazonPurchaseToken + '\'' +
                '}';
    }

    /**
     * The Amazon and ipx fields play no part here, so a model that carries only Amazon data counts
     * as invalid whenever ValidatorUtils finds any of the ten Google-side fields empty.
     */
    @Override
    public boolean isValid() {
        return !ValidatorUtils.containEmptyString(getCustomerId(), getDeviceId(), getUdid(), getUserId(),
                getSignature(), getSignedReceiptBase64(), getSignedReceiptJson(), getProductType(), getUserAgent(),
                getUrl());
    }

    public void setIpxPath(String ipxPath) {
        this.ipxPath = ipxPath;
    }

    public void setIpxProductId(String ipxProductId) {
        this.ipxProductId = ipxProductId;
    }

    public String getIpxPath() {
        return ipxPath;
    }

    public String getIpxProductId() {
        return ipxProductId;
    }
}
