/*
 * Extends Purchase with setters that let AmazonBillingHelper fill the inherited fields from Amazon
 * receipts and responses. It also adds the Amazon user id and the subscription start and end
 * dates, which are null for items without a subscription period.
 */
package de.altaro.android.billing.internal;

import de.altaro.android.billing.util.Purchase;

import java.util.Date;

public class AmazonPurchase extends Purchase
{
    private String mAmazonUserId;
    private Date mSubscriptionStartDate;
    private Date mSubscriptionEndDate;

    public void setItemType(String itemType)
    {
        mItemType = itemType;
    }

    public void setOrderId(String orderId)
    {
        mOrderId = orderId;
    }

    public void setPackageName(String packageName)
    {
        mPackageName = packageName;
    }

    public void setSku(String sku)
    {
        mSku = sku;
    }

    /**
     * For Amazon purchases this is set only from a subscription start date, as epoch milliseconds.
     */
    public void setPurchaseTime(long purchaseTime)
    {
        mPurchaseTime = purchaseTime;
    }

    public void setPurchaseState(int purchaseState)
    {
        mPurchaseState = purchaseState;
    }

    public void setDeveloperPayload(String developerPayload)
    {
        mDeveloperPayload = developerPayload;
    }

    /**
     * Holds the Amazon purchase token, or "N/A" when a purchase response carried none.
     */
    public void setToken(String token)
    {
        mToken = token;
    }

    public void setOriginalJson(String originalJson)
    {
        mOriginalJson = originalJson;
    }

    public void setSignature(String signature)
    {
        mSignature = signature;
    }

    public String getAmazonUserId()
    {
        return mAmazonUserId;
    }

    public void setAmazonUserId(String amazonUserId)
    {
        this.mAmazonUserId = amazonUserId;
    }

    public Date getSubscriptionStartDate()
    {
        return mSubscriptionStartDate;
    }

    public void setSubscriptionStartDate(Date intervalStart)
    {
        this.mSubscriptionStartDate = intervalStart;
    }

    public Date getSubscriptionEndDate()
    {
        return mSubscriptionEndDate;
    }

    public void setSubscriptionEndDate(Date intervalEnd)
    {
        this.mSubscriptionEndDate = intervalEnd;
    }

    @Override
    public String toString()
    {
        // Prints the Amazon-only fields first and then appends the superclass text, so the
        // inherited fields appear after them.
        return "AmazonPurchase{\n" +
                " mUserId='" + mAmazonUserId + '\'' + ",\n" +
                " mSubscriptionStartDate=" + mSubscriptionStartDate + ",\n" +
                " mSubscriptionEndDate=" + mSubscriptionEndDate +
                "} " + super.toString();
    }
}
