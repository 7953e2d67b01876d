/*
 * Runs Google Play in-app billing through an IabHelper built from the model's public key and
 * forwards each outcome to the listeners registered on the base class. Callers run setup to start
 * the asynchronous helper setup, then setupP4s, then startPurchaseFlow; the host activity must
 * pass its activity results to onPurchaseResult so the helper can finish the purchase. A finished
 * purchase fills the BillingModel's P4sModel with receipt, signature and product type and sends it
 * on with a BillingRequest, whose result reaches listeners as p4sFinished. restoreAllPurchased
 * queries owned items and sends them with a RestoreTransactionsRequest. onDestroy disposes the
 * helper, which marks the process as destroyed, and takes it out of the factory cache.
 */
package de.altaro.android.billing.internal;

import android.app.Activity;
import android.content.Intent;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.BillingProcess;
import de.altaro.android.billing.BillingProcessData;
import de.altaro.android.billing.BillingProcessType;
import de.altaro.android.billing.BillingRequest;
import de.altaro.android.billing.RestoreTransactionsRequest;
import de.altaro.android.billing.event.BillingEvent;
import de.altaro.android.billing.event.BillingListener;
import de.altaro.android.billing.event.BillingP4sListener;
import de.altaro.android.billing.model.BillingModel;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.billing.util.Base64;
import de.altaro.android.billing.util.IabException;
import de.altaro.android.billing.util.IabHelper;
import de.altaro.android.billing.util.IabResult;
import de.altaro.android.billing.util.Inventory;
import de.altaro.android.billing.util.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic implementation of the google billing process. Uses the {@link IabHelper} for that.
 */
public class GoogleBillingProcess extends BillingProcess implements RestoreTransactions {

    private static final BillingProcessType billingProcessType = BillingProcessType.GOOGLE_PLAY;

    private IabHelper iabHelper;
    private BillingModel billingModel;
    /**
     * Starts as true and is set to false only by a failed setup callback, so isSetupSuccessfully
     * reports true both before setup has finished and after it succeeded.
     */
    private boolean setupSuccessfully = true;
    private Activity context;

    public GoogleBillingProcess(Activity context, BillingModel billingModel) {
        super(billingProcessType);
        this.context = context;
        this.billingModel = billingModel;

        LogUtil.log(Level.DEBUG, "PublicKey: " + billingModel.getPublicKey());
        // The helper is created at once but is not usable for purchases until startBillingSetup
        // has run its setup.
        iabHelper = new IabHelper(context, billingModel.getPublicKey());

    }

    @Override
    public BillingProcessData getBillingProcessData() {
        // Builds a new object from the context, key and type on each call; onDestroy uses it to
        // find the cache entry, so removal works only through equality with the data the factory
        // was given.
        return new BillingProcessData(context, billingModel.getPublicKey(), billingProcessType);
    }

    @Override
    public void startBillingSetup() {
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Listeners hear the setup result, success or failure, before the flag is updated.
                billingListenerExecuter.setupFinished(getBillingEvent(), result);

                if (!result.isSuccess()) {
                    LogUtil.log(Level.WARN, "Issues in app billing settings, check if gmail does exist: " + result);
                    setupSuccessfully = false;
                } else {
                    LogUtil.log(Level.DEBUG, "Billing setup successfully.");
                }
            }
        });
    }

    @Override
    public void startInventoryAndConsumeFlow(String productId, boolean productConsume) {
        // Productid and consume flag are stored on the model because the asynchronous
        // inventoryFinishedListener reads them back when the query completes.
        billingModel.setProductId(productId);
        billingModel.setProductConsume(productConsume);
        iabHelper.queryInventoryAsync(inventoryFinishedListener);
    }

    @Override
    public void setup() {
        startBillingSetup();
    }

    @Override
    public void startInventoryWithDetails(String productId) {
        List<String> products = new ArrayList<String>();
        products.add(productId);
        try {
            // Synchronous query with details for just this one product; when details exist their
            // type is copied to the model, otherwise the model keeps whatever type it held before,
            // and an IabException is only logged.
            Inventory inventory = iabHelper.queryInventory(true, products);
            if (inventory != null && inventory.getSkuDetails(productId) != null) {
                String productType = inventory.getSkuDetails(productId).getType();
                billingModel.setProductType(productType);
            }
        } catch (IabException e) {
            LogUtil.log(Level.ERROR, "Inventory issue, please check productId", e);
        }
    }

    @Override
    public List<Purchase> getInventoryProducts() {
        List<String> products = new ArrayList<String>();
        try {
            // An empty product list asks for no extra details, so the result carries only owned
            // purchases; on failure or a null inventory an empty list is returned.
            Inventory inventory = iabHelper.queryInventory(true, products);
            if (inventory != null) {
                LogUtil.log(Level.DEBUG, "Products: " + inventory.getAllPurchases());
                return inventory.getAllPurchases();
            }
        } catch (IabException e) {
            LogUtil.log(Level.ERROR, "Inventory issue.", e);
        }

        return new ArrayList<Purchase>();
    }

    /**
     * Step 1: Google Play 3.10
     */
    @Override
    public void startPurchaseFlow(final String productInStore) {
        if (isProcessDestroyed()) {
            LogUtil.log(Level.ERROR, "Process cannot be called, service is destroyed. Unbind process only in <onDestroy>.");
        } else if (isSetupSuccessfully() && iabHelper.subscriptionsSupported() && isSetupP4sSuccessfully()) {
            startInventoryWithDetails(productInStore);
            String productType = billingModel.getProductType();
            billingModel.setProductId(productInStore);
            IabResult iabResult = new IabResult(0, "Setup successfully. Purchase started.");
            billingListenerExecuter.pendingFinished(new BillingEvent(this, billingProcessType), iabResult);
            // Only the exact type "inapp" takes the managed flow; any other value, including null
            // when no details were ever found, takes the subscription flow.
            if ("inapp".equals(productType)) {
                startPurchaseManagedFlow(productInStore);
            } else {
                startPurchaseSubscriptionFlow(productInStore);
            }
        } else {
            IabResult iabResult;
            // The P4s check comes first, so for example a device with working setup but no
            // setupP4s call gets code 10; only when P4s data exists is code 3 reported.
            if (!isSetupP4sSuccessfully()) {
                iabResult = new IabResult(10, "Please call <getBillingProcess.setupP4s> before call google checkout.");
            } else {
                iabResult = new IabResult(3, "Setup error. Check: Email, Google Play > 3.10, PublicKey is correct, apk device version is equals to Google Play version");
            }
            LogUtil.log(Level.ERROR, "Setup error. Check: Email, Google Play > 3.10, PublicKey is correct, apk device version is equals to Google Play version");
            billingListenerExecuter.pendingFinished(new BillingEvent(this, billingProcessType), iabResult);
        }
    }

    /**
     * In app purchase for subscriptions.
     */
    private void startPurchaseSubscriptionFlow(final String productInStore) {
        // If this variable is set to false, then the Google Play app doesn't support subscriptions.
        boolean subscriptionsSupported = iabHelper.subscriptionsSupported();
        if (!subscriptionsSupported) {
            LogUtil.log(Level.WARN, "Subscriptions not supported on your device.");
        } else {
            // Subscription purchase
            LogUtil.log(Level.DEBUG, "Subscription started with productID: " + productInStore);
            // Launches with request code 10001, the same code the managed flow uses, so both
            // complete through purchaseFinishedListener once the activity result is forwarded.
            iabHelper.launchPurchaseFlow(this.context, productInStore, "subs",
                    10001, this.purchaseFinishedListener, "");
        }
    }

    /**
     * Step 2: Setup all to P4s request. Required before the Google checkout process can be started.
     */
    @Override
    public void setupP4s(String customerId, String udid, String deviceId, String userId) {
        // The model is first given the new P4sModel, then setP4sData passes that object to the
        // base class and replaces the model's entry with a new P4sModel built from it.
        billingModel.setP4sModel(new P4sModel(customerId, udid, deviceId, userId));
        setP4sData(billingModel.getP4sModel());
    }

    /**
     * Step 3: Send purchased data to the P4s servers.
     */
    @Override
    public void startP4sMigration(P4sModel p4sModel) {
        // The request's completion is forwarded to listeners as a p4sFinished event; the model is
        // passed as the only argument to execute.
        new BillingRequest(new BillingP4sListener() {
            @Override
            public void p4sFinished(IabResult iabResult) {
                billingListenerExecuter.p4sFinished(getBillingEvent(), iabResult);
            }
        }).execute(new P4sModel[]{p4sModel});
    }

    @Deprecated
    private void testP4sMigration(String productInStore) {
    }

    /**
     * In app purchase for consumables
     */
    private void startPurchaseManagedFlow(String productInStore) {
        LogUtil.log(Level.DEBUG, "Start purchase with ProductID: " + productInStore);
        // Uses the overload without an item type, the path chosen for products of type inapp.
        iabHelper.launchPurchaseFlow(this.context, productInStore,
                10001, this.purchaseFinishedListener, "");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.log(Level.DEBUG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results are offered to the helper only while it exists; after onDestroy they are
        // ignored, and a result the helper does not claim is not logged.
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            LogUtil.log(Level.DEBUG, "onActivityResult handled by Util.");
        }
    }

    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            LogUtil.log(Level.DEBUG, "Destroy purchase flow helper.");
            // Nulling the helper afterwards is what isProcessDestroyed checks, so
            // startPurchaseFlow refuses to run once this has happened; the factory entry is
            // removed so the next request builds a new process.
            iabHelper.dispose();
        }
        iabHelper = null;
        BillingProcessFactory.getInstance().removeBillingProcess(getBillingProcessData());
    }

    @Override
    public void onPurchaseResult(int requestCode, int resultCode, Intent data) {
        this.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public BillingModel getBillingModel() {
        return billingModel;
    }

    @Override
    public boolean isSubscriptionSupported() {
        return isSubscriptionAvailable();
    }

    @Override
    public boolean isProcessDestroyed() {
        // Destroyed means the helper was cleared by onDestroy.
        return iabHelper == null;
    }

    @Override
    public boolean isSetupSuccessfully() {
        return setupSuccessfully;
    }

    @Override
    public boolean isSetupP4sSuccessfully() {
        return billingModel.getP4sModel() != null;
    }

    @Override
    public boolean isSubscriptionAvailable() {
        return iabHelper != null ? iabHelper.subscriptionsSupported() : false;
    }

    @Override
    public void addBillingListener(BillingListener billingListener) {
        this.billingListenerExecuter.add(billingListener);
    }

    @Override
    public void removeBillingListener(BillingListener billingListener) {
        this.billingListenerExecuter.remove(billingListener);
    }

    @Override
    public List<BillingListener> getBillingListener() {
        return billingListenerExecuter.getBillingListener();
    }

    private BillingEvent getBillingEvent() {
        return new BillingEvent(this, billingProcessType);
    }

    @Override
    public BillingProcessType getBillingProcessType() {
        return billingProcessType;
    }

    @Override
    public void setP4sData(P4sModel model) {
        super.setP4sData(model);
        // The base class receives the given object while the model stores a new P4sModel built
        // from it; purchase results are written into the model's one, which is what
        // startP4sMigration sends.
        this.billingModel.setP4sModel(new P4sModel(model));
    }

    public static int countPurchasedInventory(List<Purchase> allPurchases) {
        int countPurchased = 0;
        for (Purchase purchase : allPurchases) {
            // Counts only purchases whose state equals 0; for states 0, 1 and 0 the result is 2.
            if (purchase.getPurchaseState() == 0) {
                countPurchased++;
            }
        }
        return countPurchased;
    }

    @Override
    public void restoreAllPurchased() {
        IabHelper.QueryInventoryFinishedListener restoreFinished = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    LogUtil.log(Level.ERROR, "Restored inventory does not exist: " + result);
                } else {
                    List<Purchase> allPurchases = inv.getAllPurchases();
                    // Both a null and an empty purchase list end here with only a log entry and no
                    // listener callback.
                    if (allPurchases == null || allPurchases.isEmpty()) {
                        LogUtil.log(Level.INFO, "No transactions to restore from Google Play. ");
                    } else {
                        int countPurchased = countPurchasedInventory(allPurchases);

                        // Owned items that all have a non-zero state do not trigger a restore
                        // request.
                        if (countPurchased < 1) {
                            LogUtil.log(Level.INFO, "No purchased transactions to restore from Google Play. ");
                        } else {
                            LogUtil.log(Level.DEBUG, "Success restored inventory call from Google Play. " + result);
                            // Once at least one purchase has state 0, the whole list, including
                            // purchases with other states, is sent together with the model's P4s
                            // data, and the outcome reaches listeners as p4sFinished.
                            new RestoreTransactionsRequest(new BillingP4sListener() {
                                @Override
                                public void p4sFinished(IabResult iabResult) {
                                    LogUtil.log(Level.DEBUG, "Success restored inventory call from Google Play. "
                                            + iabResult.getMessage() + " " + iabResult.toString());
                                    billingListenerExecuter.p4sFinished(getBillingEvent(), iabResult);
                                }
                            }, allPurchases).execute(billingModel.getP4sModel());
                        }
                    }
                }
            }
        };

        iabHelper.queryInventoryAsync(restoreFinished);
    }

    /**
     * Logs the outcome of consuming a purchase.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase,
                                      IabResult result) {
            if (result.isFailure()) {
                LogUtil.log(Level.WARN, "Consuming errors. Purchase: " + purchase + ", Result: " + result);
            } else {
                LogUtil.log(Level.DEBUG, "Consuming success. Purchase: " + purchase + ", Result: " + result);
            }
        }
    };

    /**
     * Listener that is called when querying all purchased inventory, like; subscriptions and consumable
     */
    IabHelper.QueryInventoryFinishedListener inventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inv) {

            if (result.isFailure()) {
                LogUtil.log(Level.ERROR, "Inventory does not exist: " + result);
            } else {
                LogUtil.log(Level.DEBUG, "Success inventory call. " + result);
                // Looks up the product stored by startInventoryAndConsumeFlow; the Base64 form of
                // its JSON is only logged here.
                Purchase purchase = inv.getPurchase(billingModel.getProductId());
                if (purchase != null) {
                    String signedReceipt = Base64.encode(purchase.getOriginalJson().getBytes());
                    LogUtil.log(Level.DEBUG, "Current purchase inventory: " + purchase.getOriginalJson());
                    LogUtil.log(Level.DEBUG, "Json as Base64 code: " + signedReceipt);
                    // already bought content is consumed if requested, so it can be bought again
                    if (billingModel.isProductConsume()) {
                        // Consumption runs asynchronously and its outcome is only logged by
                        // consumeFinishedListener, not reported to billing listeners.
                        iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    }
                } else {
                    LogUtil.log(Level.DEBUG, "Inventory is empty or was consumed. Buy new content.");
                }
            }
        }
    };

    /**
     * Listener that is called when the purchase is finished.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Listeners get the raw purchase result first, on both failure and success, before any
            // P4s request starts.
            billingListenerExecuter.purchaseFinished(getBillingEvent(), result);
            if (result.isFailure()) {
                LogUtil.log(Level.WARN, "Error in purchasing: " + result);
            } else {
                LogUtil.log(Level.DEBUG, "In app billing successfully finished.");
                LogUtil.log(Level.DEBUG, "Billing JSON: " + info.getOriginalJson());
                LogUtil.log(Level.DEBUG, "Billing signature: " + info.getSignature());

                if (billingModel == null) {
                    LogUtil.log(Level.DEBUG, "Billing model is not used to store in P4S: " + info.getSignature());
                } else {
                    String signedReceiptBase64 = Base64.encode(info.getOriginalJson().getBytes());
                    // startPurchaseFlow launches a purchase only once a P4sModel is set, so the
                    // receipt JSON, its Base64 form and the signature land on that model before it
                    // is sent.
                    billingModel.getP4sModel().setSignedReceiptJson(info.getOriginalJson());
                    billingModel.getP4sModel().setSignedReceiptBase64(signedReceiptBase64);
                    billingModel.getP4sModel().setSignature(info.getSignature());
                    /**
                     * subs = subscriptions, inapp = consumables
                     */
                    billingModel.getP4sModel().setProductType(billingModel.getProductType());
                    LogUtil.log(Level.DEBUG, "JSON encode to Base64: " + signedReceiptBase64);
                    LogUtil.log(Level.DEBUG, "Prepare to send request to P4S.");
                    // --> P4S
                    startP4sMigration(billingModel.getP4sModel());
                }
            }
        }
    };
}
