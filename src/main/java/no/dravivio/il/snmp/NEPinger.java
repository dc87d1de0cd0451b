package no.dravivio.il.snmp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.netw.PingReport;

/**
 * Pings one address of a network element. The {@link NeStatusHandler} runs it periodically;
 * a subclass sends the ping in {@link #run()}, registers a report for it as outstanding, and
 * hands the report on with {@link #fireReport(PingReport)} when the answer (or the timeout)
 * has come. A run is needed only when no other traffic was seen within the ping period.
 */
public abstract class NEPinger implements Runnable {

    private final AbstractSnmpAdapter adapter;
    private String ip;
    private String community;
    private int retries;
    private long timeout;
    private volatile long lastConnectionTime = 0;
    /** Outstanding reports by request id. */
    private final Map<String, PingReport> outstanding = new HashMap<String, PingReport>();

    /**
     * Creates the pinger and configures it through {@link #setConfig}.
     *
     * @param adapter the adapter the pinger belongs to
     * @param ip the address to ping
     * @param community the SNMP community
     * @param retries the retries per ping
     * @param timeout the timeout per try in milliseconds
     */
    protected NEPinger(AbstractSnmpAdapter adapter, String ip, String community, int retries, long timeout) {
        this.adapter = adapter;
        setConfig(ip, community, retries, timeout);
    }

    /**
     * Sends a ping, if one is needed and none is outstanding.
     */
    public abstract void run();

    /**
     * Pings and waits for the answer.
     *
     * @return true if the address answered
     */
    public abstract boolean isConnected();

    /**
     * Sets the whole configuration.
     *
     * @param ip the address to ping
     * @param community the SNMP community
     * @param retries the retries per ping
     * @param timeout the timeout per try in milliseconds
     */
    public void setConfig(String ip, String community, int retries, long timeout) {
        this.ip = ip;
        this.community = community;
        this.retries = retries;
        this.timeout = timeout;
    }

    /** Returns the address pinged. */
    public String getIp() {
        return ip;
    }

    /** Returns the SNMP community. */
    public String getCommunity() {
        return community;
    }

    /** Sets the SNMP community. */
    public void setCommunity(String community) {
        this.community = community;
    }

    /** Returns the retries per ping. */
    public int getRetries() {
        return retries;
    }

    /** Sets the retries per ping. */
    public void setRetries(int retries) {
        this.retries = retries;
    }

    /** Returns the timeout per try in milliseconds. */
    public long getTimeout() {
        return timeout;
    }

    /** Sets the timeout per try in milliseconds. */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** Returns the settings of the adapter the pinger belongs to. */
    public SnmpProperties getConfig() {
        return adapter.getConfig();
    }

    /**
     * Records that the network element answered other traffic.
     *
     * @param millis the time of the answer (System.currentTimeMillis())
     */
    public void updateLastConnectionTime(long millis) {
        lastConnectionTime = millis;
    }

    /**
     * Tells whether a ping is needed: false while other traffic was answered within the ping
     * period.
     *
     * @return true if a ping is needed
     */
    public boolean isPingRequired() {
        return System.currentTimeMillis() - lastConnectionTime >= getConfig().getPingPeriod();
    }

    /**
     * Creates the report of a new ping.
     *
     * @param requestId the id of the ping request
     * @return the report
     */
    public PingReport createNewReport(String requestId) {
        return new PingReport(requestId);
    }

    /**
     * Registers a report as outstanding until its answer is handled.
     *
     * @param report the report, stamped with the time the ping was sent
     */
    public void registerOutstanding(PingReport report) {
        synchronized (outstanding) {
            outstanding.put(report.getRequestId(), report);
        }
    }

    /**
     * Tells whether a ping is outstanding. A report that has waited twice the longest time a
     * ping can take (timeout times tries) counts as lost and is dropped.
     *
     * @return true if a ping is outstanding
     */
    public boolean hasOutstanding() {
        long limit = 2 * (retries + 1) * timeout;
        long now = System.currentTimeMillis();
        synchronized (outstanding) {
            for (Iterator<PingReport> i = outstanding.values().iterator(); i.hasNext();) {
                if (now - i.next().getInternalTime() > limit) {
                    i.remove();
                }
            }
            return !outstanding.isEmpty();
        }
    }

    /**
     * Returns an outstanding report.
     *
     * @param requestId the id of the ping request
     * @return the report, or null if that request is not outstanding
     */
    public PingReport getOutstanding(String requestId) {
        synchronized (outstanding) {
            return outstanding.get(requestId);
        }
    }

    /**
     * Drops an outstanding report.
     *
     * @param requestId the id of the ping request
     */
    public void clearOutstanding(String requestId) {
        synchronized (outstanding) {
            outstanding.remove(requestId);
        }
    }

    /**
     * Hands a finished report to the adapter's status handler; it is no longer outstanding.
     *
     * @param report the report
     */
    public void fireReport(PingReport report) {
        clearOutstanding(report.getRequestId());
        adapter.getNeStatusHandler().reportReceived(this, report);
    }
}
