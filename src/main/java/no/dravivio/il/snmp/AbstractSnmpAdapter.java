package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import no.dravivio.im.common.ComProperties;

import org.apache.log4j.Category;

/**
 * Base of the SNMP adapters. It keeps the adapter's settings (taken from its
 * {@link SnmpProperties} by {@link #setConfig}), the value converter, the trap receiver and trap
 * listener, and the connection state of the network element: what the last operation saw,
 * which of its addresses answer, and what the pingers report.
 */
public abstract class AbstractSnmpAdapter implements SnmpAdapter {

    private static Category cat = Category.getInstance("il.snmp.AbstractSnmpAdapter");

    /** The status handlers of all adapters, so that {@link #globalShutdown()} can stop them. */
    private static final Set<NeStatusHandler> statusHandlers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<NeStatusHandler, Boolean>()));
    /** The trap receivers the adapters obtained. */
    private static final Set<SnmpTrapReceiver> trapReceivers =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<SnmpTrapReceiver, Boolean>()));

    /** Tracks which addresses answer; null unless IP aliases are configured. */
    protected IpAccessHelper ipAccessHelper = null;
    /** The trap receiver, from {@link #getTrapReceiver(ComProperties)}. */
    protected SnmpTrapReceiver trapReceiver = null;
    /** The listener for traps and connection events, or null. */
    protected TrapListener trapListener = null;
    /** True while the trap listener is registered with the trap receiver. */
    protected boolean hasAddedTrapListener = false;

    private final NeStatusHandler neStatusHandler;
    private SnmpProperties config;
    private SnmpValueConverter converter = null;
    private String community;
    private int timeout;
    private int retries;
    private String rootMoid;
    private List<String> ipAliases = Collections.emptyList();
    /** Whether the last operation got an answer. */
    private volatile boolean connected = true;

    /**
     * Creates the adapter: makes its status handler, applies the settings through
     * {@link #setConfig}, and obtains the trap receiver with a copy of the settings.
     *
     * @param props the settings
     */
    protected AbstractSnmpAdapter(SnmpProperties props) {
        neStatusHandler = new NeStatusHandler(this);
        statusHandlers.add(neStatusHandler);
        setConfig(props);
        ComProperties settings = new ComProperties();
        settings.putAll(config);
        trapReceiver = getTrapReceiver(settings);
        if (trapReceiver != null) {
            trapReceivers.add(trapReceiver);
        }
    }

    /**
     * Creates a pinger for one address of the network element.
     *
     * @param ip the address
     * @param community the SNMP community
     * @param retries the retries per ping
     * @param timeout the timeout per try in milliseconds
     * @return the pinger
     */
    protected abstract NEPinger createNEPinger(String ip, String community, int retries, long timeout);

    /**
     * Returns the trap receiver the adapter registers its trap listener with.
     *
     * @param settings a copy of the adapter's settings
     * @return the trap receiver, or null if traps are not received
     */
    protected abstract SnmpTrapReceiver getTrapReceiver(ComProperties settings);

    /**
     * Stops the pinging of every adapter and shuts down every trap receiver the adapters
     * obtained.
     */
    public static void globalShutdown() {
        List<NeStatusHandler> handlers;
        synchronized (statusHandlers) {
            handlers = new ArrayList<NeStatusHandler>(statusHandlers);
            statusHandlers.clear();
        }
        for (NeStatusHandler handler : handlers) {
            handler.stop();
        }
        NeStatusHandler.stopTimer();
        List<SnmpTrapReceiver> receivers;
        synchronized (trapReceivers) {
            receivers = new ArrayList<SnmpTrapReceiver>(trapReceivers);
            trapReceivers.clear();
        }
        for (SnmpTrapReceiver receiver : receivers) {
            receiver.shutdown();
        }
    }

    /**
     * Applies new settings: community, timeout, retries, root MOID and IP aliases. Running
     * pingers are brought in line with them.
     *
     * @param props the settings
     */
    public void setConfig(SnmpProperties props) {
        config = props;
        community = props.getCommunity();
        timeout = props.getTimeout();
        retries = props.getRetries();
        rootMoid = props.getRootMoid();
        ipAliases = Collections.unmodifiableList(props.getIpAliases());
        ipAccessHelper = ipAliases.isEmpty() ? null : new IpAccessHelper(props.getIp(), ipAliases);
        if (neStatusHandler.isEnabled()) {
            startPinging();
        }
    }

    /** Returns the adapter's settings. */
    public SnmpProperties getConfig() {
        return config;
    }

    /** Sets the converter between SNMP and Java values. */
    public void setConverter(SnmpValueConverter converter) {
        this.converter = converter;
    }

    /** Returns the converter between SNMP and Java values. */
    public SnmpValueConverter getConverter() {
        return converter;
    }

    /** Sets the listener that receives the traps and connection events. */
    public void setTrapListener(TrapListener l) {
        trapListener = l;
    }

    /** Returns the SNMP community. */
    public String getCommunity() {
        return community;
    }

    /**
     * Sets the SNMP community, in the settings and in the pingers.
     *
     * @param community the community
     */
    public void setCommunity(String community) {
        this.community = community;
        config.setCommunity(community);
        for (NEPinger pinger : neStatusHandler.getPingers().values()) {
            pinger.setCommunity(community);
        }
    }

    /** Returns the request timeout in milliseconds. */
    public int getTimeout() {
        return timeout;
    }

    /** Returns the request retries. */
    public int getRetries() {
        return retries;
    }

    /** Returns the configured address of the network element. */
    public String getIp() {
        return config.getIp();
    }

    /**
     * Returns the address to use now: the one the IP access helper recommends when aliases are
     * configured (the configured address when none answers), else the configured address.
     */
    public String getCurrentIp() {
        if (ipAccessHelper != null) {
            String ip = ipAccessHelper.getRecommendedInterface();
            if (ip != null) {
                return ip;
            }
        }
        return getIp();
    }

    /** Returns the other addresses of the network element (Strings); empty when none. */
    public Collection<String> getIpAliases() {
        return ipAliases;
    }

    /** Returns the root managed object of the network element, or null. */
    public String getRootMoid() {
        return rootMoid;
    }

    /** Returns the equipment type, which selects the MIBs and value converters. */
    public String getMappingType() {
        return getConfig().getEqId();
    }

    /** Returns the handler of the connection state and the pingers. */
    protected NeStatusHandler getNeStatusHandler() {
        return neStatusHandler;
    }

    /**
     * Tells whether the last operation got an answer (true before any operation).
     *
     * @return true if it did
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Records that an operation got an answer from the current address.
     *
     * @param millis how long the operation took
     */
    protected void registerOperationTime(long millis) {
        connected = true;
        if (ipAccessHelper != null) {
            ipAccessHelper.setConnected(getCurrentIp(), true);
        }
        if (cat.isDebugEnabled()) {
            cat.debug(getCurrentIp() + " answered in " + millis + " ms");
        }
    }

    /**
     * Records that an operation got no answer from the current address.
     */
    protected void registerNoContact() {
        connected = false;
        if (ipAccessHelper != null) {
            ipAccessHelper.setConnected(getCurrentIp(), false);
        }
    }

    /**
     * Tells whether operations should be skipped: true while pinging is enabled and the last
     * ping reports said that the network element is down.
     *
     * @return true to skip
     */
    protected boolean skipOperation() {
        return neStatusHandler.isEnabled() && neStatusHandler.isNeDown();
    }

    /**
     * Hands a connection event to the trap listener, if one is set.
     *
     * @param e the event
     */
    protected void fireConnectionMgtChange(ConnectionMgtEvent e) {
        TrapListener l = trapListener;
        if (l != null) {
            l.connectionMgtChange(e);
        }
    }

    /**
     * Starts or stops pinging. Enabling creates a pinger for the configured address and each
     * alias (with the ping retries and timeout of the settings) and runs them every ping period.
     *
     * @param enabled true to start, false to stop
     */
    protected void setPingEnabled(boolean enabled) {
        if (enabled) {
            startPinging();
        } else {
            neStatusHandler.stop();
        }
    }

    /**
     * Hands the status handler a pinger per address: existing pingers get the current
     * settings, missing ones are created.
     */
    private void startPinging() {
        SnmpProperties p = getConfig();
        List<String> ips = new ArrayList<String>();
        if (p.getIp() != null) {
            ips.add(p.getIp());
        }
        for (String alias : ipAliases) {
            if (!ips.contains(alias)) {
                ips.add(alias);
            }
        }
        Map<String, NEPinger> old = neStatusHandler.getPingers();
        Map<String, NEPinger> fresh = new LinkedHashMap<String, NEPinger>();
        for (String ip : ips) {
            NEPinger pinger = old.get(ip);
            if (pinger == null) {
                pinger = createNEPinger(ip, community, p.getPingRetries(), p.getPingTimeout());
            } else {
                pinger.setConfig(ip, community, p.getPingRetries(), p.getPingTimeout());
            }
            fresh.put(ip, pinger);
        }
        neStatusHandler.setPingers(fresh, p.getPingPeriod());
    }
}
