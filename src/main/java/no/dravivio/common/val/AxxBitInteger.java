package no.dravivio.common.val;

/**
 * An int used as a bit field. Its byte form puts the lowest byte first, so bit 7 of the int
 * is the first bit (0x80) of the first byte, as the SNMP BITS encoding numbers them.
 */
public class AxxBitInteger {

    private final int value;

    /**
     * Creates the bit field.
     */
    public AxxBitInteger(int value) {
        this.value = value;
    }

    /**
     * Returns the 4 bytes of the value, lowest byte first.
     */
    public byte[] byteValue() {
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /**
     * Returns the value as a number.
     */
    public String toString() {
        return String.valueOf(value);
    }
}
