/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp.usm;

/**
 * An SNMPv3 security protocol, named by its SNMP4J id.
 */
public abstract class SecurityProtocol {

    private final String name;
    private final org.snmp4j.smi.OID protocolID;

    SecurityProtocol(String name, org.snmp4j.smi.OID protocolID) {
        this.name = name;
        this.protocolID = protocolID;
    }

    /**
     * @return the SNMP4J id of the protocol
     */
    public org.snmp4j.smi.OID getProtocolID() {
        return protocolID;
    }

    public String toString() {
        return name;
    }
}
