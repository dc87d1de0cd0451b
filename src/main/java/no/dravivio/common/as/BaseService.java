package no.dravivio.common.as;

import java.util.Properties;

/**
 * A service hosted by {@link ApplicationRunner}: it is given its properties with init, then
 * started, and stopped with shutdown.
 */
public interface BaseService {

    /**
     * Hands the service its properties (a {@link ServiceProperties} when started from a profile).
     */
    void init(Properties properties);

    /**
     * Starts the service.
     */
    void startup();

    /**
     * Stops the service.
     */
    void shutdown();

    /**
     * Tells whether the service is started and ready for use.
     */
    boolean isReady();

    /**
     * Returns the properties given to init.
     */
    Properties getProperties();

    /**
     * Returns the service name.
     */
    String getName();
}
