/*
 * Gson model of one stop on a realtime journey. It holds the station name from "City", arrival and
 * departure as unparsed strings, and their integer deviations from "ArrivalDiff" and
 * "DepartureDiff". ResultJourney keeps a list of these and finds one by station name.
 */
package de.caldetix.lokin.models.realtime;

import com.google.gson.annotations.SerializedName;

public class RealtimeStop {
    @SerializedName("City")
    private String mStation;
    /**
     * Gson keeps the primitive default when a key is absent, so a missing "ArrivalDiff" or
     * "DepartureDiff" reads as 0.
     */
    @SerializedName("ArrivalDiff")
    private int mArrivalDelay;
    @SerializedName("DepartureDiff")
    private int mDepartureDelay;
    @SerializedName("Arrival")
    private String mArrival;
    @SerializedName("Departure")
    private String mDeparture;

    public String getStation() {
        return mStation;
    }

    public void setStation(String station) {
        mStation = station;
    }

    public int getArrivalDelay() {
        return mArrivalDelay;
    }

    public void setArrivalDelay(int arrivalDelay) {
        mArrivalDelay = arrivalDelay;
    }

    public int getDepartureDelay() {
        return mDepartureDelay;
    }

    public void setDepartureDelay(int departureDelay) {
        mDepartureDelay = departureDelay;
    }

    public String getArrival() {
        return mArrival;
    }

    public void setArrival(String arrival) {
        mArrival = arrival;
    }

    public String getDeparture() {
        return mDeparture;
    }

    public void setDeparture(String departure) {
        mDeparture = departure;
    }
}
