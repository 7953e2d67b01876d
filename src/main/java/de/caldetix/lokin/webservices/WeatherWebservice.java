package de.caldetix.lokin.webservices;

import de.caldetix.lokin.models.weather.WeatherResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The weather forecast of a place. The path has no leading slash, so it is appended to the path
 * of the base URL.
 */
public interface WeatherWebservice {

    final String PATH_WEATHER = "forecast.json";

    @GET(PATH_WEATHER)
    Call<WeatherResult> getWeather(@Query("lat") double latitude, @Query("lon") double longitude);
}
