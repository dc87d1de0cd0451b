/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp.usm;

/**
 * An SNMPv3 authentication protocol (HMAC-MD5-96 or HMAC-SHA-96).
 */
public final class Authenticator extends SecurityProtocol {

    /** HMAC-MD5-96. */
    public static final Authenticator MD5 = new Authenticator("MD5", org.snmp4j.security.AuthMD5.ID);
    /** HMAC-SHA-96. */
    public static final Authenticator SHA = new Authenticator("SHA", org.snmp4j.security.AuthSHA.ID);

    private Authenticator(String name, org.snmp4j.smi.OID protocolID) {
        super(name, protocolID);
    }
}
