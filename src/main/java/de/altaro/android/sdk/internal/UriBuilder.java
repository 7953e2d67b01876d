package de.altaro.android.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.util.Base64;
import de.altaro.android.billing.util.Purchase;
import de.altaro.android.connector.parser.UriParser;
import de.altaro.android.sdk.internal.backup.BackupService;
import de.altaro.android.sdk.model.Session;
import de.caldetix.lokin.webservices.WebserviceFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helps build {@link UriParser} for common users' tasks to be performed over REST
 *
 */
public class UriBuilder {

    private static final String TRANSACTIONS_PARAMETER = "transactions";
    /**
     * Special case {@link HashSet<String>} for to be sure about which parameters to check
     */
    public static class StringSet extends HashSet<String> {
        /**
         * Returns HashSet<String> of passed parameters.
         *
         * @param parameters {@link String} parameters to put into the {@link java.util.Set}
         * @return {@link java.util.Set} of {@link String}
         */
        static Set<String> of (String ...parameters) {
            HashSet<String> result = new HashSet<String>();
            Collections.addAll(result, parameters);
            return result;
        }
    }

    /**
     * Creates a new {@link UriParser}, used as URI builder
     *
     * @param session {@link Session} object from which p4sUrl will be taken.
     * @return {@link UriParser} prepared to initialize p4s
     */
    public static UriParser createInitialSubscriptionP4sUri(Session session, String deviceType) {
        UriParser p4sUriParser = new UriParser(session.getP4sUrl(),
                StringSet.of("BaseUrl", "customerId", "udId", "deviceId", "deviceType"));
        p4sUriParser.appendPath("subscription/createInitialSubscription");
        p4sUriParser.addParameter("customerId", session.getP4sCustomerId());
        p4sUriParser.addParameter("udId", session.getUdid());
        p4sUriParser.addParameter("deviceId", session.getDeviceId());
        p4sUriParser.addParameter("deviceType", deviceType);

        String userId = BackupService.load();
        if (!TextUtils.isEmpty(userId)) {
            p4sUriParser.addParameter("userId", userId);
        }

        return p4sUriParser;
    }

    /**
     * Creates a new {@link UriParser}, used as URI builder
     *
     * @param context context of the application
     * @param session {@link Session} object from which baseUrl will be taken.
     * @return {@link UriParser} prepared to register the device
     */
    public static UriParser createRegisterDeviceUri(Context context, Session session) {
        DisplayMetrics metrics = getDisplayMetrics(context);

        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "deviceId", "deviceClass", "appId"));

        uriParser = appendService(uriParser, session.getServiceId());

        uriParser.addParameter("deviceId", session.getDeviceId());
        uriParser.addParameter("deviceName", Build.MANUFACTURER +"-"+ Build.MODEL);
        uriParser.addParameter("osType", session.getOsType());
        uriParser.addParameter("osName", session.getOsName());
        uriParser.addParameter("osVersion", Build.VERSION.RELEASE);
        uriParser.addParameter("width", String.valueOf(metrics.widthPixels));
        uriParser.addParameter("height", String.valueOf(metrics.heightPixels));
        uriParser.addParameter("dpiX", String.valueOf((int) metrics.xdpi));
        uriParser.addParameter("dpiY", String.valueOf((int) metrics.ydpi));
        uriParser.addParameter("deviceClass", String.valueOf(session.getDeviceClass()));
        uriParser.addParameter("appId", session.getAppId());

        if(!TextUtils.isEmpty(session.getCampaignId())){
            uriParser.addParameter("campaignId", session.getCampaignId());
        }

        return uriParser;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    /**
     * Creates a new {@link UriParser}, used as URI builder
     *
     * @param session {@link Session} object from which baseUrl will be taken.
     * @return {@link UriParser} prepared to log user in
     */
    public static UriParser createLoginUserUri(Session session) {
        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "remId"));
        uriParser = appendService(uriParser, session.getServiceId());
        uriParser.appendPath("remId", session.getRemId());
        uriParser.appendPath("loginUrl");
        return uriParser;
    }

    /**
     * Creates a new {@link UriParser}, used as URI builder
     *
     * @param session {@link Session} object from which baseUrl will be taken.
     * @return {@link UriParser} prepared to register user
     */
    public static UriParser createRegisterUserUri(Session session) {
        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "remId"));
        uriParser = appendService(uriParser, session.getServiceId());
        uriParser.appendPath("remId", session.getRemId());
        uriParser.appendPath("registerUrl");

        uriParser.addParameter("skipSuccess", String.valueOf(session.isSkipSuccess()));
        return uriParser;
    }

    /**
     * Creates a new {@link UriParser}, used as URI builder
     *
     * @param session {@link Session} object from which baseUrl will be taken.
     * @return {@link UriParser} prepared to log user out
     */
    public static UriParser createLogoutUri(Session session) {
        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "remId", "grantingTicketId"));
        uriParser = appendService(uriParser, session.getServiceId());
        uriParser.appendPath("remId", session.getRemId());
        return appendGrantingTicketId(uriParser, session.getGrantingTicketId());
    }

    /**
     * Creates a new {@link UriParser}, used as URI builder
     *
     * @param session {@link Session} object from which baseUrl will be taken.
     * @return {@link UriParser} prepared to provide subscription for the user
     */
    public static UriParser createMoveToOcbUri(Session session) {
        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "remId", "grantingTicketId",
                        "customerId", "userId"));
        uriParser = appendService(uriParser, session.getServiceId());
        uriParser.appendPath("remId", session.getRemId());
        uriParser = appendGrantingTicketId(uriParser, session.getGrantingTicketId());
        uriParser.appendPath("P4Scustomer");
        uriParser.appendPath("customerId", session.getP4sCustomerId());
        uriParser.appendPath("P4Suser");
        uriParser.appendPath("userId", session.getP4sUserId());
        return uriParser;
    }

    public static UriParser createOfferPageUri(Session session, Map<String, String> customParams) {
        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "remId"));
        uriParser = appendService(uriParser, session.getServiceId());
        uriParser.appendPath("remId", session.getRemId());
        uriParser.appendPath("offerPageUrl");

        if (!TextUtils.isEmpty(session.getGrantingTicketId())) {
            uriParser.addParameter("grantingTicketId", session.getGrantingTicketId());
        }

        uriParser.addParameter("disableNativeShop", String.valueOf(session.isShouldProvideGooglePayment()));

        if(customParams != null && !customParams.isEmpty()) {
            for (Map.Entry<String, String> entry: customParams.entrySet()) {
                uriParser.addParameter("custom_" + entry.getKey(), entry.getValue());
            }
        }

        return uriParser;
    }

    public static UriParser createOfferPageProductUri(Session session, String productId) {
        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "remId", "grantingTicketId", "productId"));
        uriParser = appendService(uriParser, session.getServiceId());
        uriParser.appendPath("remId", session.getRemId());
        uriParser = appendGrantingTicketId(uriParser, session.getGrantingTicketId());
        uriParser.appendPath("checkoutUrl");
        uriParser.addParameter("productId", productId);

        if (!TextUtils.isEmpty(session.getResellerId())) {
            uriParser.addParameter("resellerId", session.getResellerId());
        }

        return uriParser;
    }

    /**
     * Creates a new {@link UriParser}, used as URI builder
     *
     * @param session {@link Session} object from which baseUrl will be taken.
     * @return {@link UriParser} prepared to get user info
     */
    public static UriParser createInfoUri(Session session, boolean userInfo,
                                          boolean acquiredProducts, boolean allAcquiredProducts) {
        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "remId", "grantingTicketId",
                        "userInfo", "acquiredProducts", "allAcquiredProducts"));
        uriParser = appendService(uriParser, session.getServiceId());
        uriParser.appendPath("remId", session.getRemId());
        uriParser.appendPath("query");
        uriParser.addParameter("grantingTicketId", session.getGrantingTicketId());
        uriParser.addParameter("userInfo", String.valueOf(userInfo));
        uriParser.addParameter("acquiredProducts", String.valueOf(acquiredProducts));
        uriParser.addParameter("allAcquiredProducts", String.valueOf(allAcquiredProducts));
        return uriParser;
    }

    public static UriParser createTrackingUri(Session session) {
        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "remId"));
        uriParser = appendService(uriParser, session.getServiceId());
        uriParser.appendPath("remId", session.getRemId());
        uriParser.appendPath("trackEvents");
        return uriParser;
    }

    /**
     * Creates a new {@link UriParser} for submitting a print subscription code.
     *
     * @param session {@link Session} object from which baseUrl will be taken.
     * @return {@link UriParser} contained a URL prepared request template.
     */
    public static UriParser printSubscriptionUri(Session session) {
        UriParser uriParser = new UriParser(session.getBaseURL(),
                StringSet.of("BaseUrl", "serviceId", "remId", "grantingTicketId", "code"));
        uriParser = appendService(uriParser, session.getServiceId());
        uriParser.appendPath("remId", session.getRemId());
        uriParser = appendGrantingTicketId(uriParser, session.getGrantingTicketId());
        uriParser.appendPath("code");
        uriParser.addParameter("type", "print");
        uriParser.addParameter("code", session.getPrintSubscriptionCode());
        return uriParser;
    }

    /**
     * Helper method. Appends service string to passed {@link UriParser}
     *
     * @param uriParser {@link UriParser} to append the data
     * @param service service string
     * @return {@link UriParser} used as URI builder.
     */
    public static UriParser appendService(UriParser uriParser, String service) {
        uriParser.appendPath("shop");
        uriParser.appendPath("serviceId", service);
        uriParser.appendPath("remClient");
        return uriParser;
    }

    /**
     * Helper method. Appends grantingTicketId string to passed {@link UriParser}
     *
     * @param uriParser {@link UriParser} to append the data
     * @param grantingTicketId grantingTicketId string
     * @return {@link UriParser} used as URI builder.
     */
    public static UriParser appendGrantingTicketId(UriParser uriParser, String grantingTicketId) {
        uriParser.appendPath("grantingTicketId");
        uriParser.appendPath("grantingTicketId", grantingTicketId);
        return uriParser;
    }

    public static UriParser createGetSsoId(Session session) {
        UriParser p4sUriParser = new UriParser(
                session.getP4sUrl(), UriParser.StringSet.of("BaseUrl", "userId", "customerId"));
        p4sUriParser.appendPath("subscription/retrieveIdentifierForUser");
        p4sUriParser.addParameter("userId", session.getP4sUserId());
        p4sUriParser.addParameter("customerId", session.getP4sCustomerId());
        return p4sUriParser;
    }

    public static UriParser createSendLogsUri(final Session session) {
        UriParser uri = null;
        if (session != null) {
            String baseUrl = WebserviceFactory.backendUrl("http://192.168.4.228:19191/");
            uri = new UriParser(baseUrl, UriParser.StringSet.of("BaseUrl", "serviceId", "remId"));
            uri = UriBuilder.appendService(uri, session.getServiceId());
            uri.appendPath("remId",session.getRemId());
            uri.appendPath("logsUpload");
        }
        return uri;
    }

    public static UriParser createRestoreTransactionUri(Session session) {
        UriParser p4sUriParser = new UriParser(session.getP4sUrl(), UriParser.StringSet.of("BaseUrl", "customerId"));
        p4sUriParser.appendPath("transaction/restoreAndroid");
        p4sUriParser.addParameter("customerId", session.getP4sCustomerId());
        return p4sUriParser;
    }

    public static UriParser addPurchasedTransactionsToUri(List<Purchase> inventory, UriParser uriParser) {
        for(Purchase purchase: inventory) {
            if (purchase != null) {
                StringBuilder receipt = new StringBuilder(Base64.encode(purchase.getOriginalJson().getBytes()));
                receipt.append(":").append(purchase.getSignature());

                boolean isPurchased = purchase.getPurchaseState() == 0;
                if (isPurchased) {
                    uriParser.addParameter(TRANSACTIONS_PARAMETER, receipt.toString());
                }
            } else {
                LogUtil.log(Level.DEBUG, "Restored inventory is empty or was consumed. Buy new content.");
            }
        }
        return uriParser;
    }
}
