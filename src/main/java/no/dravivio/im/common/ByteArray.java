package no.dravivio.im.common;

/**
 * A sequence of raw octets.
 */
public class ByteArray {

    private final byte[] bytes;

    /**
     * Wraps the bytes.
     */
    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns the bytes.
     */
    public byte[] byteValue() {
        return bytes;
    }

    /**
     * Returns the octets in hex, separated by spaces: "0a ff 01".
     */
    public String toString() {
        return join(" ", "%02x");
    }

    /**
     * Returns the octets, each formatted as an unsigned number, separated by the separator.
     */
    protected String join(String separator, String format) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format(format, bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
