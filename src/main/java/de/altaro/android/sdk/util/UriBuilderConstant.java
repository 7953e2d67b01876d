/*
 * Builds request URLs for the shop, subscription and remote-client endpoints by starting a
 * UriParser from a base URL, appending path segments and adding query parameters. Most methods
 * return the finished string from getUrl, while createRegisterDeviceUri and createInfoUri return
 * the UriParser itself, built with a set of required parameter names, so the caller finishes it.
 * Device registration reads screen size and density from the default display of the given Context,
 * and OS details from a Session. The class keeps no fields, and each call builds a fresh
 * UriParser.
 */
package de.altaro.android.sdk.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.altaro.android.connector.parser.UriParser;
import de.altaro.android.sdk.MyPassSdk;
import de.altaro.android.sdk.model.DeviceClass;
import de.altaro.android.sdk.model.Session;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class UriBuilderConstant {

    /**
     * All four identifiers become query parameters on the subscription/createInitialSubscription
     * path, passed through exactly as given.
     */
    public static String createInitialSubscriptionP4sUrl(String baseUrl, String customerId, String udId, String deviceId, String deviceType) {
        final UriParser uriBuilder = new UriParser(baseUrl);
        uriBuilder.appendPath("subscription/createInitialSubscription");
        uriBuilder.addParameter("customerId", customerId);
        uriBuilder.addParameter("udId", udId);
        uriBuilder.addParameter("deviceId", deviceId);
        uriBuilder.addParameter("deviceType", deviceType);
        return uriBuilder.getUrl();
    }

    public static String createIsEligible(String baseUrl, String customerId, String udId, String deviceId, String userId) {
        final UriParser uriBuilder = new UriParser(baseUrl);
        uriBuilder.appendPath("subscription/isEligible");
        uriBuilder.addParameter("customerId", customerId);
        uriBuilder.addParameter("userId", userId);
        return uriBuilder.getUrl();
    }

    /**
     * Unlike createRegisterDeviceUri, this variant reads OS fields and the campaign from the
     * MyPassSdk singleton's session, so getSession() must return a session when it is called.
     */
    @Deprecated
    public static String createRegisterDevice(Context context, String baseUrl, String serviceId, String deviceId, DeviceClass deviceClass,
                                              String sourceId) {
        final String uri;
        //DisplayMetrics dm holen
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();

        // getMetrics fills dm in place; until this call, its width, height and dpi fields are
        // still zero.
        display.getMetrics(dm);

        final UriParser uriBuilder = new UriParser(baseUrl);
        MyPassSdk sdk = MyPassSdk.getInstance();
        uriBuilder.appendPath("shop/" + serviceId + "/remClient");
        uriBuilder.addParameter("deviceId", deviceId);
        uriBuilder.addParameter("deviceName", Build.MANUFACTURER + "-" + Build.MODEL);
        uriBuilder.addParameter("osType", sdk.getSession().getOsType());
        uriBuilder.addParameter("osName", sdk.getSession().getOsName());
        uriBuilder.addParameter("osVersion", android.os.Build.VERSION.RELEASE);
        uriBuilder.addParameter("width", String.valueOf(dm.widthPixels));
        uriBuilder.addParameter("height", String.valueOf(dm.heightPixels));
        // The cast truncates the float density, so an xdpi of 420.9 is sent as "420".
        uriBuilder.addParameter("dpiX", String.valueOf((int) dm.xdpi));
        uriBuilder.addParameter("dpiY", String.valueOf((int) dm.ydpi));
        uriBuilder.addParameter("deviceClass", String.valueOf(deviceClass));
        uriBuilder.addParameter("appId", sourceId);
        // Only a null campaign is skipped here, so an empty campaignId still reaches addParameter,
        // unlike the TextUtils.isEmpty check in createRegisterDeviceUri.
        if (sdk.getSession().getCampaignId() != null) {
            uriBuilder.addParameter("campaignId", sdk.getSession().getCampaignId());
        }
        uri = uriBuilder.getUrl();
        return uri;
    }

    /**
     * Builds the same registration request as createRegisterDevice, but takes its values from the
     * given Session and returns the UriParser, created with the required names below, instead of a
     * string.
     */
    public static UriParser createRegisterDeviceUri(Context context, Session session) {

        //DisplayMetrics dm holen
        final DisplayMetrics dm = getDisplayMetrics(context);
        final Set<String> requiredParameters = StringSet.of("BaseUrl", "serviceId", "deviceId", "deviceClass", "appId");
        final UriParser uriBuilder = new UriParser(session.getBaseURL(), requiredParameters);
        uriBuilder.appendPath("shop");
        // Uses the two-argument appendPath with a name and the session's service id, where
        // createRegisterDevice concatenates the id into a single path string.
        uriBuilder.appendPath("serviceId", session.getServiceId());
        uriBuilder.appendPath("remClient");
        uriBuilder.addParameter("deviceId", session.getDeviceId());
        uriBuilder.addParameter("deviceName", Build.MANUFACTURER + "-" + Build.MODEL);
        uriBuilder.addParameter("osType", session.getOsType());
        uriBuilder.addParameter("osName", session.getOsName());
        uriBuilder.addParameter("osVersion", android.os.Build.VERSION.RELEASE);
        uriBuilder.addParameter("width", String.valueOf(dm.widthPixels));
        uriBuilder.addParameter("height", String.valueOf(dm.heightPixels));
        uriBuilder.addParameter("dpiX", String.valueOf((int) dm.xdpi));
        uriBuilder.addParameter("dpiY", String.valueOf((int) dm.ydpi));
        uriBuilder.addParameter("deviceClass", String.valueOf(session.getDeviceClass()));
        uriBuilder.addParameter("appId", session.getAppId());

        // isEmpty treats both null and "" as absent, so either one leaves campaignId out.
        if (! TextUtils.isEmpty(session.getCampaignId())) {
            uriBuilder.addParameter("campaignId", session.getCampaignId());
        }

        return uriBuilder;
    }

    /**
     * Gets the metrics of the default display through the WindowManager system service of the
     * given context.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();

        display.getMetrics(dm);
        return dm;
    }

    /**
     * Builds the full registration URL first, then parses it again, so ssoId and tgt come after
     * all the device parameters; it shares createRegisterDevice's need for a singleton session.
     */
    @Deprecated
    public static String createRegisterDeviceWithSSOandTGT(Context context, String baseUrl, String serviceId, String deviceId, DeviceClass deviceClass,
                                                           String sourceId, String ssoToken, String tgt) {
        final String uri;
        final String url = createRegisterDevice(context, baseUrl, serviceId, deviceId, deviceClass, sourceId);
        final UriParser uriBuilder = new UriParser(url);
        uriBuilder.addParameter("ssoId", ssoToken);
        uriBuilder.addParameter("tgt", tgt);
        uri = uriBuilder.getUrl();
        return uri;
    }

    public static String createLoginUser(String baseUrl, String serviceId, String remId) {
        final String uri;
        final UriParser uriBuilder = new UriParser(baseUrl);
        // Ids are concatenated into the path as given; serviceId "s1" and remId "r9" give
        // shop/s1/remClient/r9/loginUrl.
        uriBuilder.appendPath("shop/" + serviceId + "/remClient/" + remId + "/loginUrl");
        uri = uriBuilder.getUrl();
        return uri;
    }

    public static String createRegisterUser(String baseUrl, String serviceId, String remId, boolean skipSuccess) {
        final String url;
        final UriParser uriBuilder = new UriParser(baseUrl);
        uriBuilder.appendPath("shop/" + serviceId + "/remClient/" + remId + "/registerUrl");
        // The boolean is sent as the text "true" or "false".
        uriBuilder.addParameter("skipSuccess", String.valueOf(skipSuccess));
        url = uriBuilder.getUrl();
        return url;
    }

    public static String createLogout(String baseUrl, String serviceId, String remId, String tgt) {
        final String uri;
        final UriParser uriBuilder = new UriParser(baseUrl);
        // The ticket forms the last path segment, so this URL carries no query parameters.
        uriBuilder.appendPath("shop/" + serviceId + "/remClient/" + remId + "/grantingTicketId/" + tgt);
        uri = uriBuilder.getUrl();
        return uri;
    }

    public static String createMoveToOcb(String baseUrl, String serviceId, String remId, String tgt, String p4sCustomer, String p4sUser) {
        final String uri;
        final UriParser uriBuilder = new UriParser(baseUrl);
        // With tgt "t", customer "c" and user "u", the path ends in
        // grantingTicketId/t/P4Scustomer/c/P4Suser/u.
        uriBuilder.appendPath(
                "shop/" + serviceId + "/remClient/" + remId + "/grantingTicketId/" + tgt + "/" + "P4Scustomer/" + p4sCustomer + "/P4Suser/" + p4sUser);
        uri = uriBuilder.getUrl();
        return uri;
    }

    public static String createOfferPage(String baseUrl, String serviceId, String remId, String ssoToken,
                                         boolean disableLocalTemplate, Map<String, String> customParameters) {
        final String uri;
        final UriParser uriBuilder = new UriParser(baseUrl);
        uriBuilder.appendPath("shop/" + serviceId + "/remClient/" + remId + "/offerPageUrl");
        // The granting ticket is optional, and a null or empty token leaves the parameter out.
        if (! TextUtils.isEmpty(ssoToken)) {
            uriBuilder.addParameter("grantingTicketId", ssoToken);
        }
        uriBuilder.addParameter("disableNativeShop", String.valueOf(disableLocalTemplate));
        // Each custom entry gets a prefix, so {"lang": "de"} becomes the parameter custom_lang
        // with value de; a null or empty map adds nothing.
        if (customParameters != null && ! customParameters.isEmpty()) {
            for (Map.Entry<String, String> entry : customParameters.entrySet()) {
                uriBuilder.addParameter("custom_" + entry.getKey(), entry.getValue());
            }
        }
        uri = uriBuilder.getUrl();
        return uri;
    }

    public static String createOfferPageProduct(String baseUrl, String serviceId, String remId, String ssoToken,
            String productId, String resellerId) {
        final String uri;
        final UriParser uriBuilder = new UriParser(baseUrl);
        // Unlike createOfferPage, the token here is a path segment rather than a query parameter.
        uriBuilder.appendPath("shop/" + serviceId + "/remClient/" + remId + "/grantingTicketId/" + ssoToken + "/checkoutUrl");
        uriBuilder.addParameter("productId", productId);
        // resellerId is optional; null or empty leaves it out, while productId is always added.
        if (!TextUtils.isEmpty(resellerId)) {
            uriBuilder.addParameter("resellerId", resellerId);
        }
        uri = uriBuilder.getUrl();
        return uri;
    }

    public static String createInfo(String baseUrl, String serviceId, String remId, String tgt, boolean userinfo, boolean activeproducts,
            boolean allproducts) {
        final String uri;
        final UriParser uriBuilder = new UriParser(baseUrl);
        uriBuilder.appendPath("shop/" + serviceId + "/remClient/" + remId + "/query");
        uriBuilder.addParameter("grantingTicketId", tgt);
        uriBuilder.addParameter("userInfo", String.valueOf(userinfo));
        // The activeproducts flag is sent under the name acquiredProducts, and allproducts under
        // allAcquiredProducts.
        uriBuilder.addParameter("acquiredProducts", String.valueOf(activeproducts));
        uriBuilder.addParameter("allAcquiredProducts", String.valueOf(allproducts));
        uri = uriBuilder.getUrl();
        return uri;
    }

    /**
     * Builds the same request as createInfo but returns the UriParser, with all four query names
     * marked as required, for the caller to complete.
     */
    public static UriParser createInfoUri(String baseUrl, String serviceId, String remId, String tgt, boolean userinfo, boolean products,
            boolean allproducts) {
        final Set<String> requiredParameters = StringSet.of("grantingTicketId", "userInfo", "acquiredProducts", "allAcquiredProducts");
        final UriParser uriBuilder = new UriParser(baseUrl, requiredParameters);
        uriBuilder.appendPath("shop/" + serviceId + "/remClient/" + remId + "/query");
        uriBuilder.addParameter("grantingTicketId", tgt);
        uriBuilder.addParameter("userInfo", String.valueOf(userinfo));
        uriBuilder.addParameter("acquiredProducts", String.valueOf(products));
        uriBuilder.addParameter("allAcquiredProducts", String.valueOf(allproducts));
        return uriBuilder;
    }

    public static String createTracking(String baseUrl, String serviceID, String remID) {
        final String uri;
        final UriParser uriBuilder = new UriParser(baseUrl);
        uriBuilder.appendPath("shop/" + serviceID + "/remClient/" + remID + "/trackEvents");
        uri = uriBuilder.getUrl();
        return uri;
    }

    /**
     * Uses the separate subscription base URL; the path ends in a literal "code" segment, while
     * the actual code value goes in the code query parameter.
     */
    public static String printSubscription(String baseUrlSubscription, String serviceId, String remId, String tgt, String type, String printSubscriptionCode) {
        final String uri;
        final UriParser uriBuilder = new UriParser(baseUrlSubscription);
        uriBuilder.appendPath("shop/" + serviceId + "/remClient/" + remId + "/grantingTicketId/" + tgt + "/" + "code");
        uriBuilder.addParameter("type", type);
        uriBuilder.addParameter("code", printSubscriptionCode);
        uri = uriBuilder.getUrl();
        return uri;
    }

    /**
     * of copies the first name and the varargs into a new HashSet, so duplicate names collapse and
     * order is not kept; the result is a plain HashSet, not a StringSet.
     */
    private static class StringSet extends HashSet<String> {
        static Set<String> of(String e1, String... e) {
            final HashSet<String> result = new HashSet<String>();
            result.add(e1);
            Collections.addAll(result, e);
            return result;
        }
    }
}
