/*
 * Retrofit interface for a nearby-articles lookup: fixed query settings sit in the path, and
 * Retrofit appends lat and lng from the arguments.
 */
package de.caldetix.lokin.webservices;

import de.caldetix.lokin.models.geonames.GeonamesResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GeonamesWebservice {
    final String URL_API = "http://api.geonames.org/";

    final String PATH_WIKIPEDIA = "/findNearbyWikipediaJSON?username=YOUR_GEONAMES_USERNAME&lang=de&maxRows=100&radius=10";

    @GET(PATH_WIKIPEDIA)
    Call<GeonamesResult> getWikipedia(@Query("lat") double lat, @Query("lng") double lng);
}
