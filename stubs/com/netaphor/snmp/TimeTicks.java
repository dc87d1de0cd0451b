/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * A TimeTicks value, in hundredths of a second.
 */
public class TimeTicks extends UnsignedInteger32 {

    private static final long serialVersionUID = 1L;

    /**
     * A zero value.
     */
    public TimeTicks() {
        this(0);
    }

    /**
     * @param value the value
     */
    public TimeTicks(long value) {
        super(value);
    }

    int getSyntax() {
        return 67;
    }

    org.snmp4j.smi.Variable toSnmp4j() {
        return new org.snmp4j.smi.TimeTicks(getValue());
    }
}
