package de.caldetix.lokin.models.hacon2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One stop of a journey. Times are "HH:mm" or "HH:mm:ss" as the timetable sends them; the first
 * stop has no arrival and the last no departure, so those are null.
 */
public class Stop {

    @SerializedName("name")
    @Expose
    private String stationName;
    /**
     * The station's number, as in stations.json and Departure's stop id.
     */
    @SerializedName("extId")
    @Expose
    private String stationID;
    @SerializedName("routeIdx")
    @Expose
    private int routeIdx;
    @SerializedName("arrTime")
    @Expose
    private String arrTime;
    @SerializedName("depTime")
    @Expose
    private String depTime;
    @SerializedName("arrTrack")
    @Expose
    private String arrTrack;

    /**
     * No args constructor for use in serialization
     */
    public Stop() {
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getStationID() {
        return stationID;
    }

    public void setStationID(String stationID) {
        this.stationID = stationID;
    }

    public void setRouteIdx(int routeIdx) {
        this.routeIdx = routeIdx;
    }

    public String getArrTime() {
        return arrTime;
    }

    public void setArrTime(String arrTime) {
        this.arrTime = arrTime;
    }

    public String getDepTime() {
        return depTime;
    }

    public void setDepTime(String depTime) {
        this.depTime = depTime;
    }

    public String getArrTrack() {
        return arrTrack;
    }
}
