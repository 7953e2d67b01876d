/*
 * Top-level Gson wrapper that parses the "privacy" JSON object into a Privacy, so the item list
 * sits one level deeper.
 */
package de.caldetix.lokin.models.privacy;

import com.google.gson.annotations.SerializedName;

public class PrivacyResult {

    @SerializedName("privacy")
    Privacy mPrivacy;

    public Privacy getPrivacy() {
        return mPrivacy;
    }

    public void setPrivacy(Privacy imprint) {
        mPrivacy = imprint;
    }
}
