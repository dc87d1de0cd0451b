package no.dravivio.il.snmp;

import java.util.List;
import java.util.Map;

import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.EquipmentCommunicationException;

import org.apache.log4j.Priority;

/**
 * Reads and writes the attributes and tables of one network element over SNMP, and hands its
 * traps and connection events to a {@link TrapListener}. Attributes are named by their MIB
 * name with the instance suffix ("sysDescr.0") or by dotted OID.
 */
public interface SnmpAdapter {

    /**
     * Returns the name of the table that holds a column.
     *
     * @param oid the column (or row) name
     * @return the table name, or the dotted OID when the MIB has no name for it
     */
    String getTableOidForColumn(String oid);

    /**
     * Reads the given columns of a table.
     *
     * @param tableOid the table
     * @param columnOids the columns; null or empty for all columns
     * @param rows the most rows to read, -1 for all
     * @param context optional request context
     * @return the table, with its index table
     */
    SnmpTable getTable(String tableOid, String[] columnOids, int rows, Object context);

    /**
     * Reads the index table of a table entry, using a previous index table to batch the reads.
     *
     * @param entryOid the table entry
     * @param prevIdxInp a previous index table, or null
     * @param startIndex the index prefix the rows are limited to, or null
     * @param context optional request context
     * @return the index table
     */
    SnmpTable getIndexTable(String entryOid, SnmpTable prevIdxInp, String startIndex, Object context);

    /**
     * Reads the index table of a table entry.
     *
     * @param entryOid the table entry
     * @param context optional request context
     * @return the index table
     */
    SnmpTable getIndexTable(String entryOid, Object context);

    /**
     * Reads the index values of one column below a start index.
     *
     * @param tableOid the table
     * @param columnName the column
     * @param startIndex the index prefix the rows are limited to
     * @param context optional request context
     * @return the index table
     */
    SnmpTable getIndexTable(String tableOid, String columnName, String startIndex, Object context);

    /**
     * Reads the index values of a table below a start index.
     *
     * @param tableOid the table
     * @param startIndex the index prefix the rows are limited to
     * @param context optional request context
     * @return the index table
     */
    SnmpTable getIndexTable(String tableOid, String startIndex, Object context);

    /**
     * Reads the index values of the given columns below a start index.
     *
     * @param tableOid the table
     * @param columnNames the columns
     * @param startIndex the index prefix the rows are limited to
     * @param context optional request context
     * @return the index table
     */
    SnmpTable getIndexTable(String tableOid, String[] columnNames, String startIndex, Object context);

    /**
     * Writes attributes.
     *
     * @param values attribute name to Java value
     * @param context optional request context
     * @return the values the network element answered, by attribute name
     * @throws AttributesOperationException if a value cannot be converted
     */
    Map<String, ?> setAttributes(Map<String, ?> values, Object context) throws AttributesOperationException;

    /**
     * Writes attributes.
     *
     * @param values attribute name to Java value
     * @param context optional request context
     * @param supressError true to log less on failure
     * @return the values the network element answered, by attribute name
     * @throws AttributesOperationException if a value cannot be converted
     */
    Map<String, ?> setAttributes(Map<String, ?> values, Object context, boolean supressError)
            throws AttributesOperationException;

    /**
     * Reads attributes.
     *
     * @param oids the attribute names
     * @param supressError true to log less on failure
     * @param context optional request context
     * @return attribute name to Java value
     * @throws SystemException if the network element does not answer or answers with an error
     */
    Map getAttributes(List oids, boolean supressError, Object context) throws SystemException;

    /**
     * Returns an iterator over the rows of a table.
     *
     * @param tableOID the table entry, or null to find it from the first column
     * @param columnOIDs the columns
     * @param startIndex the index to start after, or null
     * @param start the number of rows to skip
     * @param context optional request context
     * @return the iterator
     */
    SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, int start,
            Object context);

    /**
     * Scans a range of addresses by reading one attribute from each.
     *
     * @param ipMask the addresses
     * @param oid the attribute to read
     * @param community the SNMP community
     * @param retries retries per address
     * @param timeout timeout per address in milliseconds
     * @param listener receives the results
     * @param handback handed back to the listener
     */
    void scanNetwork(String ipMask, String oid, String community, int retries, int timeout, ScanListener listener,
            Object handback);

    /**
     * Stops the scan that reports to the given listener.
     *
     * @param listener the scan's listener
     */
    void cancelScan(ScanListener listener);

    /**
     * Starts or stops delivering traps and connection events of the network element to the
     * trap listener; pinging runs while traps are enabled.
     *
     * @param enabled true to start, false to stop
     */
    void setTrapsEnabled(boolean enabled);

    /**
     * Checks that the trap receiver works.
     *
     * @throws Exception if it does not
     */
    void verifyTrapReceiver() throws Exception;

    /**
     * Returns the kind of adapter.
     *
     * @return the adapter type name
     */
    String getType();

    /**
     * Sets whether only SNMPv3 may be used.
     *
     * @param snmpV3 true to refuse falling back to SNMPv1
     */
    void setUseSnmpV3Only(boolean snmpV3);

    /**
     * Sets the debug level of the adapter's logging.
     *
     * @param lvl the level
     */
    void setDebugLevel(Priority lvl);

    /**
     * Returns the debug level of the adapter's logging.
     *
     * @return the level
     */
    Priority getDebugLevel();

    /**
     * Sets the category name of the adapter's logging.
     *
     * @param name the category name
     */
    void setDebugCategoryName(String name);

    /**
     * Returns the category name of the adapter's logging.
     *
     * @return the category name
     */
    String getDebugCategoryName();

    /**
     * Tells the pingers that the network element just answered, so they need not ping it.
     */
    void updatePingersWithTrafficInformation();

    /**
     * Marks the network element as not answering and throws the exception.
     *
     * @param ece the exception to throw
     */
    void throwEquipmentCommunicationException(EquipmentCommunicationException ece);

    /**
     * Sets the listener that receives the traps and connection events.
     *
     * @param l the listener
     */
    void setTrapListener(TrapListener l);

    /**
     * Replaces the adapter's settings.
     *
     * @param p the settings
     */
    void setConfig(SnmpProperties p);

    /**
     * Returns the adapter's settings.
     *
     * @return the settings
     */
    SnmpProperties getConfig();

    /**
     * Sets the SNMP community.
     *
     * @param community the community
     */
    void setCommunity(String community);

    /**
     * Sets the converter between SNMP and Java values.
     *
     * @param converter the converter
     */
    void setConverter(SnmpValueConverter converter);
}
