package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope for a "session" response; getSession is null when that key is absent.
 */
public class WSessionResult {
    @SerializedName("session")
    private WSession mSession;

    public WSession getSession() {
        return mSession;
    }
}
