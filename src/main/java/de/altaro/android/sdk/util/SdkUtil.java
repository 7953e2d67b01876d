/*
 * Turns finished connector responses into session updates and listener callbacks for the SDK.
 * setupConnector first runs prepareCall to flag failures from the response params, then either
 * handles the failure or dispatches on the form string to a handler that writes into the shared
 * session, opens a web view or schedules a follow-up call, and finally saves the SDK. Shared state
 * is the session of the MyPassSdk singleton held in a static field, plus the web flow state kept
 * by WebViewUtil. Further helpers build page events, check required settings and report them
 * through the listener, and fill a billing process with P4s data from the session.
 */
package de.altaro.android.sdk.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.BillingProcess;
import de.altaro.android.billing.BillingProcessType;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.internal.LogUtil;
import de.altaro.android.sdk.AndroidWebViewClient;
import de.altaro.android.sdk.MyPassSdk;
import de.altaro.android.sdk.event.SdkEvent;
import de.altaro.android.sdk.event.WebViewEvent;
import de.altaro.android.sdk.internal.TrackingUtil;
import de.altaro.android.sdk.internal.UrlUtils;
import de.altaro.android.sdk.internal.backup.BackupService;
import de.altaro.android.sdk.model.ProductValidityModel;
import de.altaro.android.sdk.model.Session;
import de.altaro.android.sdk.model.UserInfoModel;
import de.altaro.android.sdk.util.response.ErrorData;
import de.altaro.android.sdk.util.response.RestoreTransaction;
import de.altaro.android.util.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sdk util for internal purpose within the whole sdk.
 */
public class SdkUtil {

  /**
   * Captured once when the class initializes, so every handler reads and writes the same instance;
   * propagateSdkErrorEvent and setP4sData call getInstance again instead of using this field.
   */
  private static MyPassSdk myPassSdk = MyPassSdk.getInstance();

  /**
   * Only static helpers, so instances are never created.
   */
  private SdkUtil() {
    // do nothing
  }

  /**
   * prepareCall must run first because it sets the error flag that the next line reads. The first
   * branches compare the form argument, while the branches from DATA_INFO on compare the event's
   * own form. Example: form "LOGIN_USER" with no failing status or state resets the flow to LOGIN,
   * opens the login URL, then saves the SDK.
   */
  public static void setupConnector(ConnectorEvent connectorEvent, String form) {
    prepareCall(connectorEvent);
    if (connectorEvent.isError()) {
      prepareError(connectorEvent, form);
    } else {
      if ("REGISTER_DEVICE".equals(form)) {
        createRegisterDevice(connectorEvent);
      } else if ("LOGIN_USER".equals(form)) {
        // The reset comes before createWebUrl, which reads WebViewUtil's current flow state as the
        // previous state of the new event.
        WebViewUtil.resetState(WebFlowState.LOGIN);
        createWebUrl(connectorEvent, form);
      } else if ("LOGOUT_USER".equals(form)) {
        // do nothing
      } else if ("REGISTER_USER".equals(form)) {
        WebViewUtil.resetState(WebFlowState.REGISTER);
        createWebUrl(connectorEvent, form);
      } else if ("MOVE_TO_OCB".equals(form)) {
        createMoveToOcb(connectorEvent);
      } else if ("INIT_SUB".equals(form)) {
        createP4sInitSub(connectorEvent);
      } else if ("OFFERPAGE".equals(form)) {
        WebViewUtil.resetState(WebFlowState.OFFER_PAGE);
        createWebUrl(connectorEvent, form);
      } else if ("OFFERPAGE_PRODUCT".equals(form)) {
        // Unlike OFFERPAGE, no reset is done here, so the current flow state carries over as the
        // event's previous state.
        createWebUrl(connectorEvent, form);
      } else if ("DATA_INFO".equals(connectorEvent.getForm())) {
        createDataInfo(connectorEvent);
      } else if ("ACQUIRED_PRODUCTS".equals(connectorEvent.getForm())) {
        createAcquiredProducts(connectorEvent);
      } else if ("ALL_ACQUIRED_PRODUCTS".equals(connectorEvent.getForm())) {
        createAcquiredProducts(connectorEvent);
      } else if ("PRINT_SUBSCRIPTION".equals(connectorEvent.getForm())) {
        createPrintSubscriptionSuccess(connectorEvent);
      } else if ("TRACKING".equals(connectorEvent.getForm())) {
        createTrackingSuccess(connectorEvent);
      } else if (RestoreTransaction.canHandle(connectorEvent)) {
        createRestoreSuccess(connectorEvent);
      }
      // Reached for every non-error event, including LOGOUT_USER and forms that match no branch,
      // and also after a handler flags an error itself, since the flag is not checked again.
      myPassSdk.saveSdk();
    }
  }

  /**
   * The request id comes from a header of the original HTTP request; an empty id only logs and
   * leaves the pending track map untouched.
   */
  private static void createTrackingSuccess(ConnectorEvent connectorEvent) {
    String requestId = TrackingUtil.getRequestIdFromHeader(connectorEvent.getHttpUriRequest());
    if (TextUtils.isEmpty(requestId)) {
      LogUtil.log(Level.DEBUG, "Method createTrackingSuccess RequestId has wrong format");
    } else {
      Session session = myPassSdk.getSession();
      Map<String, Pair<String, String>> tracks = session.getPendingTrackMap();
      // The returned map is written back to the session, so the result holds whether
      // removeTracking changes the map it is given or returns another one.
      tracks = TrackingUtil.removeTracking(tracks, requestId);
      session.setPendingTrackMap(tracks);
    }
  }

  /**
   * Only a positive result stores the user id, and it goes into the session data object; a
   * negative result is logged but the event is not flagged as an error.
   */
  private static void createRestoreSuccess(ConnectorEvent connectorEvent) {
    RestoreTransaction result = new RestoreTransaction(connectorEvent);
    if (result.isPositive()) {
      myPassSdk.getSession().getData().setP4sUserId(result.getP4sUserId());
    } else {
      ErrorData error = result.getErrorData();
      de.altaro.android.sdk.internal.LogUtil.log(Level.INFO, "createRestoreSuccess error code: " + error.getCode()
                                                             + " message " + error.getMessage());
    }
  }

  /**
   * The userId param is stored in the session and handed to BackupService; a missing param stores
   * null in both.
   */
  private static void createP4sInitSub(ConnectorEvent connectorEvent) {
    String p4sUserId = (String) connectorEvent.getTypeParams().get("userId");
    myPassSdk.getSession().setP4sUserId(p4sUserId);
    BackupService.save(p4sUserId);
  }

  /**
   * The ticket is copied only when non-null, so an existing granting ticket id in the session is
   * not replaced by null.
   */
  private static void createRegisterDevice(ConnectorEvent connectorEvent) {
    myPassSdk.getSession().setRemId((String) connectorEvent.getTypeParams().get("remId"));
    if (myPassSdk.getTGT() != null) {
      myPassSdk.getSession().setGrantingTicketId(myPassSdk.getTGT());
    }
  }

  private static void createPrintSubscriptionSuccess(ConnectorEvent connectorEvent) {
  }

  /**
   * Logs the URL and returns whatever WebViewUtil.setupOverride decides.
   */
  public static boolean setupWebViewOverride(WebView webView, String url) {
    de.altaro.android.sdk.internal.LogUtil.log(Level.INFO, "setupWebViewOverride url: " + url);
    return WebViewUtil.setupOverride(webView, url);
  }

  /**
   * Any exception while parsing userInfo or building the model skips setUserInfo, keeps the
   * previous user info and sets error code 1; setupConnector still saves afterwards.
   */
  private static void createDataInfo(ConnectorEvent connectorEvent) {
    try {
      de.altaro.android.sdk.internal.LogUtil.log(Level.DEBUG,
          "Info data: " + (String) connectorEvent.getTypeParams().get("userInfo"));
      myPassSdk.getSession().setUserInfo(UserInfoModel.createFrom(new JSONObject(
          (String) connectorEvent.getTypeParams().get("userInfo"))));
    } catch (JSONException e) {
      de.altaro.android.sdk.internal.LogUtil.log(Level.ERROR, "JSONException in createDataInfo" + e.getMessage());
      connectorEvent.setError(1);
    } catch (NullPointerException npe) {
      de.altaro.android.sdk.internal.LogUtil.log(Level.ERROR,
          "NullPointerException in createDataInfo " + npe.getMessage());
      connectorEvent.setError(1);
    } catch (Exception e) {
      de.altaro.android.sdk.internal.LogUtil.log(Level.ERROR, "Default error in createDataInfo " + e.getMessage());
      connectorEvent.setError(1);
    }
  }

  /**
   * Only JSON and null-pointer failures are caught; both set error code 1 with a fixed message,
   * and the session list is replaced only when parsing succeeds.
   */
  private static void createAcquiredProducts(ConnectorEvent connectorEvent) {
    String defaultErrorCode = "error message is default";
    try {
      List<ProductValidityModel> validProductsList = createValidProducts(connectorEvent);
      myPassSdk.getSession().setAcquiredProducts(validProductsList);
    } catch (JSONException e) {
      de.altaro.android.sdk.internal.LogUtil.log(Level.ERROR, "JSONException in createDataInfo" + e.getMessage());
      connectorEvent.setError(1);
      connectorEvent.setErrorMessage(defaultErrorCode);
    } catch (NullPointerException npe) {
      de.altaro.android.sdk.internal.LogUtil.log(Level.ERROR,
          "NullPointerException in createAcquiredProducts " + npe.getMessage());
      connectorEvent.setError(1);
      connectorEvent.setErrorMessage(defaultErrorCode);
    }
  }

  /**
   * Parses the acquiredProducts param as a JSON array and builds one model per entry in order, so
   * "[{..},{..}]" yields two models. A missing param or an entry that is not a JSON object throws,
   * and createAcquiredProducts handles it.
   */
  private static List<ProductValidityModel> createValidProducts(ConnectorEvent connectorEvent) throws
                                                                                               JSONException,
                                                                                               NullPointerException {
    JSONArray acquiredProductsJsonArray =
        new JSONArray((String) connectorEvent.getTypeParams().get("acquiredProducts"));
    List<ProductValidityModel> products = new ArrayList<>();
    for (int i = 0; i < acquiredProductsJsonArray.length(); i++) {
      JSONObject jsonObject = acquiredProductsJsonArray.getJSONObject(i);
      if (jsonObject != null) {
        products.add(ProductValidityModel.createFrom(jsonObject));
      } else {
        String errorCode = (String) connectorEvent.getTypeParams().get("defaultErrorCode");
        connectorEvent.setError(1);
        connectorEvent.setErrorMessage(errorCode);
        de.altaro.android.sdk.internal.LogUtil.log(Level.ERROR, "NullPointerException in createAcquiredProducts");
      }
    }
    return products;
  }

  /**
   * Marks the move as successful and records the time in epoch milliseconds after storing the new
   * user id.
   */
  private static void createMoveToOcb(ConnectorEvent connectorEvent) {
    myPassSdk.getSession().setMoveToOcbSuccessfully(true);
    // This must run before createP4sInitSub, which replaces the P4s user id; the logged id is
    // filled from the old user id only when it has no value yet.
    if (myPassSdk.getSession().getP4sLoggedUserId() == null) {
      myPassSdk.getSession().setP4sLoggedUserId(myPassSdk.getSession().getP4sUserId());
    }
    createP4sInitSub(connectorEvent);
    myPassSdk.getSession().getData().setLastSuccessfulP4SMigration(System.currentTimeMillis());
    // The acquired products refresh is handed to WebViewUtil.runAsync instead of being called
    // inside this handler.
    WebViewUtil.runAsync(new Runnable() {
      @Override
      public void run() {
        myPassSdk.callAcquiredProducts();
      }
    });
  }

  /**
   * Creates a {@link WebViewEvent} and call {@link SdkListenerExecution#pageFinished(WebViewEvent)}
   * method if onPageFinished was called in {@link AndroidWebViewClient} or call
   * {@link SdkListenerExecution#pageStarted(WebViewEvent)} method {@link AndroidWebViewClient}.
   */
  public static void createWebViewEvent(String url, boolean pageStarted) {
    // Previous and target state come straight from WebViewUtil's previous and current flow state,
    // unlike createWebUrl, which derives the target from the form.
    WebViewEvent webViewEvent = new WebViewEvent(url);
    webViewEvent.setPreviousState(WebViewUtil.getPrevioustWebFlowState());
    webViewEvent.setTargetState(WebViewUtil.getCurrentWebFlowState());
    if (pageStarted) {
      myPassSdk.getSdkListenerExecution().pageStarted(webViewEvent);
    } else {
      myPassSdk.getSdkListenerExecution().pageFinished(webViewEvent);
    }
  }

  /**
   * Each opened page gets a fresh AndroidWebViewClient; for login and register the stored user
   * params are added to the URL first, and the target state is derived from the form.
   */
  private static void createWebUrl(ConnectorEvent connectorEvent, String form) {
    String url = (String) connectorEvent.getTypeParams().get("url");
    url = parseAuthorizationUrl(url, form);
    WebViewEvent webViewEvent = new WebViewEvent();
    webViewEvent.setUrl(url);
    webViewEvent.setForm(form);
    webViewEvent.setWebViewClient(new AndroidWebViewClient());
    WebFlowState targetState = WebFlowState.fromEventForm(form);
    webViewEvent.setPreviousState(WebViewUtil.getCurrentWebFlowState());
    webViewEvent.setTargetState(targetState);
    myPassSdk.getSdkListenerExecution().openWebView(webViewEvent);
  }

  /**
   * The MOVE_TO_OCB logout runs only when the session asks for it. Example: form "OFFERPAGE" whose
   * params hold state TICKET_INVALID and no code gets that state as its error message, so the
   * session is logged out; if a code were present, the message would be the code and no logout
   * would happen.
   */
  private static void prepareError(ConnectorEvent connectorEvent, String form) {
    de.altaro.android.sdk.internal.LogUtil.log(Level.WARN, "Error occurs - StatusCode: "
        + connectorEvent.getStatusCode() + ", Message: " + connectorEvent.getErrorMessage() + ", Params: "
        + connectorEvent.getTypeParams() + ", Form: " + form);
    if ("MOVE_TO_OCB".equals(form)) {
      if (myPassSdk.getSession().isLogoutUserIfMoveToOsbFail()) {
        WebViewUtil.runAsync(new Runnable() {
          @Override
          public void run() {
            myPassSdk.callLogoutUser();
          }
        });
      }
    }
    // Login and register failures drop the stored login parameters, and because of the else-if a
    // TICKET_INVALID message on these forms does not log the user out.
    if ("LOGIN_USER".equals(form) || "REGISTER_USER".equals(form)) {
      myPassSdk.getSession().setLoginParameters(null);
    } else if ("TICKET_INVALID".equals(connectorEvent.getErrorMessage())) {
      myPassSdk.getSession().logoutUser();
    }
  }

  /**
   * Login and register parameters are one-shot: they are read, then cleared in the session even
   * when empty.
   */
  private static String parseAuthorizationUrl(String url, String form) {
    Map<String, String> userParams = new HashMap<>();
    if ("LOGIN_USER".equals(form)) {
      userParams = myPassSdk.getSession().getLoginParameters();
      myPassSdk.getSession().setLoginParameters(null);
    } else if ("REGISTER_USER".equals(form)) {
      userParams = myPassSdk.getSession().getRegisterParameters();
      myPassSdk.getSession().setRegisterParameters(null);
    }
    // Example: login parameters {a=1} send the URL through UrlUtils.splitUrl with the appended
    // params, while a null or empty map, or any other form, returns the URL unchanged.
    return userParams != null && userParams.size() > 0 &&
           ("LOGIN_USER".equals(form) || "REGISTER_USER".equals(form)) ?
        UrlUtils.splitUrl(url, UrlUtils.appendUrlParams(userParams)) : url;
  }

  /**
   * Flags the event with error code 1 when status is "error" or state is one of the listed failure
   * states; other values leave the event as it is.
   */
  private static void prepareCall(ConnectorEvent connectorEvent) {
    String status = (String) connectorEvent.getTypeParams().get("status");
    String state = (String) connectorEvent.getTypeParams().get("state");
    String code = (String) connectorEvent.getTypeParams().get("code");
    // The whole params map is logged at ERROR level on every call, whether or not the response
    // failed.
    de.altaro.android.sdk.internal.LogUtil.log(Level.ERROR, DebugUtil.printMapV2(connectorEvent.getTypeParams()));
    if ("error".equals(status)
        || "TECHNICAL_FAILURE".equals(state)
        || "TICKET_INVALID".equals(state)
        || "REM_ID_INVALID".equals(state)
        || "NO_CONSUMABLE_PRODUCTS_FOUND".equals(state)
        || "REFERENCE_INVALID".equals(state)
        || "METHOD_NOT_ALLOWED".equals(state)
        || "NO_EXTERNAL_PRODUCTS_FOUND".equals(state)
        || "BAD_REQUEST".equals(state)
        || "NO_EXTERNAL_PRODUCTS_FOUND".equals(state)) {
      connectorEvent.setError(1);
      // Message priority is code, then status unless it is empty or "error", then state, then a
      // fixed default. Example: status "error", state "BAD_REQUEST" and no code give the message
      // "BAD_REQUEST".
      if (code != null) {
        connectorEvent.setErrorMessage(code);
      } else if (status != null && !"".equals(status) && !"error".equals(status)) {
        connectorEvent.setErrorMessage(status);
      } else if (state != null && !"".equals(state)) {
        connectorEvent.setErrorMessage(state);
      } else {
        connectorEvent.setErrorMessage("Default Error.");
      }
    }
  }

  /**
   * Validates the provided {@link String} and prints an error message to the log and to the
   * {@link SdkListener} if the string is null or empty.
   *
   * @param stringValue
   *     The value which should be checked.
   * @param errorMessage
   *     An error message showing a missing setting to the user.
   *
   * @return {@code true} if the string is valid and {@code false} if it is not valid.
   */
  public static boolean checkString(String stringValue, String errorMessage) {
    boolean validString = false;
    // TextUtils.isEmpty is checked before trim so a null value does not throw; whitespace-only
    // values count as missing.
    if (!TextUtils.isEmpty(stringValue) && !TextUtils.isEmpty(stringValue.trim())) {
      validString = true;
    } else {
      String exception = "Settings required. Please set value: " + "<" + errorMessage + ">";
      de.altaro.android.sdk.internal.LogUtil.log(Level.INFO, exception);
      // The listener gets error code 12 with only the setting name as its message, while the log
      // holds the full text.
      propagateSdkErrorEvent(errorMessage, 12);
    }
    return validString;
  }

  /**
   * Validates the provided {@link Object} and prints an error message to the log and to the
   * {@link SdkListener} if the object is null.
   *
   * @param object
   *     The value which should be checked.
   * @param errorMessage
   *     An error message showing a missing setting to the user.
   *
   * @return {@code true} if the object is not null and {@code false} otherwise.
   */
  public static boolean checkObject(Object object, String errorMessage) {
    boolean validString = true;
    // A null object is reported with the same code 12 that checkString uses.
    if (object == null) {
      String exception = "Settings required not null object. Please set value: " + "<" + errorMessage + ">";
      de.altaro.android.sdk.internal.LogUtil.log(Level.WARN, exception);
      propagateSdkErrorEvent(errorMessage, 12);
      validString = false;
    }
    return validString;
  }

  /**
   * Prepare {@link SdkEvent} to notify {@link SdkListener} if any error occurs.
   *
   * @param message
   *     Error message of the occurred error in the {@link SdkEvent}.
   * @param errorCode
   *     Error code of the occurred error in the {@link SdkEvent}.
   */
  public static void propagateSdkErrorEvent(String message, int errorCode) {
    SdkEvent sdkEvent = new SdkEvent();
    sdkEvent.setError(true);
    sdkEvent.setMessage(message);
    sdkEvent.setErrorCode(errorCode);
    // Reaches the listener through a fresh getInstance call rather than the static field.
    MyPassSdk.getInstance().getSdkListenerExecution().prepareSdk(sdkEvent);
  }

  /**
   * A missing or empty externalStoreType, or one matching GOOGLE_PLAY in any letter case, gives
   * GOOGLE_PLAY; "amazon" in any case gives AMAZON; any other value gives UNSPECIFIED.
   */
  private static BillingProcessType resolveBillingProcessFromUrl(String url) {
    Uri uri = Uri.parse(url);
    String externalStoreType = uri.getQueryParameter("externalStoreType");
    if (!TextUtils.isEmpty(externalStoreType) && !externalStoreType.equalsIgnoreCase(BillingProcessType.GOOGLE_PLAY
                                                                                         .name())) {
      if (externalStoreType.equalsIgnoreCase(BillingProcessType.AMAZON.name())) {
        return BillingProcessType.AMAZON;
      } else {
        return BillingProcessType.UNSPECIFIED;
      }
    }
    return BillingProcessType.GOOGLE_PLAY;
  }

  /**
   * Creates and set P4s data model.
   *
   * @param billingProcess
   *     A billing process object to add P4s data model.
   */
  public static void setP4sData(BillingProcess billingProcess) {
    // Values are read from the session at call time, so a later session change is not seen by the
    // billing process unless this runs again.
    Session session = MyPassSdk.getInstance().getSession();
    P4sModel p4sData = new P4sModel();
    p4sData.setCustomerId(session.getP4sCustomerId());
    p4sData.setUdid(session.getUdid());
    p4sData.setDeviceId(session.getDeviceId());
    p4sData.setUserId(session.getP4sUserId());
    p4sData.setUrl(session.getP4sUrl());
    p4sData.setUserAgent(session.getP4sUserAgent());
    billingProcess.setP4sData(p4sData);
  }
}
