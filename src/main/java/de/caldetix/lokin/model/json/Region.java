package de.caldetix.lokin.model.json;

import com.google.gson.annotations.SerializedName;
import com.instagram.common.json.annotation.JsonType;

import java.util.ArrayList;
import java.util.List;

/**
 * A region of regions.json: its name, the teaser the timeline shows for it, and the polygon that
 * bounds it, its corners as (longitude, latitude).
 */
@JsonType
public class Region {

    @SerializedName(value = "name")
    String mRegionName;

    @SerializedName(value = "teaser")
    String mTeaserMessage;

    @SerializedName(value = "polygon")
    List<Vector2D> mPolygon = new ArrayList<>();

    public String getRegionName() {
        return mRegionName;
    }

    public String getTeaserMessage() {
        return mTeaserMessage;
    }

    public List<Vector2D> getPolygon() {
        return mPolygon;
    }
}
