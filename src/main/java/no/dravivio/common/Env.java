package no.dravivio.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings. A setting not set here is read from the system properties.
 */
public class Env {

    private static final Env instance = new Env();

    private final Map<String, Object> settings = new HashMap<String, Object>();

    private Env() {
    }

    /**
     * Returns the single instance.
     */
    public static Env getInstance() {
        return instance;
    }

    /**
     * Returns the setting as text, else the system property of that name, else null.
     */
    public String getString(String key) {
        Object value;
        synchronized (settings) {
            value = settings.get(key);
        }
        if (value != null) {
            return value.toString();
        }
        return System.getProperty(key);
    }

    /**
     * Sets a setting.
     */
    public void set(String key, Object value) {
        synchronized (settings) {
            settings.put(key, value);
        }
    }
}
