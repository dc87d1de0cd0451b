/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * A signed 32-bit INTEGER value.
 */
public class Integer32 extends Variable {

    private static final long serialVersionUID = 1L;

    private final int value;

    /**
     * A zero value.
     */
    public Integer32() {
        this(0);
    }

    /**
     * @param value the value
     */
    public Integer32(int value) {
        this.value = value;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    public String toString() {
        return Integer.toString(value);
    }

    int getSyntax() {
        return 2;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Integer32(value);
    }
}
