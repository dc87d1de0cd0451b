/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import java.io.Serializable;

/**
 * A received trap: its PDU (a TrapPDU for SNMPv1, a PDU for SNMPv2c/v3 notifications), the SNMP
 * version (1, 2 or 3) and the community (the user name for SNMPv3). It can be sent over RMI; the
 * source stays behind.
 */
public class TrapEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Object source;
    private final PDU pdu;
    private final int version;
    private final String community;

    /**
     * @param source what received the trap
     * @param pdu the trap
     * @param version the SNMP version number: 1, 2 (v2c) or 3
     * @param community the community, or the user name for SNMPv3
     */
    public TrapEvent(Object source, PDU pdu, int version, String community) {
        this.source = source;
        this.pdu = pdu;
        this.version = version;
        this.community = community;
    }

    /**
     * @return the trap
     */
    public PDU getPDU() {
        return pdu;
    }

    /**
     * @return the community, or the user name for SNMPv3
     */
    public String getCommunity() {
        return community;
    }

    /**
     * @return sender, version, community and bindings
     */
    public String toString() {
        return "TrapEvent[from=" + pdu.getPeerAddress() + ", version=" + version + ", community="
                + community + (source == null ? "" : ", source=" + source)
                + "] " + pdu;
    }
}
