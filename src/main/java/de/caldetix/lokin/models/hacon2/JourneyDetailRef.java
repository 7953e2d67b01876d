package de.caldetix.lokin.models.hacon2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reference of a departure's journey, passed as the id of the journeyDetail call.
 */
public class JourneyDetailRef {

    @SerializedName("ref")
    @Expose
    private String ref;

    /**
     * @return The ref
     */
    public String getRef() {
        return ref;
    }
}
