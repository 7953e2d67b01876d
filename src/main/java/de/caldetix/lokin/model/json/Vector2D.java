package de.caldetix.lokin.model.json;

import com.google.gson.annotations.SerializedName;
import com.instagram.common.json.annotation.JsonType;

/**
 * A point of the map: x is the longitude, y the latitude.
 */
@JsonType
public class Vector2D {

    @SerializedName(value = "x")
    double mX;

    @SerializedName(value = "y")
    double mY;

    Vector2D() {
    }

    public Vector2D(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }
}
