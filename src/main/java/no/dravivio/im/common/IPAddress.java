package no.dravivio.im.common;

/**
 * An IPv4 address in dotted form.
 */
public class IPAddress {

    private final String value;

    /**
     * Creates the address from its dotted form "a.b.c.d".
     */
    public IPAddress(String value) {
        this.value = value;
    }

    /**
     * Returns the dotted form "a.b.c.d".
     */
    public String toString() {
        return value;
    }
}
