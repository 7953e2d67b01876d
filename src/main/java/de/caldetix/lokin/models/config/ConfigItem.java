/*
 * Outer JSON wrapper: Gson reads the object under key "config" into mConfig, which stays null if
 * absent.
 */
package de.caldetix.lokin.models.config;

import com.google.gson.annotations.SerializedName;

public class ConfigItem {

    @SerializedName("config")
    Config mConfig;

    public Config getConfig() {
        return mConfig;
    }

    public void setConfig(Config config) {
        mConfig = config;
    }
}
