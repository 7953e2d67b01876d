package de.caldetix.lokin.models.shopping;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The shops of one station, grouped in branches.
 */
public class StationInfos {
    @SerializedName("name")
    String mStationName;
    @SerializedName("Branches")
    List<Branches> mBranches;

    public String getStationName() {
        return mStationName;
    }

    public List<Branches> getBranches() {
        return mBranches;
    }

    /**
     * Sorts the branches in place by their name.
     */
    public void sortBranches() {
        Collections.sort(mBranches);
    }
}
