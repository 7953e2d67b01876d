/*
 * Builds request URLs for a purchase server by giving UriParser a base URL, appending an endpoint
 * path and adding query parameters. Four builders take a P4sModel, use its url as the base and
 * return the UriParser so callers can add more. createAndroidSubscription takes raw values instead
 * and returns the finished string. The restore builder adds only customerId, and
 * addPurchasedTransactionsToUri can then add the receipts of purchased items to that same parser.
 */
package de.altaro.android.billing.util;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.internal.LogUtil;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.connector.parser.UriParser;

import java.util.List;

public class UriUtil {

    private static final String CUSTOMER_ID = "customerId";

    private static final String AMAZON_USER_ID = "amazonUserId";

    private static final String AMAZON_RECEIPT_TOKEN = "receiptId";

    /**
     * The query name is udId with a capital I, unlike the udid key that P4sModel uses in JSON.
     */
    private static final String UDID = "udId";

    private static final String DEVICE_ID = "deviceId";

    private static final String USER_ID = "userId";

    private static final String SIGNED_RECEIPT = "signedReceipt";

    private static final String RECEIPT_SIGNATURE = "receiptSignature";

    private static final String IS_SUBSCRIPTION = "isSubscription";

    public static final String RESTORE_TRANSACTION = "RESTORE_TRANSACTION";

    public static final String P4S_ANRDOID_SUB = "ANDROID_SUB";

    public static final String PRODUCT_ID = "productId";

    /**
     * isSubscription becomes "true" or "false" through string concatenation, and the receipt and
     * signature are added exactly as passed.
     */
    public static String createAndroidSubscription(String baseUrl, String customerId, String udId, String deviceId,
                                                   String userId, String signedReceipt, String receiptSignature, boolean isSubscription) {
        UriParser uriParser = new UriParser(baseUrl);
        uriParser.appendPath("androidSubscription/create");

        uriParser.addParameter(CUSTOMER_ID, customerId);
        uriParser.addParameter(UDID, udId);
        uriParser.addParameter(DEVICE_ID, deviceId);
        uriParser.addParameter(USER_ID, userId);
        uriParser.addParameter(SIGNED_RECEIPT, signedReceipt);
        uriParser.addParameter(RECEIPT_SIGNATURE, receiptSignature);
        uriParser.addParameter(IS_SUBSCRIPTION, "" + isSubscription);
        return uriParser.getUrl();
    }

    /**
     * The name set given to UriParser lists exactly the seven parameters added below, and the
     * model's url is the base.
     */
    public static UriParser createAndroidSubscriptionGoogleUri(P4sModel p4sModel, boolean isSubscription) {
        UriParser uriParser = new UriParser(p4sModel.getUrl(),
                UriParser.StringSet.of(CUSTOMER_ID, UDID, DEVICE_ID,
                        USER_ID, SIGNED_RECEIPT, RECEIPT_SIGNATURE, IS_SUBSCRIPTION));

        uriParser.appendPath("androidSubscription/create");

        uriParser.addParameter(CUSTOMER_ID, p4sModel.getCustomerId());
        uriParser.addParameter(UDID, p4sModel.getUdid());
        uriParser.addParameter(DEVICE_ID, p4sModel.getDeviceId());
        uriParser.addParameter(USER_ID, p4sModel.getUserId());
        // The value comes from signedReceiptBase64, not signedReceiptJson.
        uriParser.addParameter(SIGNED_RECEIPT, p4sModel.getSignedReceiptBase64());
        uriParser.addParameter(RECEIPT_SIGNATURE, p4sModel.getSignature());
        uriParser.addParameter(IS_SUBSCRIPTION, "" + isSubscription);
        return uriParser;
    }

    /**
     * Uses only userId, customerId and the two Amazon fields; the purchase token goes out under
     * the name receiptId.
     */
    public static UriParser createAndroidSubscriptionAmazonUri(P4sModel p4sModel) {
        UriParser uriParser = new UriParser(p4sModel.getUrl(), UriParser.StringSet.of(USER_ID, CUSTOMER_ID,
                AMAZON_USER_ID, AMAZON_RECEIPT_TOKEN));

        uriParser.appendPath("amazonSubscription/create");

        uriParser.addParameter(USER_ID, p4sModel.getUserId());
        uriParser.addParameter(CUSTOMER_ID, p4sModel.getCustomerId());
        uriParser.addParameter(AMAZON_USER_ID, p4sModel.getAmazonUserId());
        uriParser.addParameter(AMAZON_RECEIPT_TOKEN, p4sModel.getAmazonPurchaseToken());
        return uriParser;
    }

    /**
     * The endpoint path is not fixed here but read from the model's ipxPath, and ipxProductId is
     * sent as productId.
     */
    public static UriParser getIpxUriParser(P4sModel p4sModel) {
        UriParser uriParser = new UriParser(p4sModel.getUrl(), UriParser.StringSet.of(USER_ID, CUSTOMER_ID,
                PRODUCT_ID));
        uriParser.appendPath(p4sModel.getIpxPath());
        uriParser.addParameter(USER_ID, p4sModel.getUserId());
        uriParser.addParameter(CUSTOMER_ID, p4sModel.getCustomerId());
        uriParser.addParameter(PRODUCT_ID, p4sModel.getIpxProductId());
        return uriParser;
    }

    /**
     * Only customerId is added here; receipts are attached separately through
     * addPurchasedTransactionsToUri on the returned parser.
     */
    public static UriParser createRestoreTransactionUri(P4sModel p4sModel) {
        UriParser uriParser = new UriParser(p4sModel.getUrl(), UriParser.StringSet.of("BaseUrl",
                CUSTOMER_ID));
        uriParser.appendPath("transaction/restoreAndroid");
        uriParser.addParameter(CUSTOMER_ID, p4sModel.getCustomerId());
        return uriParser;
    }

    /**
     * Changes and returns the same parser, and the list must not be null. Each non-null purchase
     * in state 0 leads to one addParameter call named transactions. Its value is the Base64 of the
     * purchase's original JSON, a colon, then its signature, as in "<base64>:<signature>". Null
     * entries are only logged, and an empty list leaves the parser unchanged.
     */
    public static UriParser addPurchasedTransactionsToUri(List<Purchase> allPurchases, UriParser uriParser) {
        for (Purchase purchase : allPurchases) {
            if (purchase != null) {
                // getBytes() turns the receipt JSON into bytes with the platform default charset
                // before encoding.
                String signedReceipt = Base64.encode(purchase.getOriginalJson().getBytes());
                StringBuilder transactions = new StringBuilder(signedReceipt);
                transactions.append(":");
                transactions.append(purchase.getSignature());
                // only purchases in state 0 (purchased) are added
                if (purchase.getPurchaseState() == 0) {
                    uriParser.addParameter("transactions", transactions.toString());
                }
            } else {
                LogUtil.log(Level.DEBUG, "Restored inventory is empty or was consumed. Buy new content.");
            }
        }
        return uriParser;
    }

    public static final String TEST_SIGNED_RECEIPT_NEW = "eyJvcmRlcklkIjoiMTI5OTk3NjMxNjkwNTQ3MDU3NTguMTMzMTA5OTM2NzkzNzgzNyIsInBhY2thZ2VOYW1lIjoiZGUubXlwYXNzLmFwaWRlbW8udHV0byIsInByb2R1Y3RJZCI6InRlc3RhYm81IiwicHVyY2hhc2VUaW1lIjoxMzY3OTE5Mzc4NjYxLCJwdXJjaGFzZVN0YXRlIjowLCJwdXJjaGFzZVRva2VuIjoienJ5dHNxeXduZXdiaHVna2l0bG16eWR3LkFPLUoxT3hmRjZjVzgzYzlMNnl5blZjZk5iQlJyZ21WYVRXTVhwWDNsdkFDWWMwb0o1YlJZcEhmWnJqeEVOZWlUMTR2U1hJaUVwcnZTUWc3dW5nUGp3WWlDQmlQVFk2WE5fVlNkMEltQzlFMzZQMkVMdjgwTzFZIn0=";
    public static final String TEST_RECEIPT_SIGNATURE_NEW = "Xzfz4MTOUPS25W5G6tXyPyoUFboTxunXOeSdFT7TWfZV/H9KsqaA0lgfTxC0iWu0lZ5VVQvnTYP5dB4PRfkcTwETlBsHj4497MRnGp0UqXZB1M1FFhTlcZ+j2I1zbGeKzbUcMQMLaGx+Mn4LHEYhxKucW5mj/eNg46aBR8EmbRFFlmk7pEGnYfjKC7Opvt7qJn529NZ+iLpGrEV8cV9QmuN1tIhWT0vGDCZlGrviglSyDheK1JYY/jN4y2H7MOkCT6WmWmFYTAydnYjplDSxI3IOF19aqno5DP6e/KMM2W3AYV02mdzP8O5OOm/u9uROsjSy6c2k5HLb2THtpYH4bw==";
    public static final String TEST_CUSTOMER_ID = "test-customer.example";
    public static final String TEST_UDID_NEW = "ECD2186CE012EF77C43825B7121EB575";
    public static final String TEST_USER_ID_NEW = "DNN8KFZ99A";
    public static final String TEST_DEVICE_NEW = "m-70473a2a6849b5d7b8c15414714b2350";
}
