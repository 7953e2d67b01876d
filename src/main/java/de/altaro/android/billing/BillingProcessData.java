/*
 * Holds the activity, key and store type a billing process is made for. They can be set through
 * the constructor or through chained setters, and two objects compare by those values.
 */
package de.altaro.android.billing;

import android.app.Activity;

/**
 * What a billing process is made for: the activity receiving the store's results, the store key and the store.
 * Two data objects with the same activity, key and type are equal, so the factory keeps one process for them.
 */
public class BillingProcessData {

    /**
     * equals compares this field by identity (==), not by the activity's own equals.
     */
    private Activity receiverActivity;
    private String key;
    private BillingProcessType type;

    public BillingProcessData() {
    }

    /**
     * Any argument may be null, and equals and hashCode both treat a null field as a value of its
     * own.
     */
    public BillingProcessData(Activity receiverActivity, String key, BillingProcessType type) {
        this.receiverActivity = receiverActivity;
        this.key = key;
        this.type = type;
    }

    public Activity getReceiverActivity() {
        return receiverActivity;
    }

    /**
     * Each setter returns this so calls chain, e.g. new
     * BillingProcessData().setKey(k).setType(BillingProcessType.AMAZON).
     */
    public BillingProcessData setReceiverActivity(Activity receiverActivity) {
        this.receiverActivity = receiverActivity;
        return this;
    }

    public String getKey() {
        return key;
    }

    public BillingProcessData setKey(String key) {
        this.key = key;
        return this;
    }

    public BillingProcessType getType() {
        return type;
    }

    public BillingProcessData setType(BillingProcessType type) {
        this.type = type;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BillingProcessData other = (BillingProcessData) o;
        // The key may be null on both sides and still match; the enum type is compared with ==.
        return receiverActivity == other.receiverActivity
                && (key == null ? other.key == null : key.equals(other.key))
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Null fields count as 0, so an object with all three fields null hashes to 0; the
        // 31-multiplier folds in key and type in that order.
        int result = receiverActivity != null ? receiverActivity.hashCode() : 0;
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The key is not part of this text.
        return "BillingProcessData{" +
                "receiverActivity=" + receiverActivity +
                ", type=" + type +
                '}';
    }
}
