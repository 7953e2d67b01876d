/*
 * Top-level Gson wrapper whose "weather" key holds the Weather object, giving the shape
 * {"weather":{"forecast":[...]}}.
 */
package de.caldetix.lokin.models.weather;

import com.google.gson.annotations.SerializedName;

public class WeatherResult {

    @SerializedName("weather")
    private Weather mWeather;


    public Weather getWeather() {
        return mWeather;
    }

    public void setWeather(Weather weather) {
        this.mWeather = weather;
    }
}
