package de.caldetix.lokin.models.hacon2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of departureBoard: the departures of a station, sorted by time. A board without
 * departures has no "Departure" key and gives an empty list.
 */
public class DepartureBoard {

    @SerializedName("Departure")
    @Expose
    private List<Departure> departure = new ArrayList<Departure>();

    /**
     * @return The departure
     */
    public List<Departure> getDeparture() {
        return departure;
    }
}
