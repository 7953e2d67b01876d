/*
 * Holds the state of one SDK session (identifiers, login state, purchased products, user info,
 * payment flags, P4S settings and tracking buffers) and converts it to and from a JSONObject.
 * createFrom builds a fresh instance with the field defaults and then applies updateFrom, which
 * copies only the keys present in the input, so any absent key leaves its default in place. toJson
 * writes the reverse mapping, and the key names must stay the same in both methods for a save and
 * reload to round-trip. Most setters hand the member key, the old value and the new value to
 * notify, inherited from MyPassObservable, and assign the field only afterwards, so during that
 * call the field still holds the old value. The login and register parameter maps live only in
 * memory: neither updateFrom nor toJson reads or writes them.
 */
package de.altaro.android.sdk.model;

import android.util.Pair;

import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.sdk.internal.TrackingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields start as null, false or 0 except state (CREATED), subscriptionAvailable and
 * logoutUserIfMoveToOsbFail (true), and the tracking and parameter collections, which start empty;
 * these defaults are what a field keeps when its key is absent from the JSON given to createFrom.
 */
public class SessionData extends MyPassObservable {

    /**
     * Actual remId of the current user's session.
     */
	private String remId;

	/**
	 * Identifies the unique user within this application context.
	 */
	private String uid;

    /**
     * State this session is currently representing.
     */
	private SessionState state = SessionState.CREATED;

    /**
     * identifier for the current user, that is logged in with this session.
     */
	private String grantingTicketId;

	/**
	 * products (purchased content).
	 */
	private List<ProductValidityModel> acquiredProducts;

    /**
     * Tracks the last update time for the purchased content. Defaults to 0.
     */
	private long acquiredProductsLastUpdated = 0L;

	/**
	 * Relevant information about the currently logged in user.
	 */
	private UserInfoModel userInfo;

    /**
     * Tracks when the user info has been updated the last time. Defaults to 0.
     */
	private long userInfoLastUpdated = 0L;

	/**
	 * Stored in JSON under the key userplaygoogle rather than under the field's own name;
	 * updateFrom and toJson both use that key, so a change to one must be mirrored in the other.
	 */
	private boolean userHasGooglePlayAccount = false;


	/**
     * Class of this device with respect to billing.
     */
	private DeviceClass deviceClass;

	/**
	 * Campaign id for this device within the current session.
	 */
	private String campaignId;

	/**
	 * Indicates whether the currently connected user is eligible
	 * to purchase content with his/her mobile phone
	 */
	private boolean shouldProvideMobilePayment;

	/**
	 * Indicates whether the currently connected user is eligible
	 * to purchase content with Google Payment
	 */
	private boolean shouldProvideGooglePayment;

	/**
	 * Like most string fields here, it round-trips under a key equal to its field name and is
	 * omitted from the JSON while null.
	 */
	private String appId;

	private String serverVersion;

    /**
     * The currently redirected App url.
     */
	private String currentSuccessUrl;
    /**
     * The currently redirected App url.
     */
	private String currentFailureUrl;

	/**
	 * Zero until set; toJson always writes it as a long, so a value such as 0 or any timestamp
	 * survives a save and reload unchanged.
	 */
	private long lastSuccessfulP4SMigration = 0L;
	private boolean moveToOcbSuccessfully = false;

    /**
     * Public key used for over the air billing requests.
     */
    private String googleCheckoutAppPublicKey;

    /**
	 * Unique identifier for user
	 */
	private String p4sUserId = null;

	/**
	 * Kept apart from p4sUserId: each has its own JSON key, setter and notify member, and nothing
	 * in this class copies one into the other.
	 */
	private String p4sLoggedUserId = null;

	/**
	 * ID used by P4S to identify the user.
	 */
	private String p4sCustomerId = null;

	/**
	 * Base path of P4S.
	 */
	private String p4sUrl = null;

	/**
	 * User Agent of the device to be handed to P4S.
	 */
	private String p4sUserAgent = null;

	/**
	 * Unique identifier for a physical device.
	 */
	private String deviceId;

	/**
	 * Unique identifier for a service.
	 */
	private String serviceId;

	/**
	 * Round-trips under the key baseUrl; the JSON has no entry for it while it is null.
	 */
	private String baseUrl;

	/**
	 * local model information regarding mobile payment and billing
	 */
	private P4sModel p4sModel;

	/**
	 * Held as a raw JSONObject and taken by reference on load, not parsed into a model; toJson
	 * puts the same object back, so changes made to it through getP4sModelMap show up in the next
	 * save.
	 */
	private JSONObject p4sModelMap;

	/**
	 * Starts true, so a saved JSON without subscriptionAvailable still leaves subscriptions
	 * available after createFrom.
	 */
	private boolean subscriptionAvailable = true;

    /**
     * Print code. Defaults to null.
     */
	private String printCode;

	private String resellerId;

	/**
	 * Public as well as reachable through setDisableTracking; assigning the field directly skips
	 * the notify call that the setter makes.
	 */
	public boolean disableTracking;

	/**
	 * Persisted as an int; nothing in this class keeps it in step with the length of trackMap, so
	 * callers must update both.
	 */
	private int trackMapCount;

	/**
	 * Starts empty; updateFrom replaces it with the array object parsed from the input rather than
	 * appending to it.
	 */
	private JSONArray trackMap = new JSONArray();
	/**
	 * Each key maps to a pair of strings; its JSON form is written by TrackingUtil.putMapToJson
	 * and read back by TrackingUtil.getMapFromJSON, so the stored shape is set by those helpers.
	 */
	private Map<String, Pair<String, String>> pendingTrackMap = new HashMap<String, Pair<String, String>>();

	/**
	 * Memory-only: toJson never writes it and updateFrom never reads it, so a session rebuilt
	 * through createFrom starts with an empty map.
	 */
	private Map<String, String> loginParameters = new HashMap<String, String>();

	/**
	 * Memory-only like loginParameters; replaced only through setRegisterParameters, which does
	 * not call notify.
	 */
	private Map<String, String> registerParameters = new HashMap<String, String>();

	/**
	 * Starts true; only a saved false or a call to the setter turns it off.
	 */
	private boolean logoutUserIfMoveToOsbFail = true;

	/**
	 * Throws JSONException when a present key holds a value that can't be read as the expected
	 * type, and IllegalArgumentException from valueOf when state or deviceClass names no enum
	 * constant.
	 */
	public static SessionData createFrom(JSONObject o) throws JSONException {
		return new SessionData().updateFrom(o);
	}

	/**
	 * Writes fields directly, not through the setters, so loading a session never calls notify; a
	 * failing key stops the update partway, after the earlier fields have already been assigned.
	 */
	private SessionData updateFrom(JSONObject o) throws JSONException {

		if (o.has("acquiredProductsLastUpdated")) {
			acquiredProductsLastUpdated = o.getLong("acquiredProductsLastUpdated");
		}
		// A new list is built on every load, and each element is parsed in order by
		// ProductValidityModel.createFrom; an empty array yields an empty list, not null.
		if (o.has("acquiredProducts")) {
			JSONArray contents = o.getJSONArray("acquiredProducts");
			if (contents != null) {
				acquiredProducts = new ArrayList<ProductValidityModel>();
				for (int ii = 0; ii < contents.length(); ii++) {
					acquiredProducts.add(ProductValidityModel.createFrom(contents.getJSONObject(ii)));
				}

			}
		}
		if (o.has("grantingTicketId")) {
			grantingTicketId = o.getString("grantingTicketId");
		}

		if (o.has("remId")) {
			remId = o.getString("remId");
		}

		// valueOf matches constant names exactly and is case-sensitive, so the stored text must be
		// the value that toJson wrote through state.name().
		if (o.has("state") && o.getString("state") != null) {
			state = SessionState.valueOf(o.getString("state"));
		}
		if (o.has("userInfo")) {
			userInfo = UserInfoModel.createFrom(o.getJSONObject("userInfo"));
		}

		// Reads the userplaygoogle key, which holds userHasGooglePlayAccount.
		if (o.has("userplaygoogle")) {
			userHasGooglePlayAccount = o.getBoolean("userplaygoogle");
		}
		if (o.has("userInfoLastUpdated")) {
			userInfoLastUpdated = o.getLong("userInfoLastUpdated");
		}

		// The name must match a DeviceClass constant exactly; toJson writes deviceClass.name()
		// only when the field is non-null.
		if (o.has("deviceClass")) {
			deviceClass = DeviceClass.valueOf(o.getString("deviceClass"));
		}
		if (o.has("campaignId")) {
			campaignId = o.getString("campaignId");
		}

		if (o.has("shouldProvideMobilePayment")) {
			shouldProvideMobilePayment = o.getBoolean("shouldProvideMobilePayment");
		}

		if (o.has("shouldProvideGooglePayment")) {
			shouldProvideGooglePayment = o.getBoolean("shouldProvideGooglePayment");
		}

		if (o.has("appId")) {
			appId = o.getString("appId");
		}

		if (o.has("serverVersion")){
			serverVersion = o.getString("serverVersion");
		}

		if (o.has("currentSuccessUrl")) {
			currentSuccessUrl = o.getString("currentSuccessUrl");
		}

		if (o.has("currentFailureUrl")) {
			currentFailureUrl = o.getString("currentFailureUrl");
		}

		if (o.has("lastSuccessfulP4SMigration")) {
			lastSuccessfulP4SMigration = o.getLong("lastSuccessfulP4SMigration");
		}

		if (o.has("moveToOcbSuccessfully")) {
			moveToOcbSuccessfully = o.getBoolean("moveToOcbSuccessfully");
		}

		if (o.has("googleCheckoutAppPublicKey")) {
			googleCheckoutAppPublicKey = o.getString("googleCheckoutAppPublicKey");
		}

		if (o.has("uid")) {
			uid = o.getString("uid");
		}

		if (o.has("deviceId")) {
			deviceId = o.getString("deviceId");
		}

		if (o.has("p4sUserId")) {
			p4sUserId = o.getString("p4sUserId");
		}

		if (o.has("p4sLoggedUserId")) {
			p4sLoggedUserId = o.getString("p4sLoggedUserId");
		}

		if (o.has("p4sUrl")) {
			p4sUrl = o.getString("p4sUrl");
		}

		if (o.has("p4sCustomerId")) {
			p4sCustomerId = o.getString("p4sCustomerId");
		}

		if (o.has("serviceId")) {
			serviceId = o.getString("serviceId");
		}

		// Stored under billingP4sModel; getJson is called on a new P4sModel with the nested
		// object, and its return value becomes the field.
		if (o.has("billingP4sModel")) {
			p4sModel = new P4sModel().getJson(o.getJSONObject("billingP4sModel"));
		}

		if (o.has("p4sModelMap")) {
			p4sModelMap = o.getJSONObject("p4sModelMap");
		}

		if(o.has("p4sUserAgent")) {
			p4sUserAgent = o.getString("p4sUserAgent");
		}

		// The field is declared among the accessors further down, but it exists from construction,
		// so assigning it here works like any other field.
		if (o.has("appWillHandleGoogleCheckout")) {
			appWillHandleGoogleCheckout = o.getBoolean("appWillHandleGoogleCheckout");
		}

		if (o.has("subscriptionAvailable")) {
			subscriptionAvailable = o.getBoolean("subscriptionAvailable");
		}

		if (o.has("baseUrl")) {
			baseUrl = o.getString("baseUrl");
		}

		if (o.has("printCode")) {
			printCode = o.getString("printCode");
		}

		if (o.has("resellerId")) {
			resellerId = o.getString("resellerId");
		}

		if (o.has("disableTracking")) {
			disableTracking = o.getBoolean("disableTracking");
		}

		if (o.has("trackMapCount")) {
			trackMapCount = o.getInt("trackMapCount");
		}

		// Takes the parsed JSONArray itself, so the session and the input object share one array
		// after loading.
		if (o.has("trackMap")) {
            trackMap = o.getJSONArray("trackMap");
		}

		// Replaces the whole pending map with the one TrackingUtil builds from the input.
		if (o.has("pendingTrackMap")) {
			pendingTrackMap = TrackingUtil.getMapFromJSON(o, "pendingTrackMap");
		}

		if (o.has("logoutUserIfMoveToOsbFail")) {
			logoutUserIfMoveToOsbFail = o.getBoolean("logoutUserIfMoveToOsbFail");
		}

		return this;
	}

	/**
	 * userInfo, deviceClass and billingP4sModel are skipped when null; other null values go
	 * through put, which under Android's org.json removes the key, so a null string is absent from
	 * the output and is still null after createFrom.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("acquiredProductsLastUpdated", acquiredProductsLastUpdated);
		JSONArray products = new JSONArray();
		// A null list is written as an empty array, and on reload updateFrom turns that into an
		// empty ArrayList, so null and empty both come back as empty.
		if (acquiredProducts != null) {
			for (ProductValidityModel om : acquiredProducts) {
				products.put(om.toJson());
			}
		}
		o.put("acquiredProducts", products);
		o.put("printCode", printCode);

		o.put("grantingTicketId", grantingTicketId);

		o.put("remId", remId);

		// Calls name() on state, so toJson needs a non-null state; it starts as CREATED and is
		// replaced only through setState or updateFrom.
		o.put("state", state.name());

		o.put("userplaygoogle", userHasGooglePlayAccount);

		if (userInfo != null) {
			o.put("userInfo", userInfo.toJson());
		}
		o.put("userInfoLastUpdated", userInfoLastUpdated);

		o.put("campaignId", campaignId);

		if (deviceClass != null) {
			o.put("deviceClass", deviceClass.name());
		}
		o.put("shouldProvideMobilePayment", shouldProvideMobilePayment);

		o.put("shouldProvideGooglePayment", shouldProvideGooglePayment);

		o.put("appId", appId);

		o.put("serverVersion", serverVersion);

		if(p4sModel != null) {
			o.put("billingP4sModel", p4sModel.toJson());
		}

		o.put("currentSuccessUrl", currentSuccessUrl);
		o.put("currentFailureUrl", currentFailureUrl);
		o.put("lastSuccessfulP4SMigration", lastSuccessfulP4SMigration);
		o.put("moveToOcbSuccessfully", moveToOcbSuccessfully);

		o.put("googleCheckoutAppPublicKey", googleCheckoutAppPublicKey);

		o.put("uid", uid);

		o.put("deviceId", deviceId);

		o.put("p4sUserId", p4sUserId);

		o.put("p4sLoggedUserId", p4sLoggedUserId);

		o.put("p4sUrl", p4sUrl);
		o.put("p4sCustomerId", p4sCustomerId);
		o.put("p4sUserAgent", p4sUserAgent);

		o.put("appWillHandleGoogleCheckout", appWillHandleGoogleCheckout);

		o.put("subscriptionAvailable", subscriptionAvailable);

		o.put("serviceId", serviceId);

		// Puts the held object by reference, so the output nests the same JSONObject instance that
		// getP4sModelMap returns.
		o.put("p4sModelMap", p4sModelMap);

		o.put("baseUrl", baseUrl);

		o.put("resellerId", resellerId);

		o.put("disableTracking", disableTracking);

		o.put("trackMapCount", trackMapCount);
		o.put("trackMap", trackMap);
		// TrackingUtil writes pendingTrackMap into o under the given key in a form that
		// getMapFromJSON reads back in updateFrom.
		TrackingUtil.putMapToJson(o, pendingTrackMap, "pendingTrackMap");

		o.put("logoutUserIfMoveToOsbFail", logoutUserIfMoveToOsbFail);

		return o;
	}

	public String getRemId() {
		return remId;
	}

	public void setRemId(String remId) {
		// notify runs before the assignment, so the old and new values reach it while this.remId
		// still holds the old one; the other notifying setters follow the same order.
		notify(SessionObserverData.Member.REM_ID, this.remId, remId);
		this.remId = remId;
	}

	public SessionState getState() {
		return state;
	}

	public void setState(SessionState state) {
		notify(SessionObserverData.Member.STATE, this.state, state);
		this.state = state;
	}

	public String getGrantingTicketId() {
		return grantingTicketId;
	}

	public void setGrantingTicketId(String grantingTicketId) {
		notify(SessionObserverData.Member.GRANTING_TICKET_ID, this.grantingTicketId, grantingTicketId);
		this.grantingTicketId = grantingTicketId;
	}

	/**
	 * Returns the held list itself, so edits made through it skip notify but still appear in the
	 * next toJson.
	 */
	public List<ProductValidityModel> getAcquiredProducts() {
		return acquiredProducts;
	}

	public void setAcquiredProducts(List<ProductValidityModel> acquiredContents) {
		// notify receives the old and new list references as they are; no copy is made.
		notify(SessionObserverData.Member.ACQUIRED_PRODUCTS, this.acquiredProducts, acquiredContents);
		this.acquiredProducts = acquiredContents;
	}

	public UserInfoModel getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfoModel userInfo) {
		notify(SessionObserverData.Member.USER_INFO, this.userInfo, userInfo);
		this.userInfo = userInfo;
	}

	public long getAcquiredProductsLastUpdated() {
		return acquiredProductsLastUpdated;
	}

	/**
	 * Stored as a plain long; toJson always writes it, so a value of 0 is saved and restored as 0.
	 */
	public void setAcquiredProductsLastUpdated(long acquiredProductsLastUpdated) {
		notify(SessionObserverData.Member.ACQUIRED_PRODUCTS_LAST_UPDATED, this.acquiredProductsLastUpdated, acquiredProductsLastUpdated);
		this.acquiredProductsLastUpdated = acquiredProductsLastUpdated;
	}

	public long getUserInfoLastUpdated() {
		return userInfoLastUpdated;
	}

	public void setUserInfoLastUpdated(long userInfoLastUpdated) {
		notify(SessionObserverData.Member.USER_INFO_LAST_UPDATED, this.userInfoLastUpdated, userInfoLastUpdated);
		this.userInfoLastUpdated = userInfoLastUpdated;
	}

	public boolean isUserHasGooglePlayAccount() {
		return userHasGooglePlayAccount;
	}

	/**
	 * Whether subscriptions are available. Defaults to true.
	 */
	public boolean isSubscriptionAvailable(){
        // Stays true unless a saved false or a call to the setter turns it off.
        return subscriptionAvailable;
    }

	/**
	 * Sets whether subscriptions should be available in the app or not.
	 */
	public void setSubscriptionAvailable(boolean subscriptionAvailable) {
		notify(SessionObserverData.Member.SUBSCRIPTION_AVAILABLE, this.subscriptionAvailable, subscriptionAvailable);
		this.subscriptionAvailable = subscriptionAvailable;
	}

	public void setUserHasGooglePlayAccount(boolean userHasGooglePlayAccount) {
		notify(SessionObserverData.Member.USER_HAS_GOOGLE_PLAY_ACCOUNT, this.userHasGooglePlayAccount, userHasGooglePlayAccount);
		this.userHasGooglePlayAccount = userHasGooglePlayAccount;
	}

	public DeviceClass getDeviceClass() {
		return deviceClass;
	}

	public void setDeviceClass(DeviceClass deviceClass) {
		notify(SessionObserverData.Member.DEVICE_CLASS, this.deviceClass, deviceClass);
		this.deviceClass = deviceClass;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		notify(SessionObserverData.Member.CAMPAIGN_ID, this.campaignId, campaignId);
		this.campaignId = campaignId;
	}

	/**
	 * Named with get rather than is, unlike the other boolean accessors; it reads the same flag
	 * that toJson saves under shouldProvideMobilePayment.
	 */
	public boolean getShouldProvideMobilePayment() {
		return shouldProvideMobilePayment;
	}

	public void setShouldProvideMobilePayment(boolean shouldProvideMobilePayment) {
		notify(SessionObserverData.Member.SHOULD_PROVIDE_MOBILE_PAYMENT, this.shouldProvideMobilePayment, shouldProvideMobilePayment);
	    this.shouldProvideMobilePayment = shouldProvideMobilePayment;
	}

	public boolean isShouldProvideGooglePayment() {
		return shouldProvideGooglePayment;
	}

	public void setShouldProvideGooglePayment(boolean shouldProvideGooglePayment) {
		notify(SessionObserverData.Member.SHOULD_PROVIDE_GOOGLE_PAYMENT, this.shouldProvideGooglePayment, shouldProvideGooglePayment);
		this.shouldProvideGooglePayment = shouldProvideGooglePayment;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		notify(SessionObserverData.Member.APP_ID, this.appId, appId);
		this.appId = appId;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		notify(SessionObserverData.Member.SERVER_VERSION, this.serverVersion, serverVersion);
		this.serverVersion = serverVersion;
	}

	public String getCurrentSuccessUrl() {
		return currentSuccessUrl;
	}

	public void setCurrentSuccessUrl(String currentSuccessUrl) {
		notify(SessionObserverData.Member.CURRENT_SUCCESS_URL, this.currentSuccessUrl, currentSuccessUrl);
		this.currentSuccessUrl = currentSuccessUrl;
	}

	public String getCurrentFailureUrl() {
		return currentFailureUrl;
	}

	public void setCurrentFailureUrl(String currentFailureUrl) {
		notify(SessionObserverData.Member.CURRENT_FAILURE_URL, this.currentFailureUrl, currentFailureUrl);
		this.currentFailureUrl = currentFailureUrl;
	}

	public long getLastSuccessfulP4SMigration() {
		return lastSuccessfulP4SMigration;
	}

	public void setLastSuccessfulP4SMigration(long lastSuccessfulP4SMigration) {
		notify(SessionObserverData.Member.LAST_SUCCESSFUL_P4S_MIGRATION, this.lastSuccessfulP4SMigration, lastSuccessfulP4SMigration);
		this.lastSuccessfulP4SMigration = lastSuccessfulP4SMigration;
	}

	public boolean isMoveToOcbSuccessfully() {
		return moveToOcbSuccessfully;
	}

	public void setMoveToOcbSuccessfully(boolean moveToOcbSuccessfully) {
		notify(SessionObserverData.Member.MOVE_TO_OCB_SUCCESSFULLY, this.moveToOcbSuccessfully, moveToOcbSuccessfully);
		this.moveToOcbSuccessfully = moveToOcbSuccessfully;
	}

	/**
	 * Set the public key used in over the air billing requests.
     */
	@Deprecated
	public void setGoogleCheckoutAppPublicKey(String googleCheckoutAppPublicKey) {
		// The key is saved under googleCheckoutAppPublicKey, and toString also prints it.
		notify(SessionObserverData.Member.GOOGLE_CHECKOUT_APP_PUBLIC_KEY, this.googleCheckoutAppPublicKey, googleCheckoutAppPublicKey);
		this.googleCheckoutAppPublicKey = googleCheckoutAppPublicKey;
	}

	/**
	 * Retrieve the public key used in over the air billing requests.
     */
	@Deprecated
	public String getGoogleCheckoutAppPublicKey() {
		return googleCheckoutAppPublicKey;
	}

	public String getP4sUserId() {
		return p4sUserId;
	}

	/**
	 * Set the p4sUserId.
     */
	public void setP4sUserId(String p4sUserId) {
		notify(SessionObserverData.Member.P4S_USER_ID, this.p4sUserId, p4sUserId);
		this.p4sUserId = p4sUserId;
	}

	public String getP4sLoggedUserId() {
		return p4sLoggedUserId;
	}

	public void setP4sLoggedUserId(String p4sLoggedUserId) {
		notify(SessionObserverData.Member.P4S_LOGGED_USER_ID, this.p4sLoggedUserId, p4sLoggedUserId);
		this.p4sLoggedUserId = p4sLoggedUserId;
	}

	public String getP4sCustomerId() {
		return p4sCustomerId;
	}

	public String getP4sUrl() {
		return p4sUrl;
	}

	public void setP4sUrl(String p4sUrl) {
		notify(SessionObserverData.Member.P4S_URL, this.p4sUrl, p4sUrl);
		this.p4sUrl = p4sUrl;
	}

	/**
	 * Set the customerId used by P4S.
     */
	public void setP4sCustomerId(String p4sCustomerId) {
		notify(SessionObserverData.Member.P4S_CUSTOMER_ID, this.p4sCustomerId, p4sCustomerId);
		this.p4sCustomerId = p4sCustomerId;
	}

	public void setP4sUserAgent(String p4sUserAgent) {
		notify(SessionObserverData.Member.P4S_USER_AGENT, this.p4sUserAgent, p4sUserAgent);
		this.p4sUserAgent = p4sUserAgent;
	}

	public String getP4sUserAgent() {
		return p4sUserAgent;
	}

	/**
	 * Reads the uid field, which is saved under the key uid.
	 */
	public String getUdid() {
		return uid;
	}

	public void setUdid(String uid) {
		// Reported to notify as UDID but written to uid, the field that updateFrom fills from the
		// uid key.
		notify(SessionObserverData.Member.UDID, this.uid, uid);
		this.uid = uid;
	}

	/**
	 * Flag indicates whether the app will handle the Google Checkout or @MyPass SDK.
	 */
	private boolean appWillHandleGoogleCheckout = false;

    /**
     * The flag read here is declared just above, among the methods; its false initializer runs at
     * construction, before updateFrom can overwrite it.
     */
    @Deprecated
	public boolean getAppWillHandleGoogleCheckout() {
		return appWillHandleGoogleCheckout;
	}

	@Deprecated
	public void setAppWillHandleGoogleCheckout(boolean appWillHandleGoogleCheckout) {
		notify(SessionObserverData.Member.APP_WILL_HANDLE_GOOGLE_CHECKOUT, this.appWillHandleGoogleCheckout, appWillHandleGoogleCheckout);
		this.appWillHandleGoogleCheckout = appWillHandleGoogleCheckout;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		notify(SessionObserverData.Member.DEVICE_ID, this.deviceId, deviceId);
		this.deviceId = deviceId;
	}

	public P4sModel getP4sModel() {
		return p4sModel;
	}

	public void setP4sModel(P4sModel p4sModel) {
		// The model is passed on by reference; toJson later saves it through p4sModel.toJson under
		// billingP4sModel.
		notify(SessionObserverData.Member.P4S_MODEL, this.p4sModel, p4sModel);
		this.p4sModel = p4sModel;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		notify(SessionObserverData.Member.SERVICE_ID, this.serviceId, serviceId);
		this.serviceId = serviceId;
	}

	public JSONObject getP4sModelMap() {
		return p4sModelMap;
	}

	public void setP4sModelMap(JSONObject p4sModelMap) {
		notify(SessionObserverData.Member.P4S_MODEL_MAP, this.p4sModelMap, p4sModelMap);
		this.p4sModelMap = p4sModelMap;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		notify(SessionObserverData.Member.BASE_URL, this.baseUrl, baseUrl);
		this.baseUrl = baseUrl;
	}

	public String getPrintCode() {
		return printCode;
	}

	public void setPrintCode(String printCode) {
		notify(SessionObserverData.Member.PRINT_CODE, this.printCode, printCode);
		this.printCode = printCode;
	}

	public String getResellerId() {
		return resellerId;
	}

	public void setResellerId(String resellerId) {
		notify(SessionObserverData.Member.RESELLER_ID, this.resellerId, resellerId);
		this.resellerId = resellerId;
	}

	public boolean isDisableTracking() {
		return disableTracking;
	}

	public void setDisableTracking(boolean disableTracking) {
		notify(SessionObserverData.Member.DISABLE_TRACKING, this.disableTracking, disableTracking);
		this.disableTracking = disableTracking;
	}

	public int getTrackMapCount() {
		return trackMapCount;
	}

	public void setTrackMapCount(int trackMapCount) {
		// Only the counter changes here; the array in trackMap is left as it is.
		notify(SessionObserverData.Member.TRACK_MAP_COUNT, this.trackMapCount, trackMapCount);
		this.trackMapCount = trackMapCount;
	}

	public JSONArray getTrackMap() {
		// Returns the live array; entries added through it skip notify but still appear in the
		// next toJson.
		return trackMap;
	}

	public void setTrackMap(JSONArray trackMap) {
		notify(SessionObserverData.Member.TRACK_MAP, this.trackMap, trackMap);
		// The caller's array is kept by reference and written as it is by toJson.
		this.trackMap = trackMap;
	}

	/**
	 * @return map containing the login parameters
     */
	public Map<String, String> getLoginParameters() {
		return loginParameters;
	}

	/**
	 * @return map containing the pending trackMap
     */
	public Map<String, Pair<String, String>> getPendingTrackMap() {
		// Returns the live map, so entries added or removed through it are what TrackingUtil saves
		// in the next toJson.
		return pendingTrackMap;
	}

	/**
	 * Sets the login parameters
     */
	public void setLoginParameters(Map<String, String> loginParameters) {
		// Unlike most setters here, it assigns without calling notify.
		this.loginParameters = loginParameters;
	}

    /**
     * Sets the pending trackMap
     */
	public void setPendingTrackMap(Map<String, Pair<String, String>> pendingTrackMap) {
		// Assigns without calling notify; the new map is what toJson passes to TrackingUtil next
		// time.
		this.pendingTrackMap = pendingTrackMap;
	}

	/**
	 * @return map containing the register parameters
     */
	public Map<String, String> getRegisterParameters() {
		return registerParameters;
	}

	/**
	 * Sets the register parameters.
     */
	public void setRegisterParameters(Map<String, String> registerParameters) {
		// Assigns without calling notify, and the map is never saved by toJson.
		this.registerParameters = registerParameters;
	}

	/**
	 * State wether the MyPass SDK should logout the user, if the move to OCB fails. Defaults to true.
	 */
	public boolean isLogoutUserIfMoveToOsbFail() {
		// Starts true; updateFrom changes it only when the saved JSON has the
		// logoutUserIfMoveToOsbFail key.
		return logoutUserIfMoveToOsbFail;
	}

	/**
	 * @param logoutUserIfMoveToOsbFail if the MyPass SDK should logout the user, if the move to OCB fails. Defaults to true.
     */
	public void setLogoutUserIfMoveToOsbFail(boolean logoutUserIfMoveToOsbFail) {
		notify(SessionObserverData.Member.LOGOUT_USER_IF_MOVE_TO_OSB_FAIL, this.logoutUserIfMoveToOsbFail, logoutUserIfMoveToOsbFail);
		this.logoutUserIfMoveToOsbFail = logoutUserIfMoveToOsbFail;
	}

	@Override
	public String toString() {
		// Lists every persisted field except trackMap and pendingTrackMap, and none of the
		// parameter maps; string values are quoted except printCode and resellerId.
		return "SessionData{" +
				"remId='" + remId + '\'' +
				", uid='" + uid + '\'' +
				", state=" + state +
				", grantingTicketId='" + grantingTicketId + '\'' +
				", acquiredProducts=" + acquiredProducts +
				", acquiredProductsLastUpdated=" + acquiredProductsLastUpdated +
				", userInfo=" + userInfo +
				", userInfoLastUpdated=" + userInfoLastUpdated +
				", userHasGooglePlayAccount=" + userHasGooglePlayAccount +
				", appWillHandleGoogleCheckout=" + appWillHandleGoogleCheckout +
				", deviceClass=" + deviceClass +
				", campaignId='" + campaignId + '\'' +
				", shouldProvideMobilePayment=" + shouldProvideMobilePayment +
				", shouldProvideGooglePayment=" + shouldProvideGooglePayment +
				", appId='" + appId + '\'' +
				", serverVersion='" + serverVersion + '\'' +
				", currentSuccessUrl='" + currentSuccessUrl + '\'' +
				", currentFailureUrl='" + currentFailureUrl + '\'' +
				", lastSuccessfulP4SMigration=" + lastSuccessfulP4SMigration +
				", moveToOcbSuccessfully=" + moveToOcbSuccessfully +
				", googleCheckoutAppPublicKey='" + googleCheckoutAppPublicKey + '\'' +
				", p4sUserId='" + p4sUserId + '\'' +
				", p4sLoggedUserId='" + p4sLoggedUserId + '\'' +
				", p4sCustomerId='" + p4sCustomerId + '\'' +
				", p4sUrl='" + p4sUrl + '\'' +
				", p4sUserAgent='" + p4sUserAgent + '\'' +
				", deviceId='" + deviceId + '\'' +
				", serviceId='" + serviceId + '\'' +
				", baseUrl='" + baseUrl + '\'' +
				", p4sModel=" + p4sModel +
				", p4sModelMap=" + p4sModelMap +
				", subscriptionAvailable=" + subscriptionAvailable +
				", printCode=" + printCode +
				", resellerId=" + resellerId +
				", disableTracking=" + disableTracking +
				", trackMapCount=" + trackMapCount +
				", logoutUserIfMoveToOsbFail=" + logoutUserIfMoveToOsbFail +
				'}';
	}
}
