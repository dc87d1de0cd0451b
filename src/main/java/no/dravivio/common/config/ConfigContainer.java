package no.dravivio.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * One named set of configuration entries.
 *
 * @param <T> the type of the entries' values
 */
public class ConfigContainer<T> {

    private final Map<String, T> entries = new HashMap<String, T>();

    ConfigContainer() {
    }

    /**
     * Returns the value of an entry, or null if there is none (also for a null key).
     */
    public T get(String key) {
        return entries.get(key);
    }

    void put(String key, T value) {
        entries.put(key, value);
    }
}
