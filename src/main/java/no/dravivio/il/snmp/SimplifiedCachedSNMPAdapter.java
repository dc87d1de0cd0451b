package no.dravivio.il.snmp;

/**
 * An adapter that passes every operation to another one and keeps every attribute value it
 * reads. A read is answered from the cache when every asked attribute is there; otherwise the
 * missing ones are read and merged in. Writing an attribute drops its cached value.
 */
public class SimplifiedCachedSNMPAdapter extends CachedSNMPAdapter {

    /**
     * Wraps an adapter.
     *
     * @param adapter the adapter that does the work
     * @param eqId the equipment type
     * @param props the adapter's settings (the wrapped adapter keeps them)
     */
    public SimplifiedCachedSNMPAdapter(SnmpAdapter adapter, String eqId, SnmpProperties props) {
        super(adapter, eqId, props);
    }

    /** Every attribute is cached. */
    protected boolean isCached(String name) {
        return true;
    }
}
