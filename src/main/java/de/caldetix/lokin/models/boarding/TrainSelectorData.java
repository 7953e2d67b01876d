/*
 * Wraps one Departure with two flags and an int, mSpacel, mCanceled and mDifTime, that callers
 * change through setters. A new instance starts with mSpacel false, mDifTime 0 and mCanceled
 * false; the first two are set in the constructor, the last by its field initializer.
 */
package de.caldetix.lokin.models.boarding;

import de.caldetix.lokin.models.hacon2.Departure;

public class TrainSelectorData {
    Departure mDeparture;
    boolean mSpacel;
    int mDifTime;
    boolean mCanceled = false;

    public TrainSelectorData(Departure departure) {
        mDeparture = departure;
        mSpacel = false;
        mDifTime = 0;

    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void setCanceled(boolean canceled) {
        mCanceled = canceled;
    }

    public Departure getDeparture() {
        return mDeparture;
    }

    public void setDeparture(Departure departure) {
        mDeparture = departure;
    }

    public int getDifTime() {
        return mDifTime;
    }

    public void setDifTime(int difTime) {
        mDifTime = difTime;
    }

    public boolean isSpacel() {
        return mSpacel;
    }

    public void setSpacel(boolean spacel) {
        mSpacel = spacel;
    }
}
