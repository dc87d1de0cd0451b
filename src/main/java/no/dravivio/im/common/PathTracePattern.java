package no.dravivio.im.common;

/**
 * A path trace pattern: the octets of a trace identifier.
 */
public class PathTracePattern extends ByteArray {

    /**
     * Wraps the bytes.
     */
    public PathTracePattern(byte[] bytes) {
        super(bytes);
    }

    /**
     * Returns the octets as text, with a dot for each octet that is not printable ASCII.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = byteValue();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
        }
        return sb.toString();
    }
}
