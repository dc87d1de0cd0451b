/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp.usm;

/**
 * An SNMPv3 privacy protocol (CBC-DES).
 */
public final class Privacy extends SecurityProtocol {

    /** CBC-DES. */
    public static final Privacy CBC_DES = new Privacy("CBC-DES", org.snmp4j.security.PrivDES.ID);

    private Privacy(String name, org.snmp4j.smi.OID protocolID) {
        super(name, protocolID);
    }
}
