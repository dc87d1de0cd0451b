package no.dravivio.im.common;

import java.util.Properties;

/**
 * Communication settings for a connection to a network element.
 */
public class ComProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Creates empty settings.
     */
    public ComProperties() {
        super();
    }

    /**
     * Creates empty settings that fall back on the given defaults.
     */
    public ComProperties(Properties defaults) {
        super(defaults);
    }
}
