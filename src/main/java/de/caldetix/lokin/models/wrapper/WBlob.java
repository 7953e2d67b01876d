package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the blob's "id" and "uid"; Gson ignores any other keys in the blob object.
 */
public class WBlob {
    @SerializedName("id")
    private int mId;

    @SerializedName("uid")
    private String mUid;


    public int getId() {
        return mId;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }
}
