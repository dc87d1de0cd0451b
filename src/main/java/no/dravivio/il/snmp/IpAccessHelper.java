package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps track of which addresses of a network element (its configured address and its
 * aliases) answer, and recommends one to use. Every address counts as answering until told
 * otherwise.
 */
public class IpAccessHelper {

    /** The configured address first, then the aliases. */
    private final List<String> ips = new ArrayList<String>();
    private final Map<String, Boolean> connected = new HashMap<String, Boolean>();

    /**
     * Creates the helper.
     *
     * @param ip the configured address
     * @param aliases the other addresses
     */
    public IpAccessHelper(String ip, Collection<String> aliases) {
        add(ip);
        for (String alias : aliases) {
            add(alias);
        }
    }

    private void add(String ip) {
        if (ip != null && !ips.contains(ip)) {
            ips.add(ip);
            connected.put(ip, Boolean.TRUE);
        }
    }

    /**
     * Records whether an address answered. Addresses the helper does not know are ignored.
     *
     * @param ip the address
     * @param isConnected true if it answered
     */
    public synchronized void setConnected(String ip, boolean isConnected) {
        if (connected.containsKey(ip)) {
            connected.put(ip, Boolean.valueOf(isConnected));
        }
    }

    /**
     * Tells whether an address answered last time.
     *
     * @param ip the address
     * @return true if it answered
     */
    public synchronized boolean isConnected(String ip) {
        return Boolean.TRUE.equals(connected.get(ip));
    }

    /**
     * Returns the addresses that answered last time, the configured one first.
     *
     * @return the addresses (Strings)
     */
    public synchronized Vector<String> getConnectedIPs() {
        Vector<String> result = new Vector<String>();
        for (String ip : ips) {
            if (isConnected(ip)) {
                result.add(ip);
            }
        }
        return result;
    }

    /**
     * Returns the address to use: the configured address when it answers, else the first alias
     * that answers.
     *
     * @return the address, or null if none answers
     */
    public synchronized String getRecommendedInterface() {
        for (String ip : ips) {
            if (isConnected(ip)) {
                return ip;
            }
        }
        return null;
    }
}
