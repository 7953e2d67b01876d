package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

/**
 * The number of matching objects of a count request; 0 when the key is absent.
 */
public class WCount {

    @SerializedName("count")
    private int mCount;

    public int getCount() {
        return mCount;
    }
}
