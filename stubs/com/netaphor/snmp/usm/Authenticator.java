/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp.usm;

/**
 * An SNMPv3 authentication protocol (HMAC-MD5-96 or HMAC-SHA-96).
 */
public final class Authenticator {

    /** HMAC-MD5-96. */
    public static final Authenticator MD5 = new Authenticator("MD5", org.snmp4j.security.AuthMD5.ID);
    /** HMAC-SHA-96. */
    public static final Authenticator SHA = new Authenticator("SHA", org.snmp4j.security.AuthSHA.ID);

    private final String name;
    private final org.snmp4j.smi.OID protocolID;

    private Authenticator(String name, org.snmp4j.smi.OID protocolID) {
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
