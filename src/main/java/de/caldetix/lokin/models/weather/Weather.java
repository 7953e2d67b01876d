/*
 * Gson model for the "forecast" array: each element becomes a WeatherWeekday, and the list stays
 * null when the key is absent.
 */
package de.caldetix.lokin.models.weather;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Weather {

    @SerializedName("forecast")
    private ArrayList<WeatherWeekday> mForecast;


    public ArrayList<WeatherWeekday> getForecast() {
        return mForecast;
    }

    public void setForecast(ArrayList<WeatherWeekday> forecast) {
        this.mForecast = forecast;
    }
}
