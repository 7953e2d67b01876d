/*
 * Gson model of one journey response, holding its id, its date as a string and the ordered stops
 * parsed from "Stops". getStation finds one of those stops by station name.
 */
package de.caldetix.lokin.models.realtime;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResultJourney {
    @SerializedName("Id")
    private String mId;
    @SerializedName("Date")
    private String mDate;
    @SerializedName("Stops")
    private ArrayList<RealtimeStop> mStops;

    /**
     * Linear search that returns the first stop whose name equals station exactly and
     * case-sensitively. It returns null when mStops is null or no name matches. Each stop must
     * carry a non-null name, because equals is called on it.
     */
    public RealtimeStop getStation(String station) {
        if (mStops != null) {
            for (RealtimeStop s : mStops) {
                if (s.getStation().equals(station)) {
                    return s;
                }
            }
        }
        return null;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public ArrayList<RealtimeStop> getStops() {
        return mStops;
    }

    public void setStops(ArrayList<RealtimeStop> stops) {
        mStops = stops;
    }
}
