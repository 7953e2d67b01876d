/*
 * Top-level Gson wrapper that parses the "netiquette" JSON object into a Netiquette, so the item
 * list sits one level deeper.
 */
package de.caldetix.lokin.models.netiquette;

import com.google.gson.annotations.SerializedName;

public class NetiquetteResult {

    @SerializedName("netiquette")
    Netiquette mNetiquette;

    public Netiquette getNetiquette() {
        return mNetiquette;
    }

    public void setNetiquette(Netiquette imprint) {
        mNetiquette = imprint;
    }
}
