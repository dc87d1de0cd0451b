package no.dravivio.im.common;

/**
 * An object identifier in dotted numeric form.
 */
public class ObjectIdentifier {

    private final String value;

    /**
     * Creates the identifier from its dotted form "1.3.6.1...".
     */
    public ObjectIdentifier(String value) {
        this.value = value;
    }

    /**
     * Returns the dotted form.
     */
    public String toString() {
        return value;
    }
}
