/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import java.io.Serializable;

/**
 * An OID with its value. A binding made with only an OID holds a Null value.
 */
public class VariableBinding implements Serializable {

    private static final long serialVersionUID = 1L;

    private OID oid = new OID(new int[0]);
    private Variable variable = new Null();

    /**
     * An empty binding: an empty OID and a Null value.
     */
    public VariableBinding() {
    }

    VariableBinding(OID oid, Variable variable) {
        this.oid = oid;
        setVariable(variable);
    }

    /**
     * @return the OID
     */
    public OID getOid() {
        return oid;
    }

    /**
     * @param oid the OID
     */
    public void setOid(OID oid) {
        this.oid = oid;
    }

    /**
     * @return the value, never null (a Null when none was set)
     */
    public Variable getVariable() {
        return variable;
    }

    /**
     * @param variable the value; null stands for a Null value
     */
    public void setVariable(Variable variable) {
        this.variable = (variable == null) ? new Null() : variable;
    }

    /**
     * @return the ASN.1 tag of the value: 2 INTEGER, 4 OCTET STRING, 5 NULL, 6 OID,
     *         64 IpAddress, 65 Counter32, 66 Gauge32, 67 TimeTicks, 68 Opaque, 70 Counter64,
     *         71 Unsigned32
     */
    public int getSyntax() {
        return variable.getSyntax();
    }

    /**
     * @return "oid = value"
     */
    public String toString() {
        return oid + " = " + variable;
    }
}
