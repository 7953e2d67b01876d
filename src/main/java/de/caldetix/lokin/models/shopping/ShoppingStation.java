/*
 * Gson model of a station that has shops, with a numeric id and a name. Sorting uses compareTo,
 * which orders by name only.
 */
package de.caldetix.lokin.models.shopping;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class ShoppingStation implements Comparable<ShoppingStation> {
    @SerializedName("id")
    int mId;
    @SerializedName("name")
    String mStationName;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getStationName() {
        return mStationName;
    }

    public void setStationName(String stationName) {
        mStationName = stationName;
    }

    @Override
    public int compareTo(@NonNull ShoppingStation another) {

        // Lexicographic and case-sensitive, and the id is ignored, so two stations with different
        // ids but equal names compare as 0. Both names must be non-null.
        return this.mStationName.compareTo(another.getStationName());
    }
}
