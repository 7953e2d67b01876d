/*
 * Gson model for one forecast entry, split into four dayparts keyed "morning", "afternoon",
 * "evening" and "night", each parsed into a WeatherDaypart.
 */
package de.caldetix.lokin.models.weather;

import com.google.gson.annotations.SerializedName;

public class WeatherWeekday {

    /**
     * Any daypart key missing from the JSON leaves its field null, so callers of each getter must
     * handle null separately.
     */
    @SerializedName("morning")
    private WeatherDaypart mMorning;

    @SerializedName("afternoon")
    private WeatherDaypart mAfternoon;

    @SerializedName("evening")
    private WeatherDaypart mEvening;

    @SerializedName("night")
    private WeatherDaypart mNight;


    public WeatherDaypart getMorning() {
        return mMorning;
    }

    public void setMorning(WeatherDaypart morning) {
        mMorning = morning;
    }

    public WeatherDaypart getAfternoon() {
        return mAfternoon;
    }

    public void setAfternoon(WeatherDaypart afternoon) {
        mAfternoon = afternoon;
    }

    public WeatherDaypart getEvening() {
        return mEvening;
    }

    public void setEvening(WeatherDaypart evening) {
        mEvening = evening;
    }

    public WeatherDaypart getNight() {
        return mNight;
    }

    public void setNight(WeatherDaypart night) {
        mNight = night;
    }
}
