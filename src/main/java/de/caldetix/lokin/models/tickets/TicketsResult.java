/*
 * Top-level Gson wrapper of a tickets response, whose "data" object is parsed into TicketsData
 * holding the events.
 */
package de.caldetix.lokin.models.tickets;

import com.google.gson.annotations.SerializedName;

public class TicketsResult {
    @SerializedName("data")
    private TicketsData mData;

    public TicketsData getData() {
        return mData;
    }

    public void setData(TicketsData data) {
        mData = data;
    }
}
