package de.caldetix.lokin.models.prefs;

import com.google.gson.annotations.SerializedName;

/**
 * A recently chosen station, kept as a Gson list in the preference "lokin_last_selected_stations".
 */
public class LastStaion {

    @SerializedName("name")
    private String mStationName;

    @SerializedName("id")
    private int mStationId;

    public LastStaion(String stationName, int stationId) {
        mStationName = stationName;
        mStationId = stationId;
    }

    public String getStationName() {
        return mStationName;
    }

    public int getStationId() {
        return mStationId;
    }
}
