/*
 * Fans each billing callback out to every registered listener. A BillingProcess holds one of these
 * and calls the matching method when a stage ends.
 */
package de.altaro.android.billing.event;

import de.altaro.android.billing.util.IabResult;

import java.util.ArrayList;
import java.util.List;

public class BillingListenerExecuter
{
    private List<BillingListener> listeners;

    public BillingListenerExecuter()
    {
        super();

        this.listeners = new ArrayList<BillingListener>();
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect dispatch.
     */
    public List<BillingListener> getBillingListener()
    {
        return this.listeners;
    }

    public void add(BillingListener connectorListener)
    {
        // Duplicates are detected with equals, so registering the same listener twice has no
        // effect.
        if (!this.listeners.contains(connectorListener))
        {
            this.listeners.add(connectorListener);
        }
    }

    public void remove(BillingListener connectorListener)
    {
        this.listeners.remove(connectorListener);
    }

    public void setupFinished(BillingEvent event, IabResult result)
    {
        // Listeners run in registration order. They must not add or remove listeners from inside a
        // callback, because the ArrayList iterator would then throw
        // ConcurrentModificationException.
        for (BillingListener billingListener : listeners)
        {
            billingListener.setupFinished(event, result);
        }
    }

    public void pendingFinished(BillingEvent event, IabResult result)
    {
        for (BillingListener billingListener : listeners)
        {
            billingListener.pendingFinished(event, result);
        }
    }

    public void purchaseFinished(BillingEvent event, IabResult result)
    {
        for (BillingListener billingListener : listeners)
        {
            billingListener.purchaseFinished(event, result);
        }
    }

    public void p4sFinished(BillingEvent event, IabResult result)
    {
        for (BillingListener billingListener : listeners)
        {
            billingListener.p4sFinished(event, result);
        }
    }
}
