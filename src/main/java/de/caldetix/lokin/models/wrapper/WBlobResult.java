/*
 * Gson wrapper mapping the "blob" key to a WBlob; the field stays null if the response lacks that
 * key.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

public class WBlobResult {

    @SerializedName("blob")
    private WBlob mBlob;


    public WBlob getBlob() {
        return mBlob;
    }

    public void setBlob(WBlob blob) {
        this.mBlob = blob;
    }
}
