/*
 * Holds the app's Config in a lazily created singleton. The no-argument getInstance builds one
 * that reads config.json from the file cache through FileHelper, using a Gson TypeToken for
 * ConfigItem. getInstance(Config) instead replaces the singleton with the given Config.
 */
package de.caldetix.lokin.managers;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.models.config.Config;
import de.caldetix.lokin.models.config.ConfigItem;

import java.lang.reflect.Type;

public class ConfigManager {

    /** Singleton */
    private static ConfigManager instance;

    private Config mConfig;

    public static ConfigManager getInstance(){
        if(instance == null){
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Always builds a new instance, so later no-argument getInstance calls return this one and
     * never read the cache.
     */
    public static ConfigManager getInstance(Config config){
        instance = new ConfigManager(config);
        return instance;
    }

    public ConfigManager(){
        Type type = new TypeToken<ConfigItem>(){}.getType();
        ConfigItem configItem = (ConfigItem) FileHelper.loadJsonFromCache("config.json", MainActivity.getInstance(), type);
        mConfig = configItem.getConfig();
    }

    public ConfigManager(Config config){
        mConfig = config;
    }

    public Config getConfig(){
        return mConfig;
    }
}
