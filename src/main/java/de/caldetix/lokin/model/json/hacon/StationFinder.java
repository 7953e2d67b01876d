/*
 * Holds the station list read from a "stations" JSON array and answers lookups over it by a linear
 * scan. Each lookup returns the first match in list order, so duplicate ids or names resolve to
 * the earliest entry.
 */
package de.caldetix.lokin.model.json.hacon;

import com.google.gson.annotations.SerializedName;
import com.instagram.common.json.annotation.JsonType;

import java.util.ArrayList;
import java.util.List;

@JsonType
public class StationFinder {

    @SerializedName(value = "stations")
    List<StopLocation> mLocationList = new ArrayList<>();

    public List<StopLocation> getLocationList() {
        return mLocationList;
    }

    public void setLocationList(List<StopLocation> locationList) {
        mLocationList = locationList;
    }

    public StopLocation getStationById(int stationId) {
        for(StopLocation s : mLocationList) {
            if(s.getStationId() == stationId) {
                return s;
            }
        }
        return null;
    }

    /**
     * Names are compared with equals, so case and spacing must match exactly; entries with a null
     * name are skipped, and -1 means no match.
     */
    public int getStationIdByName(String name){
        for(StopLocation s : mLocationList) {
            if(s.getStationName() != null && s.getStationName().equals(name)) {
                return s.getStationId();
            }
        }
        return -1;
    }

    public boolean containsId(int idRef) {
        for(StopLocation s : mLocationList) {
            if(s.getStationId() == idRef) {
                return true;
            }
        }
        return false;
    }
}
