package de.caldetix.lokin.models.hacon2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of journeyDetail: the stops of one journey.
 */
public class JourneyCollector {

    @SerializedName("Stops")
    @Expose
    private Stops stops;

    /**
     * @return The stops
     */
    public Stops getStops() {
        return stops;
    }
}
