package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

/**
 * Holds only the blob's "uid"; Gson ignores any other keys in the blob object.
 */
public class WBlob {

    @SerializedName("uid")
    private String mUid;


    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }
}
