/*
 * Gson model of a departure board response: the station name from "From", the "Current" value as
 * an unparsed string, and the list of Train entries from "Trains". Each field stays null when its
 * key is missing from the JSON.
 */
package de.caldetix.lokin.models.realtime;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResultDeparture {
    @SerializedName("From")
    private String mStationName;
    @SerializedName("Current")
    private String mDate;
    @SerializedName("Trains")
    private List<Train> mTrains;

    public String getStationName() {
        return mStationName;
    }

    public void setStationName(String stationName) {
        mStationName = stationName;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public List<Train> getTrains() {
        return mTrains;
    }

    public void setTrains(List<Train> trains) {
        mTrains = trains;
    }
}
