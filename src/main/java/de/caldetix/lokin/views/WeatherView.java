/*
 * View that maps numeric weather codes to German description strings and requests weather data for
 * a position. load(stationId) looks up a station in HaconManager's station list and passes its
 * coordinates to load(latitude, longitude). That method builds a WeatherWebservice and enqueues
 * the request asynchronously through a MigrateCallback. Text lookups go through getStringForCode,
 * which accepts an int or a numeric string.
 */
package de.caldetix.lokin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.managers.HaconManager;
import de.caldetix.lokin.managers.MigrateCallback;
import de.caldetix.lokin.managers.RetrofitError;
import de.caldetix.lokin.model.json.hacon.StationFinder;
import de.caldetix.lokin.model.json.hacon.StopLocation;
import de.caldetix.lokin.models.weather.WeatherResult;
import de.caldetix.lokin.webservices.WeatherWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import retrofit2.Response;

public class WeatherView extends View {

    private SparseArray<String> mCodes;

    public WeatherView(Context context) {
        super(context);

        prepareCodes();
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);

        prepareCodes();
    }

    /**
     * Keys 15 to 17 and 22 have no entry, so those codes yield the empty fallback.
     */
    private void prepareCodes() {
        mCodes = new SparseArray<>();

        mCodes.put(1, "wolkenlos");
        mCodes.put(2, "sonnig");
        mCodes.put(3, "leicht bewölkt");
        mCodes.put(4, "heiter");
        mCodes.put(5, "wolkig");
        mCodes.put(6, "stark bewölkt");
        mCodes.put(7, "bedeckt");
        mCodes.put(8, "Sprühregen");
        mCodes.put(9, "Regen");
        mCodes.put(10, "Schneeregen");
        mCodes.put(11, "Schneefall");
        mCodes.put(12, "Schneegriesel");
        mCodes.put(13, "Regenschauer");
        mCodes.put(14, "Schneeschauer");
        mCodes.put(18, "Schneeregenschauer");
        mCodes.put(19, "Graupelschauer");
        mCodes.put(20, "Gewitter");
        mCodes.put(21, "gefrierender Regen");
        mCodes.put(23, "Nebel");
    }

    public void load(double latitude, double longitude) {

        // A new service instance is built on every call.
        WeatherWebservice weatherWebservice = WebserviceFactory.createService(WeatherWebservice.class, "http://m.wetter.welt.de/xml/");

        weatherWebservice.getWeather(latitude, longitude).enqueue(new MigrateCallback<WeatherResult>() {
            @Override
            public void success(WeatherResult weatherResult, Response response) {

            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    public void load(int stationId) {
        new TypeToken<StationFinder>() {}.getType();
        // The station list comes from HaconManager, with the activity singleton as context.
        StationFinder stationFinder = HaconManager.getInstance().getStations(MainActivity.getInstance());

        StopLocation toStation = stationFinder.getStationById(stationId);

        // An unknown station id means no request is made.
        if (toStation != null)
            load(toStation.getLatitude(), toStation.getLongitude());
    }

    private String getStringForCode(int code) {

        // Codes are reduced modulo 30: 31 maps to 1 (wolkenlos), and 45 maps to 15, which has no
        // entry and gives an empty string. Java keeps the sign, so negative codes stay negative
        // and also give an empty string.
        int tempCode = code % 30;

        return mCodes.get(tempCode, "");

    }


    private String getStringForCode(String code) {
        try {
            return getStringForCode(Integer.parseInt(code));
        } catch (NumberFormatException e) {
            // A non-numeric string falls back to -1, which always misses the map and yields an
            // empty string.
            return getStringForCode(-1);
        }
    }
}
