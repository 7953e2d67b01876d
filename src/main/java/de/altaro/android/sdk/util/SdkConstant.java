/*
 * Holds the SDK's shared constants: request and user-agent parameter keys, operation identifiers
 * for two groups of APIs, integer error codes with their messages, and URL fragments. Every member
 * is static final, and the private constructor keeps the class from being instantiated. The String
 * and int values are compile-time constants, so Java copies them into each class that reads them,
 * and a changed value only reaches those classes after they are recompiled.
 */
package de.altaro.android.sdk.util;

/**
 * This class contains sdk related constants.
 *
 */
public final class SdkConstant {
    
    /**
     * Private so that no instance is ever created; every member is reachable through the class
     * name.
     */
    private SdkConstant(){
        // Hide constructor
    }
    
    public static final String BASE_URL = "BaseUrl";
    public static final String ERROR_STATUS = "error";

    /**
     * The first three identifiers carry no prefix in their values, while the three IPX identifiers
     * below keep the P4S_ prefix. Matching is by exact string, so each value has to stay as
     * written.
     */
    public static final String P4S_GET_SSOID = "GET_SSOID";
    public static final String P4S_INIT_SUB = "INIT_SUB";
    public static final String P4S_IS_ELIGIBLE = "IS_ELIGIBLE";
    /**
     * The constant name is used as it stands and does not match its value letter for letter; code
     * refers to it by this name.
     */
    public static final String P4S_IPX_CRETE = "P4S_IPX_CREATE";
    public static final String P4S_IPX_STATUS = "P4S_IPX_STATUS";
    public static final String P4S_IPX_TERMINATE = "P4S_IPX_TERMINATE";
    public static final String METHOD_NOT_ALLOWED = "METHOD_NOT_ALLOWED";
    /**
     * This group of codes shares numbers with the flow codes declared further down. The value 1
     * here is also ERROR_INIT_SDK, so a code alone does not tell which group produced it.
     */
    public static final int ERROR_P4S = 1;
    public static final int ERROR_MOVE_TO_OCB = 9;

    public static final String NO_EXTERNAL_PRODUCTS_FOUND = "NO_EXTERNAL_PRODUCTS_FOUND";
    public static final String BAD_REQUEST = "BAD_REQUEST";
    public static final String NO_CONSUMABLE_PRODUCTS_FOUND = "NO_CONSUMABLE_PRODUCTS_FOUND";
    /**
     * Codes 9 to 13 in this block continue the 1 to 8 sequence declared at the end of the class.
     */
    public static final int ERROR_TRACKING_DISABLED = 10;
    public static final String DISABLED_TRACKING = "Tracking is disabled globally";
    public static final int ERROR_MALFORMED_REQUEST = 11;
    /**
     * Built from two literals joined with +, so it is still one compile-time constant.
     */
    public static final String MALFORMED_REQUEST = "Missing parameters lead to malformed request. "
            + "Ensure that all mandatory parameters are provided";
    public static final int ERROR_SDK_INCONSISTENT_STATE = 12;
    public static final int ERROR_BILLING_PROCESS_NOT_FOUND = 13;
    public static final String REFERENCE_INVALID = "REFERENCE_INVALID";
    public static final String REM_ID_INVALID = "REM_ID_INVALID";
    public static final String TICKET_INVALID = "TICKET_INVALID";
    public static final String TECHNICAL_FAILURE = "TECHNICAL_FAILURE";

    // sdk constants
    public static final String OS_NAME_PARAM = "osName";
    public static final String OS_TYPE_PARAM = "osType";
    public static final String OS_VERSION = "osVersion";
    /**
     * OS_NAME and OS_TYPE differ only in case. String.equals is case-sensitive, so the two values
     * are not interchangeable.
     */
    public static final String OS_NAME = "Android";
    public static final String OS_TYPE = "android";
    public static final String APP_ID = "appId";
    public static final String EXTERNAL_STORE_ID = "externalStoreId";
    public static final String EXTERNAL_STORE_TYPE = "externalStoreType";
    public static final String IS_SUBSCRIPTION = "isSubscription";
    public static final String DEVICE_ID = "deviceId";
    public static final String SERVICE_ID = "serviceId";
    public static final String CUSTOMER_ID = "customerId";
    public static final String SIGNED_RECEIPT = "signedReceipt";
    public static final String GRANTING_TICKET_ID = "grantingTicketId";
    public static final String PRODUCT_ID = "productId";
    public static final String UDID = "udId";
    public static final String REM_ID = "remId";
    public static final String REQUEST_ID = "requestId";
    /**
     * Unlike the camelCase keys around it, this key uses an underscore. The spelling must stay
     * exact for anything that looks the key up.
     */
    public static final String CLIENT_TIMESTAMP = "client_timestamp";
    public static final String USER_ID = "userId";
    public static final String USER_INFO = "userInfo";
    /**
     * Has the same form as the inch threshold that AndroidUtil.screenInches takes, where a
     * diagonal at or above the threshold is logged as a tablet.
     */
    public static final double SCREEN_INCHES = 6.5;
    public static final int TRACK_COUNT = 0;
    public static final int TRACK_MAX_COUNT = 100;
    public static final String TIMESTAMP = "timestamp";

    public static final String DEVICE_CLASS = "deviceClass";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_TYPE = "deviceType";

    // appconnect supported APIs
    public static final String APPCONNECT_REGISTER_DEVICE = "REGISTER_DEVICE";
    public static final String APPCONNECT_REGISTER_USER = "REGISTER_USER";
    public static final String APPCONNECT_LOGIN_USER = "LOGIN_USER";
    public static final String APPCONNECT_LOGOUT_USER = "LOGOUT_USER";
    public static final String APPCONNECT_PRINT_SUBSCRIPTION = "PRINT_SUBSCRIPTION";
    public static final String APPCONNECT_DATA_INFO = "DATA_INFO";
    public static final String APPCONNECT_ACQUIRED_PRODUCTS = "ACQUIRED_PRODUCTS";
    public static final String APPCONNECT_ALL_ACQUIRED_PRODUCTS = "ALL_ACQUIRED_PRODUCTS";
    public static final String APPCONNECT_RESTORE_TRANSACTION = "RESTORE_TRANSACTION";
    public static final String APPCONNECT_OFFERPAGE_PRODUCT = "OFFERPAGE_PRODUCT";
    public static final String APPCONNECT_OFFERPAGE = "OFFERPAGE";
    public static final String APPCONNECT_MOVE_TO_OCB = "MOVE_TO_OCB";
    public static final String APPCONNECT_TRACKING = "TRACKING";

    // sdk constants
    public static final String BILLING_PRODUCT_NOT_FOUND = "The billing request does not contain the parameter"
            + EXTERNAL_STORE_ID;
    public static final String BILLING_PROCESS_NOT_FOUND = "The selected billing process it´s not supported in the sdk.";
    public static final String BILLING_PROCESS_NOT_SETUP = "The selected billing process it´s not setup in the sdk.";
    public static final String DISABLED_PAY_WALL = "User disabled PayWall.";
    public static final String URL_FLOW = "Failure in url flow.";
    public static final String LOGGED_USER = "User already logged in.";
    /**
     * Like INIT_SDK, REGISTER_DEVICE and LOGIN_USER, this message names in angle brackets the call
     * that has to come first.
     */
    public static final String MOVE_TO_OCB = "MoveUserToOcb must be successfully, call after login/register user: "
            + "<callMoveToOcb>";
    public static final String INIT_SDK = "Please init sdk: <initSdk>";
    public static final String REGISTER_DEVICE = "Please register device: <callRegisterDevice>";
    public static final String LOGIN_USER = "User must be logged in: <callLoginUser>";
    /**
     * Each secure scheme adds an s before "://", as https does for http.
     */
    public static final String EXTERN = "extern://";
    public static final String EXTERN_SECURE = "externs://";
    public static final String HTTP = "http://";
    public static final String HTTP_SECURE = "https://";
    public static final String EXTERN_TARGET = "target=browser";
    public static final String SUCCESS = "html/success";
    public static final String FAILURE = "html/failure";
    public static final String LOGIN = "http://login";
    public static final String CANCEL = "#cancel";
    public static final String OFFERPAGE = "offerpage";
    public static final String CLOSE = "close://";
    public static final String CHECKOUT = "html/checkout";
    public static final String SSL = "SSL error: ";
    public static final String DEFAULT = "Default url error: ";
    public static final String USER_LOGGED_IN_SUCCESS_MESSAGE = "User logged in successfully";
    public static final String USER_REGISTERED_SUCCESS_MESSAGE = "User registered successfully";
    public static final String ANDROID_BILLING = "ANDROID_BILLING";
    /**
     * Holds the same string as NO_EXTERNAL_PRODUCTS_FOUND, so the two compare equal under equals.
     */
    public static final String NOT_FOUND = "NO_EXTERNAL_PRODUCTS_FOUND";
    public static final String RECEIPT_SIGNATURE = "receiptSignature";
    public static final String ALL_ACQUIRED_PRODUCTS = "allAcquiredProducts";
    public static final String ACQUIRED_PRODUCTS = "acquiredProducts";
    /**
     * The user-agent keys are lower case and hyphenated, while the matching request parameter keys
     * above are camelCase.
     */
    public static final String USER_AGENT_OS_TYPE = "os-type";
    public static final String USER_AGENT_APP_ID = "app-id";
    public static final String USER_AGENT_SERVICE_ID = "service-id";
    public static final String USER_AGENT_OS_VERSION = "os-version";
    /**
     * These codes pair by name with the messages above. For example, ERROR_INIT_SDK goes with
     * INIT_SDK and ERROR_SSL with the SSL prefix.
     */
    public static final int ERROR_INIT_SDK = 1;
    public static final int ERROR_REGISTER_DEVICE = 2;
    public static final int ERROR_LOGIN_USER = 3;
    public static final int ERROR_LOGGED_USER = 4;
    public static final int ERROR_SSL = 5;
    public static final int ERROR_DEFAULT = 6;
    public static final int ERROR_DISABLED_PAY_WALL = 7;
    public static final int ERROR_URL_FLOW = 8;
}
