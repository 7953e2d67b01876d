/*
 * Top-level Gson wrapper that parses the "tac" JSON object into a Tac holding the item list.
 */
package de.caldetix.lokin.models.tac;

import com.google.gson.annotations.SerializedName;

public class TacResult {

    @SerializedName("tac")
    Tac mTac;

    public Tac getTac() {
        return mTac;
    }

    public void setTac(Tac imprint) {
        mTac = imprint;
    }
}
