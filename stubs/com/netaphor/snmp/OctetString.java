/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An OCTET STRING value. Text is turned into octets and back with ISO-8859-1, so every octet
 * stands for one character and nothing is lost either way.
 */
public class OctetString extends Variable {

    private static final long serialVersionUID = 1L;

    private byte[] value;

    /**
     * An empty string.
     */
    public OctetString() {
        value = new byte[0];
    }

    /**
     * @param text the text
     */
    public OctetString(String text) {
        value = text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * @param bytes the octets (copied)
     */
    public OctetString(byte[] bytes) {
        value = bytes.clone();
    }

    /**
     * @return the octets
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * @return the number of octets
     */
    public int length() {
        return value.length;
    }

    /**
     * @param index position of the octet
     * @return the octet at that position
     */
    public byte getAt(int index) {
        return value[index];
    }

    /**
     * Adds one octet at the end.
     *
     * @param b the octet
     */
    public void append(byte b) {
        value = Arrays.copyOf(value, value.length + 1);
        value[value.length - 1] = b;
    }

    /**
     * @return the octets as text
     */
    public String toString() {
        return new String(value, StandardCharsets.ISO_8859_1);
    }

    int getSyntax() {
        return 4;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.OctetString(value);
    }
}
