/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * A Counter32 value.
 */
public class Counter extends UnsignedInteger32 {

    private static final long serialVersionUID = 1L;

    /**
     * A zero value.
     */
    public Counter() {
        this(0);
    }

    /**
     * @param value the value
     */
    public Counter(long value) {
        super(value);
    }

    int getSyntax() {
        return 65;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Counter32(getValue());
    }
}
