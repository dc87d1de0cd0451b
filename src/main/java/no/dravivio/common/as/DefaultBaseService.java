package no.dravivio.common.as;

import java.util.Properties;

/**
 * Base service that keeps the properties given to init and a ready flag: startup sets it and
 * shutdown clears it. Subclasses extend startup and shutdown with their own work.
 */
public class DefaultBaseService implements BaseService {

    private Properties properties = new Properties();
    private volatile boolean ready = false;

    /**
     * Stores the properties; they are handed out, unchanged and mutable, by getProperties.
     */
    public void init(Properties properties) {
        this.properties = properties != null ? properties : new Properties();
    }

    /**
     * Marks the service ready.
     */
    public void startup() {
        ready = true;
    }

    /**
     * Marks the service not ready.
     */
    public void shutdown() {
        ready = false;
    }

    /**
     * Tells whether startup was called and shutdown has not been called since.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Returns the properties given to init; empty ones before init.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Returns the name of the ServiceProperties given to init, else null.
     */
    public String getName() {
        if (properties instanceof ServiceProperties) {
            return ((ServiceProperties) properties).getName();
        }
        return null;
    }
}
