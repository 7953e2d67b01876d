/*
 * Bridges the Amazon PurchasingManager SDK to a single AmazonBillingListener by registering itself
 * as the SDK observer. Setup is a chain: setup registers the observer, the SDK calls
 * onSdkAvailable, which asks for the user id, and onGetUserIdResponse reports setup finished. A
 * purchase starts in purchaseItem, its request id is mapped to the SKU through registerRequest,
 * and onPurchaseResponse turns the answer into an AmazonPurchase. An inventory query pages through
 * purchase updates, collecting the pages in mLastInventory until the last page, then reports the
 * whole set and caches it in purchases. Each callback calls the listener without a null check, so
 * the listener must be set before setup.
 */
package de.altaro.android.billing.internal;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.util.IabResult;
import de.altaro.android.billing.util.Inventory;
import de.altaro.android.billing.util.Purchase;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class for Amazon billing in app purchase
 *
 */
public class AmazonBillingHelper extends BasePurchasingObserver
{
    private static final String TAG = "AmazonBillingHelper";

    /**
     * A cache of pending request . This is used to keep track of
     * all the purchase requests initiated through {@link PurchasingManager}.
     */
    private Map<String, String> mRequestMappings = new HashMap<String, String>();

    /**
     * Listener to process api callbacks
     */
    protected AmazonBillingListener listener;

    /**
     * Purchases collected from intermediate purchase update responses
     */
    private InternalInventory mLastInventory;

    /**
     * Holds the last complete inventory. getInventoryProducts returns this same instance, so
     * callers that keep it see its contents replaced when a later query ends. A reader between the
     * clear and the refill may see it empty.
     */
    private final CopyOnWriteArrayList<Purchase> purchases = new CopyOnWriteArrayList<Purchase>();

    /**
     * Interface of callback for amazon billing operations
     */
    protected interface AmazonBillingListener
    {
        /**
         * Called with the store user id on success and with an empty key on failure.
         */
        void onSetupFinished(IabResult result, SetupData setupData);
        void onQueryInventoryFinished(IabResult result, Inventory inv);
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Result object after billingHelper setup
     */
    protected static class SetupData
    {
        private String userKey;
        public SetupData(String userKey)
        {
            this.userKey = userKey;
        }

        public String getUserKey()
        {
            return userKey;
        }
    }

    public AmazonBillingHelper(final Activity activity)
    {
        super(activity);
    }

    /**
     * Method to register a request in the placeholder data structure
     *
     * @param requestIdToSkuPair
     */
    void registerRequest(Pair<String, String> requestIdToSkuPair)
    {
        // A repeated request id overwrites the earlier SKU. The entry is consumed when the
        // matching purchase response is parsed.
        mRequestMappings.put(requestIdToSkuPair.first, requestIdToSkuPair.second);
    }

    /**
     * Set the listener for billing
     *
     * @param listener
     */
    public void setAmazonBillingListener(AmazonBillingListener listener)
    {
        this.listener = listener;
    }

    /**
     * Method to setup Amazon Purchase Manager
     */
    public void setup()
    {
        // Only registers the observer; the setup result arrives later through onGetUserIdResponse.
        PurchasingManager.registerObserver(this);
    }

    /**
     * Method for amazon in app purchase.
     *
     * @return requestId
     */
    public String purchaseItem(final String productInStore)
    {
        // Returns at once with the SDK's request id; the outcome comes later through
        // onPurchaseResponse.
        String requestId = PurchasingManager.initiatePurchaseRequest(productInStore);
        return requestId;
    }

    /**
     * Requests purchase updates and returns the last known purchases.
     */
    public List<Purchase> getInventoryProducts()
    {
        // Restarts paging from the first page. The list returned is the result of the previous
        // completed query and is empty before any query has finished.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        return purchases;
    }

    /**
     * Callback for when the SDK has become available
     */
    @Override
    public void onSdkAvailable(final boolean isSandboxMode)
    {
        LogUtil.log(Level.INFO,"onSdkAvailable: isSandboxMode: " + isSandboxMode);
        // Continues the setup chain; the answer arrives in onGetUserIdResponse.
        PurchasingManager.initiateGetUserIdRequest();
    }

    /**
     * Callback method for GetUserIdResponse events receives the status an Amazon store UserId
     *
     * @param getUserIdResponse
     */
    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
    {
        LogUtil.log(Level.INFO,"onGetUserIdResponse: requestId ("
                + getUserIdResponse.getRequestId() + ") userIdRequestStatus: "
                + getUserIdResponse.getUserIdRequestStatus() + ")");

        // Statuses other than these two fall to the default branch, and then setup is never
        // reported.
        switch (getUserIdResponse.getUserIdRequestStatus())
        {
            case SUCCESSFUL:
                String userId = getUserIdResponse.getUserId();
                LogUtil.log(Level.DEBUG, "onGetUserIdResponse: current userId (" + userId + ")");

                listener.onSetupFinished(new IabResult(0,
                                "Amazon Billing Helper setup finished successfully"),
                        new SetupData(userId));
                break;

            case FAILED:
                LogUtil.log(Level.DEBUG, "onGetUserIdResponse: FAILED");
                listener.onSetupFinished(new IabResult(6,
                                "Amazon Billing Helper setup failed"),
                        new SetupData(""));
                break;

            default:
                break;
        }
    }

    /**
     * Callback method for PurchaseUpdatesResponse events. Intermediate pages are stored and the next
     * page is requested; the last page is reported to the listener.
     *
     * @param purchaseUpdatesResponse
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        LogUtil.log(Level.DEBUG, "onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId() + ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() + ") userId (" + purchaseUpdatesResponse.getUserId() + ")");

        switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())
        {
            case FAILED:
                // On failure an empty Inventory is reported, while pages already stored and the
                // cached purchases list are left as they were.
                listener.onQueryInventoryFinished(new IabResult(6,
                                "Inventory retieval failed"),
                        new Inventory());

                break;
            case SUCCESSFUL:

                // An intermediate page is only stored. The next request continues from this
                // response's offset, and the listener is not called until the last page.
                if (purchaseUpdatesResponse.isMore())
                {
                    storeCurrentPurchases(purchaseUpdatesResponse);

                    Log.d(TAG, "onPurchaseUpdatesResponse: More results are available, calling recursive");
                    // Retrieve the next set of results from the server.
                    PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
                }
                else
                {
                    // The last page joins the stored intermediate pages, which make the final
                    // inventory.
                    storeCurrentPurchases(purchaseUpdatesResponse);
                    // The inventory is captured before the field is cleared, so the next query
                    // starts collecting from nothing while r still holds every page of this one.
                    Inventory r = mLastInventory;
                    clearCurrentPurchases();

                    listener.onQueryInventoryFinished(new IabResult(0,
                                                            "Inventory retieved successfully"),
                                                    r);

                    // The cache is refilled only after the listener returns, so during that
                    // callback getInventoryProducts still gives the previous purchases.
                    purchases.clear();
                    purchases.addAll(r.getAllPurchases());
                }

                break;
            default:
                break;
        }
    }

    /**
     * Stores the purchases of an intermediate purchase update response.
     *
     * @param response   The most recent purchase update response
     */
    private void storeCurrentPurchases(PurchaseUpdatesResponse response)
    {
        // Created on the first page of a query, after clearCurrentPurchases nulled it at the end
        // of the last one.
        if (mLastInventory == null)
        {
            mLastInventory = new InternalInventory();
        }

        Inventory r = buildInventoryFromResponse(response);

        for (Purchase p : r.getAllPurchases())
        {
            mLastInventory.addPurchase(p);
        }
    }

    /**
     * Drops the stored intermediate purchases.
     */
    private void clearCurrentPurchases()
    {
        mLastInventory = null;
    }

    /**
     * Builds an inventory from the receipts of a purchase update response.
     */
    private Inventory buildInventoryFromResponse(PurchaseUpdatesResponse response)
    {
        InternalInventory r = new InternalInventory();

        // Revoked SKUs are only logged; they remove nothing from the inventory.
        for (String sku : response.getRevokedSkus())
        {
            LogUtil.log(Level.DEBUG, "Revoked Sku:" + sku);
        }

        SubscriptionPeriod period;
        // A response without receipts yields an empty inventory.
        if (!response.getReceipts().isEmpty())
        {
            LogUtil.log(Level.DEBUG, "buildInventoryFromResponse: ...");
            int count = 0;
            for (Receipt receipt : response.getReceipts())
            {

                final AmazonPurchase product = new AmazonPurchase();

                product.setToken(receipt.getPurchaseToken());
                product.setSku(receipt.getSku());
                product.setItemType(receipt.getItemType().name());

                period = receipt.getSubscriptionPeriod();

                // Only subscription receipts carry a period. Purchase time is set from the start
                // date, otherwise it keeps Purchase's default.
                if (period != null)
                {
                    product.setSubscriptionStartDate(period.getStartDate());
                    product.setSubscriptionEndDate(period.getEndDate());
                    if (period.getStartDate() != null)
                    {
                        product.setPurchaseTime(period.getStartDate().getTime());
                    }
                }
                // Every purchase in the page gets the user id of the response.
                product.setAmazonUserId(response.getUserId());
                LogUtil.log(Level.DEBUG, "\n product #" + count + ":" + product.toString());
                count++;
                r.addPurchase(product);
            }
        }
        return r;
    }

    /**
     * The response called upon completion of a purchase request
     *
     * @param purchaseResponse
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {

        final String requestId = purchaseResponse.getRequestId()
                ;
        final PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();

        // Parsing runs before the status check, so the request mapping is consumed even for
        // statuses the switch ignores.
        final AmazonPurchase purchaseData = getPurchaseDataFromResponse(purchaseResponse);

        LogUtil.log(Level.DEBUG,"onPurchaseResponse: requestId (" + requestId
                + ") userId (" + purchaseData.getAmazonUserId()
                + ") purchaseRequestStatus (" + status + ")");

        // Each of the four handled statuses reports the parsed purchase with its own result; any
        // other status reports nothing.
        switch (status)
        {
            case SUCCESSFUL:
                LogUtil.log(Level.DEBUG, "onPurchaseResponse: receipt itemType ("
                        + purchaseData.getItemType()
                        + ") SKU (" + purchaseData.getSku() + ")"
                        + " purchaseToken (" + purchaseData.getToken() + ")");

                listener.onIabPurchaseFinished(new IabResult(0, ""), purchaseData);
                break;

            case ALREADY_ENTITLED:
                LogUtil.log(Level.DEBUG,"onPurchaseResponse: savePurchaseReceipt" + purchaseData.getSku() + " already entitled");

                listener.onIabPurchaseFinished(
                        new IabResult(7, "product with sku " + purchaseData.getSku() + " already entitled"),
                        purchaseData);
                break;

            case INVALID_SKU:
                LogUtil.log(Level.DEBUG,"onPurchaseResponse: Given sku: " + purchaseData.getSku() +  " it´s invalid");

                listener.onIabPurchaseFinished(
                        new IabResult(4, "Given sku: " + purchaseData.getSku() + " it´s invalid"),
                        purchaseData);
                break;

            case FAILED:
                LogUtil.log(Level.DEBUG,"onPurchaseResponse: Purchase for sku: " + purchaseData.getSku() + " failed");

                listener.onIabPurchaseFinished(
                        new IabResult(6, "Purchase for sku: " + purchaseData.getSku() + " failed"),
                        purchaseData);
                break;

            default:
                break;
        }
    }

    /**
     * Get the receipt and user data from the PurchaseResponse from the
     * Amazon App Store.
     *
     * @param purchaseResponse
     * @return
     */
    private AmazonPurchase getPurchaseDataFromResponse(PurchaseResponse purchaseResponse)
    {
        LogUtil.log(Level.DEBUG, "Parsing PurchaseData from response : "+ purchaseResponse);

        final String requestId = purchaseResponse.getRequestId();
        final String userId = purchaseResponse.getUserId();
        String sku;
        String purchaseToken;
        Date subscriptionStartDate;
        Date subscriptionEndDate;
        String itemType;

        final Receipt receipt = purchaseResponse.getReceipt();
        if (receipt != null)
        {
            // An empty receipt SKU becomes "N/A" and leaves the registered mapping in place.
            // Otherwise the SKU comes from the mapping, meaning the SKU that was registered for
            // the purchase rather than the one on the receipt, and it is null if that request was
            // never registered.
            if (TextUtils.isEmpty(receipt.getSku()))
            {
                sku = "N/A";
            }
            else
            {
                sku = mRequestMappings.remove(requestId);
            }

            // An empty token is replaced with "N/A" so the purchase always carries a value.
            if (TextUtils.isEmpty(receipt.getPurchaseToken()))
            {
                LogUtil.log(Level.ERROR, "Empty purchase token got on purchaseResponse for requestId " + requestId);
                purchaseToken = "N/A";
            }
            else
            {
                purchaseToken = receipt.getPurchaseToken();
            }

            if (receipt.getSubscriptionPeriod() != null)
            {
                subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
                subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
            }
            else
            {
                subscriptionStartDate = null;
                subscriptionEndDate = null;
            }

            if (receipt.getItemType() != null)
            {
                itemType = receipt.getItemType().name();
            }
            else
            {
                itemType = "N/A";
            }
        }
        else
        {
            // Without a receipt the SKU can still be recovered from the request mapping; every
            // other field gets a placeholder or null.
            sku = mRequestMappings.remove(requestId);
            subscriptionStartDate = null;
            subscriptionEndDate = null;
            itemType = "N/A";
            LogUtil.log(Level.ERROR, "Null purchase got on purchaseResponse for requestId " + requestId);
            purchaseToken = "N/A";
        }

        final AmazonPurchase purchaseData = new AmazonPurchase();
        // The SDK request id serves as the order id.
        purchaseData.setOrderId(requestId);
        purchaseData.setAmazonUserId(userId);
        purchaseData.setToken(purchaseToken);
        purchaseData.setSku(sku);
        purchaseData.setSubscriptionEndDate(subscriptionEndDate);
        purchaseData.setSubscriptionStartDate(subscriptionStartDate);
        purchaseData.setItemType(itemType);

        // Purchase time is derived only for subscriptions, from their start date.
        if (subscriptionStartDate != null)
        {
            purchaseData.setPurchaseTime(subscriptionStartDate.getTime());
        }

        return purchaseData;
    }
}
