package no.dravivio.im.common;

/**
 * A CBKLM tributary address, one octet per level.
 */
public class CBKLM extends ByteArray {

    /**
     * Wraps the bytes.
     */
    public CBKLM(byte[] bytes) {
        super(bytes);
    }

    /**
     * Returns the octets as decimal numbers separated by dots: "1.2.1.3.1".
     */
    public String toString() {
        return join(".", "%d");
    }
}
