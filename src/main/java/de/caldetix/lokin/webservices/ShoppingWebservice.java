package de.caldetix.lokin.webservices;

import de.caldetix.lokin.models.shopping.StationInfos;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The shops of a shopping station, one static JSON file per station next to the station list
 * (ConfigWebservice.PATH_SHOPPING). The path has no leading slash, so it is appended to the path
 * of the base URL.
 */
public interface ShoppingWebservice {

    final String PATH_STATION_INFOS = "api/einkaufsbahnhof/{stationId}.json";

    /**
     * @param stationId the station id of the shopping station list
     */
    @GET(PATH_STATION_INFOS)
    Call<StationInfos> getStationInfos(@Path("stationId") String stationId);
}
