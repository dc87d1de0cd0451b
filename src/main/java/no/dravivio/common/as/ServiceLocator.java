package no.dravivio.common.as;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the running services by name.
 */
public class ServiceLocator {

    /** How long lookup waits for a service that is not registered yet, in milliseconds. */
    private static final long WAIT_MILLIS = 5000;

    private static final ServiceLocator instance = new ServiceLocator();

    private final Map<String, Object> services = new HashMap<String, Object>();

    private ServiceLocator() {
    }

    /**
     * Returns the single instance.
     */
    public static ServiceLocator getInstance() {
        return instance;
    }

    /**
     * Registers a service under a name, replacing any service of that name.
     */
    public synchronized void register(String name, Object service) {
        services.put(name, service);
        notifyAll();
    }

    /**
     * Returns the service registered under name, or null. With wait set, waits up to 5 seconds
     * for it to be registered.
     */
    public synchronized Object lookup(String name, boolean wait) {
        Object service = services.get(name);
        if (service == null && wait) {
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            long left = WAIT_MILLIS;
            while (service == null && left > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                service = services.get(name);
                left = end - System.currentTimeMillis();
            }
        }
        return service;
    }
}
