package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import no.dravivio.common.netw.PingReport;

import org.apache.log4j.Category;

/**
 * Keeps the connection state of one adapter's network element. It runs the adapter's pingers
 * (one per address) periodically, records their reports, and fires a
 * {@link ConnectionMgtEvent} through the adapter when the state changes: type 1 when no address
 * answers any more, type 2 when one answers again. The element counts as up while any of its
 * addresses answered its last ping.
 */
public class NeStatusHandler {

    private static Category cat = Category.getInstance("il.snmp.NeStatusHandler");

    /** The timer all handlers run their pingers on; created when first needed. */
    private static Timer timer = null;

    private final AbstractSnmpAdapter adapter;
    /** The pingers by address. */
    private final Map<String, NEPinger> pingers = new ConcurrentHashMap<String, NEPinger>();
    private final List<TimerTask> tasks = new ArrayList<TimerTask>();
    /** The last reported state of each address. */
    private final Map<String, Boolean> states = new HashMap<String, Boolean>();
    /** The state of the element: null before the first report. */
    private Boolean neConnected = null;
    private boolean enabled = false;

    /**
     * Creates the handler of an adapter.
     *
     * @param adapter the adapter
     */
    public NeStatusHandler(AbstractSnmpAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns the pingers, by the address they ping.
     *
     * @return address to {@link NEPinger}
     */
    public Map<String, NEPinger> getPingers() {
        return pingers;
    }

    /**
     * Tells whether pingers are running.
     *
     * @return true while pinging is enabled
     */
    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Tells whether the last ping reports said that the element is down.
     *
     * @return true if no address answered
     */
    public synchronized boolean isNeDown() {
        return Boolean.FALSE.equals(neConnected);
    }

    /**
     * Replaces the pingers and runs each every period, the first time after one period.
     * States of addresses no longer pinged are forgotten.
     *
     * @param newPingers address to pinger
     * @param period the time between pings in milliseconds
     */
    synchronized void setPingers(Map<String, NEPinger> newPingers, long period) {
        cancelTasks();
        pingers.clear();
        pingers.putAll(newPingers);
        states.keySet().retainAll(newPingers.keySet());
        if (states.isEmpty()) {
            neConnected = null;
        }
        Timer t = getTimer();
        for (NEPinger pinger : newPingers.values()) {
            TimerTask task = new PingTask(pinger);
            tasks.add(task);
            t.schedule(task, period, period);
        }
        enabled = true;
    }

    /**
     * Stops the pingers and forgets them and the state.
     */
    public synchronized void stop() {
        cancelTasks();
        pingers.clear();
        states.clear();
        neConnected = null;
        enabled = false;
    }

    private void cancelTasks() {
        for (TimerTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    /**
     * Records the report of a pinger and fires a connection event if the state of the element
     * changed. The first report fires only if it says down. Reports of pingers that were
     * replaced or stopped are ignored.
     *
     * @param pinger the pinger
     * @param report its report
     */
    void reportReceived(NEPinger pinger, PingReport report) {
        String ip = pinger.getIp();
        boolean up = report.isConnected();
        ConnectionMgtEvent event = null;
        synchronized (this) {
            if (pingers.get(ip) != pinger) {
                return;
            }
            states.put(ip, Boolean.valueOf(up));
            boolean neUp = states.containsValue(Boolean.TRUE);
            if (!neUp && !Boolean.FALSE.equals(neConnected)) {
                event = new ConnectionMgtEvent(adapter.getIp(), ConnectionMgtEvent.CONNECTION_LOST);
            } else if (neUp && Boolean.FALSE.equals(neConnected)) {
                event = new ConnectionMgtEvent(adapter.getIp(), ConnectionMgtEvent.CONNECTION_OK);
            }
            neConnected = Boolean.valueOf(neUp);
        }
        if (cat.isDebugEnabled()) {
            cat.debug("Ping of " + ip + ": " + report);
        }
        if (adapter.ipAccessHelper != null) {
            adapter.ipAccessHelper.setConnected(ip, up);
        }
        if (event != null) {
            event.setSysUpTime(report.getSysUpTime());
            event.setInternalTime(report.getInternalTime());
            cat.info("Connection state of " + event.getIp() + " changed: " + event);
            adapter.fireConnectionMgtChange(event);
        }
    }

    private static synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer("NePinger", true);
        }
        return timer;
    }

    /**
     * Stops the shared ping timer; it is created again when pinging is next enabled.
     */
    static synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs one pinger; a failure is logged so that the shared timer keeps running.
     */
    private static class PingTask extends TimerTask {

        private final NEPinger pinger;

        PingTask(NEPinger pinger) {
            this.pinger = pinger;
        }

        public void run() {
            try {
                pinger.run();
            } catch (RuntimeException e) {
                cat.error("Ping of " + pinger.getIp() + " failed", e);
            }
        }
    }
}
