/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

/**
 * An SNMPv1 trap: enterprise, agent address, generic and specific trap type, time stamp and
 * bindings.
 */
public class TrapPDU extends PDU {

    private static final long serialVersionUID = 1L;

    private TimeTicks timestamp = new TimeTicks(0);
    private OID enterprise = new OID(new int[0]);
    private Integer32 genericTrapType = new Integer32(0);
    private Integer32 specificTrapType = new Integer32(0);
    private IpAddress agentAddress = new IpAddress("0.0.0.0");

    /**
     * An empty SNMPv1 trap.
     */
    public TrapPDU() {
        setType(V1TRAP);
    }

    /**
     * @param t the agent's sysUpTime when the trap was made
     */
    public void setTimestamp(TimeTicks t) {
        timestamp = t;
    }

    /**
     * @return the agent's sysUpTime when the trap was made
     */
    public TimeTicks getTimestamp() {
        return timestamp;
    }

    /**
     * @param o the enterprise OID
     */
    public void setEnterprise(OID o) {
        enterprise = o;
    }

    /**
     * @return the enterprise OID
     */
    public OID getEnterprise() {
        return enterprise;
    }

    /**
     * @param t the generic trap type (0 coldStart ... 6 enterpriseSpecific)
     */
    public void setGenericTrapType(Integer32 t) {
        genericTrapType = t;
    }

    /**
     * @return the generic trap type (0 coldStart ... 6 enterpriseSpecific)
     */
    public Integer32 getGenericTrapType() {
        return genericTrapType;
    }

    /**
     * @param t the specific trap type
     */
    public void setSpecificTrapType(Integer32 t) {
        specificTrapType = t;
    }

    /**
     * @return the specific trap type
     */
    public Integer32 getSpecificTrapType() {
        return specificTrapType;
    }

    /**
     * @param a the address of the agent that made the trap
     */
    public void setAgentAddress(IpAddress a) {
        agentAddress = a;
    }

    /**
     * @return the address of the agent that made the trap
     */
    public IpAddress getAgentAddress() {
        return agentAddress;
    }

    public String toString() {
        return "TrapPDU[enterprise=" + enterprise + ", agent=" + agentAddress + ", generic="
                + genericTrapType + ", specific=" + specificTrapType + ", timestamp=" + timestamp
                + "] " + super.toString();
    }
}
