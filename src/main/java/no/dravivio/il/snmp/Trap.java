package no.dravivio.il.snmp;

import java.io.Serializable;
import java.util.Date;

/**
 * A trap as the listeners see it: its type, origin, time stamp, and its variables by name
 * with their Java values.
 */
public class Trap implements Serializable {

    private static final long serialVersionUID = 1L;

    private int genericTrapType;
    private int specificTrapType;
    private String enterprise;
    private Date timeStamp;
    private String agentIPAddress;
    private String senderIPAddress;
    private String[] variableOids = new String[0];
    private Object[] variableValues = new Object[0];

    /** Creates an empty trap. */
    public Trap() {
    }

    /** Returns the generic trap type (0 coldStart ... 6 enterprise specific). */
    public int getGenericTrapType() {
        return genericTrapType;
    }

    /** Sets the generic trap type. */
    public void setGenericTrapType(int genericTrapType) {
        this.genericTrapType = genericTrapType;
    }

    /** Returns the specific trap type (for enterprise-specific traps). */
    public int getSpecificTrapType() {
        return specificTrapType;
    }

    /** Sets the specific trap type. */
    public void setSpecificTrapType(int specificTrapType) {
        this.specificTrapType = specificTrapType;
    }

    /** Returns the enterprise: its MIB name, or the dotted OID if the MIB does not know it. */
    public String getEnterprise() {
        return enterprise;
    }

    /** Sets the enterprise. */
    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    /** Returns the time stamp (the agent's uptime when it sent the trap, as a Date). */
    public Date getTimeStamp() {
        return timeStamp;
    }

    /** Sets the time stamp. */
    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /** Returns the address of the agent. */
    public String getAgentIPAddress() {
        return agentIPAddress;
    }

    /** Sets the address of the agent. */
    public void setAgentIPAddress(String agentIPAddress) {
        this.agentIPAddress = agentIPAddress;
    }

    /** Returns the address of the sender. */
    public String getSenderIPAddress() {
        return senderIPAddress;
    }

    /** Sets the address of the sender. */
    public void setSenderIPAddress(String senderIPAddress) {
        this.senderIPAddress = senderIPAddress;
    }

    /** Returns the names (or dotted OIDs) of the variables. */
    public String[] getVariableOids() {
        return variableOids;
    }

    /** Sets the names of the variables. */
    public void setVariableOids(String[] variableOids) {
        this.variableOids = variableOids;
    }

    /** Returns the Java values of the variables, in the order of their names. */
    public Object[] getVariableValues() {
        return variableValues;
    }

    /** Sets the values of the variables. */
    public void setVariableValues(Object[] variableValues) {
        this.variableValues = variableValues;
    }

    /** Returns a one-line description with the variables. */
    public String toString() {
        StringBuffer buf = new StringBuffer("Trap[generic=" + genericTrapType + ", specific="
                + specificTrapType + ", enterprise=" + enterprise + ", agent=" + agentIPAddress
                + ", sender=" + senderIPAddress + ", timeStamp="
                + (timeStamp == null ? null : Long.valueOf(timeStamp.getTime())));
        int n = variableOids == null ? 0 : variableOids.length;
        for (int i = 0; i < n; i++) {
            Object value = (variableValues != null && i < variableValues.length) ? variableValues[i] : null;
            buf.append(", ").append(variableOids[i]).append("=").append(value);
        }
        return buf.append("]").toString();
    }
}
