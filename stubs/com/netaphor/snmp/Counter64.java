/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * An unsigned 64-bit counter value (held in a long).
 */
public class Counter64 extends Variable {

    private static final long serialVersionUID = 1L;

    private final long value;

    /**
     * A zero value.
     */
    public Counter64() {
        this(0);
    }

    /**
     * @param value the value (read as unsigned)
     */
    public Counter64(long value) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public long getValue() {
        return value;
    }

    public String toString() {
        return Long.toUnsignedString(value);
    }

    int getSyntax() {
        return 70;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Counter64(value);
    }
}
