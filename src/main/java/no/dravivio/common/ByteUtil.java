package no.dravivio.common;

/**
 * Byte array helpers.
 */
public class ByteUtil {

    private ByteUtil() {
    }

    /**
     * Converts hex text, two digits per byte, to bytes: "800000c1" gives {0x80, 0x00, 0x00, 0xc1}.
     *
     * @throws IllegalArgumentException if the text has an odd length or a non-hex digit
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
