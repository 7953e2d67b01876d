package de.caldetix.lokin.webservices;

import de.caldetix.lokin.models.hacon2.DepartureBoard;
import de.caldetix.lokin.models.hacon2.JourneyCollector;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The API version is part of URL_API's path. The relative endpoint paths keep it when they
 * resolve.
 */
public interface HaCon2Webservice {
    final String URL_API = "https://dbrest.hafas.de/openapi/1.23/";

    final String SETUP = "?accessId=YOUR_HAFAS_ACCESS_ID&format=json";

    /**
     * Tells about departures at the given stationId,
     * filtered to products 15 within a duration of 59 minutes.
     *
     * @param from the stationId
     * @param time the departure time
     * @param date the departure date
     * @return DepartureBoard
     */
    @GET("departureBoard" + SETUP + "&products=15&duration=59")
    Call<DepartureBoard> getTrainsLike(@Query("id") String from, @Query("time") String time, @Query("date") String date);

    /**
     * Gets the details of the journey with the given id.
     * @param url the journey id, sent without further encoding
     */
    @GET("journeyDetail" + SETUP)
    Call<JourneyCollector> getJourney(@Query(value = "id", encoded = true) String url);
}
