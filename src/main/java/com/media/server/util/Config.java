package com.media.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Application settings, read once from the class path resource /AppConfig.properties. Without
 * the file every key is unset.
 */
public class Config {

    private static final Config minstance = new Config();

    private final Properties mprops = new Properties();

    private Config() {
        InputStream is = Config.class.getResourceAsStream("/AppConfig.properties");
        if (is == null) {
            return;
        }
        try {
            mprops.load(is);
            is.close();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read /AppConfig.properties", e);
        }
    }

    public static Config getConfig() {
        return minstance;
    }

    /**
     * Returns the setting, or null when it is not set.
     */
    public static String getString(String key) {
        return minstance.mprops.getProperty(key);
    }
}
