/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * A Gauge32 value.
 */
public class Gauge extends UnsignedInteger32 {

    private static final long serialVersionUID = 1L;

    /**
     * A zero value.
     */
    public Gauge() {
        this(0);
    }

    /**
     * @param value the value
     */
    public Gauge(long value) {
        super(value);
    }

    int getSyntax() {
        return 66;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.Gauge32(getValue());
    }
}
