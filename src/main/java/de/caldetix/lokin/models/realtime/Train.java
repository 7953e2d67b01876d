/*
 * Gson model of one entry on a departure board, as listed in ResultDeparture. It holds the train
 * id, the destination from "To", the departure and platform as strings, an "Ok" flag and the
 * integer "Diff". Gson reads the fields directly, so only the SerializedName keys decide parsing
 * and the getDepature spelling has no effect on it.
 */
package de.caldetix.lokin.models.realtime;

import com.google.gson.annotations.SerializedName;

public class Train {
    @SerializedName("TrainId")
    private String mTrainId;
    @SerializedName("To")
    private String mDirection;
    @SerializedName("Ok")
    private boolean mOk;
    @SerializedName("Departure")
    private String mDepature;
    @SerializedName("Platform")
    private String mPlatform;
    /**
     * Gson keeps primitive defaults for absent keys, so a missing "Diff" reads as 0 and a missing
     * "Ok" as false.
     */
    @SerializedName("Diff")
    private int mDiff;

    public String getTrainId() {
        return mTrainId;
    }

    public void setTrainId(String trainId) {
        mTrainId = trainId;
    }

    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String direction) {
        mDirection = direction;
    }

    public String getDepature() {
        return mDepature;
    }

    public void setDepature(String depature) {
        mDepature = depature;
    }

    public int getDiff() {
        return mDiff;
    }

    public void setDiff(int diff) {
        mDiff = diff;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    public boolean isOk() {
        return mOk;
    }

    public void setOk(boolean ok) {
        mOk = ok;
    }
}
