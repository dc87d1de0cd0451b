package no.dravivio.il.snmp;

import java.util.List;

/**
 * Creates the SNMP adapters of an integration layer.
 */
public interface SnmpFactory {

    /**
     * Returns a new set of properties filled with the factory's defaults.
     *
     * @return the default properties
     */
    SnmpProperties getDefaultProperties();

    /**
     * Returns an adapter for the network element the properties describe.
     *
     * @param props the adapter's properties
     * @return the adapter
     */
    SnmpAdapter getAdapter(SnmpProperties props);

    /**
     * Returns the MIBs every equipment type uses.
     *
     * @return the MIB names
     */
    List<String> getSTDMibs();
}
