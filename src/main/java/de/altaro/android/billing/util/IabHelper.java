/*
 * Wraps Google Play's billing service binder. startSetup binds it and records whether
 * subscriptions are supported, and purchase, inventory and consume calls reach the service only
 * after that check succeeded; before that they report IABHELPER_NOT_SET_UP. A purchase runs in two
 * halves: launchPurchaseFlow stores the request code, item type and listener of the pending
 * purchase, and handleActivityResult, fed with the activity's result, matches the request code,
 * parses and verifies the purchase and clears that state. Inventory and consume work on their own
 * threads and post their results through a main-looper handler. After dispose the helper cannot be
 * set up again.
 */
package de.altaro.android.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.internal.LogUtil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing (API version 3) through Google Play's billing service: setup, inventory, purchase and consume.
 * Purchases are accepted only with a valid signature of the app's public key. Where the device has no Google Play
 * billing service, setup ends in a failed {@link IabResult} (billing unavailable) and every other call fails.
 * Listeners are called on the main thread.
 */
public class IabHelper {

    /**
     * Codes from the billing service; helper codes below are all -1000 or lower, which
     * getResponseDesc uses to pick the table to search.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // errors of the helper itself
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_NOT_SET_UP = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Each entry is "code:text", split on '/'; getResponseDesc matches entries by their "code:"
     * prefix.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = ("0:OK/1:User Canceled/2:Service Unavailable/"
            + "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/"
            + "8:Item not owned").split("/");
    private static final String[] HELPER_DESCRIPTIONS = ("0:OK/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/"
            + "-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Not set up/"
            + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posts the results of the worker threads of queryInventoryAsync and consumeAsync back to the
     * main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set only once the service answered OK for in-app billing; every service call checks it
     * first, and dispose resets it.
     */
    private boolean mSetupDone;
    /**
     * Once true, a late service connection is ignored and startSetup throws.
     */
    private boolean mDisposed;
    private boolean mSubscriptionsSupported;

    /**
     * State of the one pending purchase; a second launchPurchaseFlow before the result arrives
     * overwrites it, so only the latest flow's result is delivered.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * @param base64PublicKey the app's public key from the Google Play console, which signs its purchases
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds Google Play's billing service and checks that it supports in-app billing (and subscriptions).
     *
     * @throws IllegalStateException when set up already or disposed
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Both cases throw before anything is bound, so no second connection is made.
        if (mDisposed || mSetupDone) {
            throw new IllegalStateException("IAB helper is " + (mDisposed ? "disposed." : "already set up."));
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The bind may complete after dispose; the connection is then ignored and the
                // listener never hears of it.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is only a flag: setup still succeeds without it, and
                    // later subscription purchases report IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    // Set before the success callback, so the listener can already launch
                    // purchases or query the inventory.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    // A remote exception during either support check leaves mSetupDone false.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // bindService is attempted only when a matching service was resolved, thanks to the
        // short-circuit. On failure the listener is called synchronously, before startSetup
        // returns.
        if (services == null || services.isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the billing service; the helper is not to be used afterwards.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        // mSetupDone false makes all later calls report not set up; mPurchaseListener null makes a
        // late purchase result go unhandled (handleActivityResult returns false).
        mDisposed = true;
        mSetupDone = false;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * Opens Google Play's purchase screen; its result comes back through {@link #handleActivityResult}, which
     * calls the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        // Only the subscription type needs the support flag; in-app items go straight to the
        // service.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            // A bundle without RESPONSE_CODE counts as OK here (see getResponseCode).
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the purchase screen opens, because handleActivityResult needs the
            // request code to match and the item type to build the Purchase.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so the failed flow's result cannot be delivered again through
            // handleActivityResult.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the result of the purchase screen: checks the purchase's signature and calls the purchase listener.
     *
     * @return true when the result belonged to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no pending purchase, leaves the result to the caller's other
        // handling.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so each purchase flow reports exactly once even if the
        // listener throws or launches a new flow.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before verification so the failure message can name the sku; on a bad
                // signature the parsed purchase is still handed to the listener with
                // IABHELPER_VERIFICATION_FAILED.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancel maps to -1005 whatever response code the intent carries.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned products and, if asked, the details of those and of moreSkus. Blocks: not to be called on
     * the main thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (!mSetupDone) {
            throw new IabException(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        }
        Inventory inventory = new Inventory();
        try {
            // In-app items are always queried; subscriptions only when setup found them supported,
            // so without that support the inventory holds no subscriptions.
            queryType(inventory, ITEM_TYPE_INAPP, querySkuDetails, moreSkus);
            if (mSubscriptionsSupported) {
                queryType(inventory, ITEM_TYPE_SUBS, querySkuDetails, moreSkus);
            }
        } catch (RemoteException e) {
            // IabExceptions thrown by queryType pass through unchanged with the service's own
            // code; only these two exception types are mapped here.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result; on failure the
                // listener gets a null inventory.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    // Always asks for product details, of the owned products only.
                    inventory = queryInventory(true, null);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    /**
     * Consumes an owned managed product, so it can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The success message is built before consuming; the exception's result replaces
                // it on failure.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(purchase);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /**
     * The description of a billing response code or a helper error code; codes of neither give "Unknown".
     */
    public static String getResponseDesc(int code) {
        // Codes of -1000 and lower search the helper table and all others the service table, e.g.
        // -1005 gives "-1005:User cancelled", 7 gives "7:Item Already Owned" and 9 gives
        // "9:Unknown".
        for (String description : code <= -1000 ? HELPER_DESCRIPTIONS : RESPONSE_DESCRIPTIONS) {
            if (description.startsWith(code + ":")) {
                return description;
            }
        }
        return code + ":Unknown";
    }

    private void consume(Purchase purchase) throws IabException {
        if (!mSetupDone) {
            throw new IabException(IABHELPER_NOT_SET_UP, "Billing is not set up.");
        }
        // Subscriptions are rejected before any service call, and so are purchases without a
        // token.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION, "Items of type " + purchase.getItemType()
                    + " can't be consumed.");
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "Purchase of sku " + purchase.getSku() + " has no token.");
        }
        try {
            // Any non-zero answer from the service becomes an IabException with that code, e.g. 8
            // (Item not owned).
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    private void queryType(Inventory inventory, String itemType, boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // A null token fetches the first page; each answer may carry a continuation token, and the
        // loop runs until that token is empty or missing.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are paired by index; if either is missing, the page adds nothing.
            for (int i = 0; purchaseDataList != null && signatureList != null && i < purchaseDataList.size(); i++) {
                // Purchases with a bad signature are logged and left out, so they never reach the
                // inventory.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    LogUtil.log(Level.WARN, "Purchase with an invalid signature left out: " + purchaseDataList.get(i));
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        if (querySkuDetails) {
            // Owned skus of this type plus moreSkus, not deduplicated; with none at all, the
            // details call is skipped.
            ArrayList<String> skus = new ArrayList<>(inventory.getAllOwnedSkus(itemType));
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            if (!skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
                Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
                ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                // A missing details list is an error: the service's code when it gave one, else
                // IABHELPER_BAD_RESPONSE (-1002) when the bundle said OK.
                if (details == null) {
                    int response = getResponseCode(skuDetails);
                    throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                            "Error querying product details.");
                }
                for (String json : details) {
                    // A JSONException here ends the whole query and is mapped by queryInventory to
                    // IABHELPER_BAD_RESPONSE.
                    inventory.addSkuDetails(new SkuDetails(itemType, json));
                }
            }
        }
    }

    /**
     * RSA (SHA1) check of the signed data against the app's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // An empty purchase, key or signature fails the check without any crypto call.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded again on every check from the Base64 X.509 form given to the
            // constructor.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature));
        } catch (Exception e) {
            LogUtil.log(Level.WARN, "Signature check failed", e);
            return false;
        }
    }

    /**
     * RESPONSE_CODE of a service answer; a missing one means OK.
     */
    private static int getResponseCode(Bundle bundle) {
        // A code that is missing or not a Number counts as OK (0), e.g. a bundle holding only a
        // buy intent is taken as success.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }
}
