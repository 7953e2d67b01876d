/*
 * Keeps two lazily filled caches behind a singleton. The first holds departures per train number:
 * callers store them with setDeparture, and an empty map comes back when nothing was stored. The
 * second is the station list, parsed from stations.json in the file cache on first request.
 */
package de.caldetix.lokin.managers;

import android.app.Activity;

import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.model.json.hacon.StationFinder;
import de.caldetix.lokin.model.json.hacon.StationFinder__JsonHelper;
import de.caldetix.lokin.models.hacon2.Departure;

import java.io.IOException;
import java.util.HashMap;

public class HaconManager {

    private static HaconManager ourInstance;

    public static HaconManager getInstance() {
        if (ourInstance == null) ourInstance = new HaconManager();
        return ourInstance;
    }

    /** Loaded hacon station information from json */
    private StationFinder mStations;

    /**
     * Cache for station search results (hacon departures)
     */
    private HashMap<String, HashMap<String, Departure>> cache = new HashMap<String, HashMap<String, Departure>>();

    private HaconManager() {}

    public HashMap<String, Departure> getDeparture(String trainNumber) {
        // The empty map returned for an unknown train number is not put in the cache, so changes
        // made to it are lost; only setDeparture fills the cache.
        HashMap<String, Departure> departure = cache.get(trainNumber);
        if (departure == null)
            departure = new HashMap<String, Departure>(); // return an empty map

        return departure;
    }

    public void setDeparture(String trainnumber, HashMap<String, Departure> departure) {
        cache.put(trainnumber, departure);
    }

    public void loadLocalStations(Activity context) {
        String file = "stations.json";

        String stations = FileHelper.loadJsonStringFromCache(file, context);
        // On IOException mStations keeps its previous value, so while it is null each getStations
        // call tries loading again.
        try {
            mStations = StationFinder__JsonHelper.parseFromJson(stations);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public StationFinder getStations(Activity context) {
        if (mStations == null) loadLocalStations(context);
        return mStations;
    }


}
