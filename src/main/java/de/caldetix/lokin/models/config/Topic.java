package de.caldetix.lokin.models.config;

import com.google.gson.annotations.SerializedName;

/**
 * One topic of topics.json: the title shown in the list and the text put into an empty input
 * field when the topic is chosen.
 */
public class Topic {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("placeholder")
    private String mPlaceholder;

    public String getTitle() {
        return mTitle;
    }

    public String getPlaceholder() {
        return mPlaceholder;
    }
}
