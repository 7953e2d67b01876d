package de.altaro.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import de.dalrelor.logger.Level;
import de.dalrelor.logger.Log;
import de.altaro.android.billing.BillingProcess;
import de.altaro.android.billing.BillingProcessData;
import de.altaro.android.billing.BillingProcessInterface;
import de.altaro.android.billing.BillingProcessType;
import de.altaro.android.billing.BillingRequest;
import de.altaro.android.billing.event.BillingEvent;
import de.altaro.android.billing.event.BillingListener;
import de.altaro.android.billing.event.BillingP4sListener;
import de.altaro.android.billing.internal.BillingProcessFactory;
import de.altaro.android.billing.internal.RestoreTransactions;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.billing.util.IabResult;
import de.altaro.android.billing.util.Purchase;
import de.altaro.android.connector.Connector;
import de.altaro.android.connector.event.BaseEvent;
import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.connector.event.ConnectorListener;
import de.altaro.android.connector.parser.UriParser;
import de.altaro.android.sdk.event.SdkEvent;
import de.altaro.android.sdk.event.SdkListenerExecution;
import de.altaro.android.sdk.internal.LogUtil;
import de.altaro.android.sdk.internal.MyPassHttpChannel;
import de.altaro.android.sdk.internal.TrackingUtil;
import de.altaro.android.sdk.internal.UriBuilder;
import de.altaro.android.sdk.model.DeviceClass;
import de.altaro.android.sdk.model.ProductValidityModel;
import de.altaro.android.sdk.model.Session;
import de.altaro.android.sdk.model.SessionState;
import de.altaro.android.sdk.util.AndroidUtil;
import de.altaro.android.sdk.util.SdkUtil;
import de.altaro.android.sdk.util.UriBuilderConstant;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point to access MyPassSdk instance. Use this to change the behavior of the
 * MyPassSdk, to make and manage new/connected {@link de.altaro.android.connector.Connector}s and to access the session.
 */
@SuppressWarnings("FieldCanBeLocal")
public class MyPassSdk implements ConnectorListener {

    /**
     * Eagerly created singleton. The constructor is private, so this is the only instance.
     */
    public static final MyPassSdk instance = new MyPassSdk();
    private Context context;
    private Session session;

    /**
     * For intern usage.
     */
    @Deprecated
    private String tgt;

    /**
     * Static, so the billing processes outlive the singleton's fields and are shared by every
     * caller. The EnumMap holds at most one process per type, and a later put for the same type
     * replaces the earlier process.
     */
    private final static EnumMap<BillingProcessType, BillingProcess> billingProcesses = new EnumMap<>(BillingProcessType.class);

    // So the SDK can retain multiple external stores
    private final Set<BillingListener> globalBillingListeners = new HashSet<>();

    /**
     * Object to hold a list of intern observer.
     */
    private SdkListenerExecution sdkListenerExecution = new SdkListenerExecution();

    /**
     * Static and created lazily by getSdkBillingListener(). The same listener object is attached
     * to every Amazon and Google Play process this class sets up.
     */
    private static BillingListener sdkBillingListener;

    /**
     * private constructor
     */
    private MyPassSdk() {
    }

    /**
     * To get the current instance of the MyPassSdk.
     *
     * @return current instance of the MyPassSdk
     */
    public static MyPassSdk getInstance() {
        return instance;
    }

    /**
     * Gets the current version of the SDK.
     *
     * @return current version
     */
    @SuppressWarnings("SameReturnValue")
    public static String getSdkVersion() {
        // Version string reported by the SDK. It is a constant and does not depend on any runtime
        // state.
        return "2.4.0.181";
    }

    /**
     * Use this to get an object for changing the behavior of the SDK.
     * Set all changes before the call of initSdk.
     *
     * @return current settings object
     */
    public Settings getSettings() {
        return Settings.getInstance();
    }

    /**
     * First call to init the sdk. Initializes logging and restores the session.
     *
     * @param context         private controller to enable access to application-specific resources and classes .
     * @param enableFileLogs boolean value to determine whether logs should be written to files.
     * @see {@link Context#getApplicationInfo()}
     * @see Settings
     */
    public void initSdk(Context context, boolean enableFileLogs) {
        LogUtil.log(Level.DEBUG, "params {context: valueNotNull=" + (context != null) + "}");

        // Nothing below runs for a null context. The session then stays unset, and later calls
        // fail their wasSessionRestored checks.
        if (SdkUtil.checkObject(context, "context")) {

            Log.init(context, enableFileLogs);

            final String appName = (context != null ? context.getApplicationInfo().packageName : null);
            LogUtil.log(Level.INFO, "start initialisation from application {" + appName + "}");
            // saving the context for internal usage
            this.context = context;
            // Every init clears the value stored by callRegisterDevice(ssoId, tgt), so getTGT()
            // returns null until that call runs again.
            tgt = null;

            LogUtil.log(Level.DEBUG, "Prepare to initialize Sdk.");
            // A restored session is also made the active session. Both must happen before any call
            // that checks wasSessionRestored or isInitialized.
            session = Session.restoreSession(this.context);
            // save session instance as active session
            Session.setActiveSession(session);
            if (getSession().isRestored()) {
                LogUtil.log(Level.INFO, getSession().toString());
            }
        }
    }

    /**
     * Unlike the Amazon and Google Play setters, this attaches no listeners and starts no setup.
     * Global listeners added later through addGlobalBillingListener are still attached to it.
     */
    public void setIpxBillingProcess(final Activity activity) {
        final BillingProcessData data = new BillingProcessData(activity, null, BillingProcessType.IPX);
        final BillingProcess billingProcess = BillingProcessFactory.getInstance().getBillingProcess(data);
        billingProcesses.put(BillingProcessType.IPX, billingProcess);
    }

    public void initSdk(Context context) {
        initSdk(context, false);
    }

    /**
     * Should be called if the application state changes to not visible to the user. Saves session.
     */
    public void saveSdk() {
        // Persists only a restored session. Passing false means an uninitialised SDK saves nothing
        // and sends no error event.
        if (wasSessionRestored(false)) {
            Session.saveSession(session, context);
            LogUtil.log(Level.INFO, getSession().toString());
        }
    }

    /**
     * Change internal session state.
     *
     * @param state Session state
     */
    public void setState(SessionState state) {
        LogUtil.log(Level.INFO, "set session state: " + state.name());
        // Requires initSdk first, because session is null until then.
        session.getData().setState(state);
    }

    /**
     * The method gets the intern observer instance. Use this method to add external
     * listeners as a central point for all {@link SdkEvent}s.
     *
     * @return the intern observer instance
     */
    public SdkListenerExecution getSdkListenerExecution() {
        return sdkListenerExecution;
    }

    /**
     * Get the Connector to execute HTTP calls. The MyPassSdk Context is set in the Connector.
     * Additionally the MyPassSdk ConnectorListener {@link #onPreExecute(BaseEvent)} ,etc are
     * added to the Connector automatically.
     *
     * @return Connector instance
     */
    public Connector getConnector() {

        // Get the Singleton instance.
        Connector connector = Connector.getInstance();

        // The context is set again on every call. This listener is registered only once because of
        // the contains check.
        connector.setContext(context);

        // Adding ConnectorListener
        if (!connector.getConnectorListener().contains(this)) {
            connector.add(this);
        }

        return connector;
    }

    /**
     * Get a list of the products the user bought in the past.
     *
     * @return list of {@link ProductValidityModel} entries, null if the session was not restored.
     */
    public List<ProductValidityModel> getAquiredProducts() {
        LogUtil.log(Level.DEBUG, "get aquired products from session data");
        // Returns null, not an empty list, when the session was not restored.
        return !wasSessionRestored(false) ? null : session.getAquiredProducts();
    }

    /**
     * Gets the current session.
     */
    public Session getSession() {
        return session;
    }

    public BillingProcess getBillingProcess() {
        // Only the Google Play process is returned. Use getBillingProcess(type) for Amazon or IPX.
        return billingProcesses.get(BillingProcessType.GOOGLE_PLAY);
    }

    /**
     * Call it to use the Amazon flow.
     *
     * @param activity  the activity which requires this billing interface.
     * @param publicKey the public key which was generated  for Proxy For Sure mapping.
     */
    public void setAmazonBillingProcess(final Activity activity, final String publicKey) {
        // Invalid arguments throw here. The Google Play setter instead reports a factory failure
        // as an error event.
        if (!SdkUtil.checkObject(activity, "Activity")) {
            throw new IllegalArgumentException("Cannot setup Amazon BillingProcess without a valid Activity. Please provide a non null activity");
        }
        if (!SdkUtil.checkString(publicKey, "publicKey")) {
            throw new IllegalArgumentException("Cannot setup Amazon BillingProcess without a valid public key. Please provide a non null or empty public key");
        }
        final BillingProcessData data = new BillingProcessData(activity, publicKey, BillingProcessType.AMAZON);
        final BillingProcess billingProcess = BillingProcessFactory.getInstance().getBillingProcess(data);
        // The process is stored before setup runs, so setupFinished can find it through
        // getBillingProcess(AMAZON). The listeners are attached first for the same reason, so the
        // setup result reaches them.
        billingProcesses.put(BillingProcessType.AMAZON, billingProcess);
        billingProcess.addBillingListener(getSdkBillingListener());
        for (final BillingListener billingListener : globalBillingListeners) {
            billingProcess.addBillingListener(billingListener);
        }
        billingProcess.setup();
    }

    public BillingProcess getBillingProcess(final BillingProcessType processType) {
        return billingProcesses.get(processType);
    }

    /**
     * Call it to setup Google Billing flow.
     *
     * @param activity  the activity which requires this billing interface.
     * @param publicKey the public key which was generated  for Proxy For Sure mapping.
     */
    public void setBillingProcess(final Activity activity, final String publicKey) {
        if (!SdkUtil.checkObject(activity, "Activity")) {
            throw new IllegalArgumentException("Cannot setup GooglePlay BillingProcess without a valid Activity. Please provide a non null activity");
        }
        if (!SdkUtil.checkString(publicKey, "publicKey")) {
            throw new IllegalArgumentException("Cannot setup GooglePlay BillingProcess without a valid public key. Please provide a non null or empty public key");
        }

        final BillingProcessData data = new BillingProcessData()
                .setType(BillingProcessType.GOOGLE_PLAY)
                .setReceiverActivity(activity)
                .setKey(publicKey);

        BillingProcess billingProcess;
        try {
            // A factory rejection becomes SDK error event 1. The method returns without storing
            // anything, and any earlier Google Play process stays in place.
            billingProcess = BillingProcessFactory.getInstance().getBillingProcess(data);
        } catch (IllegalArgumentException e) {
            SdkUtil.propagateSdkErrorEvent(e.getMessage(), 1);
            return;
        }
        billingProcess.startBillingSetup();
        billingProcesses.put(BillingProcessType.GOOGLE_PLAY, billingProcess);
        billingProcess.addBillingListener(getSdkBillingListener());
        for (final BillingListener billingListener : globalBillingListeners) {
            billingProcess.addBillingListener(billingListener);
        }
    }

    /**
     * Sends a P4S subscription request for the given model, using the Amazon flow if the
     * model carries an Amazon purchase token.
     *
     * @param p4sModel           needed to get a clearable bill in your own book keeping tool.
     * @param billingP4sListener is a listener retrieving the result of the call.
     */
    private void callAndroidSubscription(P4sModel p4sModel, BillingP4sListener billingP4sListener) {
        // Needs a non-null model, a non-null listener and a non-empty P4S user id in the session.
        // If any is missing, nothing is sent.
        if (SdkUtil.checkObject(p4sModel, "p4sModel") &&
                SdkUtil.checkObject(billingP4sListener, "billingP4sListener") &&
                SdkUtil.checkString(session.getP4sUserId(), "session#P4sUserId")) {
            // The session's P4S user id always wins. The model is changed in place to match it.
            if (!session.getP4sUserId().equals(p4sModel.getUserId())) {
                LogUtil.log(Level.WARN, "Mismatch between session and p4smodel. Trying to correct!");
                p4sModel.setUserId(session.getP4sUserId());
            }
            if (isInitialized()) {
                final String amazonPurchaseToken = p4sModel.getAmazonPurchaseToken();
                // A non-empty Amazon purchase token sends the request through the Amazon type.
                // Otherwise the request uses BillingRequest's default type.
                if (amazonPurchaseToken != null && !TextUtils.isEmpty(amazonPurchaseToken)) {
                    new BillingRequest(billingP4sListener, BillingProcessType.AMAZON).execute(p4sModel);
                } else {
                    new BillingRequest(billingP4sListener).execute(p4sModel);
                }
            }
        }
    }

    /**
     * Method to get user purchases
     * from all initialized stores.
     *
     * @return list of {@link Purchase}
     */
    public List<Purchase> callAllPurchases() {
        final List<Purchase> allPurchases = new ArrayList<>();
        // Processes are queried in BillingProcessType declaration order. Types without a stored
        // process are skipped, so the list is empty when none is set.
        for (BillingProcessType billingProcessType : BillingProcessType.values()) {
            final BillingProcess curProcess = getBillingProcess(billingProcessType);
            if (curProcess != null) {
                final List<Purchase> purchases = curProcess.getInventoryProducts();
                allPurchases.addAll(purchases);
                LogUtil.log(Level.DEBUG, "Retrieved " + purchases.size() + " purchases for BillingProcess :" + billingProcessType);
            }
        }
        LogUtil.log(Level.DEBUG, "Retrieved " + allPurchases.size() + " purchases for all external stores");
        return allPurchases;
    }

    /**
     * Resends the pending p4s subscriptions stored in the session; successfully sent
     * entries are removed from the session.
     */
    @SuppressWarnings("JavaDoc")
    public void pendingP4sAndroidSubscription() {
        // Runs only with a restored session and a non-empty pending map. Otherwise it returns
        // quietly without an error event.
        if (wasSessionRestored(false) && getSession().getP4sModelMap() != null && getSession().getP4sModelMap().length() != 0) {
            LogUtil.log(Level.INFO, "Start p4s android subscription pending: " + getSession().getP4sModelMap());

            final JSONObject jsonObject = getSession().getP4sModelMap();
            Iterator<?> keys = jsonObject.keys();

            while (keys.hasNext()) {
                final String key = keys.next().toString();
                try {
                    // An entry that fails to parse is logged and skipped, and the remaining keys
                    // are still processed.
                    final P4sModel p4sModel = new P4sModel().getJson((JSONObject) (jsonObject).get(key));
                    //noinspection ThisEscapedInObjectConstruction
                    callAndroidSubscription(p4sModel, new BillingP4sListener() {

                        @Override
                        public void p4sFinished(final IabResult result) {
                            // Only a successful resend removes its entry and saves the session.
                            // Failed entries stay in the map for the next call.
                            if (result.isSuccess()) {
                                jsonObject.remove(key);
                                getSession().setP4sModelMap(jsonObject);
                                saveSdk();
                            }
                        }
                    });
                } catch (JSONException e) {
                    LogUtil.log(Level.ERROR, "Json error", e);
                }
            }
        }

    }

    /**
     * First call you need to do after your app is installed and the init was done.
     * It registers the device on the server.
     */
    public void callRegisterDevice() {
        LogUtil.log(Level.DEBUG, "params {" + "}");
        // Passing true sends SDK error event 1 when initSdk was not run or did not restore a
        // session.
        if (!wasSessionRestored(true)) {
            LogUtil.log(Level.WARN, "session was not restored -> return");
        } else {
            LogUtil.log(Level.DEBUG, "check P4S agent ... " + session.getP4sUserAgent());
            // The user agent is fetched only once, then kept in the session and reused on later
            // calls.
            if (session.getP4sUserAgent() == null) {
                LogUtil.log(Level.DEBUG, "retrieve P4S agent from server");
                session.setP4sUserAgent(MyPassHttpChannel.getUserAgent());
            }

            // The device class is recalculated on every call, before the register URI is built
            // from the session.
            initDeviceClass();

            // A RemId already in the session counts as registered. The session is saved, error 12
            // is sent, and no request goes out.
            if (session.getRemId() != null) {
                saveSdk();
                SdkUtil.propagateSdkErrorEvent("RemId already exist.", 12);
                LogUtil.log(Level.WARN, "Rem id exist. Do not call <createRegisterDeviceRequest> many times.");
            } else {
                UriParser uriParser = UriBuilder.createRegisterDeviceUri(context, session);
                if (validateUri(uriParser)) {
                    LogUtil.log(Level.INFO, "Call method <callRegisterDevice> successfully.");

                    MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                    builder.setForm("REGISTER_DEVICE");
                    builder.setUri(uriParser.getUrl());
                    executeRequest(builder.buildPost());
                }

                LogUtil.log(Level.DEBUG, "end {empty}");
            }

        }
    }


    /**
     * This corresponding to the method {@link #callRegisterDevice()}.
     * This only used to support the Single-Sign-on feature of MyPass in the MyPass-SDK.
     * If you have succeed call a new tgt will be set.
     *
     * @param ssoId is a internal id type from SSO server.
     * @param tgt   access ticket to SSO server.
     */
    @Deprecated
    public void callRegisterDevice(String ssoId, String tgt) {
        LogUtil.log(Level.DEBUG, "params {ssoId:" + ssoId + ",tgt: valueNotNull=" + (tgt != null) + "}");

        if (SdkUtil.checkString(ssoId, "ssoId") && SdkUtil.checkString(tgt, "tgt")) {
            LogUtil.log(Level.DEBUG, "start");

            if (wasSessionRestored(true)) {
                if (session.getP4sUserAgent() == null) {
                    session.setP4sUserAgent(MyPassHttpChannel.getUserAgent());
                }

                initDeviceClass();

                if (session.getRemId() != null) {
                    saveSdk();
                    SdkUtil.propagateSdkErrorEvent("RemId already exist.", 12);
                    LogUtil.log(Level.WARN, "Rem id exist. Do not call <callRegisterDevice> many times.");
                } else {

                    LogUtil.log(Level.DEBUG, "Init method <callRegisterDevice(ssoid,tgt)> successfully.");

                    // The tgt is stored as soon as the request is sent, not when it succeeds.
                    // getTGT() returns it even if registration fails.
                    this.tgt = tgt;
                    getConnector().executeHttp("REGISTER_DEVICE")
                            .postAsync(UriBuilderConstant.createRegisterDeviceWithSSOandTGT(
                                            context,
                                            session.getBaseURL(),
                                            session.getServiceId(),
                                            session.getDeviceId(),
                                            session.getDeviceClass(),
                                            session.getAppId(),
                                            ssoId,
                                            tgt
                                    )
                            );
                }
            }
        }
    }

    /**
     * If the user device is registered the user can log in to the server.
     */
    public void callLoginUser() {
        LogUtil.log(Level.DEBUG, "params {}");
        // Requires a registered device and a user who is not logged in. Because of
        // short-circuiting, error 4 for an already logged in user is sent only after isInitialized
        // passes.
        if (isInitialized() && !isUserLoggedIn()) {

            final UriParser uriParser = UriBuilder.createLoginUserUri(session);
            if (validateUri(uriParser)) {
                LogUtil.log(Level.DEBUG, "Call method <callLoginUser> successfully.");
                final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                builder.setForm("LOGIN_USER");
                builder.setUri(uriParser.getUrl());
                executeRequest(builder.buildGet());
            }
        } else {
            LogUtil.log(Level.WARN, "call not needed");
        }
    }


    /**
     * Call this when the user wants to register.
     */
    public void callRegisterUser() {
        LogUtil.log(Level.DEBUG, "params {}");
        if (isInitialized() && !isUserLoggedIn()) {

            final UriParser uriParser = UriBuilder.createRegisterUserUri(session);
            if (validateUri(uriParser)) {
                LogUtil.log(Level.DEBUG, "Call method <callRegisterUser>  successfully.");

                final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                builder.setForm("REGISTER_USER");
                builder.setUri(uriParser.getUrl());
                executeRequest(builder.buildGet());
            }
        } else {
            LogUtil.log(Level.WARN, "call not needed");
        }
    }

    /**
     * Stores the print subscription code in the session and, if the user is logged in,
     * sends it to the server.
     *
     * @param subCode subscription code from server.
     * @param zipCode zip code of the user.
     */
    public void callPrintSubscription(String subCode, String zipCode) {
        LogUtil.log(Level.DEBUG, "params {subcode: " + subCode + ",zipCode: " + zipCode + "}");
        if (SdkUtil.checkString(subCode, "subCode") && SdkUtil.checkString(zipCode, "zipCode")) {

            // Code and zip are stored as one comma-joined string, for example "ABC" and "10115"
            // become "ABC,10115". This is stored and saved even when the user is not logged in.
            session.setPrintSubscriptionCode(subCode + "," + zipCode);
            saveSdk();

            if (!isLoggedIn()) {
                LogUtil.log(Level.WARN, "User is not logged In");
            } else {
                final UriParser uriParser = UriBuilder.printSubscriptionUri(session);
                if (validateUri(uriParser)) {
                    LogUtil.log(Level.INFO, "Call method successfully.");

                    final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                    builder.setForm("PRINT_SUBSCRIPTION");
                    builder.setUri(uriParser.getUrl());
                    executeRequest(builder.buildPost());
                }
            }
        }
    }

    /**
     * Move the user to Online Content Billing, logging the user out in fail case.
     */
    public void callMoveToOcb() {
        LogUtil.log(Level.DEBUG, "params {}");
        callMoveToOcb(true);
    }

    /**
     * Move the user to Online Content Billing.
     *
     * @param logoutIfFail logout user in fail case.
     */
    public void callMoveToOcb(final boolean logoutIfFail) {
        LogUtil.log(Level.DEBUG, "params {logoutIfFail:" + logoutIfFail + "}");
        // Needs non-empty Udid and DeviceId in the session. session must not be null, so initSdk
        // must run first.
        if (SdkUtil.checkString(session.getUdid(), "setUdid") && SdkUtil.checkString(session.getDeviceId(), "setDeviceId")) {

            if (!isLoggedIn()) {
                LogUtil.log(Level.WARN, "User is not logged In");
            } else {

                // The logout-on-failure choice is written to the session before the request is
                // sent.
                getSession().setLogoutUserIfMoveToOcbFail(logoutIfFail);

                final UriParser uriParser = UriBuilder.createMoveToOcbUri(session);
                if (validateUri(uriParser)) {

                    // The PUT body is {"udId": ..., "deviceId": ...} with exactly these key names.
                    final Map<String, String> ocbMap = new HashMap<>();
                    ocbMap.put("udId", getSession().getUdid());
                    ocbMap.put("deviceId", getSession().getDeviceId());

                    LogUtil.log(Level.DEBUG, "Call method <callMoveToOcb> successfully.");

                    final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                    builder.setForm("MOVE_TO_OCB");
                    builder.setUri(uriParser.getUrl());
                    builder.setJsonString(new JSONObject(ocbMap).toString());
                    executeRequest(builder.buildPut());
                }
            }
        }
    }


    /**
     * Call is needed if you want to get the previous products that the user has bought.
     */
    @Deprecated
    public void callDataInfo() {
        LogUtil.log(Level.DEBUG, "params {}");
        if (!isLoggedIn()) {
            LogUtil.log(Level.WARN, "User is not logged In");
        } else {
            LogUtil.log(Level.DEBUG, "Call method successfully.");
            // Unlike the other calls, this does not build its URI through UriBuilder or
            // validateUri, and it uses the Connector directly.
            getConnector().executeHttp("DATA_INFO").getAsync(
                    UriBuilderConstant.createInfo(
                            session.getBaseURL(),
                            session.getServiceId(),
                            session.getRemId(),
                            session.getGrantingTicketId(),
                            true,
                            true,
                            false));
        }
    }

    /**
     * Gets the user info.
     */
    public void callUserInfo() {
        LogUtil.log(Level.DEBUG, "params {}");
        // Each public query sets exactly one flag. The user-info query reuses the "DATA_INFO" form
        // of the deprecated callDataInfo.
        callUserQuery("DATA_INFO", true, false, false);
    }

    /**
     * Gets the acquired products of your application.
     */
    public void callAcquiredProducts() {
        LogUtil.log(Level.DEBUG, "params {}");
        callUserQuery("ACQUIRED_PRODUCTS", false, true, false);
    }

    /**
     * Gets all acquired products.
     */
    public void callAllAcquiredProducts() {
        LogUtil.log(Level.DEBUG, "params {}");
        callUserQuery("ALL_ACQUIRED_PRODUCTS", false, false, true);
    }


    /**
     * Queries user data from the server; the flags select what is requested.
     */
    private void callUserQuery(final String eventForm,
                               final boolean userInfo,
                               final boolean acquiredProducts,
                               final boolean allAcquiredProducts) {
        LogUtil.log(Level.DEBUG, "params {"
                + "eventForm = [" + eventForm + "], "
                + "userInfo = [" + userInfo + "], "
                + "acquiredProducts = [" + acquiredProducts + "], "
                + "allAcquiredProducts = [" + allAcquiredProducts + "]"
                + "}");
        if (!isLoggedIn()) {
            LogUtil.log(Level.WARN, "User is not logged In");
        } else {
            final UriParser uriParser = UriBuilder.createInfoUri(
                    session,
                    userInfo, acquiredProducts, allAcquiredProducts);
            if (validateUri(uriParser)) {
                LogUtil.log(Level.DEBUG, "Call method <callUserQuery> successfully.");

                final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                builder.setForm(eventForm);
                builder.setUri(uriParser.getUrl());
                executeRequest(builder.buildGet());
            }
        }
    }


    /**
     * Gets the all available products for this app.
     */
    public void callOfferPage() {
        // A null parameter map is allowed here and is passed on to UriBuilder.
        callOfferPage(null);
    }

    /**
     * Gets the all available products for this app.
     */
    public void callOfferPage(Map<String, String> parameters) {
        // The parameters may hold user data, so they are logged only at SENSITIVE level.
        LogUtil.log(Level.SENSITIVE, "params {" + "parameters = [" + parameters + "]}");
        if (!isInitialized()) {
            LogUtil.log(Level.WARN, "Sdk is not initialized");
        } else {
            UriParser uriParser = UriBuilder.createOfferPageUri(session, parameters);
            if (validateUri(uriParser)) {
                LogUtil.log(Level.DEBUG, "Call method <callOfferPage> successfully.");

                final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                builder.setForm("OFFERPAGE");
                builder.setUri(uriParser.getUrl());
                executeRequest(builder.buildGet());
            }
        }
    }

    /**
     * Gets the selected product for this app.
     *
     * @param productId product id, which alias from P4S service.
     */
    public void callOfferPageProduct(String productId) {
        LogUtil.log(Level.DEBUG, "params {" + "productId = [" + productId + "]}");
        if (!isInitialized()) {
            LogUtil.log(Level.WARN, "Sdk is not initialized");
        } else {
            UriParser uriParser = UriBuilder.createOfferPageProductUri(session, productId);
            if (validateUri(uriParser)) {
                LogUtil.log(Level.DEBUG, "Call method <callOfferPageProduct> successfully.");

                final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                builder.setForm("OFFERPAGE_PRODUCT");
                builder.setUri(uriParser.getUrl());
                executeRequest(builder.buildGet());
            }
        }
    }

    public void callRestoreTransactions() {
        // Restore runs only while the user is logged out. It needs a Google Play process that
        // implements RestoreTransactions.
        if (isLoggedIn()) {
            LogUtil.log(Level.WARN, "Restore transactions should be called only when user is not logged in");
        } else {
            final BillingProcess process = getBillingProcess(BillingProcessType.GOOGLE_PLAY);
            if (process == null) {
                LogUtil.log(Level.WARN, "Billing process not set to process list");
            } else {
                if (!(process instanceof RestoreTransactions)) {
                    LogUtil.log(Level.WARN, "Restore transactions supported only in Google Play process");
                } else {
                    // P4S data must be set on the process before restoring, because the restore
                    // runs on that process.
                    SdkUtil.setP4sData(process);
                    ((RestoreTransactions) process).restoreAllPurchased();
                }
            }
        }
    }

    /**
     * If you want to log out the use, then can call this method.
     */
    public void callLogoutUser() {
        LogUtil.log(Level.DEBUG, "params {" + "}");
        if (!isLoggedIn()) {
            LogUtil.log(Level.WARN, "User is not logged In");
        } else {

            final UriParser uriParser = UriBuilder.createLogoutUri(session);
            if (validateUri(uriParser)) {
                // The session is logged out locally before the request is sent, so the local state
                // is logged out whatever the server answers.
                session.logoutUser();

                LogUtil.log(Level.DEBUG, "Call method successfully.");

                final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                builder.setForm("LOGOUT_USER");
                builder.setUri(uriParser.getUrl());
                executeRequest(builder.buildDelete());
            }
        }
    }

    /**
     * Method to track user experience with MyPass-SDK.
     * The values are collected in the session and flushed to the server once the
     * tracking capacity is reached.
     *
     * @param values to be tracked.
     */
    public void callTracking(JSONObject values) {
        LogUtil.log(Level.DEBUG, "params {" + "}");

        // isTrackingEnable sends error events as a side effect when initialisation is missing or
        // tracking is disabled.
        if (SdkUtil.checkObject(values, "values") && isTrackingEnable()) {
            int trackMapCapacity = session.getTrackMapCount();
            // The size already counts the value about to be added. For example, with capacity 5
            // and 3 stored values, trackSize is 4, which is below 5, so only a progress event is
            // sent. With 4 stored values, trackSize is 5 and the batch is flushed.
            int trackSize = session.getTrackMap().length() + 1;

            try {
                // The caller's JSONObject is changed in place. If adding the timestamp fails, the
                // value is still stored without it.
                values.put("client_timestamp", String.valueOf(System.currentTimeMillis()));
            } catch (JSONException e) {
                LogUtil.log(Level.ERROR, "JSONException", e);
            }

            // The value is stored and saved before any flush, so it is persisted even if the flush
            // fails.
            session.getTrackMap().put(values);

            // save sdk
            saveSdk();

            // get events of tracking capacity
            if (trackMapCapacity > 0 && trackSize < trackMapCapacity) {
                final SdkEvent sdkEvent = new SdkEvent();
                sdkEvent.setMessage("Tracking count: " + trackSize + ", size: " + trackMapCapacity);

                LogUtil.log(Level.INFO, sdkEvent.getMessage());
                sdkListenerExecution.prepareSdk(sdkEvent);
            } else {
                // A capacity of 0 or less flushes on every call.
                flushTracking();
                LogUtil.log(Level.INFO, "Call method successfully.");
            }
        }
    }

    /**
     * Method flush a tracking data to server
     */
    public void flushTracking() {
        LogUtil.log(Level.DEBUG, "params {" + "}");
        // Returns without a request when tracking is off. The error event comes from
        // isTrackingEnable itself.
        if (!isTrackingEnable()) {
            return;
        }
        // An empty batch only logs an error. No request is sent and the pending queue is left
        // unchanged.
        if (session.getTrackMap().length() == 0) {
            LogUtil.log(Level.ERROR, "Call method: callTracking first to collect request instances.");
        } else {
            final long currTime = TrackingUtil.currentTime();
            final String currTimeReqId = String.valueOf(currTime);

            final UriParser uriParser = UriBuilder.createTrackingUri(session);

            // With an invalid URI, the collected tracks stay in the session for a later flush.
            if (!validateUri(uriParser)) {
                LogUtil.log(Level.DEBUG, "Method flushTracking has not valid uri: " + uriParser.getUrl());
            } else {

                // The whole batch is sent as one JSON array string.
                final String newTracks = session.getTrackMap().toString();

                MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                builder.setForm("TRACKING");
                builder.setUri(uriParser.getUrl());
                builder.setJsonString(newTracks);
                // Set timestamp to be able to drop delayed execution
                builder.setTimestamp(currTime);
                // The timestamp lets the channel drop this request if it is executed late.
                executeRequest(builder.buildPost());
                LogUtil.log(Level.DEBUG, "flushTracking TrackingData: " + newTracks);

                // get unresponsive tracks
                Map<String, Pair<String, String>> pendingTracks = session.getPendingTrackMap();
                // Pending batches are first filtered against the current time. Only the remaining
                // ones can be resent.
                pendingTracks = TrackingUtil.getOnlyActual(pendingTracks, currTime);
                // Increase resend counter
                Map<String, Pair<String, String>> toResend = TrackingUtil.updatedToResend(pendingTracks, currTime);

                String jsonTrack;
                for (String firstRequestId : toResend.keySet()) {
                    jsonTrack = TrackingUtil.getJsonTrack(toResend, firstRequestId);
                    // The builder is reused, so each resend keeps the "TRACKING" form and only the
                    // body changes.
                    builder.setUri(uriParser.getUrl());
                    builder.setJsonString(jsonTrack);
                    // Set timestamp to be able to drop delayed execution
                    builder.setTimestamp(currTime);
                    executeRequest(builder.buildPost());
                    LogUtil.log(Level.DEBUG, "flushTracking resend pending tracking " + jsonTrack
                            + " RequestId: " + firstRequestId);
                }
                // New data joins the pending queue under the current time as its request id,
                // limited by the track map count. Only after that is the batch cleared.
                pendingTracks = TrackingUtil.updatePending(pendingTracks, toResend);
                // Add new tracking data to pending queue
                pendingTracks = TrackingUtil.addNewTrack(pendingTracks, newTracks,
                        currTimeReqId, session.getTrackMapCount());
                // update queue map
                session.setPendingTrackMap(pendingTracks);
                // Clear trash by reset track queue
                session.setTrackMap(new JSONArray());
                LogUtil.log(Level.DEBUG, "Call method successfully.");
            }
        }
    }

    /**
     * Requests the initial P4S subscription for the Android platform.
     */
    public void callInitialSubscription() {
        LogUtil.log(Level.DEBUG, "params {}");
        if (!isInitialized()) {
            LogUtil.log(Level.WARN, "Sdk is not initialized");
        } else {
            // The platform is fixed to "Android" for every call.
            final UriParser uriParser = UriBuilder.createInitialSubscriptionP4sUri(session, "Android");
            if (validateUri(uriParser)) {
                LogUtil.log(Level.DEBUG, "Call method <callInitialSubscription> successfully.");

                final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
                builder.setForm("INIT_SUB");
                builder.setUri(uriParser.getUrl());
                executeRequest(builder.buildGet());
            }
        }
    }

    /**
     * To retrieve a MyPass user id (SSO id) from the backend.
     */

    public void callGetSsoId() {
        LogUtil.log(Level.DEBUG, "params {}");

        final String aboCode = getSession().getP4sUserId();
        // A missing P4S user id only logs a warning. The request is still attempted, and
        // validateUri decides whether it is sent.
        if (aboCode == null || TextUtils.isEmpty(aboCode)) {
            LogUtil.log(Level.WARN, "There is no P4sUserId from which retrieve the SSOID");
        }
        final UriParser uriParser = UriBuilder.createGetSsoId(session);
        if (validateUri(uriParser)) {
            LogUtil.log(Level.DEBUG, "Call method <callGetSsoId> successfully.");
            final MyPassHttpChannel.ExecuteObjectBuilder builder = new MyPassHttpChannel.ExecuteObjectBuilder();
            builder.setForm("GET_SSOID");
            builder.setUri(uriParser.getUrl());
            executeRequest(builder.buildGet());
        }
    }

    /**
     * Checks on the P4S server whether the user is eligible.
     *
     * @see {@link MyPassSdk#callGetSsoId()}
     */
    @SuppressWarnings("JavaDoc")
    @Deprecated
    private void callIsEligible() {
        LogUtil.log(Level.DEBUG, "params {}");

        // Needs a non-empty P4S user id and a registered device, and it bypasses validateUri.
        if (SdkUtil.checkString(session.getP4sUserId(), "setP4sUserId")) {
            if (!isInitialized()) {
                LogUtil.log(Level.WARN, "Sdk is not initialized");
            } else {
                LogUtil.log(Level.INFO, "Call method successfully.");
                getConnector().executeHttp("IS_ELIGIBLE").getAsync(
                        UriBuilderConstant.createIsEligible(
                                session.getP4sUrl(),
                                session.getP4sCustomerId(),
                                session.getUdid(),
                                session.getDeviceId(),
                                session.getP4sUserId()));
            }
        }
    }

    /**
     * Gets the TGT internal value, as set by {@link #callRegisterDevice(String, String)}.
     *
     * @return intern tgt id.
     */
    @Deprecated
    public String getTGT() {
        LogUtil.log(Level.DEBUG, "params {" + "}");
        return tgt;
    }

    @Override
    public void onPreExecute(BaseEvent baseEvent) {
    }

    @Override
    public void onProgress() {
    }

    /**
     * Main Connector listener, to configure the response of the connector correctly.
     *
     * @param connectorEvent the event object contains error and message for the listener.
     */
    @Override
    public void onPostExecute(final ConnectorEvent connectorEvent) {
        LogUtil.log(Level.DEBUG, "params {" + "connectorEvent = [" + connectorEvent + "]}");
        // Every Connector response is passed on with its form, which is the string set when the
        // request was built.
        SdkUtil.setupConnector(connectorEvent, connectorEvent.getForm());
    }

    /**
     * Sends error 1 if the session was not restored, or error 2 if the device is not registered.
     * Any check through this method can therefore send events.
     */
    private boolean isInitialized() {
        boolean isOk = false;

        if (wasSessionRestored(true)) {
            if (!session.isDeviceRegistered()) {
                LogUtil.log(Level.WARN, "Please register device: <callRegisterDevice>");
                SdkUtil.propagateSdkErrorEvent("Please register device: <callRegisterDevice>", 2);
            } else {
                isOk = true;
            }
        }
        return isOk;
    }

    /**
     * Builds on isInitialized and adds error 3 when the user is not logged in.
     */
    protected boolean isLoggedIn() {
        boolean isOk = false;

        if (isInitialized()) {
            if (!session.isUserLoggedIn()) {
                SdkUtil.propagateSdkErrorEvent("User must be logged in: <callLoginUser>", 3);
                LogUtil.log(Level.WARN, "User must be logged in: <callLoginUser>");
            } else {
                isOk = true;
            }
        }
        return isOk;
    }

    /**
     * Returns true when the user is already logged in, and sends error 4 in that case. Callers
     * treat true as a reason to skip.
     */
    private boolean isUserLoggedIn() {
        LogUtil.log(Level.DEBUG, "params {}");

        boolean isOk = false;
        if (session.isUserLoggedIn()) {
            LogUtil.log(Level.WARN, "User already logged in.");
            SdkUtil.propagateSdkErrorEvent("User already logged in.", 4);
            isOk = true;
        }
        return isOk;
    }

    /**
     * Error 10 means tracking is disabled in the session. An uninitialised SDK gets the events
     * from isInitialized.
     */
    private boolean isTrackingEnable() {
        boolean isOk = false;
        LogUtil.log(Level.DEBUG, "params {}");
        if (!isInitialized()) {
            LogUtil.log(Level.WARN, "Sdk is not initialized");
        } else {
            if (session.isDisableTracking()) {
                LogUtil.log(Level.WARN, "Tracking is disabled globally");
                SdkUtil.propagateSdkErrorEvent("Tracking is disabled globally", 10);
            } else {
                isOk = true;
            }
        }

        return isOk;
    }

    public void addGlobalBillingListener(final BillingListener bListener) {
        LogUtil.log(Level.DEBUG, "params {}");
        // Set.add returns false for a duplicate, so a listener is never attached twice. A new
        // listener is attached to every process already stored.
        if (bListener != null && globalBillingListeners.add(bListener)) {
            for (BillingProcess curBillingProcess : billingProcesses.values()) {
                curBillingProcess.addBillingListener(bListener);
            }
        }
    }

    public void removeGlobalBillingListener(final BillingListener bListener) {
        // Only a listener that was registered here is removed from the stored processes.
        if (bListener != null && globalBillingListeners.remove(bListener)) {
            for (BillingProcess curBillingProcess : billingProcesses.values()) {
                curBillingProcess.removeBillingListener(bListener);
            }
        }
    }

    /**
     * Lazily creates the internal billing listener.
     *
     * @return the internal {@link BillingListener}
     */
    private BillingListener getSdkBillingListener() {
        LogUtil.log(Level.DEBUG, "params {}");
        //noinspection Singleton
        if (sdkBillingListener == null) {
            //noinspection AnonymousInnerClass
            sdkBillingListener = new BillingListener() {

                @Override
                public void setupFinished(final BillingEvent event, final IabResult result) {
                    // Any successful setup marks subscriptions as available. Only Amazon also
                    // fetches its inventory.
                    if (result.isSuccess()) {
                        getSession().setSubscriptionAvailable(true);
                        final BillingProcessType billingType = event.getType();
                        if (billingType == BillingProcessType.AMAZON) {
                            //get product availability to be able to inform the user about the status.
                            final BillingProcess billingProcess = getBillingProcess(BillingProcessType.AMAZON);
                            if (billingProcess != null) {
                                billingProcess.getInventoryProducts();
                            }
                        }
                    }
                }

                @Override
                public void pendingFinished(final BillingEvent event, final IabResult result) {
                }

                @Override
                public void purchaseFinished(final BillingEvent event, final IabResult result) {
                }

                /**
                 * Stores failed p4s requests in the session so they can be resent later.
                 */
                @Override
                public void p4sFinished(final BillingEvent event, final IabResult result) {
                    // Only failed P4S requests are kept. The key is the product id, so a second
                    // failure for the same product replaces the first.
                    if (!result.isSuccess()) {
                        final P4sModel p4sModel = event.getP4sModel();

                        try {
                            final JSONObject jsonObject;

                            // An existing map is changed in place. An empty or missing map is
                            // replaced by a new object.
                            if (getSession().getP4sModelMap() != null && getSession().getP4sModelMap().length() != 0) {
                                jsonObject = getSession().getP4sModelMap();
                                jsonObject.put(event.getBillingModel().getProductId(), p4sModel.toJson());
                            } else {
                                jsonObject = new JSONObject();
                                jsonObject.put(event.getBillingModel().getProductId(), p4sModel.toJson());
                            }
                            getSession().setP4sModelMap(jsonObject);
                        } catch (JSONException e) {
                            LogUtil.log(Level.ERROR, "JSONException", e);
                        }

                        // The session is saved even when building the JSON failed.
                        saveSdk();

                    }
                }
            };
        }
        return sdkBillingListener;
    }

    private boolean validateUri(UriParser uriParser) {
        LogUtil.log(Level.DEBUG, "params {" + "uriParser = [" + uriParser + "]}");
        boolean isOk = true;

        // A failed validation sends error 11 with the URL and the missing parameters, and the
        // caller then skips the request.
        if (!uriParser.validate()) {

            final SdkEvent errorEvent = new SdkEvent();
            errorEvent.setError(true);
            errorEvent.setErrorCode(11);
            errorEvent.setMessage("Missing parameters lead to malformed request. " +
                    "Ensure that all mandatory parameters are provided . Request: "
                    + uriParser.getUrl() + ". Missing parameters: "
                    + uriParser.getValidationResult());

            LogUtil.log(Level.ERROR, errorEvent.getMessage());
            sdkListenerExecution.prepareSdk(errorEvent);
            isOk = false;
        }
        return isOk;
    }

    private void executeRequest(MyPassHttpChannel.ExecuteObject executeObject) {
        LogUtil.log(Level.DEBUG, "params {" + "executeObject = [" + executeObject + "]}");
        // Requests always go through getConnector, which keeps this class registered as a
        // Connector listener.
        MyPassHttpChannel.execute(getConnector(), executeObject);
    }

    public static boolean isLoginMandatoryFor(final BillingProcessType process) {
        boolean isMandatory = true;
        LogUtil.log(Level.DEBUG, "params {" + "process = [" + process + "]}");
        // Types not listed here, such as IPX, need login by default.
        switch (process) {
            case GOOGLE_PLAY:
                isMandatory = getInstance().getSettings().getLoginConstraints().contains(Settings.LoginConstraints.GOOGLE_PLAY_FORCED_ON);
                break;
            case AMAZON:
                isMandatory = getInstance().getSettings().getLoginConstraints().contains(Settings.LoginConstraints.AMAZON_FORCED_ON);
                break;
        }
        return isMandatory;
    }

    @Override
    public String toString() {
        return "MyPassSdk{" +
                "context=" + context +
                ", session=" + session +
                ", sdkListenerExecution=" + sdkListenerExecution +
                '}';
    }

    private boolean wasSessionRestored(boolean sendInitSdkErrorIfNot) {
        boolean isOk = true;
        LogUtil.log(Level.DEBUG, "params {" + "sendInitSdkErrorIfNot = [" + sendInitSdkErrorIfNot + "]}");
        // A null or unrestored session fails. Error event 1 is sent only when the caller asks for
        // it.
        if (session == null || !session.isRestored()) {
            LogUtil.log(Level.WARN, "Please init sdk: <initSdk>");
            if (sendInitSdkErrorIfNot) {
                SdkUtil.propagateSdkErrorEvent("Please init sdk: <initSdk>", 1);
            }
            isOk = false;
        }
        return isOk;
    }

    private void initDeviceClass() {
        LogUtil.log(Level.DEBUG, "params {}");
        // The device is a tablet when AndroidUtil.screenInches is at least the session threshold.
        // For example, with a threshold of 7.0, a result of 7.0 gives a tablet and 6.1 gives a
        // smartphone.
        if (AndroidUtil.screenInches(context, session.getScreenInches()) >= session.getScreenInches()) {
            session.setDeviceClass(DeviceClass.TABLET);
        } else {
            session.setDeviceClass(DeviceClass.SMARTPHONE);
        }
    }

    /**
     * Manually upload log files.
     *
     * @return result of the upload call
     */
    public boolean uploadLogs() {
        return LogUtil.uploadLogs();
    }

    /**
     * Schedule uploading of log files.
     *
     * @param delay  - the time to delay first execution
     * @param period - the period between successive executions
     * @return true if it scheduled successfully
     */
    public boolean scheduleUploadLogs(long delay, long period) {
        return LogUtil.scheduleUploadLogs(delay, period);
    }

    public BillingProcessInterface getIpxBillingProcessInterface() {
        BillingProcess ipx = getInstance().getBillingProcess(BillingProcessType.IPX);
        // Returns null when no IPX process is stored or when the stored one does not implement
        // BillingProcessInterface.
        if (!(ipx instanceof BillingProcessInterface)) {
            return null;
        }
        SdkUtil.setP4sData(ipx);
        return (BillingProcessInterface) ipx;
    }

}
