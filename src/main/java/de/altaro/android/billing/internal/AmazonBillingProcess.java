/*
 * Implements BillingProcess on the Amazon store by driving an AmazonBillingHelper and acting as
 * its listener. setup, startPurchaseFlow and getInventoryProducts delegate to the helper. Its
 * callbacks are turned into BillingEvents carrying a BillingModel with a P4sModel, and these are
 * dispatched through billingListenerExecuter. A successful purchase then starts p4s migration
 * through a BillingRequest, whose result is dispatched as p4sFinished with the same model.
 */
package de.altaro.android.billing.internal;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.BillingProcess;
import de.altaro.android.billing.BillingProcessData;
import de.altaro.android.billing.BillingProcessType;
import de.altaro.android.billing.BillingRequest;
import de.altaro.android.billing.event.BillingEvent;
import de.altaro.android.billing.event.BillingListener;
import de.altaro.android.billing.event.BillingP4sListener;
import de.altaro.android.billing.model.BillingModel;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.billing.util.IabResult;
import de.altaro.android.billing.util.Inventory;
import de.altaro.android.billing.util.Purchase;

import java.util.List;

public class AmazonBillingProcess extends BillingProcess implements AmazonBillingHelper.AmazonBillingListener
{
    private static final String TAG = "AmazonBillingProcess";

    private final Activity context;

    private AmazonBillingHelper billingHelper;

    private String appKey;
    private String userKey;

    AmazonBillingProcess(Activity context, String appKey)
    {
        super(BillingProcessType.AMAZON);

        // An empty appKey or a null context is rejected before anything is built.
        if (TextUtils.isEmpty(appKey) || context == null)
        {
            throw new IllegalArgumentException("Invalid data provided for instantiating AmazonBillingProcess");
        }

        // The SDK is checked before the helper, whose superclass comes from that SDK, is created.
        if (!isLibraryAttached())
        {
            throw new IllegalStateException("Amazon in-app-purchasing-1.0.3.jar was not found, you need to add this library to project.");
        }

        this.billingHelper = new AmazonBillingHelper(context);
        // The helper calls back into this instance for setup, inventory and purchase results.
        billingHelper.setAmazonBillingListener(this);

        this.appKey = appKey;
        this.context = context;
    }

    @SuppressWarnings("unused")
    private void setBillingHelper(AmazonBillingHelper billingHelper)
    {
        this.billingHelper = billingHelper;
        billingHelper.setAmazonBillingListener(this);
    }

    @Override
    public boolean isSubscriptionSupported()
    {
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Unregisters from the factory using data rebuilt from the context, appKey and process
        // type.
        BillingProcessFactory.getInstance().removeBillingProcess(getBillingProcessData());
    }

    /**
     * Amazon purchase results reach this class through onIabPurchaseFinished instead.
     */
    @Override
    public void onPurchaseResult(int requestCode, int resultCode, Intent data)
    {
        // empty implementation
    }

    @Override
    public void startPurchaseFlow(String productInStore)
    {
        LogUtil.log(Level.DEBUG, "startPurchaseFlow: Starting purchase for product " + productInStore);
        String requestId = billingHelper.purchaseItem(productInStore);
        // The request id is paired with the product so that the helper can recover the SKU when
        // the purchase response arrives.
        billingHelper.registerRequest(new Pair<String, String>(requestId, productInStore));
    }

    @Override
    public void setup()
    {
        LogUtil.log(Level.DEBUG, "setup: Starting setup for AmazonBillingHelper...");
        billingHelper.setup();
    }

    /**
     * Method to get the purchased products of the store
     *
     * @return List of billing products
     */
    @Override
    public List<Purchase> getInventoryProducts()
    {
        LogUtil.log(Level.DEBUG, "getInventoryProducts method called. This method is not supported for this billingProcess, " +
                                 "instead use MyPAssSdk with querying acquired products");
        // Returns the helper's cached list from the last finished query while a new query runs.
        return billingHelper.getInventoryProducts();
    }

    @Override
    public void onSetupFinished(IabResult result, AmazonBillingHelper.SetupData setupData)
    {
        if (result.isSuccess())
        {
            LogUtil.log(Level.DEBUG, "onSetupFinished: AmazonBillingHelper setup successfully");

            // A failed setup or an empty key keeps the previous userKey, which stays null until a
            // successful setup.
            if (setupData != null && !TextUtils.isEmpty(setupData.getUserKey()))
            {
                this.userKey = setupData.getUserKey();
            }
        }
        else
        {
            LogUtil.log(Level.DEBUG, "onSetupFinished: AmazonBillingHelper setup failed");
        }

        // The event is built and dispatched for failed setups too, so listeners always receive
        // setupFinished.
        P4sModel p4sModel = new P4sModel(getP4sData());
        p4sModel.setAmazonUserId(userKey);

        BillingEvent event = new BillingEvent(type, new BillingModel(appKey, p4sModel));
        billingListenerExecuter.setupFinished(event, result);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info)
    {
        // refresh the purchased products after each purchase
        getInventoryProducts();

        P4sModel p4sModel = new P4sModel(getP4sData());
        p4sModel.setProductType(info.getItemType());

        // The helper always passes an AmazonPurchase. Any other Purchase type would skip the token
        // and user id.
        if (info instanceof AmazonPurchase)
        {
            p4sModel.setAmazonPurchaseToken(((AmazonPurchase) info).getToken());
            p4sModel.setAmazonUserId(((AmazonPurchase) info).getAmazonUserId());
        }

        final BillingModel billingInfo = new BillingModel(appKey, p4sModel);
        billingInfo.setProductId(info.getSku());
        billingInfo.setProductType(info.getItemType());

        BillingEvent event = new BillingEvent(type, billingInfo);
        billingListenerExecuter.purchaseFinished(event, result);

        // Failed purchases are still reported to listeners, but only successful ones go on to p4s
        // migration.
        if (result.isSuccess())
        {
            startP4sMigration(billingInfo);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv)
    {
        // empty implementation
    }

    /**
     * Do p4s migration with provided billing model. Call p4sListener on result.
     *
     * @param dataToMigrate billing data that p4s should register (p4s model with all data needed)
     */
    @Override
    public void startP4sMigration(final BillingModel dataToMigrate)
    {
        BillingRequest validationRequest = new BillingRequest(new BillingP4sListener()
        {
            @Override
            public void p4sFinished(IabResult iabResult)
            {
                // The p4s result is reported with the same model that was sent for migration.
                BillingEvent event = new BillingEvent(type, dataToMigrate);
                billingListenerExecuter.p4sFinished(event, iabResult);
            }
        }, BillingProcessType.AMAZON);

        validationRequest.execute(dataToMigrate.getP4sModel());
    }

    /**
     * Method to validate if Amazon library is included in package
     *
     * @return true if library is included
     */
    private static boolean isLibraryAttached()
    {
        boolean libraryFound = false;

        try
        {
            // Loading the class by name detects the SDK without referring to it directly; a
            // ClassNotFoundException means it is absent.
            Class.forName("com.amazon.inapp.purchasing.PurchasingManager");
            libraryFound = true;
        }
        catch (ClassNotFoundException e)
        {/*variable already false*/}

        return libraryFound;
    }

    @Override
    public List<BillingListener> getBillingListener()
    {
        return billingListenerExecuter.getBillingListener();
    }

    @Override
    public BillingProcessData getBillingProcessData()
    {
        // Each call builds a new data object from the constructor's values.
        return new BillingProcessData(context, appKey, getBillingProcessType());
    }
}
