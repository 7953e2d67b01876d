package de.caldetix.lokin.models.shopping;

import com.google.gson.annotations.SerializedName;

/**
 * Opening hours of a shop for a range of days, e.g. "Mo-Fr" from "06:00" to "22:00".
 */
public class ShopHours {
    @SerializedName("dayRange")
    String mDayRange;
    @SerializedName("timeFrom")
    String mTimeFrom;
    @SerializedName("timeTo")
    String mTimeTo;

    public String getDayRange() {
        return mDayRange;
    }

    public String getTimeFrom() {
        return mTimeFrom;
    }

    public String getTimeTo() {
        return mTimeTo;
    }
}
