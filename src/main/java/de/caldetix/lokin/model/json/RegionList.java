package de.caldetix.lokin.model.json;

import com.google.gson.annotations.SerializedName;
import com.instagram.common.json.annotation.JsonType;

import java.util.ArrayList;
import java.util.List;

/**
 * The regions of regions.json. It is fetched and cached with Gson and read back with
 * RegionList__JsonHelper, so both use the same key names.
 */
@JsonType
public class RegionList {

    @SerializedName(value = "regions")
    List<Region> mRegions = new ArrayList<>();

    public List<Region> getRegions() {
        return mRegions;
    }
}
