/* Stand-in for the commercial SNMP API: only the members this project calls, handing on to SNMP4J. */
package com.netaphor.snmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An SNMP protocol data unit: its type, request id, error status and index, and its bindings.
 * The Session fills in the request id when it sends one, and gives back answers as PDUs.
 */
public class PDU implements Serializable {

    private static final long serialVersionUID = 1L;

    /** PDU tags as signed bytes. */
    static final int GET = -96;
    static final int GETNEXT = -95;
    public static final int RESPONSE = -94;
    static final int SET = -93;
    static final int V1TRAP = -92;
    static final int GETBULK = -91;
    static final int TRAP = -89;
    public static final int REPORT = -88;

    private static final String[] ERROR_STATUS_NAMES = {
        "noError", "tooBig", "noSuchName", "badValue", "readOnly", "genErr", "noAccess",
        "wrongType", "wrongLength", "wrongEncoding", "wrongValue", "noCreation",
        "inconsistentValue", "resourceUnavailable", "commitFailed", "undoFailed",
        "authorizationError", "notWritable", "inconsistentName"
    };

    private final List<VariableBinding> bindings = new ArrayList<VariableBinding>();
    private int type = GET;
    private Integer32 requestId = new Integer32(0);
    private Integer32 errorStatus = new Integer32(0);
    private Integer32 errorIndex = new Integer32(0);
    private Integer32 nonRepeaters = new Integer32(0);
    private Integer32 maxRepetitions = new Integer32(0);
    private byte[] contextEngineID = new byte[0];
    private boolean authentic;
    private Address peerAddress;

    /**
     * A PDU without bindings.
     */
    public PDU() {
    }

    /**
     * @param bindings the bindings, in order
     */
    public PDU(VariableBinding[] bindings) {
        setVariableBindingList(bindings);
    }

    /**
     * @return the bindings, in order (never null)
     */
    public VariableBinding[] getVariableBindingList() {
        synchronized (bindings) {
            return bindings.toArray(new VariableBinding[bindings.size()]);
        }
    }

    /**
     * @param list the new bindings, replacing all earlier ones
     */
    public void setVariableBindingList(VariableBinding[] list) {
        synchronized (bindings) {
            bindings.clear();
            if (list != null) {
                for (VariableBinding vb : list) {
                    bindings.add(vb);
                }
            }
        }
    }

    /**
     * @param index position, from 0
     * @return the binding at that position
     */
    public VariableBinding getVariableBinding(int index) {
        synchronized (bindings) {
            return bindings.get(index);
        }
    }

    /**
     * @param index position, from 0
     * @param vb the binding to put there
     */
    public void setVariableBinding(int index, VariableBinding vb) {
        synchronized (bindings) {
            bindings.set(index, vb);
        }
    }

    /**
     * Removes a binding; the later ones move down one place.
     *
     * @param index position, from 0
     */
    public void removeVariableBinding(int index) {
        synchronized (bindings) {
            bindings.remove(index);
        }
    }

    /**
     * @param vb the binding to add at the end
     */
    public void append(VariableBinding vb) {
        synchronized (bindings) {
            bindings.add(vb);
        }
    }

    /**
     * @return the number of bindings
     */
    public int length() {
        synchronized (bindings) {
            return bindings.size();
        }
    }

    /**
     * @return the SNMP error-status (0 noError, 2 noSuchName, 17 notWritable, ...)
     */
    public Integer32 getErrorStatus() {
        return errorStatus;
    }

    /**
     * @return the position of the binding in error, from 1 (0: none)
     */
    public Integer32 getErrorIndex() {
        return errorIndex;
    }

    /**
     * @return the request id; set by the Session when the PDU is sent
     */
    public Integer32 getRequestId() {
        return requestId;
    }

    /**
     * @return the SNMP name of the error status, e.g. "notWritable"
     */
    public String toStringErrorStatus() {
        int status = errorStatus.getValue();
        if (status >= 0 && status < ERROR_STATUS_NAMES.length) {
            return ERROR_STATUS_NAMES[status];
        }
        return "unknown(" + status + ")";
    }

    /**
     * @return the PDU tag as a signed byte: -96 get, -95 getNext, -94 response, -93 set,
     *         -92 SNMPv1 trap, -91 getBulk, -89 SNMPv2 trap, -88 report
     */
    public int getType() {
        return type;
    }

    /**
     * @return true for an answer that passed the security checks (any response); false for a
     *         report and for requests
     */
    public boolean isAuthentic() {
        return authentic;
    }

    /**
     * @param n the getBulk non-repeaters
     */
    public void setNonRepeaters(Integer32 n) {
        nonRepeaters = n;
    }

    /**
     * @param n the getBulk max-repetitions
     */
    public void setMaxRepetitions(Integer32 n) {
        maxRepetitions = n;
    }

    /**
     * @param engineId the SNMPv3 context engine id
     */
    public void setContextEngineID(byte[] engineId) {
        contextEngineID = (engineId == null) ? new byte[0] : engineId;
    }

    /**
     * @return the SNMPv3 context engine id; empty for SNMPv1 and SNMPv2c
     */
    public byte[] getContextEngineID() {
        return contextEngineID;
    }

    /**
     * @return the address the PDU came from (prints as "ip:port"); null for a PDU made here
     */
    public Address getPeerAddress() {
        return peerAddress;
    }

    /**
     * @return the type, request id, error status and bindings, one binding a line
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PDU[type=").append(type).append(", requestId=").append(requestId)
          .append(", errorStatus=").append(toStringErrorStatus())
          .append(", errorIndex=").append(errorIndex).append(']');
        for (VariableBinding vb : getVariableBindingList()) {
            sb.append("\n  ").append(vb);
        }
        return sb.toString();
    }

    void setType(int type) {
        this.type = type;
    }

    void setRequestId(int id) {
        requestId = new Integer32(id);
    }

    void setErrorStatus(int status) {
        errorStatus = new Integer32(status);
    }

    void setErrorIndex(int index) {
        errorIndex = new Integer32(index);
    }

    Integer32 getNonRepeaters() {
        return nonRepeaters;
    }

    Integer32 getMaxRepetitions() {
        return maxRepetitions;
    }

    void setAuthentic(boolean authentic) {
        this.authentic = authentic;
    }

    void setPeerAddress(Address address) {
        peerAddress = address;
    }
}
