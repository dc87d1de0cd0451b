package no.dravivio.im.common;

/**
 * A MAC address as its octets.
 */
public class MacAddress extends ByteArray {

    /**
     * Wraps the bytes.
     */
    public MacAddress(byte[] bytes) {
        super(bytes);
    }

    /**
     * Returns the address in hex, separated by colons: "00:1a:2b:3c:4d:5e".
     */
    public String toString() {
        return join(":", "%02x");
    }
}
