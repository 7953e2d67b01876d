/*
 * Retrofit interface for live departures and trip details on the config host. getDepature lists
 * departures in a city from a start station towards an end station. getJourney fetches one trip by
 * id and date, with compact=false fixed in its path.
 */
package de.caldetix.lokin.webservices;

import de.caldetix.lokin.models.realtime.ResultDeparture;
import de.caldetix.lokin.models.realtime.ResultJourney;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RealtimeWebservice {

    final String URL_API = "http://config.app.example/";

    final String PATH_JOURNEY = "/realtime/api/bahn/info?compact=false";

    final String PATH_DEPATURE = "/realtime/api/bahn/departures";

    @GET(PATH_DEPATURE)
    Call<ResultDeparture> getDepature(@Query("city") String city,
                                              @Query("start") String startStationId,
                                              @Query("end") String toStationId);

    @GET(PATH_JOURNEY)
    Call<ResultJourney> getJourney(@Query("id") String tripId,
                                            @Query("date") String date);


}
