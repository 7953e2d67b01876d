/*
 * Plain data holder for one station entry. SerializedName annotations map its fields to the JSON
 * keys "name", "lon", "lat", "id", "eventid", "fedstate" and "country" for Gson, and
 * StopLocation__JsonHelper in the same package reads and writes the fields directly. When a key is
 * absent, numeric fields stay zero and strings stay null, so an id of 0 cannot tell a missing id
 * from a real one.
 */
package de.caldetix.lokin.model.json.hacon;

import com.google.gson.annotations.SerializedName;
import com.instagram.common.json.annotation.JsonType;

@JsonType
public class StopLocation {

    @SerializedName(value = "name")
    String mStationName;

    @SerializedName(value = "lon")
    double mLongitude;

    @SerializedName(value = "lat")
    double mLatitude;

    /**
     * StationFinder matches lookups against this value with ==.
     */
    @SerializedName(value = "id")
    int mStationId;

    @SerializedName(value = "eventid")
    int mEventId;

    @SerializedName(value = "fedstate")
    String mFedState;

    @SerializedName(value = "country")
    String mCountryCode;

    public String getStationName() {
        return mStationName;
    }

    public void setStationName(String stationName) {
        mStationName = stationName;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public int getStationId() {
        return mStationId;
    }

    public void setStationId(int stationId) {
        mStationId = stationId;
    }

    public int getEventId() {
        return mEventId;
    }

    public void setEventId(int eventId) {
        mEventId = eventId;
    }

    public String getFedState() {
        return mFedState;
    }

    public void setFedState(String fedState) {
        mFedState = fedState;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }
}
