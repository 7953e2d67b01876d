/*
 * Handles operator subscriptions by sending create, terminate and status requests through
 * BillingRequest using the P4s data held by the base class. Each call stores the operator path and
 * product id on that shared data before the request runs, and every result, whatever the
 * operation, reaches listeners as a purchaseFinished event carrying a model typed "ipx sub". Only
 * the create path checks for a mobile network, answering code 12 when there is none.
 */
package de.altaro.android.billing.internal;

import android.content.Context;
import android.content.Intent;

import de.altaro.android.billing.BillingProcess;
import de.altaro.android.billing.BillingProcessData;
import de.altaro.android.billing.BillingProcessInterface;
import de.altaro.android.billing.BillingProcessType;
import de.altaro.android.billing.BillingRequest;
import de.altaro.android.billing.event.BillingEvent;
import de.altaro.android.billing.event.BillingP4sListener;
import de.altaro.android.billing.model.BillingModel;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.billing.util.IabResult;
import de.altaro.android.billing.util.NetworkUtil;

public class IpxBillingProcess extends BillingProcess implements BillingProcessInterface {

    private static final String OPERATOR_SUBSCRIPTION_CREATE = "operatorSubscription/create";
    private static final String OPERATOR_UNSUBSCRIBE = "operatorSubscription/terminate";
    private static final String OPERATOR_SUBSCRIPTION_STATUS = "operatorSubscription/status";
    private static final String SUB = "ipx sub";

    private Context context;

    public IpxBillingProcess(Context context) {
        super(BillingProcessType.IPX);
        if (context == null) {
            throw new IllegalArgumentException("Invalid state of context, context cannot be null");
        }
        // Keeps the application context rather than the given one, so the process does not hold on
        // to an activity.
        this.context = context.getApplicationContext();
    }


    @Override
    public boolean isSubscriptionSupported() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Only the context is cleared; this process does not remove its factory cache entry, and
        // its getBillingProcessData returns null anyway.
        this.context = null;
    }

    @Override
    public void onPurchaseResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void startPurchaseFlow(final String productInStore) {
        String ipxPath = OPERATOR_SUBSCRIPTION_CREATE;
        // Creation needs a cellular connection; without one no request is sent and listeners get
        // code 12 immediately.
        if (NetworkUtil.isMobileNetworkConnected(this.context)) {
            callIpx(productInStore, ipxPath);
        } else {
            IabResult iabResult = new IabResult(12, "Ipx billing process required cellular network");
            billingListenerExecuter.purchaseFinished(getBillingEvent(productInStore), iabResult);
        }
    }

    private BillingEvent getBillingEvent(String productInStore) {
        // The model is built with an empty key and the base class's P4s data, so the event carries
        // the current path and product id along with the "ipx sub" type.
        BillingModel billingModel = new BillingModel("", getP4sData());
        billingModel.setProductId(productInStore);
        billingModel.setProductType(SUB);
        return new BillingEvent(type, billingModel);
    }

    @Override
    public void callUnsubscribeProduct(String productInStore) {
        callIpx(productInStore, OPERATOR_UNSUBSCRIBE);
    }

    @Override
    public void callGetProductStatus(String productInStore) {
        callIpx(productInStore, OPERATOR_SUBSCRIPTION_STATUS);
    }

    @Override
    public void setup() {

    }

    @Override
    public BillingProcessData getBillingProcessData() {
        return null;
    }

    private void callIpx(final String productInStore, String ipxPath) {
        // Path and product id are written into the same P4s object on each call, so it holds the
        // values of the latest call; it must have been set on the base class before any operation
        // is used.
        getP4sData().setIpxPath(ipxPath);
        getP4sData().setIpxProductId(productInStore);
        BillingRequest request = new BillingRequest(new BillingP4sListener() {
            @Override
            public void p4sFinished(IabResult iabResult) {
                // Unsubscribe and status results are also delivered as purchaseFinished, so
                // listeners tell operations apart by the P4s data in the event.
                billingListenerExecuter.purchaseFinished(getBillingEvent(productInStore), iabResult);
            }
        }, getBillingProcessType());
        request.execute(getP4sData());
    }
}
