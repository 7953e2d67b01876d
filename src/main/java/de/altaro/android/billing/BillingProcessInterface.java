package de.altaro.android.billing;

/**
 * The calls on an operator (IPX) subscription besides the purchase itself. Results arrive as purchaseFinished of
 * the process's {@link de.altaro.android.billing.event.BillingListener}s.
 */
public interface BillingProcessInterface {

    /**
     * Ends the subscription of the product.
     */
    void callUnsubscribeProduct(String productInStore);

    /**
     * Asks for the subscription status of the product.
     */
    void callGetProductStatus(String productInStore);
}
