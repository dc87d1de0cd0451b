/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import java.nio.charset.StandardCharsets;

/**
 * An Opaque value: octets passed on unchanged.
 */
public class Opaque extends Variable {

    private static final long serialVersionUID = 1L;

    private final byte[] value;

    /**
     * @param text the octets as text (ISO-8859-1)
     */
    public Opaque(String text) {
        this(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    Opaque(byte[] bytes) {
        value = bytes.clone();
    }

    /**
     * @return the octets as text
     */
    public String toString() {
        return new String(value, StandardCharsets.ISO_8859_1);
    }

    int getSyntax() {
        return 68;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Opaque(value);
    }
}
