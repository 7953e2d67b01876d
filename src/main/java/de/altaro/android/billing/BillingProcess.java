package de.altaro.android.billing;

import android.content.Intent;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.event.BillingListener;
import de.altaro.android.billing.event.BillingListenerExecuter;
import de.altaro.android.billing.internal.LogUtil;
import de.altaro.android.billing.model.BillingModel;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.billing.util.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the billing process of one store: it holds the store's {@link BillingListener}s and the P4S data the
 * purchases are registered with. Made by {@link de.altaro.android.billing.internal.BillingProcessFactory}.
 * Steps a store does not have are no-ops here, which the stores override.
 */
public abstract class BillingProcess {

    protected BillingListenerExecuter billingListenerExecuter = new BillingListenerExecuter();
    protected BillingProcessType type;
    private P4sModel p4sData;

    protected BillingProcess(BillingProcessType type) {
        this.type = type;
    }

    public abstract boolean isSubscriptionSupported();

    /**
     * Releases the store connection; the process is not to be used afterwards.
     */
    public abstract void onDestroy();

    /**
     * The activity result of the store's purchase screen.
     */
    public abstract void onPurchaseResult(int requestCode, int resultCode, Intent data);

    /**
     * Buys the product; the result arrives as purchaseFinished (or pendingFinished) of the listeners.
     */
    public abstract void startPurchaseFlow(String productInStore);

    /**
     * Connects to the store; the result arrives as setupFinished of the listeners.
     */
    public abstract void setup();

    public abstract BillingProcessData getBillingProcessData();

    public boolean isSubscriptionAvailable() {
        return isSubscriptionSupported();
    }

    public List<BillingListener> getBillingListener() {
        return billingListenerExecuter.getBillingListener();
    }

    public void addBillingListener(BillingListener billingListener) {
        billingListenerExecuter.add(billingListener);
    }

    public void removeBillingListener(BillingListener billingListener) {
        billingListenerExecuter.remove(billingListener);
    }

    public void startBillingSetup() {
        setup();
    }

    public void startInventoryAndConsumeFlow(String productId, boolean productConsume) {
        LogUtil.log(Level.WARN, "Inventory and consume flow not supported by " + type);
    }

    public void startInventoryWithDetails(String productId) {
        LogUtil.log(Level.WARN, "Inventory details not supported by " + type);
    }

    /**
     * The purchases the store knows of; empty when it has none or cannot tell.
     */
    public List<Purchase> getInventoryProducts() {
        return new ArrayList<>();
    }

    /**
     * Sets the P4S data the purchases are registered with.
     */
    public void setupP4s(String customerId, String udid, String deviceId, String userId) {
        setP4sData(new P4sModel(customerId, udid, deviceId, userId));
    }

    public void startP4sMigration(P4sModel p4sModel) {
        LogUtil.log(Level.WARN, "P4S migration of a P4S model not supported by " + type);
    }

    public void startP4sMigration(BillingModel billingModel) {
        LogUtil.log(Level.WARN, "P4S migration of a billing model not supported by " + type);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onPurchaseResult(requestCode, resultCode, data);
    }

    public BillingModel getBillingModel() {
        return null;
    }

    public boolean isProcessDestroyed() {
        return false;
    }

    /**
     * True unless a store reports a failed setup.
     */
    public boolean isSetupSuccessfully() {
        return true;
    }

    public boolean isSetupP4sSuccessfully() {
        return p4sData != null;
    }

    public BillingProcessType getBillingProcessType() {
        return type;
    }

    public void setP4sData(P4sModel p4sData) {
        this.p4sData = p4sData;
    }

    /**
     * The P4S data itself, not a copy.
     */
    public P4sModel getP4sData() {
        return p4sData;
    }
}
