package de.altaro.android.billing.event;

import de.altaro.android.billing.util.IabResult;

/** A callback for p4s attempt.  */
public interface BillingP4sListener
{
    // Called when p4s finished
    public void p4sFinished(IabResult result);
}
