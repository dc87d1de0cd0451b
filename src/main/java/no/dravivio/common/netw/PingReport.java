package no.dravivio.common.netw;

/**
 * The outcome of one ping of a network element: how many requests were sent, whether it
 * answered, when, and its sysUpTime.
 */
public class PingReport {

    private final String requestId;
    private int requestCount;
    private long internalTime;
    private long responseTime;
    private boolean connected;
    private long sysUpTime = -1;

    /**
     * Creates an empty report for the given request.
     */
    public PingReport(String requestId) {
        this.requestId = requestId;
    }

    /** Returns the id of the request this report belongs to. */
    public String getRequestId() {
        return requestId;
    }

    /** Counts one more request sent. */
    public void incRequestCount() {
        requestCount++;
    }

    /** Returns the number of requests sent. */
    public int getRequestCount() {
        return requestCount;
    }

    /** Returns the internal time stamp (milliseconds). */
    public long getInternalTime() {
        return internalTime;
    }

    /** Sets the internal time stamp (milliseconds). */
    public void setInternalTime(long millis) {
        this.internalTime = millis;
    }

    /** Returns the response time (milliseconds). */
    public long getResponseTime() {
        return responseTime;
    }

    /** Sets the response time (milliseconds). */
    public void setResponseTime(long millis) {
        this.responseTime = millis;
    }

    /** Tells whether the element answered. */
    public boolean isConnected() {
        return connected;
    }

    /** Sets whether the element answered. */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** Returns the element's sysUpTime in hundredths of a second, -1 if unknown. */
    public long getSysUpTime() {
        return sysUpTime;
    }

    /** Sets the element's sysUpTime in hundredths of a second, -1 if unknown. */
    public void setSysUpTime(long ticks) {
        this.sysUpTime = ticks;
    }

    /** Returns a one-line summary. */
    public String toString() {
        return "PingReport[" + requestId + ", requests=" + requestCount + ", connected=" + connected
                + ", responseTime=" + responseTime + ", sysUpTime=" + sysUpTime + "]";
    }
}
