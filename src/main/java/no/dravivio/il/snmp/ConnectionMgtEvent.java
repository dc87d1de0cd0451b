package no.dravivio.il.snmp;

/**
 * Tells that the connection state of a network element changed: lost (type 1), ok again
 * (type 2), or rebooted / cold-started (type 3).
 */
public class ConnectionMgtEvent {

    /** Type: the network element does not answer (also: SNMPv3 credentials rejected). */
    public static final int CONNECTION_LOST = 1;
    /** Type: the network element answers again. */
    public static final int CONNECTION_OK = 2;
    /** Type: the network element rebooted or sent a cold start. */
    public static final int REBOOT = 3;

    private final String ip;
    private final int type;
    private long sysUpTime = -1;
    private long internalTime = -1;
    private boolean rebootRelated = false;

    /**
     * Creates an event.
     *
     * @param ip the address of the network element
     * @param type 1 lost, 2 ok, 3 reboot or cold start
     */
    public ConnectionMgtEvent(String ip, int type) {
        this.ip = ip;
        this.type = type;
    }

    /** Returns the address of the network element. */
    public String getIp() {
        return ip;
    }

    /** Returns the type: 1 lost, 2 ok, 3 reboot or cold start. */
    public int getType() {
        return type;
    }

    /** Returns the sysUpTime of the network element in hundredths of a second, -1 if unknown. */
    public long getSysUpTime() {
        return sysUpTime;
    }

    /** Sets the sysUpTime of the network element in hundredths of a second. */
    public void setSysUpTime(long ticks) {
        this.sysUpTime = ticks;
    }

    /** Returns the local time (milliseconds) at which the state was seen, -1 if unknown. */
    public long getInternalTime() {
        return internalTime;
    }

    /** Sets the local time (milliseconds) at which the state was seen. */
    public void setInternalTime(long millis) {
        this.internalTime = millis;
    }

    /** Tells whether the event is caused by a reboot. */
    public boolean isRebootRelated() {
        return rebootRelated;
    }

    /** Sets whether the event is caused by a reboot. */
    public void setRebootRelated(boolean rebootRelated) {
        this.rebootRelated = rebootRelated;
    }

    /** Returns the name of the type. */
    private String typeName() {
        switch (type) {
            case CONNECTION_LOST:
                return "lost";
            case CONNECTION_OK:
                return "ok";
            case REBOOT:
                return "reboot";
            default:
                return "unknown";
        }
    }

    /** Returns a one-line description. */
    public String toString() {
        return "ConnectionMgtEvent[ip=" + ip + ", type=" + type + " (" + typeName() + ")"
                + ", sysUpTime=" + sysUpTime + ", internalTime=" + internalTime
                + ", rebootRelated=" + rebootRelated + "]";
    }
}
