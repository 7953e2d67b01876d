/*
 * Carries the outcome context of a billing step: the step's process type plus either a
 * BillingModel or, through the deprecated constructors, a BillingProcess. The getters prefer the
 * model and fall back to the process's model, so listeners get billing data from both kinds of
 * event.
 */
package de.altaro.android.billing.event;

import de.altaro.android.billing.BillingProcess;
import de.altaro.android.billing.BillingProcessType;
import de.altaro.android.billing.model.BillingModel;
import de.altaro.android.billing.model.P4sModel;

public class BillingEvent
{
    private BillingProcess billingProcess;
    private BillingModel billingModel;
    private BillingProcessType eventType;

    @Deprecated
    public BillingEvent(BillingProcess billingProcess)
    {
        super();
        this.billingProcess = billingProcess;
        // Without an explicit type the event is marked UNSPECIFIED, and setType can fill it in
        // later.
        this.eventType = BillingProcessType.UNSPECIFIED;
    }

    @Deprecated
    public BillingEvent(BillingProcess billingProcess, BillingProcessType type)
    {
        super();
        this.billingProcess = billingProcess;
        this.eventType = type;
    }

    public BillingEvent(BillingProcessType type, BillingModel billingModel)
    {
        super();
        this.billingProcess = this.billingProcess;
        this.eventType = type;
        this.billingModel = billingModel;

    }

    @Deprecated
    public BillingProcess getBillingProcess()
    {
        return billingProcess;
    }

    public BillingModel getBillingModel()
    {
        // Events from the deprecated constructors have no model, so the process supplies it.
        return (billingModel != null) ? billingModel : billingProcess.getBillingModel();
    }

    public P4sModel getP4sModel()
    {
        // Uses the same preference as getBillingModel, but gives null when neither a model nor a
        // process was supplied.
        return (billingModel != null) ?  billingModel.getP4sModel() : ((billingProcess == null) ? null : billingProcess.getBillingModel().getP4sModel());
    }

    public BillingProcessType getType()
    {
        return eventType;
    }

    public void setType(BillingProcessType type)
    {
        this.eventType = type;
    }


}
