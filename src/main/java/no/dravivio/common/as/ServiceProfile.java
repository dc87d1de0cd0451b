package no.dravivio.common.as;

import java.util.Properties;

/**
 * The application profile: all settings of the profile file the services were started from.
 */
public class ServiceProfile {

    private final Properties properties;

    /**
     * Wraps the profile's settings.
     */
    public ServiceProfile(Properties properties) {
        this.properties = properties;
    }

    /**
     * Returns all settings of the profile.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Returns a setting, or null if it is not in the profile.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Returns a setting, or defaultValue if it is not in the profile.
     */
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
