package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.EquipmentCommunicationException;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * An adapter that passes every operation to another one and keeps the attribute values it
 * reads, for the attributes its equipment type's {@code cacheconfig} container lists (by name
 * without instance suffix). A read is answered from the cache when every asked attribute is
 * there; otherwise the missing ones are read and merged in. Writing an attribute drops its
 * cached value, and so does a new configuration.
 */
public class CachedSNMPAdapter implements SnmpAdapter {

    private static Category cat = Category.getInstance("il.snmp.CachedSNMPAdapter");

    private final SnmpAdapter adapter;
    private final String eqId;
    /** The cached values by attribute name. */
    private final Map<String, Object> cache = new HashMap<String, Object>();
    /** The {@code cacheconfig} container, read when first needed. */
    private ConfigContainer<Object> cacheConfig = null;

    /**
     * Wraps an adapter.
     *
     * @param adapter the adapter that does the work
     * @param eqId the equipment type, which names the {@code cacheconfig} container
     * @param props the adapter's settings (the wrapped adapter keeps them)
     */
    public CachedSNMPAdapter(SnmpAdapter adapter, String eqId, SnmpProperties props) {
        this.adapter = adapter;
        this.eqId = eqId;
    }

    /**
     * Tells whether the value of an attribute is cached: when the {@code cacheconfig} container
     * of the equipment type has its name (without instance suffix) as a key.
     *
     * @param name the attribute name, such as "sysDescr.0"
     * @return true to cache it
     */
    protected boolean isCached(String name) {
        synchronized (this) {
            if (cacheConfig == null) {
                cacheConfig = ConfigManager.Default.lookup().getTypeManager("cacheconfig").getContainer(eqId, true);
            }
        }
        int dot = name.indexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        return cacheConfig.get(base) != null;
    }

    /** Drops the cached values of the given attribute names. */
    private void drop(Iterable<String> names) {
        synchronized (cache) {
            for (String name : names) {
                cache.remove(name);
            }
        }
    }

    /**
     * Reads attributes, from the cache when every one is cached; otherwise the missing ones are
     * read from the network element and merged in.
     */
    public Map getAttributes(List oids, boolean supressError, Object context) throws SystemException {
        if (oids == null) {
            return adapter.getAttributes(oids, supressError, context);
        }
        Map<Object, Object> hits = new HashMap<Object, Object>();
        List<Object> missing = new ArrayList<Object>();
        synchronized (cache) {
            for (Object oid : oids) {
                String name = (String) oid;
                if (name != null && cache.containsKey(name)) {
                    hits.put(name, cache.get(name));
                } else {
                    missing.add(name);
                }
            }
        }
        Map<?, ?> fresh = new HashMap<Object, Object>();
        if (!missing.isEmpty()) {
            fresh = adapter.getAttributes(missing, supressError, context);
            synchronized (cache) {
                for (Map.Entry<?, ?> entry : fresh.entrySet()) {
                    String name = (String) entry.getKey();
                    if (isCached(name)) {
                        cache.put(name, entry.getValue());
                    }
                }
            }
        } else if (cat.isDebugEnabled()) {
            cat.debug("getAttributes answered from the cache: " + oids);
        }
        Map<Object, Object> result = new LinkedHashMap<Object, Object>();
        for (Object oid : oids) {
            if (hits.containsKey(oid)) {
                result.put(oid, hits.get(oid));
            } else if (fresh.containsKey(oid)) {
                result.put(oid, fresh.get(oid));
            }
        }
        result.putAll(fresh);
        return result;
    }

    /** Writes attributes and drops their cached values. */
    public Map<String, ?> setAttributes(Map<String, ?> values, Object context) throws AttributesOperationException {
        return setAttributes(values, context, false);
    }

    /** Writes attributes and drops their cached values. */
    public Map<String, ?> setAttributes(Map<String, ?> values, Object context, boolean supressError)
            throws AttributesOperationException {
        Map<String, ?> result = null;
        try {
            result = adapter.setAttributes(values, context, supressError);
        } finally {
            if (values != null) {
                drop(values.keySet());
            }
            if (result != null) {
                drop(result.keySet());
            }
        }
        return result;
    }

    /** Applies new settings and empties the cache. */
    public void setConfig(SnmpProperties p) {
        adapter.setConfig(p);
        synchronized (cache) {
            cache.clear();
        }
    }

    public SnmpProperties getConfig() {
        return adapter.getConfig();
    }

    public String getTableOidForColumn(String oid) {
        return adapter.getTableOidForColumn(oid);
    }

    public SnmpTable getTable(String tableOid, String[] columnOids, int rows, Object context) {
        return adapter.getTable(tableOid, columnOids, rows, context);
    }

    public SnmpTable getIndexTable(String entryOid, SnmpTable prevIdxInp, String startIndex, Object context) {
        return adapter.getIndexTable(entryOid, prevIdxInp, startIndex, context);
    }

    public SnmpTable getIndexTable(String entryOid, Object context) {
        return adapter.getIndexTable(entryOid, context);
    }

    public SnmpTable getIndexTable(String tableOid, String columnName, String startIndex, Object context) {
        return adapter.getIndexTable(tableOid, columnName, startIndex, context);
    }

    public SnmpTable getIndexTable(String tableOid, String startIndex, Object context) {
        return adapter.getIndexTable(tableOid, startIndex, context);
    }

    public SnmpTable getIndexTable(String tableOid, String[] columnNames, String startIndex, Object context) {
        return adapter.getIndexTable(tableOid, columnNames, startIndex, context);
    }

    public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, int start,
            Object context) {
        return adapter.getSnmpTableIterator(tableOID, columnOIDs, startIndex, start, context);
    }

    public void scanNetwork(String ipMask, String oid, String community, int retries, int timeout,
            ScanListener listener, Object handback) {
        adapter.scanNetwork(ipMask, oid, community, retries, timeout, listener, handback);
    }

    public void cancelScan(ScanListener listener) {
        adapter.cancelScan(listener);
    }

    public void setTrapsEnabled(boolean enabled) {
        adapter.setTrapsEnabled(enabled);
    }

    public void verifyTrapReceiver() throws Exception {
        adapter.verifyTrapReceiver();
    }

    public String getType() {
        return adapter.getType();
    }

    public void setUseSnmpV3Only(boolean snmpV3) {
        adapter.setUseSnmpV3Only(snmpV3);
    }

    public void setDebugLevel(Priority lvl) {
        adapter.setDebugLevel(lvl);
    }

    public Priority getDebugLevel() {
        return adapter.getDebugLevel();
    }

    public void setDebugCategoryName(String name) {
        adapter.setDebugCategoryName(name);
    }

    public String getDebugCategoryName() {
        return adapter.getDebugCategoryName();
    }

    public void updatePingersWithTrafficInformation() {
        adapter.updatePingersWithTrafficInformation();
    }

    public void throwEquipmentCommunicationException(EquipmentCommunicationException ece) {
        adapter.throwEquipmentCommunicationException(ece);
    }

    public void setTrapListener(TrapListener l) {
        adapter.setTrapListener(l);
    }

    public void setCommunity(String community) {
        adapter.setCommunity(community);
    }

    public void setConverter(SnmpValueConverter converter) {
        adapter.setConverter(converter);
    }
}
