package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The settings of one SNMP adapter. Every setting is kept under its property key, so
 * {@code putAll} and the setters agree. Times are in milliseconds.
 */
public class SnmpProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** Key of the address of the network element. */
    public static final String IP = "SNMP.ip";
    /** Key of the SNMP community. */
    public static final String COMMUNITY = "SNMP.community";
    /** Key of the request timeout (ms, default 5000). */
    public static final String TIMEOUT = "SNMP.Timeout";
    /** Key of the request retries (default 1). */
    public static final String RETRIES = "SNMP.Retries";
    /** Key of the ping timeout (ms, default 2000). */
    public static final String PING_TIMEOUT = "SNMP.PingTimeout";
    /** Key of the ping retries (default 1). */
    public static final String PING_RETRIES = "SNMP.PingRetries";
    /** Key of the time between pings (ms, default 60000). */
    public static final String PING_PERIOD = "SNMP.PingPeriod";
    /** Key of the number of tries to get past SNMPv3 reports (default 5). */
    public static final String REMOVE_REPORT_RETRIES = "SNMP.RemoveReportRetries";
    /** Key of the most SNMP requests the adapter runs at once (default -1, unlimited). */
    public static final String MAX_SNMP_REQUESTS = "SNMP.MaxSnmpRequests";
    /** Key of the equipment type (default "STD"). */
    public static final String EQ_ID = "SNMP.EqId";
    /** Key of the root managed object of the network element. */
    public static final String ROOT_MOID = "SNMP.RootMoid";
    /** Key of the other addresses of the network element (comma-separated). */
    public static final String IP_ALIASES = "SNMP.IpAliases";
    /** Prefix of the key of an equipment type's MIB list (comma-separated module names). */
    public static final String MIBS_PREFIX = "SNMP.mibs.";

    /** The SNMP settings of the equipment type; not a property. */
    private SnmpConfigEntry snmpConfigEntry = null;

    /** Creates empty properties: every setting has its default. */
    public SnmpProperties() {
    }

    /**
     * Creates properties from defaults.
     *
     * @param ip the address of the network element; null keeps the one in the defaults
     * @param community the SNMP community
     * @param defaults the settings to copy in first; may be null
     */
    public SnmpProperties(String ip, String community, Properties defaults) {
        if (defaults != null) {
            for (String name : defaults.stringPropertyNames()) {
                setProperty(name, defaults.getProperty(name));
            }
        }
        if (ip != null) {
            setIp(ip);
        }
        setCommunity(community);
    }

    /** Sets a String setting; null removes it. */
    private void set(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            setProperty(key, value);
        }
    }

    /** Returns an int setting, or the default when it is not set. */
    private int getInt(String key, int def) {
        String value = getProperty(key);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    /** Returns a comma-separated setting as a list; empty when it is not set. */
    private List<String> getList(String key) {
        List<String> list = new ArrayList<String>();
        String value = getProperty(key);
        if (value != null) {
            for (String item : value.split(",")) {
                if (item.trim().length() > 0) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    /** Returns the address of the network element, or null. */
    public String getIp() {
        return getProperty(IP);
    }

    /** Sets the address of the network element. */
    public void setIp(String ip) {
        set(IP, ip);
    }

    /** Returns the SNMP community, or null. */
    public String getCommunity() {
        return getProperty(COMMUNITY);
    }

    /** Sets the SNMP community. */
    public void setCommunity(String community) {
        set(COMMUNITY, community);
    }

    /** Returns the equipment type (default "STD"). */
    public String getEqId() {
        return getProperty(EQ_ID, "STD");
    }

    /** Sets the equipment type. */
    public void setEqId(String eqId) {
        set(EQ_ID, eqId);
    }

    /** Returns the request timeout in milliseconds (default 5000). */
    public int getTimeout() {
        return getInt(TIMEOUT, 5000);
    }

    /** Sets the request timeout in milliseconds. */
    public void setTimeout(int millis) {
        setProperty(TIMEOUT, String.valueOf(millis));
    }

    /** Returns the request retries (default 1). */
    public int getRetries() {
        return getInt(RETRIES, 1);
    }

    /** Sets the request retries. */
    public void setRetries(int retries) {
        setProperty(RETRIES, String.valueOf(retries));
    }

    /** Returns the ping timeout in milliseconds (default 2000). */
    public int getPingTimeout() {
        return getInt(PING_TIMEOUT, 2000);
    }

    /** Sets the ping timeout in milliseconds. */
    public void setPingTimeout(int millis) {
        setProperty(PING_TIMEOUT, String.valueOf(millis));
    }

    /** Returns the ping retries (default 1). */
    public int getPingRetries() {
        return getInt(PING_RETRIES, 1);
    }

    /** Sets the ping retries. */
    public void setPingRetries(int retries) {
        setProperty(PING_RETRIES, String.valueOf(retries));
    }

    /** Returns the time between pings in milliseconds (default 60000). */
    public long getPingPeriod() {
        return getInt(PING_PERIOD, 60000);
    }

    /** Returns the number of tries to get past SNMPv3 reports (default 5). */
    public int getRemoveReportRetries() {
        return getInt(REMOVE_REPORT_RETRIES, 5);
    }

    /** Returns the most SNMP requests the adapter runs at once; -1 (default) is unlimited. */
    public int getMaxSnmpRequests() {
        return getInt(MAX_SNMP_REQUESTS, -1);
    }

    /** Returns the root managed object of the network element, or null. */
    public String getRootMoid() {
        return getProperty(ROOT_MOID);
    }

    /** Returns the other addresses of the network element; empty when there are none. */
    public List<String> getIpAliases() {
        return getList(IP_ALIASES);
    }

    /** Returns the MIB modules of the equipment type ({@code SNMP.mibs.<eqId>}); empty when unset. */
    public List<String> getMibList() {
        return getList(MIBS_PREFIX + getEqId());
    }

    /** Returns the SNMP settings of the equipment type, or null. */
    public SnmpConfigEntry getSnmpConfigEntry() {
        return snmpConfigEntry;
    }

    /** Sets the SNMP settings of the equipment type. */
    public void setSnmpConfigEntry(SnmpConfigEntry snmpConfigEntry) {
        this.snmpConfigEntry = snmpConfigEntry;
    }
}
