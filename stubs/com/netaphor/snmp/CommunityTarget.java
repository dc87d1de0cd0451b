/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * An SNMPv1/v2c target: an agent address and a community (default "public"). Requests go out as
 * SNMPv1, getBulk as SNMPv2c.
 */
public class CommunityTarget extends Target {

    private String community = "public";

    /**
     * @param address the agent address (port 161 unless a GenericAddress names another)
     */
    public CommunityTarget(Address address) {
        super(address);
    }

    /**
     * @param community the community string
     */
    public void setCommunity(String community) {
        this.community = community;
    }

    String getCommunity() {
        return community;
    }
}
