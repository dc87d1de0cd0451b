package no.dravivio.common.config;

/**
 * Tells where configuration and resource files are read from.
 */
public class SourceFactory {

    /**
     * True when resources are to be read through the class loader first: the system property
     * {@code config.useClassloader} is "true".
     */
    public boolean isUsingClassloader() {
        return "true".equals(System.getProperty("config.useClassloader"));
    }
}
