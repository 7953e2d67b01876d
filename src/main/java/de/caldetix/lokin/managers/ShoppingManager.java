package de.caldetix.lokin.managers;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.models.shopping.ShoppingStation;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/***
 * Shopping Helper class to query data from einkaufsbahnhof_config.json
 *
 */
public class ShoppingManager {
    private static ShoppingManager ourInstance;

    /***
     * get instance of ShoppingManager
     */
    public static ShoppingManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new ShoppingManager();
        }
        return ourInstance;
    }

    private ShoppingManager() {
    }

    protected List<ShoppingStation> mStations;

    /***
     * get list of shopping data
     *
     * @param ac - Activity
     * @return List<ShoppingStation>
     */
    public List<ShoppingStation> getLocalShoppingStations(Activity ac) {
        // The data is loaded once and cached. Later calls ignore the passed activity.
        if (mStations == null) {
            getJsonData(ac);
        }
        return mStations;
    }

    /***
     * check if the shopping has id defined in the data
     *
     * @param id - as String
     * @return boolean
     */
    public boolean hasInfo(String id) {
        if (mStations == null) {
            // With no loaded list, loads through the MainActivity instance rather than a passed
            // activity.
            getJsonData(MainActivity.getInstance());
        }
        for (ShoppingStation s : mStations) {
            // Compares as text, e.g. "12" matches station 12 but "012" or " 12" do not. A null id
            // throws.
            if (id.equals("" + s.getId())) {
                return true;
            }
        }
        return false;
    }

    private void getJsonData(Activity ac) {
        Type type = new TypeToken<List<ShoppingStation>>() {
        }.getType();
        this.mStations = (List<ShoppingStation>) FileHelper.loadJsonFromCache("einkaufsbahnhof_config.json", ac, type);
        // Sorts by ShoppingStation's natural order, and the loaded list must not be null here.
        Collections.sort(mStations);
    }

    /***
     * query station name by station id
     *
     * @param ac - Activity
     * @param id - id of shopping station
     * @return String - station name
     */
    public String getStationNameById(Activity ac, int id) {
        if (mStations == null) {
            getJsonData(ac);
        }
        for (ShoppingStation s : mStations) {
            if (s.getId() == id) {
                return s.getStationName();
            }
        }
        // Returns null when no station has this id.
        return null;
    }
}
