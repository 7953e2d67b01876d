package de.caldetix.lokin.models.hacon2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The stop list of a journey, in route order.
 */
public class Stops {

    @SerializedName("Stop")
    @Expose
    private List<Stop> stop = new ArrayList<Stop>();

    /**
     * @return The stop
     */
    public List<Stop> getStop() {
        return stop;
    }
}
