/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import java.io.Serializable;

/**
 * Base of all SNMP values. Each value knows its ASN.1 tag and how to become an SNMP4J value.
 */
public abstract class Variable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the ASN.1 tag of this value (2 INTEGER, 4 OCTET STRING, 6 OID, 64 IpAddress, ...)
     */
    abstract int getSyntax();

    /**
     * @return the same value as an SNMP4J variable
     */
    abstract org.snmp4j.smi.Variable toSnmp4j();

    /**
     * Turns an SNMP4J value into the matching value class of this API.
     *
     * @param v an SNMP4J value, may be null
     * @return the value; a Null for null, null-like and exception values
     */
    static Variable fromSnmp4j(org.snmp4j.smi.Variable v) {
        if (v == null) {
            return new Null();
        }
        if (v instanceof org.snmp4j.smi.Counter64) {
            return new Counter64(((org.snmp4j.smi.Counter64) v).getValue());
        }
        if (v instanceof org.snmp4j.smi.TimeTicks) {
            return new TimeTicks(((org.snmp4j.smi.TimeTicks) v).getValue());
        }
        if (v instanceof org.snmp4j.smi.Counter32) {
            return new Counter(((org.snmp4j.smi.Counter32) v).getValue());
        }
        if (v instanceof org.snmp4j.smi.Gauge32) {
            return new Gauge(((org.snmp4j.smi.Gauge32) v).getValue());
        }
        if (v instanceof org.snmp4j.smi.UnsignedInteger32) {
            return new UnsignedInteger32(((org.snmp4j.smi.UnsignedInteger32) v).getValue());
        }
        if (v instanceof org.snmp4j.smi.Integer32) {
            return new Integer32(((org.snmp4j.smi.Integer32) v).getValue());
        }
        if (v instanceof org.snmp4j.smi.Opaque) {
            return new Opaque(((org.snmp4j.smi.Opaque) v).getValue());
        }
        if (v instanceof org.snmp4j.smi.OctetString) {
            return new OctetString(((org.snmp4j.smi.OctetString) v).getValue());
        }
        if (v instanceof org.snmp4j.smi.OID) {
            return new OID(((org.snmp4j.smi.OID) v).getValue());
        }
        if (v instanceof org.snmp4j.smi.IpAddress) {
            return new IpAddress(((org.snmp4j.smi.IpAddress) v).getInetAddress().getHostAddress());
        }
        return new Null(v.getSyntax());
    }
}
