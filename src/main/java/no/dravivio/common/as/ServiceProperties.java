package no.dravivio.common.as;

import java.util.Properties;

/**
 * The properties of one service, with the name the service is registered under.
 */
public class ServiceProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * Creates empty properties for the named service.
     */
    public ServiceProperties(String name) {
        this.name = name;
    }

    /**
     * Returns the service name.
     */
    public String getName() {
        return name;
    }
}
