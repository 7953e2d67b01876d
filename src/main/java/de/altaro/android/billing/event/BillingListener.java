/*
 * Callback contract for the setup, pending, purchase and p4s stages; each receives the event and
 * its result.
 */
package de.altaro.android.billing.event;

import de.altaro.android.billing.util.IabResult;

public interface BillingListener
{
    public void setupFinished(BillingEvent event, IabResult result);
    public void pendingFinished(BillingEvent event, IabResult result);
    public void purchaseFinished(BillingEvent event, IabResult result);
    public void p4sFinished(BillingEvent event, IabResult result);
}
