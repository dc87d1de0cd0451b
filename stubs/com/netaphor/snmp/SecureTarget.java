/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * An SNMPv3 target: an agent address, the agent's authoritative engine id and the USM user to
 * send as.
 */
public class SecureTarget extends Target {

    private final byte[] engineId;
    private final UsmUser user;
    private int version = 3;

    /**
     * @param address the agent address
     * @param engineId the agent's authoritative engine id
     * @param user the user requests are sent as
     */
    public SecureTarget(Address address, byte[] engineId, UsmUser user) {
        super(address);
        this.engineId = engineId;
        this.user = user;
    }

    /**
     * @param version the SNMP version number (3)
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return the agent's authoritative engine id
     */
    public byte[] getAuthoritativeEngineID() {
        return engineId;
    }

    UsmUser getUser() {
        return user;
    }

    int getVersion() {
        return version;
    }
}
