/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * An unsigned 32-bit value (Unsigned32); base of Counter, Gauge and TimeTicks.
 */
public class UnsignedInteger32 extends Variable {

    private static final long serialVersionUID = 1L;

    private final long value;

    /**
     * @param value the value, kept to its low 32 bits
     */
    public UnsignedInteger32(long value) {
        this.value = value & 0xFFFFFFFFL;
    }

    /**
     * @return the value, 0 to 4294967295
     */
    public long getValue() {
        return value;
    }

    public String toString() {
        return Long.toString(value);
    }

    int getSyntax() {
        return 71;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.UnsignedInteger32(value);
    }
}
