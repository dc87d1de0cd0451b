package no.dravivio.il.cyberons;

import com.netaphor.snmp.Address;
import com.netaphor.snmp.CommunityTarget;
import com.netaphor.snmp.GenericAddress;
import com.netaphor.snmp.Integer32;
import com.netaphor.snmp.IpAddress;
import com.netaphor.snmp.Null;
import com.netaphor.snmp.OID;
import com.netaphor.snmp.PDU;
import com.netaphor.snmp.PDUEvent;
import com.netaphor.snmp.PDUListener;
import com.netaphor.snmp.SecureTarget;
import com.netaphor.snmp.Session;
import com.netaphor.snmp.Target;
import com.netaphor.snmp.UsmUser;
import com.netaphor.snmp.VariableBinding;
import com.netaphor.snmp.usm.Authenticator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.prefs.Preferences;

import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.il.cyberons.diagnosticExceptionHandlers.DiagnosticExceptionResolver;
import no.dravivio.il.cyberons.diagnosticExceptionHandlers.NetaphorDiagnosticExceptionResolver;
import no.dravivio.il.snmp.AbstractSnmpAdapter;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.NEPinger;
import no.dravivio.il.snmp.NeStatusHandler;
import no.dravivio.il.snmp.ScanListener;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.il.snmp.SnmpTrapReceiver;
import no.dravivio.im.common.ComProperties;
import no.dravivio.im.common.IpMask;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.EquipmentCommunicationException;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class CybAdapter extends AbstractSnmpAdapter {

    /**
     * Static, so engine discovery, scan listeners and all table and attribute traffic of every
     * adapter in the JVM go through this one session object.
     */
    private static Session snmpSession =
            SessionFactory.getSession();

    /**
     * Stays null until an AUTH config entry supplies credentials or createSecureTarget fills it
     * from the user preferences; setConfig resets it to null before re-reading the configuration.
     */
    private UsmUser secureUser = null;
    /**
     * Chooses secure targets, context engine IDs and GETBULK column walks; createSecureTarget
     * clears it when engine discovery fails and v1 fallback is allowed.
     */
    private boolean isSNMPV3 = false;
    private boolean useSnmpV3Only = false;
    /**
     * Max-repetitions for each SNMPv3 GETBULK column request and the iterator's preferred batch
     * size under v3; a GETBULK config entry replaces the default of 20.
     */
    private int bulkRowCount = 20;
    private Authenticator authProt = Session.MD5AUTHENTICATION;
    /**
     * Set once a CONNECTION_LOST event has been fired for rejected credentials, so repeated
     * failures fire it only once; a later successful v3 get clears it.
     */
    private boolean sendtConnectionNotification = false;
    private Object lock = new Object();

    private static Category cat =
            Category.getInstance("il.cyberons.CybAdapter");
    private static MIBContainer mibs =
            MIBContainer.getInstance();
    /**
     * Volatile cache of the last built target; createCommunityTarget and createSecureTarget
     * replace it, while setConfig and setCommunity set it to null so the next request builds a new
     * one.
     */
    private volatile Target target = null;
    private DiagnosticExceptionResolver diagnosticExceptionHandler = null;

    public static final long UNCERTAINTY_EXPECTED_SYSTIME = 5000;
    /**
     * Used twice by the batched getIndexTable: a previous index needs at least this many rows
     * before batching is tried, and each get-next PDU carries at most this many bindings. It is
     * static, so setBatchSize changes it for every adapter.
     */
    private static int BATCH_SIZE = 8;
    /**
     * Caps the number of scan gets in flight at once for each ScanEntry; the constructor may
     * replace the default from the profile property.
     */
    private int maxOutstandingDiscoveryRequests = 20;
    /**
     * IP the adapter last logged as in use; getAttributes also takes it as the interface when
     * there is no ipAccessHelper.
     */
    private String lastIp;
    private int MAX_CONCURRENT = -1;
    /**
     * Holds MAX_CONCURRENT permits that get, getNext and getBulk take around each request; it is
     * created only when the configured maximum is not -1.
     */
    private Semaphore AvailableSnmpRequests = null; // null means unlimited
    /**
     * Number of attempts getRemoveReports makes before giving up; read from the configuration in
     * the constructor.
     */
    private int MAX_REMOVE_REPORT_RETRIES = 5;


    public CybAdapter(SnmpProperties props) {
        super(props);
        Properties profileProperties = ApplicationRunner.getCurrentProfile().getProperties();
        try {
            // A missing property yields the default as a string; a value that is not a number
            // keeps the default of 20 and is logged only at debug level.
            maxOutstandingDiscoveryRequests = Integer.parseInt(profileProperties.getProperty("SnmpDiscovery.MaxOutstanding", String.valueOf(maxOutstandingDiscoveryRequests)));
        } catch (Exception e) {
            if (cat.isDebugEnabled()) {
                cat.debug("Failed to read property 'SnmpDiscovery.MaxOutstanding'",
                        e);
            }
        }
        if (props != null && props.getSnmpConfigEntry() != null
                        && props.getSnmpConfigEntry().containsKey("AUTH")) {
            // The authentication value md5, in any letter case, selects MD5; any other value
            // selects SHA.
            authProt =
                    props.getSnmpConfigEntry().getAuthentication()
                            .equalsIgnoreCase("md5") ? Session.MD5AUTHENTICATION
                            : Session.SHAAUTHENTICATION;

            secureUser =
                    new UsmUser(props.getSnmpConfigEntry().getUsername(),
                            props.getSnmpConfigEntry().getPassword(),
                            authProt,
                            null, null);
            isSNMPV3 = true;
            if (props.getSnmpConfigEntry() != null && props.getSnmpConfigEntry().containsKey("GETBULK")) {
                String bulk = (String) props.getSnmpConfigEntry().get("GETBULK");
                // Integer.parseInt throws NumberFormatException for a non-numeric GETBULK value,
                // so a bad value makes construction fail.
                this.bulkRowCount = Integer.parseInt(bulk);
            }

        } else if (props != null && props.getSnmpConfigEntry() != null && props.getSnmpConfigEntry().containsKey("SNMPV3")) {

            // An SNMPV3 entry without AUTH turns v3 on but leaves secureUser null, so
            // createSecureTarget later takes the user name and password from the user preferences.
            if (props.getSnmpConfigEntry().containsKey("GETBULK")) {
                String bulk = (String) props.getSnmpConfigEntry().get("GETBULK");
                this.bulkRowCount = Integer.parseInt(bulk);
            }
            isSNMPV3 = true;
        }


        SnmpConfigEntry snmpConfigEntry = props.getSnmpConfigEntry();
        if (snmpConfigEntry != null) {
            // The named class must be a DiagnosticExceptionResolver with a public no-argument
            // constructor.
            String diagnosticExceptionHandlerEntry = (String) snmpConfigEntry.get(
                    "diagnosticExceptionResolver");
            if (diagnosticExceptionHandlerEntry != null && diagnosticExceptionHandler == null) {
                try {
                    Class<DiagnosticExceptionResolver> c = (Class<DiagnosticExceptionResolver>) Class.forName(
                            diagnosticExceptionHandlerEntry);
                    // Any failure, including a class of the wrong type, is caught below, logged,
                    // and leaves the handler null so getDiagnosticException falls back to the
                    // default resolver.
                    diagnosticExceptionHandler = c.newInstance();

                } catch (Throwable e) {
                    cat.error("Failed creating DiagnosticExceptionHandler, please " +
                            "check your configuration.", e);
                }
            }
        }
        
        this.MAX_REMOVE_REPORT_RETRIES = getConfig().getRemoveReportRetries();

        if (getConfig().getMaxSnmpRequests() != -1) {
            // A configured maximum of -1 means no limit and leaves the semaphore null; any other
            // value becomes the number of permits.
            MAX_CONCURRENT = getConfig().getMaxSnmpRequests();
            AvailableSnmpRequests = new Semaphore(MAX_CONCURRENT);
        }
    }

    /**
     * oid contains the oid for a row or a column. For column, it should
     * be the complete column oid. For a row it should be the complete row oid,
     * inclusive the linkindex. Neither the oid must be trailed with an
     * port/vc/vp index.
     *
     * @param oid
     * @return the table oid; throws EnvironmentException if the oid is not in the MIB.
     */
    public String getTableOidForColumn(String oid) {
        // Resolves the given oid or name to a MIB node, then drops one level from its numeric oid
        // and names the parent, so a column oid yields its table; an oid missing from the MIB
        // throws EnvironmentException.
        DictionaryEntry entry = mibs.lookupNode(getMappingType(), oid);
        if (entry == null) {
            throw new EnvironmentException("oid:" + oid + " is not defined in the MIB:" + getCurrentIp() + " (" +
                    getConfig().getEqId() + ")");
        }
        // example of column oids:
        // 1.3.6.1.4.1.429.3.48.1.1.1.2.1.1   --> SSAM : SsamTlbLinkid
        // 1.3.6.1.4.1.429.3.48.1.1.1.2.1.2 --> SEM :

        String dotOid = entry.getOID();
        // Counts the dots of the resolved numeric oid and passes one less than that count to
        // StringUtil.substring, taking the prefix used as the parent node.
        int dots = StringUtil.count(dotOid, '.');
        dotOid = StringUtil.substring(dotOid, '.', dots - 1);
        DictionaryEntry tableEntry = mibs.lookupNode(getMappingType(), dotOid);
        // Only this lookupOID result decides the outcome; when the dictionary has no entry for the
        // prefix, the numeric prefix itself is returned instead of a name.
        tableEntry = mibs.getMIBDictionary(getMappingType()).lookupOID(dotOid);

        String result;
        if (tableEntry != null) {
            result = tableEntry.getName();
        } else {
            result = dotOid;
        }
        return result;

    }

    /**
     * Returns one entry per requested column, in the same positions as columnOids, keeping null
     * where the MIB lacks a column. With no requested columns it returns all children of the table
     * node, and with neither columns nor a node it returns an empty array. The table iterator
     * indexes cols by column position and relies on this order.
     */
    private DictionaryEntry[] getColumnOidInfo(DictionaryEntry tableNode, String[] columnOids) {
        DictionaryEntry[] columnNodes = new DictionaryEntry[0];
        String mappingType = getMappingType();
        if ((columnOids == null || columnOids.length == 0) && tableNode != null) {
            String[] columnNodesNames = tableNode.getChildren();
            columnNodes = new DictionaryEntry[columnNodesNames.length];
            for (int i = 0; i < columnNodesNames.length; i++) {
                columnNodes[i] = mibs.lookupNode(mappingType, columnNodesNames[i]);
            }
        } else if (columnOids != null && columnOids.length != 0) {
            columnNodes = new DictionaryEntry[columnOids.length];
            for (int cnIndex = 0; cnIndex < columnOids.length; cnIndex++) {
                String varOid = columnOids[cnIndex];
                if (cat.isDebugEnabled()) {
                    cat.debug("getColumnOidInfo: mappingType==" + mappingType
                            + ", varOid==" + varOid);
                }
                DictionaryEntry node = mibs.lookupNode(mappingType, varOid);
                if (node == null) {
                    cat.warn("getColumnOidInfo: lookupNode returned null for ["
                            + mappingType + "," + varOid + "]");
                }
                columnNodes[cnIndex] = node;
            }
        }
        return columnNodes;
    }

    /**
     * Reads whole columns and builds a table keyed by column name, plus an index table with each
     * row's instance suffix. A null tableOid returns null, and an unknown table returns an empty
     * table. rows caps the row count, and -1 means the shortest column read so far decides.
     */
    public SnmpTable getTable(String tableOid, String[] columnOids, int rows, Object context) {

        if (cat.isDebugEnabled()) {
            String msg = "getTable for " + tableOid + ", columns={";
            for (int i = 0; i < columnOids.length; i++) {
                msg = msg + columnOids[i];
                if (i + 1 < columnOids.length) {
                    msg = msg + ",";
                }
            }
            msg = msg + "}, get " + rows + " rows.";
            cat.debug(msg);
        }

        if (tableOid == null) {
            return null;
        }

        // skipOperation() aborts before any traffic; throwEquipmentCommunicationException marks
        // connected interfaces disconnected and always throws.
        if (skipOperation()) {
            throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid()));
        }

        int maxRows = rows; // to guard the maximum size of table entries
        String mappingType = getMappingType();
        DictionaryEntry node = mibs.lookupNode(mappingType, tableOid);
        if (node == null) {
            cat.warn("getTable:Did not find the OID in the MIB. eqId=" + mappingType + "attribute=" + tableOid);
            return new SnmpTable(); // an empty table rather than null
        }
        // Get the children, and then the column child names...
        DictionaryEntry[] columnNodes = new DictionaryEntry[0];
        // With no requested columns every child of the table node is read, in MIB child order.
        if (columnOids == null || columnOids.length == 0) {
            String[] columnNodesNames = node.getChildren();
            columnNodes = new DictionaryEntry[columnNodesNames.length];
            for (int i = 0; i < columnNodesNames.length; i++) {

                // Find the nodes within the MIB given names of children
                columnNodes[i] = mibs.lookupNode(mappingType, columnNodesNames[i]);
            }
        } else {
            // find and cache the dictionary entry for each of the oids
            if (columnOids.length != 0) {
                columnNodes = new DictionaryEntry[columnOids.length];
                for (int cnIndex = 0; cnIndex < columnOids.length; cnIndex++) {
                    String varOid = columnOids[cnIndex];
                    DictionaryEntry newNode = mibs.lookupNode(mappingType, varOid);
                    columnNodes[cnIndex] = newNode;
                }
            }
        }

        SnmpTable table = new SnmpTable();
        SnmpTable indexTable = new SnmpTable();
        if (columnNodes.length > 0) {
            for (int cn = 0; cn < columnNodes.length; cn++) {
                VariableBinding[] vbs = null;
                // the column did not exist in the mib. skipping
                if (columnNodes[cn] == null) {
                    // A column missing from the MIB is skipped without a cell, while the later
                    // columns are still read.
                    continue;
                }
                // find the column data
                vbs = getColumn(columnNodes[cn].getOID(), getTarget());
                // nothing continue, we do not want the rest.
                if (vbs.length == 0) {
                    // An empty column ends the whole loop rather than being skipped, so later
                    // columns stay unread and the table keeps what it already holds.
                    break;
                }
                // to guard the maximum size of table entries
                if (maxRows == -1 || maxRows > vbs.length) {
                    maxRows = vbs.length;
                }

                String columnName = getCollumnName(mappingType, cn, columnNodes);


                // Both tables grow together so that row numbers in the value table and the index
                // table line up.
                if (maxRows > table.getRowCount()) {
                    table.growTo(maxRows);
                    indexTable.growTo(maxRows);
                }

                for (int row = 0; row < maxRows; row++) {
                    String instance = OID_toString(vbs[row].getOid().getValue());
                    // Strips the column oid and its dot to leave the instance: column 1.2.3 with
                    // response 1.2.3.4.5 gives "4.5".
                    instance = instance.substring(columnNodes[cn].getOID().length() + 1);
                    // Every column writes the instance for its rows, so the value from the last
                    // column read stands in the index table.
                    indexTable.setValueAt(row, "instance", instance);

                    Object value = getConverter().convertToJava(mappingType, vbs[row]);
                    table.setValueAt(row, columnName, value);
                }
            }
        }
        table.setIndexTable(indexTable);
        return table;
    }

    /**
     * Prefers the MIB name of the column and falls back to its numeric oid when the dictionary has
     * no entry for it.
     */
    private String getCollumnName(String mappingType, int cn, DictionaryEntry[] columnNodes) {
        // find the column name.
        // falls back to the column oid if it is not in the dictionary.
        DictionaryEntry columnNode = mibs.lookupOID(mappingType, columnNodes[cn].getOID());
        String columnName = null;
        if (columnNode == null) {
            columnName = columnNodes[cn].getOID();
        } else {
            columnName = columnNode.getName();
        }
        return columnName;
    }

    /**
     * Re-checks a previous index list by sending batched get-next requests, one per known index,
     * and rebuilds the row order from the links between each index and the one that follows it.
     * Under SNMPv3, or when fewer than BATCH_SIZE previous rows exist, it delegates to the plain
     * column walk. Stale indices drop out and new ones are discovered along the way.
     */
    public SnmpTable getIndexTable(String entryOid, SnmpTable prevIdxInp, String startIndex, Object context) {
        if (skipOperation()) {
            throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid()));
        }
        // Discarding the previous index under v3 always sends v3 requests down the unbatched
        // branch, so the batched code below only runs for community targets.
        if (isSNMPV3) {
            prevIdxInp = null;
        }
        if (prevIdxInp != null && prevIdxInp.getRowCount() >= BATCH_SIZE) {
            // batching makes sense

            SnmpTable prevIdx;
            // The filter is a string prefix match, so a startIndex of "1" also keeps indices such
            // as "10.2".
            if (startIndex != null && !startIndex.equals("")) {
                prevIdx = new SnmpTable();
                prevIdx.addColumn(prevIdxInp.getColumnName(0));
                int tablePos = 0;
                for (int i = 0; i < prevIdxInp.getRowCount(); i++) {
                    String index = (String) prevIdxInp.getValueAt(i, 0);
                    if (index.startsWith(startIndex)) {
                        prevIdx.setValueAt(tablePos++, 0, index);
                    }
                }
            } else {
                prevIdx = prevIdxInp;
            }

            // idx holds the known indices plus null as the start of the table, while links maps
            // each probed index to the index that get-next returned after it. A null value marks
            // the end of the table or subtree.
            List idx = new ArrayList();
            Map links = new HashMap();
            String mappingType = getMappingType();
            DictionaryEntry node = mibs.lookupNode(mappingType, entryOid);
            DictionaryEntry[] columnNodes = null;
            if (node == null) {
                cat.warn("getTable:Did not find the OID in the MIB. eqId=" + mappingType + "attribute=" + entryOid);
                return new SnmpTable(); // an empty table rather than null
            }
            // Get the children, and then the column child names...
            // Did we get the column index field?
            {
                String[] childNames = node.getChildren();
                columnNodes = new DictionaryEntry[childNames.length];
                for (int i = 0; i < columnNodes.length; i++) {
                    // Find the nodes within the MIB given names of children
                    columnNodes[i] = mibs.lookupNode(mappingType, childNames[i]);
                }

                // Only the first child column is walked, so it must exist in the MIB.
                if (columnNodes.length < 1 || columnNodes[0] == null) {
                    cat.warn("unable to find first field");
                    return new SnmpTable();
                }
            }

            String fieldOid = columnNodes[0].getOID();
            String topOid = fieldOid;
            // With a startIndex the start probe asks for the row after the subtree root, so only
            // that subtree is followed: field 1.2.3 and startIndex 7 give topOid 1.2.3.7.
            if (startIndex != null && !startIndex.equals("")) {
                topOid = fieldOid + "." + startIndex;
            }

            // build index list
            idx.add(null);
            for (int i = 0; i < prevIdx.getRowCount(); i++) {
                String index = (String) prevIdx.getValueAt(i, 0);
                idx.add(index);
            }

            // build links
            while (idx.size() > links.size()) {
                List suspects = new ArrayList();
                Iterator iter = idx.iterator();

                // Candidates are taken from the front of idx, where newly found indices are
                // inserted, so fresh discoveries are probed in the next round.
                while (suspects.size() < BATCH_SIZE && iter.hasNext()) {
                    String fallguy = (String) iter.next();
                    if (!links.containsKey(fallguy)) {
                        suspects.add(fallguy);
                    }
                }

                VariableBinding[] vb = new VariableBinding[suspects.size()];
                for (int i = 0; i < suspects.size(); i++) {
                    vb[i] = new VariableBinding();
					String susp = (String) suspects.get(i);
					if (susp == null) {
                        vb[i].setOid(new OID(topOid));
                    } else {
                        vb[i].setOid(new OID(fieldOid + "." + susp));
                    }
                }

                PDU pdu = new PDU(vb);

				// The session is called directly here rather than through getNext, so no permit is
				// taken and no operation time is recorded for these requests.
				PDU response = snmpSession.getNext(pdu, getTarget());
                if (response == null) {
                    cat.warn("getnext returned null");
                    // A lost response discards all links gathered so far and restarts with the
                    // unbatched walk over the same subtree.
                    return getIndexTable(entryOid, startIndex, context); // We have to start all over again. No resource optimization.
                }
                updatePingersWithTrafficInformation();
                VariableBinding[] ask = pdu.getVariableBindingList();
                VariableBinding[] res = response.getVariableBindingList();

                for (int i = 0; i < response.length(); i++) {

                    String pduOid = OID_toString(ask[i].getOid().getValue());
                    String pduIdx = "";
                    if (pduOid.length() > fieldOid.length()) {
                        pduIdx = pduOid.substring(fieldOid.length() + 1, pduOid.length());
                    }

                    String resOid = OID_toString(res[i].getOid().getValue());
                    String resIdx = "";
                    if (resOid.length() > fieldOid.length()) {
                        resIdx = resOid.substring(fieldOid.length() + 1, resOid.length());
                    }

                    if (resOid.startsWith(topOid)) {

                        // The start probe is stored under the null key; with a startIndex its
                        // pduIdx would be the startIndex itself, which is why topOid is compared
                        // instead.
                        if (pduOid.equals(topOid)) {
                            links.put(null, resIdx);
                        } else {
                            links.put(pduIdx, resIdx);
                        }

                        // A new index goes to the front of idx so the next round probes it and
                        // learns its successor.
                        if (!idx.contains(resIdx)) {
                            idx.add(0, resIdx);
                        }

                    } else {
                        links.put(pduIdx, null);
                    }

                }

            }

            // purge missing indices
            Iterator i = idx.iterator();
            List purge = new ArrayList();
            while (i.hasNext()) {
                String index = (String) i.next();
                Collection c = links.values();
                if (!c.contains(index)) {
                    purge.add(index);
                }
            }
            i = purge.iterator();
            while (i.hasNext()) {
                String index = (String) i.next();
                idx.remove(index);
                links.remove(index);
            }

            SnmpTable res = new SnmpTable();
            res.addColumn(prevIdx.getColumnName(0));

            // Without a null key the start of the chain is unknown, for example when the start
            // probe fell outside topOid, so the result is an empty one-column table.
            if (!links.containsKey(null)) {
                // empty result set!?
                return res;
            }

            String lastRow = null;
            int row = 0;
            // Follows the chain from the null key, writing one row per hop, until a link maps to
            // null or is missing.
            for (; ;) {
                lastRow = (String) links.get(lastRow);
                if (lastRow == null) {
                    break;
                }
                if (!idx.contains(lastRow)) {
                    cat.warn("down-linked index not in idx table");
                }
                res.setValueAt(row++, 0, lastRow);
            }

            // A complete chain has exactly one row fewer than idx, the null start entry; any other
            // difference is only logged.
            if (idx.size() - res.getRowCount() != 1) {
                cat.warn("result table: " + res.getRowCount() + " not one element smaller than idx table: " + idx.size());
            }

            return res;
        } else {
            // batching does not make sense, just go ahead using the
            // startOid
            if (startIndex == null) {
                // A null startIndex goes to the whole-table walk, while any other value, including
                // an empty one, walks from that prefix.
                return getIndexTable(entryOid, context);
            }
            return getIndexTable(entryOid, startIndex, context);
        }

    }

    /**
     * Walks one column of the entry and returns its instance suffixes, one per row, in a column
     * named by that column's numeric oid. The column is the first one whose MIB access type allows
     * reading, or else the first that returns any data.
     */
    public SnmpTable getIndexTable(String entryOid, Object context) {
        if (cat.isDebugEnabled()) {
            cat.debug("getIndexTable for " + entryOid);
        }
        String mappingType = getMappingType();
        DictionaryEntry node = mibs.lookupNode(mappingType, entryOid);
        DictionaryEntry columnNode = null;
        VariableBinding[] vbs = null;

        if (node == null) {
            cat.warn("getTable:Did not find the OID in the MIB. eqId=" + mappingType + "attribute=" + entryOid);
            return new SnmpTable(); // an empty table rather than null
        }
        // Get the children, and then the column child names...
        String[] childNames = node.getChildren();
        if (childNames.length > 0) {
            // Find the first field with access
            columnNode = findAccessibleCollumnMIBAccess(mappingType, childNames);
            if (columnNode == null) {
                // The fallback sends a column walk for each child in turn, so it can cost one walk
                // per column before data is found.
                columnNode = findAccessibleCollumnIteration(mappingType, childNames);
            }
            // The table column data
            vbs = getColumn(columnNode.getOID(), getTarget());
        } else {
            cat.error("getChildren returned 0 for " + node.getName());
        }


        SnmpTable table = new SnmpTable();
        if (skipOperation()) {
            throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid()));
        }

        if (columnNode == null) {
            cat.warn("Unable to get then columnnode for " + node.getName());
            return table;
        }

        if (vbs.length == 0) {
            return table; // No index instances.
        }

        if (cat.isDebugEnabled()) {
            String message = "GetColumn for " + columnNode.getName() + " returned ";
            message = message + vbs.length + " rows";
            cat.debug(message);
        }

        String columnName = null;

        // Some MIBs does not define the table in a proper way, the result
        // getColumn, using the 'oid' of the entry-node does normal not return any
        // values at all.

        // Consult MIB table of instance --- it may cause problems is various
        // such as when dealing with a CEV table and trying to get the alarm level.
        columnName = columnNode.getOID();

        if (vbs.length > table.getRowCount()) {
            table.growTo(vbs.length);
        }
        for (int row = 0; row < vbs.length; row++) {
            // Cuts the column oid and the following dot from each response oid: column 1.2.3 with
            // response 1.2.3.10.1 gives "10.1".
            String value = OID_toString(vbs[row].getOid().getValue()).substring(columnNode.getOID().length() + 1);
            table.setValueAt(row, columnName, value);
        }
        return table;
    }

    /**
     * Returns the first child whose MIB access type is known and is not not-accessible, or null
     * when none qualifies; a child with no access type is passed over. The do-while reads
     * childNames[0] before any check, so the caller must pass at least one name.
     */
    private DictionaryEntry findAccessibleCollumnMIBAccess(String mappingType, String[] childNames) {
        // goes through the columns, stoppes when access type is found.
        int index = 0;
        do {
            DictionaryEntry columnNode = mibs.lookupNode(mappingType, childNames[index]);
            String access = columnNode.getAccessType();
            if (access != null && !access.equals("not-accessible")) {
                return columnNode;
            }
            index++;
        } while (index < childNames.length);
        return null;
    }

    /**
     * Sends a column walk for each child in turn and stops at the first one that returns rows.
     * When every column is empty it still returns the last child tried.
     */
    private DictionaryEntry findAccessibleCollumnIteration(String mappingType, String[] childNames) {
        // Walk the columns until one returns data
        int index = 0;
        DictionaryEntry columnNode = null;
        VariableBinding[] vbs = null;

        do {
            columnNode = mibs.lookupNode(mappingType, childNames[index]);
            vbs = getColumn(columnNode.getOID(), getTarget());
            index++;
        }
        while (vbs.length == 0 && index < childNames.length);

        // After the do-while, index is at least 1, so this warning is logged on every call.
        if (index > 0) {
            /* Using a column whose access type is not known from the MIB, warn. */
            cat.warn("Trying to access \"non accessible\" attribute, please recompile MIB to include Access Type attribute: " + columnNode.getName());
        }
        return columnNode;
    }

    /**
     * @param tableOid     the OID of the SNMP table
     * @param columnName   the name of the column to get and index for
     * @param startIndex   the index prefix the rows are limited to
     * @param context      optional request context
     * @return the index values found below startIndex in the table.
     */
    public SnmpTable getIndexTable(String tableOid, String columnName, String startIndex, Object context) {
        // A single requested column is wrapped into an array for the general overload.
        return getIndexTable(tableOid, new String[]{columnName}, startIndex, context);
    }

    public SnmpTable getIndexTable(String tableOid, String startIndex, Object context) {
        // An empty column list makes the general overload use the table's children.
        return getIndexTable(tableOid, new String[0], startIndex, context);
    }

    /**
     * Walks one column of the table below the optional startIndex and returns the instance
     * suffixes of its rows. tableOid may be null only when columnNames is non-empty, because
     * otherwise getColumnNodes reads the children of the missing node.
     */
    public SnmpTable getIndexTable(String tableOid, String[] columnNames, String startIndex, Object context) {
        if (cat.isDebugEnabled()) {
            cat.debug("getIndexTable for " + tableOid + ", filter:" + startIndex);
        }

        if (skipOperation()) {
            throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid()));
        }

        String mappingType = getMappingType();
        DictionaryEntry node = null;
        if (tableOid != null ) {
            node = mibs.lookupNode(mappingType, tableOid);
        }
        DictionaryEntry[] columnNodes = null;
        if (tableOid != null && node == null) {
            cat.warn("getTable:Did not find the OID in the MIB. eqId=" + mappingType + "attribute=" + tableOid);
            return new SnmpTable(); // an empty table rather than null
        }
        // Get the children, and then the column child names...
        columnNodes = getColumnNodes(node, columnNames, mappingType, tableOid);
        if (columnNodes == null) {
            return new SnmpTable();
        }

        SnmpTable table = new SnmpTable();

        if (columnNodes.length > 0) {
            VariableBinding[] vbs = null;
            // Did not find the child (column) in the mib..!!!
            if (columnNodes[0] == null) {
                return table;
            }

            // Unlike findAccessibleCollumnMIBAccess, a column with no access type counts as usable
            // here, as does any column not marked not-accessible.
            DictionaryEntry validDictionaryEntry = findValidDictionaryEntry(columnNodes);
            if (validDictionaryEntry == null && node != null) {
                validDictionaryEntry = findAccessibleCollumnIteration(mappingType, node.getChildren());
            }

            // The table column data
            if (validDictionaryEntry != null) {
                vbs = getColumn(validDictionaryEntry.getOID() + (startIndex == null ? "" : "." + startIndex), getTarget());
            }

            // Nothing to get...
            if (vbs.length == 0) {
                return table;
            }

            String columnName = null;

            // Some MIBs does not define the table in a proper way, the result
            // getColumn, using the 'oid' of the entry-node does normal not return any
            // values at all.

            // Consult MIB table of instance --- it may cause problems is various
            // such as when dealing with a CEV table and trying to get the alarm level.
            columnName = columnNodes[0].getOID();

            if (vbs.length > table.getRowCount()) {
                table.growTo(vbs.length);
            }
            final int goaway = columnNodes[0].getOID().length() + 1;
            for (int row = 0; row < vbs.length; row++) {
                String value = OID_toString(vbs[row].getOid().getValue()).substring(goaway);
                table.setValueAt(row, columnName, value);
            }
        }
        return table;
    }

    /**
     * Uses the given column names when any are supplied, otherwise the children of the table node;
     * names missing from the MIB stay as null slots.
     */
    private DictionaryEntry[] getColumnNodes(DictionaryEntry node, String[] columnNames, String mappingType, String tableOID) {
        String[] childNames = null;
        DictionaryEntry[] columnNodes = null;
        if ( columnNames != null && columnNames.length > 0) {
            childNames = columnNames;
        }
        else {
            childNames = node.getChildren();
        }
        columnNodes = new DictionaryEntry[childNames.length];
        for (int i = 0; i < columnNodes.length; i++) {
            // Find the nodes within the MIB given names of children
            columnNodes[i] = mibs.lookupNode(mappingType, childNames[i]);
        }
        return columnNodes;
    }

    /**
     * Returns the first entry whose access type is missing or anything other than not-accessible,
     * or null when every entry is not-accessible.
     */
    private DictionaryEntry findValidDictionaryEntry(DictionaryEntry[] columnNodes) {
        for (int i = 0; i < columnNodes.length; i++) {
            DictionaryEntry dictionaryEntry = columnNodes[i];
            String accessType = dictionaryEntry.getAccessType();
            if (accessType == null || !accessType.equals("not-accessible")) {
                return dictionaryEntry;
            }
        }
        return null;
    }

    /**
     * Besides returning the new community target, it replaces the cached target field, so later
     * calls for the same IP reuse it.
     */
    private Target createCommunityTarget(IpAddress ipAddress, int timeOut, int retries) {
        String community = getCommunity();
        CommunityTarget comTarget =
                new CommunityTarget(ipAddress);
        comTarget.setTimeout(timeOut);
        comTarget.setCommunity(community);
        comTarget.setRetries(retries);
        target = comTarget;
        return comTarget;
    }

    /**
     * Builds an SNMPv3 target: it discovers the device's authoritative engine ID and synchronizes
     * the shared session with that engine for the user, then wraps both in a SecureTarget. Every
     * call repeats the discovery, so callers reuse the cached target whenever the IP matches.
     */
    private Target createSecureTarget(Address ipAddress, int timeOut, int retries) {
        SecureTarget starget = null;
        try {
            // Without credentials from the configuration, the user name and password come from the
            // user preference node Login; absent keys yield null values.
            if (secureUser == null) {
                Preferences userRoot = Preferences.userRoot();
                Preferences loginNode = userRoot.node("Login");
                String user = loginNode.get("CRAFT.USER.DEFAULT", null);
                String password = loginNode.get("CRAFT.PASSWORD.DEFAULT", null);

                secureUser =
                        new UsmUser(user,
                                password ,
                                authProt, null, null);
            }

            byte[] engineID =
                    snmpSession.discoverAuthoritativeEngineID(
                            ipAddress);
            snmpSession.synchronizeWithEngine(engineID, ipAddress,
                    secureUser.getUserName(),
                    secureUser.getAuthenticationPassword(),
                    authProt);
            starget = new SecureTarget(ipAddress, engineID, secureUser);
            starget.setTimeout(timeOut);
            starget.setRetries(retries);
            starget.setVersion(3);
        } catch (Exception e) {
            // Falling back clears isSNMPV3 for this adapter, so getTarget and every later request
            // use community targets until setConfig turns v3 on again.
            if(!useSnmpV3Only) { // fall back to SNMP V1 unless V3 is required
              cat.error("Unable to retrieve Authorative Engine ID on NE for " +
                        "snmp authentication. Trying SNMP V1. Error message : " + e.getMessage(), e.getCause());
              isSNMPV3 = false;
              return getTarget();
            }
            // With useSnmpV3Only the failure is not absorbed: connected interfaces are marked down
            // and EquipmentCommunicationException is thrown.
            throwEquipmentCommunicationException(new EquipmentCommunicationException(getIp() + " - SNMPv3 is required: " + e.getMessage(), getRootMoid()));
        }
        target = starget;
        return starget;

    }

    /**
     * Returns the cached target when it belongs to the current IP, and otherwise builds one with
     * the default timeout. Reading the current IP and updating lastIp happen under the adapter's
     * monitor so concurrent callers log each change once.
     */
    private Target getTarget() {
        String ip = null;
        synchronized (this) {
            ip = getCurrentIp();
            if (lastIp == null || !lastIp.equals(ip)) {
                lastIp = ip;
                if (cat.isDebugEnabled()) {
                    cat.debug("using ip:" + ip);
                }
            }
        }
        if (isTargetFor(ip)) {
            return target;
        } else {
            return getTarget(ip, null);
        }
    }

    /**
     * A null ip means the configured IP. snmpTimeOut, when given, is parsed with Integer.valueOf
     * and replaces the default, and a non-numeric value throws NumberFormatException.
     */
    private Target getTarget(final String ip, final String snmpTimeOut) {
        if (lastIp == null || !lastIp.equals(ip)) {
            lastIp = ip;
            if (cat.isDebugEnabled()) {
                cat.debug("using ip:" + ip);
            }
        }
        String ipToUse = ip;
        if (ip == null) {
            ipToUse = getConfig().getIp();
        }
        if (isTargetFor(ipToUse)) {
            return target;
        } else {
            // The default timeout is a tenth of getTimeout(): a configured 5000 becomes 500.
            int timeout = getTimeout() / 10;
            if (snmpTimeOut != null) {
                timeout = Integer.valueOf(snmpTimeOut);
            }
            int retries = getRetries();
            return _getTarget(ipToUse, timeout, retries);
        }
    }

    /**
     * @return true if there is a target and its host name or address is the ip
     */
    private boolean isTargetFor(String ip) {
        // InetAddress.toString() has the form "name/literal" with the name part possibly empty, so
        // after splitting on "/" the cached target matches either its host name or its literal
        // address.
        return target != null && Arrays.asList(((IpAddress) target.getAddress()).getInetAddress().toString().split("/")).contains(ip);
    }

    /**
     * The context map may carry per-oid timeouts keyed by VariableBinding with string values. The
     * largest timeout among keys whose oid is in this request wins: keys with "30000" and "60000"
     * both present give 60000, and a target with timeout 6000 is built. Without any match the
     * normal cached target is used.
     */
    private Target getTarget(String ip, VariableBinding[] vb, HashMap<Object, String> timeouts) {
        Integer timeout = null;
        ArrayList<OID> vbList = new ArrayList<OID>();
        for (int i = 0; i < vb.length; i++) {
            vbList.add(vb[i].getOid());
        }

        for (Iterator<Object> iterator = timeouts.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            if (key instanceof VariableBinding) {
                if (vbList.contains(((VariableBinding) key).getOid())) {
                    // Integer.valueOf throws NumberFormatException when a timeout value in the
                    // context is not a number.
                    Integer newTimeout = Integer.valueOf(timeouts.get(key));
                    if (timeout != null && timeout >= newTimeout) continue;
                    timeout = newTimeout;
                }

            }
        }
        if (timeout != null) {
            if (cat.isDebugEnabled()) {
                // This message is written to standard output, not the log, although it only
                // appears when debug logging is enabled.
                System.out.println("Target with edited timeout aquired. Timeout: " +
                        timeout / 1000 + " seconds");
            }
            // A custom timeout always builds a new target, which also replaces the cached target
            // for later requests.
            return _getTarget(ip, timeout / 10, getRetries());
        } else {
            return getTarget(ip, null);
        }

    }

    private Target _getTarget(String ip, int timeout, int retries) {
        Target target = null;
        // The protocol flag alone picks the target type; under v3 the address is wrapped
        // generically for the secure target.
        if (!isSNMPV3) {
            IpAddress address = new IpAddress(ip);
            target = createCommunityTarget(address, timeout, retries);
        } else {
            GenericAddress address = new GenericAddress(ip);
            target = createSecureTarget(address, timeout, retries);
        }
        return target;
    }

    /**
     * Applies new properties: it registers the MIB list for the equipment type in the shared MIB
     * container, then rebuilds the protocol choice from the config entry. Finally it drops the
     * cached target and, under v3, gives the pingers a fresh secure target.
     */
    @Override
    public void setConfig(SnmpProperties p) {
        super.setConfig(p);

        p = getConfig();
        String mappingType = p.getEqId();
        Collection mibList = p.getMibList();
        mibs.setMibs(mappingType , (List)mibList);

        // Resetting first means a configuration with neither AUTH nor SNMPV3 returns the adapter
        // to community targets.
        secureUser = null;
        isSNMPV3 = false;
        if (p.getSnmpConfigEntry() != null && p.getSnmpConfigEntry().containsKey("AUTH")) {
            // Here the AUTH entry value itself is compared with md5, while the constructor uses
            // getAuthentication(); either way md5 in any case selects MD5 and anything else SHA.
            authProt =
                    ((String) p.getSnmpConfigEntry().get("AUTH")).equalsIgnoreCase("md5") ? Session.MD5AUTHENTICATION
                            : Session.SHAAUTHENTICATION;

            secureUser =
                    new UsmUser(p.getSnmpConfigEntry().getUsername(),
                            p.getSnmpConfigEntry().getPassword(), authProt, null,
                            null);
            isSNMPV3 = true;
            if (p.getSnmpConfigEntry() != null && p.getSnmpConfigEntry().containsKey("GETBULK")) {
                String bulk = (String) p.getSnmpConfigEntry().get("GETBULK");
                this.bulkRowCount = Integer.parseInt(bulk);
            }

        } else if (p.getSnmpConfigEntry() != null && p.getSnmpConfigEntry().containsKey("SNMPV3")) {

            if (p.getSnmpConfigEntry().containsKey("GETBULK")) {
                String bulk = (String) p.getSnmpConfigEntry().get("GETBULK");
                this.bulkRowCount = Integer.parseInt(bulk);
            }
            isSNMPV3 = true;
        }
        // Clearing the target forces the next request to build one with the new credentials and
        // protocol.
        target = null;
        if (isSNMPV3) {
            updatePingers();
        }
    }

    /**
     * Gives every pinger of this adapter's own type the current secure target so its pings use the
     * new credentials. The cast requires getTarget to return a SecureTarget, so v3 must still be
     * active.
     */
    private void updatePingers() {
        NeStatusHandler neStatusHandler = getNeStatusHandler();
        Map pingers = neStatusHandler.getPingers();
        for (Iterator i = pingers.values().iterator(); i.hasNext();) {
            Object nePinger = i.next();
            if (nePinger instanceof CybNEPinger) {
                SecureTarget secureTarget = (SecureTarget) getTarget(getCurrentIp(), null);
                if (secureTarget != null) {
                    ((CybNEPinger) nePinger).setSecureTarget(secureTarget);
                }
            }
        }
    }


    @Override
    public synchronized void setCommunity(String c) {
        // The cached target carries the old community, so it is dropped and rebuilt on the next
        // request.
        super.setCommunity(c);
        target = null;
    }

    public Map<String, ?> setAttributes(Map<String, ?> values, Object context) throws AttributesOperationException {
        // Errors are not suppressed on this path.
        return setAttributes(values, context, false);
    }

    /**
     * Converts each name and value to a binding, sends one set request and returns the device's
     * reply as a map keyed by MIB name with instance suffix. A value that fails to convert throws
     * before any traffic, and a missing response throws EquipmentCommunicationException. An error
     * status throws RemoteException with the PDU error details and the diagnostic resolver's text.
     */
    public Map<String, ?> setAttributes(Map<String, ?> values, Object context, boolean supressError) throws AttributesOperationException {
        Map<String, Object> ret_value = null;

        if (cat.isDebugEnabled() && values != null) {
            cat.debug("SetAttributes, size = " + values.size());
        }
        if (values == null) {
            String msg = "setAttributes: oids shall not be null";
            cat.error(msg);
            throw new AttributesOperationException(msg);
        }

        if (skipOperation()) {
            throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid()));
        }
        // Bindings follow the iteration order of the given map, and the reply is read in the same
        // positions.
        VariableBinding vb[] = new VariableBinding[values.size()];
        int vbsIndex = 0;
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            Object value = entry.getValue();

            vb[vbsIndex] = convertToSNMP(name, value);

            if (vb[vbsIndex] == null) {
                String msg =
                        "The attribute (" +
                                name + ", " +
                                value + " failed to convert to snmp";
                throw new AttributesOperationException(msg);
            }

            vbsIndex++;
        }
        PDU pdu = new PDU(vb);

        Target target = null;
        // A HashMap context may hold per-oid timeouts that enlarge the target's timeout for this
        // request.
        if (context != null && context instanceof HashMap) {
            target = getTarget(getCurrentIp(), vb, (HashMap) context);
        } else {
            target = getTarget();
        }

        PDU response = set(pdu, target);
        if (response == null) {
            {
                StringBuffer atts = new StringBuffer();
                Iterator iter = values.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String oid = (String) entry.getKey();
                    Object val = entry.getValue();
                    atts.append(oid + "=" + val);
                    if (iter.hasNext()) {
                        atts.append(", ");
                    }
                }

            }
            throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid()));
        } else if (response.getErrorStatus().getValue() != 0) {
            String msg = getPduErrorMessage(response);
            Integer32 requestId =
                    response.getRequestId();
            String errorMsg = "[" + getIp() + "] " + getDiagnosticException(msg, requestId.getValue(),
                    response.getErrorStatus().getValue());
            throw new RemoteException(errorMsg);
        } else {
            final VariableBinding[] vbs_result =
                    response.getVariableBindingList();

            ret_value = new HashMap<String, Object>();
            for (int resultIndex = 0; resultIndex < vb.length; resultIndex++) {
                // A missing reply binding is stored under the key NULL_NAME plus its position,
                // with the value NULL_VALUE.
                if (vbs_result[resultIndex] == null) {
                    ret_value.put("NULL_NAME" + resultIndex, "NULL_VALUE");
                } else {
                    // Replies whose variable is the Null type add no entry to the result map.
                    convertToJava(ret_value, vbs_result[resultIndex], null);
                }
            }

        }
        return ret_value;
    }

    /**
     * Marks all connected interfaces as disconnected and throws the given exception.
     **/

    public void throwEquipmentCommunicationException(EquipmentCommunicationException ece) {
        if (ipAccessHelper != null) {
            Vector connectedArray = ipAccessHelper.getConnectedIPs();
            for (Iterator iterator = connectedArray.iterator(); iterator.hasNext();) {
                String connectedIp = (String) iterator.next();
                ipAccessHelper.setConnected(connectedIp, false);
            }
        }
        throw ece;
    }

    /**
     * Picks the interface to talk to: the access helper's recommended one, or lastIp when there is
     * no helper. If the helper recommends none, it throws without sending anything. A null lastIp
     * later resolves to the configured IP.
     */
    public Map getAttributes(List oids, boolean supressError, Object context)
                    throws SystemException, IllegalArgumentException {
        String recommendedIP = lastIp;
        if (ipAccessHelper != null) {
            recommendedIP = ipAccessHelper.getRecommendedInterface();
            if (recommendedIP == null) {
                throwEquipmentCommunicationException(new EquipmentCommunicationException("Not connected " + getIp(),
                                                                                         getRootMoid()));

            }
        }
        return getAttributes(oids, supressError, context, recommendedIP);
    }


    /**
     * Gets all oids in one request and returns their values in request order, keyed by MIB name
     * with instance suffix. If the device reports an error for the batch, every oid is asked again
     * on its own so that one bad oid fails with its own name. An oid that fails alone throws
     * RemoteException.
     */
    private Map getAttributes(List oids, boolean supressError, Object context, String ip) throws SystemException,
            IllegalArgumentException {
        if (oids == null) {
            throw new NullPointerException("Parameter oids cannot be null");
        }

        if (cat.isDebugEnabled() && !supressError) {
            cat.debug("GetAttributes called..." + oids.size() + " attributes");
        }

        Map ret_value = new LinkedHashMap();
        if (skipOperation()) {
            throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid()));
        }

        // The LinkedHashMap keeps request order and maps each binding back to the caller's oid
        // string for error and debug messages.
        LinkedHashMap vbList = new LinkedHashMap(oids.size());
        for (int i = 0; i < oids.size(); i++) {
            String oid = (String) oids.get(i);
            if (oid == null) {
                throw new IllegalArgumentException("oid #" + i + " shall not have null value");
            }

            // A null value makes the converter build a binding for reading.
            vbList.put(convertToSNMP(oid, null), oid);
        }
        VariableBinding vb[] = (VariableBinding[]) vbList.keySet().toArray(new VariableBinding[vbList.size()]);
        final PDU pdu = new PDU(vb);

        // A null response means no usable reply after all retries, including SNMPv3 REPORTs that
        // never turned into a response.
        PDU response = getRemoveReports(pdu, ip, null, context);
        if (response == null) {
            if (!supressError) {
                {
                    StringBuffer atts = new StringBuffer();
                    Iterator iter = oids.iterator();
                    while (iter.hasNext()) {
                        String oid = (String) iter.next();
                        atts.append(oid);
                        if (iter.hasNext()) {
                            atts.append(", ");
                        }
                    }
                    String msg = getIp() + ": getAttributes(" + atts + "):returned null response";
                    cat.debug(msg);
                }
            }
            throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid()));
        } else if (response.getErrorStatus().getValue() != 0) {
            VariableBinding newResponse[] = new VariableBinding[vb.length];
            VariableBinding singleGetVB[] = new VariableBinding[1];
            // One single-binding PDU is reused for every retry, with its binding list replaced on
            // each pass.
            PDU singleGetPDU = new PDU();

            for (int i = 0; i < vb.length; i++) {
                singleGetVB[0] = vb[i];
                singleGetPDU.setVariableBindingList(singleGetVB);

                PDU singleResponse = getRemoveReports(singleGetPDU, ip, snmpSession, context);
                if (singleResponse == null) {
                    // When a single get gets no reply, the request binding is kept in that slot so
                    // the later conversion still has something in that position.
                    newResponse[i] = vb[i];
                } else {
                    if (singleResponse.getErrorStatus().getValue() != 0) {
                        String oid = (String) vbList.get(vb[i]);
                        String errMsg = "[" + getIp() + "] getAttributes oid=" + oid + " Response returned:";
                        errMsg = errMsg + singleResponse.toStringErrorStatus() + " for " + singleGetVB[0].getOid();
                        cat.debug(errMsg);
                        throw new RemoteException(errMsg);
                    }
                    newResponse[i] = singleResponse.getVariableBinding(0);
                }
            }
            // The rebuilt list replaces the batch reply, so the conversion below sees one binding
            // per requested oid.
            response.setVariableBindingList(newResponse);
        }
        final VariableBinding[] vbs_result = response.getVariableBindingList();
        //Check if binding list is not empty
        if (vb.length > 0 && vbs_result.length > 0) {
            for (int i = 0; i < vb.length; i++) {
                if (vb[i] != null && vbs_result[i] != null) {
                    convertToJava(ret_value, vbs_result[i], null);
                    if (cat.isDebugEnabled()) {
                        String oid = (String) vbList.get(vb[i]);
                        String value = "";
                        if (!ret_value.isEmpty()) {
                            value =  (ret_value.values().toArray())[0].toString();
                        }
                        cat.debug("GET - OID: \"" + oid + "\" Value: \"" + value + "\"");
                    }
                }
            }
        }
        return ret_value;
    }

    /**
     * Attempts to avoid REPORTs of type NotInTimeWindow by retrying.
     * REPORT: 1.3.6.1.6.3.15.1.1.1.0
     * This is for SNMPv3 only
     *
     * @throws EquipmentCommunicationException if the username or password is rejected
     */
    private PDU getRemoveReports(PDU pdu, String ip, Session session, Object context) throws EquipmentCommunicationException {
        PDU response = null;
        int retryCnt = 0;
        Target snmpTarget;
        do {
            if (context != null && context instanceof HashMap) {
                snmpTarget = getTarget(ip, pdu.getVariableBindingList(), (HashMap) context);
            } else {
                snmpTarget = getTarget(ip, null);
            }
            response = get(pdu, snmpTarget);
            if (!isSNMPV3) {
                return response;
            }

            if (response != null && response.getType() == PDU.RESPONSE) {
                // A v3 response proves the credentials work again, so the next credential failure
                // may fire a new connection-lost event.
                this.sendtConnectionNotification = false;  /* got response to get so we are back on line..
                                                              reset the flag (sendtConnectionNotification) */
                return response;
            }
        } while (++retryCnt < this.MAX_REMOVE_REPORT_RETRIES);
        if (response != null && response.getType() == PDU.REPORT && !response.isAuthentic()) {
            // The lock makes the check and the set one step, so concurrent failing threads fire
            // the CONNECTION_LOST event once.
            synchronized (lock) {
                if (this.sendtConnectionNotification == false) {
                    ConnectionMgtEvent event = new ConnectionMgtEvent(ip, ConnectionMgtEvent.CONNECTION_LOST);
                    fireConnectionMgtChange(event);
                    this.sendtConnectionNotification = true;
                }
            }
            throwEquipmentCommunicationException(new EquipmentCommunicationException(getIp() + " - Wrong username or password!", getRootMoid()));
        }
        return null;
    }

    private Object convertToJava(VariableBinding vb) {
        // Used by the network scan, where only the converted value is needed and no map is filled.
        return convertToJava(null, vb, null);
    }

    /**
     * Converts one binding with the converter for the mapping type. When name is null and
     * ret_value is given, it also stores the value under the MIB name plus instance suffix, or
     * under the numeric oid if the MIB has no node. A Null variable returns null and stores
     * nothing.
     */
    private Object convertToJava(Map ret_value, VariableBinding varBind, String name) {
        Object value = null;
        if (varBind.getVariable().getClass().equals(Null.class)) {
            return value;
        } else {

            int oid[] = varBind.getOid().getValue();
            String oidStr = OID_toString(oid);
            String mappingType = getMappingType();

            DictionaryEntry node = mibs.lookupOID(mappingType, oidStr);
            value = getConverter().convertToJava(mappingType, varBind);
            if (name == null) {
                name = oidStr;
                if (node != null) {
                    String newOid = node.getOID();
                    name = node.getName();
                    if (newOid.length() != oidStr.length()) {
                        String[] numbers = oidStr.split(newOid);
                        name += numbers[1];      //add the rest of the oid (the numbers behind the node oid)
                    }
                }
                if (ret_value != null) {
                    ret_value.put(name, value);
                }
            }
        }
        return value;
    }

    /**
     * Without a configured resolver the default one is created on first use and kept; the resolver
     * receives the request id, the error status and this adapter, and its text is appended to msg.
     */
    private String getDiagnosticException(String msg, int requestId, int errorStatus) {
        if (diagnosticExceptionHandler == null) {
            diagnosticExceptionHandler = new NetaphorDiagnosticExceptionResolver();
        }
        String diagnosticMessage = diagnosticExceptionHandler.getDiagnosticException(requestId, errorStatus, this);
        msg = msg + diagnosticMessage;
        return msg;
    }


    /**
     * The error index is 1-based: index 2 points to binding 1 of the response. An index of 0, or
     * one beyond the binding list, gives only the out-of-range text.
     */
    private String getPduErrorMessage(PDU response) {

        int idx = response.getErrorIndex().getValue();
        StringBuffer buff = new StringBuffer("SNMP PDU Error Message (" + getIp() + ")\n");
        if (idx <= response.getVariableBindingList().length && idx > 0) {

            VariableBinding errVB = response.getVariableBinding(idx - 1);
            String oidInfo = errVB.getOid().toString();
            String mappingType = getMappingType();

            DictionaryEntry de = mibs.lookupOID(mappingType, oidInfo);
            if (de != null) {
                oidInfo += ", " + de.getName() + " [" + de.getSyntax() + "]";
            }
            buff.append("Response returned: ");
            buff.append(response.toStringErrorStatus() + "\n");
            buff.append("  error oid   : " + oidInfo + "\n");
            buff.append("  error value : " + errVB.getVariable().toString() + "\n");
        } else {
            buff.append(" Error: Index out of range!");
        }
        return buff.toString();
    }

    /**
     * Given a table node, returns the name of its first child when that child has children of its
     * own, which is the entry holding the columns; otherwise the input comes back unchanged. It
     * returns the child's name, not its numeric oid.
     */
    private String ensureEntryOid(String tableOid) {
        String mappingType = getMappingType();
        DictionaryEntry node = mibs.lookupNode(mappingType, tableOid);
        if (node != null) {
            String[] childNames = node.getChildren();
            if (childNames.length > 0) {
                String possibleEntry = childNames[0];
                DictionaryEntry entryNode = mibs.lookupNode(mappingType, possibleEntry);
                if( entryNode != null ) {
                    String[] entryChilds = entryNode.getChildren();
                    if( entryChilds.length > 0 ) {
                        return possibleEntry;
                    }
                }
            }
        }
        return tableOid;
    }


    private VariableBinding convertToSNMP(String oid, Object value) {
        String mappingType = getMappingType();
        return (VariableBinding) getConverter().convertToSNMP(mappingType, oid, value);

    }

    /**
     * Walks one column with GETBULK under v3 or with the session's column walk otherwise. A null
     * walk result becomes an empty array, while an empty result while disconnected throws. An oid
     * that parses to no arcs is logged, and the method then returns null instead of an array.
     */
    private VariableBinding[] getColumn(String stringOid, Target snmpTarget) {
        VariableBinding[] response = null;

        OID oid = new OID(stringOid);
        if (oid.getValue().length != 0) {
            if (isSNMPV3) {
                response = getCollumnSNMPv3(oid, stringOid, snmpTarget);
            } else {
                response = getCollumnSNMPv_1_2(oid, stringOid, snmpTarget);
            }
            if (response != null) {
                if (response.length == 0 && !isConnected()) {
                    throwEquipmentCommunicationException(new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid()));
                }
            } else {
                if (cat.isDebugEnabled()) {
                    cat.debug("No response for " + stringOid + " from " + snmpTarget.getAddress());
                }
                response = new VariableBinding[0];
            }
            return response;
        } else {
            cat.error("getColumn: " + stringOid + " is probably not valid. Stopping operation.");
        }
        return response;
    }

    /**
     * Walks one column with repeated GETBULK requests of bulkRowCount repetitions, each starting
     * from the last binding of the previous reply. The walk stops at the first oid outside the
     * column, or when a reply is missing or holds no rows. Each request is sent to getTarget()
     * rather than to the target parameter.
     */
    private VariableBinding[] getCollumnSNMPv3(OID oid, String stringOid, Target target) {
        int maxReps = this.bulkRowCount;
        VariableBinding[] response = null;
        PDU getBulkPDU = new PDU();
        Vector validBinds = new Vector();
        int actualRows;
        boolean finished = false;

        do {
            // don't want to get more rows than asked for
            actualRows = maxReps;
            // Only the first pass seeds the request with the column oid; later passes reuse the
            // binding set from the previous reply.
            if (getBulkPDU.getVariableBindingList().length == 0) {
                final VariableBinding vb = new VariableBinding();
                vb.setOid(oid);
                getBulkPDU.append(vb);
            }
            getBulkPDU.setNonRepeaters(new Integer32(0));
            getBulkPDU.setMaxRepetitions(new Integer32(actualRows));


            PDU resp = getBulk(getBulkPDU, getTarget());

            if (resp != null) {
                actualRows = resp.length();
            } else {
                finished = true;
                actualRows = 0;
            }

            // A missing reply ends the walk with the rows gathered so far, or null when there are
            // none.
            if (resp == null) {
                cat.error("CybSnmpTableIterator.next_n_table: getBulk returned null");
                if (validBinds.size() > 0) {
                    response = new VariableBinding[validBinds.size()];
                    validBinds.copyInto(response);
                    return response;
                } else {
                    return null;
                }
            }

            for (int m = 0; m < actualRows; m++) {

                OID thisRow = null;
                int indexSize = 0;

                thisRow = resp.getVariableBinding(m).getOid();

                // A null oid ends the walk: the last binding is kept as a restart point and the
                // rows collected so far are returned.
                if (thisRow == null) {
                    getBulkPDU = new PDU();
                    // copy the last vb
                    getBulkPDU.append(resp.getVariableBinding(actualRows - 1));

                    // drop the remaining bindings
                    int fromIndex = m;
                    for (int counter = fromIndex; counter < resp.length(); counter++) {
                        resp.removeVariableBinding(counter);
                    }
                    if (validBinds.size() > 0) {
                        response = new VariableBinding[validBinds.size()];
                        validBinds.copyInto(response);
                        return response;
                    } else {
                        return null;
                    }
                }

                // so long as where all still in the correct table, it's ok
                String resultOID = OID_toString(resp.getVariableBinding(m).getOid().getValue());
                if ((resultOID.length() <= oid.length()) ||
                        (!resultOID.startsWith(stringOid)) ||
                        (resultOID.startsWith(stringOid) && resultOID.charAt(stringOid.length()) != '.')) {
                    finished = true;
                    actualRows = 0;
                    break;
                }

                VariableBinding v = resp.getVariableBinding(m);
                OID oidToCheck = v.getOid();

                if (oidToCheck.rightCompare(indexSize, thisRow) != 0) {
                    if (cat.isDebugEnabled()) {
                        cat.debug("getColumn: fixing PDU contents for attribute " + oid);
                    }

                    resp.setVariableBinding(m, getBulkPDU.getVariableBinding(0));
                } else {

                    String mappingType = getMappingType();
                    getConverter().convertToJava(mappingType, v);
                    validBinds.add(v);
                }
            }

            if (actualRows > 0) {
                // The last binding of this reply becomes the starting point of the next GETBULK.
                getBulkPDU.setVariableBinding(0, resp.getVariableBinding(resp.getVariableBindingList().length - 1));
            } else {
                finished = true;
            }
        } while (!finished);

        if (validBinds.size() > 0) {
            response = new VariableBinding[validBinds.size()];
            validBinds.copyInto(response);
        }
        return response;
    }

    /**
     * Uses the session's own column walk; any array, even an empty one, is returned, while a null
     * result counts as no contact and throws EquipmentCommunicationException.
     */
    private VariableBinding[] getCollumnSNMPv_1_2(OID oid, String stringOid, Target target) {
        VariableBinding[] response = null;
        if ((response = snmpSession.getColumn(oid, target)) != null) {
            updatePingersWithTrafficInformation();
            if (response.length == 0) {
                // can be a legit colulm with no instances on the given nodes.
                // It could also be a failure to connect. Might be ok to stop here.
                return response;
            }
            return response;
        }
        if (cat.isDebugEnabled()) {
            cat.debug("No response for " + stringOid + " from " + target.getAddress());
        }
        throw new EquipmentCommunicationException("Timeout to " + getIp(), getRootMoid());
    }

    private char dot = '.';

    /**
     * Each arc is masked to an unsigned 32-bit value before printing, so an arc stored as -1
     * prints as 4294967295.
     */
    private String OID_toString(final int value[]) {
        StringBuffer oidToStringBuffer = new StringBuffer(30);

        for (int i = 0; i < value.length; i++) {
            oidToStringBuffer.append(0xFFFFFFFFL & value[i]);
            if ((i + 1) != value.length) {
                oidToStringBuffer.append(dot);
            }
        }
        return oidToStringBuffer.toString();
    }

    public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, int start,
            Object context) {
        // The iterator keeps its own position state but uses this adapter's target, helpers and
        // MIB lookups.
        return new CybSnmpTableIterator(tableOID, columnOIDs, startIndex, start, context);
    }

    public void setDebugLevel(Priority lvl) {
        // Logging levels are not adjustable through the adapter: each of these calls only logs a
        // warning, and the getters return null.
        cat.warn("setDebugLevel not supported");
    }

    public void setDebugCategoryName(String name) {
        cat.warn("setDebugCategoryName not supported");
    }

    public Priority getDebugLevel() {
        cat.warn("getDebugLevel not supported");
        return null;
    }

    public String getDebugCategoryName() {
        cat.warn("getDebugCategoryName not supported");
        return null;
    }

    /**
     * Iterates a table row by row from an optional start index: pdu always holds the last row's
     * bindings, one per column, and a get-next of them yields the next row. Under v3, requests for
     * more than one row use GETBULK and keep their own position in getBulkPDU. close() drops all
     * state so hasNext() then returns false.
     */
    private class CybSnmpTableIterator implements SnmpTableIterator {

        private PDU pdu = new PDU();
        /**
         * Position for the GETBULK path, filled from pdu on first use and then from the last
         * complete row of each reply.
         */
        private PDU getBulkPDU = new PDU();
        private String tableOID = null;
        /**
         * Holds only the column names, as the template for each returned table and as the column
         * count.
         */
        private SnmpTable temp = null;
        /**
         * Parallel to the requested column oids, one MIB entry per position.
         */
        private DictionaryEntry[] cols = null;
        private String startIndex = null;

        /**
         * Builds the first request from each column's MIB name, plus the start index when one is
         * given, so the first get-next returns the first row under that prefix. A column that
         * cannot be converted throws EnvironmentException. A start above zero reads that many rows
         * once and discards them.
         */
        public CybSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, int start, Object context) {
            if (cat.isDebugEnabled()) {
                cat.debug("CybSnmpTableIterator: new iterator for " + tableOID);
            }
            this.startIndex = startIndex;
            // SnmpTable to copy to
            temp = new SnmpTable();

            if (tableOID == null) {
                // A null table oid is derived from the first column, so columnOIDs must then have
                // at least one entry.
                tableOID = getTableOidForColumn(columnOIDs[0]);
            }

            this.tableOID = tableOID;                    // table entry OID
            VariableBinding[] vb = new VariableBinding[columnOIDs.length];
            String mappingType = getMappingType();
            DictionaryEntry tableDE = mibs.lookupNode(mappingType, tableOID);
            cols = getColumnOidInfo(tableDE, columnOIDs);
            if (cols == null) {
                cat.error("CybSnmpTableIterator: getColumnOidInfo returned null");
            }
            for (int i = 0; i < columnOIDs.length; i++) {
                temp.addColumn(columnOIDs[i]);        // add all columns to copy to
                String colName = null;
                if (cols[i] != null) {
                    colName = cols[i].getName();
                }
                if (colName != null) {
                    if (startIndex != null && !startIndex.equals("")) {
                        vb[i] = convertToSNMP(colName + "." + startIndex, null);
                    } else {
                        vb[i] = convertToSNMP(colName, null);
                    }
                }
                if (vb[i] == null) {
                    throw new EnvironmentException("Unable to find oid '" + columnOIDs[i]
                            + "' in mib for " + getCurrentIp() + " (" + getConfig().getEqId() + ")");
                }
            }
            pdu = new PDU(vb);    // get first row
            if (cat.isDebugEnabled()) {
                cat.debug("initial pdu: " + printPDU(pdu));
            }
            if (start > 0) {
                next_n_table(start);
            }

        }

        public Object next() {
            return next_n_table(1);
        }

        /**
         * Returns up to n rows with an index table of their instance suffixes, or null when the
         * table ended before any row was read. Community targets, and v3 with n of 1, use one
         * get-next per row; v3 with n above 1 uses GETBULK.
         */
        public SnmpTable next_n_table(int n) {
            SnmpTable t = new SnmpTable();
            SnmpTable it = new SnmpTable(new String[]{"index"});

            if (cat.isDebugEnabled()) {
                cat.debug("CybSnmpTableIterator: next_n_table (" + n + ") " + tableOID);
            }
            for (int o = 0; o < temp.getColumnCount(); o++) {
                t.addColumn(temp.getColumnName(o));
            }

            if (isSNMPV3 && n == 1 || !isSNMPV3) {
                for (int m = 0; m < n; m++) {

                    OID thisRow = null;
                    int indexSize = 0;
                    // strip the values, keeping only the oids
                    for (int x = 0; x < pdu.length(); x++) {
                        VariableBinding vb = new VariableBinding();
                        vb.setOid(pdu.getVariableBinding(x).getOid());
                        pdu.setVariableBinding(x, vb);
                    }
                    if (cat.isDebugEnabled()) {
                        cat.debug("getNext: " + printPDU(pdu));
                    }

                    PDU response = getNext(pdu, getTarget());

                    if (cat.isDebugEnabled()) {
                        cat.debug("response: " + printPDU(response));
                    }

                    if (response == null) {
                        cat.error("CybSnmpTableIterator.next_n_table: getNext returned null");
                        if (t.getRowCount() > 0) {
                            t.setIndexTable(it);
                            return t;
                        } else {
                            return null;
                        }
                    }

                    thisRow = getThisRow(response, 0);

                    // No column stayed under the start prefix, so the table is finished: the rows
                    // read so far are returned, or null when there are none.
                    if (thisRow == null) {
                        if (t.getRowCount() > 0) {
                            t.setIndexTable(it);
                            return t;
                        } else {
                            return null;
                        }
                    }

                    if (cols.length > 0) {                    // extract index
                        if (cat.isDebugEnabled()) {
                            cat.debug("column: " + cols[0].getOID() + ", entry: " + response.getVariableBinding(0).getOid().toString());
                        }
						// The row index comes from the first column's reply oid with the column
						// oid and dot removed.
						String index = OID_toString(response.getVariableBinding(0).getOid().getValue()).substring( cols[0].getOID().length() + 1 );
						it.setValueAt( m, 0, index );
                    }

                    for (int o = 0; o < temp.getColumnCount(); o++) {
                        VariableBinding v = response.getVariableBinding(o);
                        OID oid = v.getOid();

                        // A column whose reply is not at this row's index has its previous request
                        // binding put back, so it is asked again from the same place and its cell
                        // in this row stays empty.
                        if (oid.rightCompare(indexSize, thisRow) != 0) {
                            if (cat.isDebugEnabled()) {
                                cat.debug("CybSnmpTableIterator.next_n_table: fixing PDU contents for field " +
                                        cols[o].getName());
                            }
                            response.setVariableBinding(o, pdu.getVariableBinding(o));
                        } else {
                            String mappingType = getMappingType();
                            Object value = getConverter().convertToJava(mappingType, v);
                            t.setValueAt(m, cols[o].getName(), value);
                        }
                    }

                    // copy what we got as response to question
                    pdu = response;
                }

            } else {
                // lastResponse counts rows gathered across GETBULK rounds, and each round asks
                // only for the rows still missing: n of 10 with 4 already read asks for 6
                // repetitions.
                boolean tooSmallPDU = false;
                int actualRows;
                int lastResponse = 0;

                do {
                    tooSmallPDU = false;
                    // don't want to get more rows than asked for
                    actualRows = n;
                    if (getBulkPDU.getVariableBindingList().length == 0) {
                        for (int x = 0; x < pdu.length(); x++) {
                            getBulkPDU.append(pdu.getVariableBinding(x));
                        }
                    }
                    getBulkPDU.setNonRepeaters(new Integer32(0));
                    getBulkPDU.setMaxRepetitions(new Integer32(actualRows - lastResponse));


                    if (cat.isDebugEnabled()) {
                        cat.debug("getBulk: " + printPDU(pdu));
                    }

                    PDU response = getBulk(getBulkPDU, getTarget());

                    if (response != null) {
                        // Replies interleave the columns, so row m of column o sits at o +
                        // m*cols.length: 3 columns and 2 rows give 6 bindings, with row 1 column 2
                        // at index 5. A remainder means a partial row, which forces another round.
                        actualRows = response.length() / cols.length;
                        tooSmallPDU = response.length() % cols.length != 0;
                    } else {
                        actualRows = 0;
                    }

                    if (cat.isDebugEnabled()) {
                        cat.debug("response: " + printPDU(response));
                    }

                    if (response == null) {
                        cat.error("CybSnmpTableIterator.next_n_table: getBulk returned null");
                        if (t.getRowCount() > 0) {
                            t.setIndexTable(it);
                            return t;
                        } else {
                            return null;
                        }
                    }

                    for (int m = 0; m < actualRows; m++) {

                        OID thisRow = null;
                        int indexSize = 0;

                        thisRow = getThisRow(response, m);

                        // No column stays under the start prefix, so the table has ended: the last
                        // complete row is kept as a restart point and the rows gathered so far are
                        // returned.
                        if (thisRow == null) {
                            getBulkPDU = new PDU();
                            // copy remaining vb pairs
                            for (int x = 0; x < cols.length; x++) {
                                getBulkPDU.append(response.getVariableBinding(x + (actualRows - 1) * cols.length));
                            }

                            // drop the remaining bindings
                            int fromIndex = m * cols.length;
                            for (int counter = fromIndex; counter < response.length(); counter++) {
                                response.removeVariableBinding(counter);
                            }

                            if (t.getRowCount() > 0) {
                                t.setIndexTable(it);
                                return t;
                            } else {
                                return null;
                            }
                        }

                        if (cols.length > 0) {                    // extract index
                            if (cat.isDebugEnabled()) {
                                cat.debug("column: " + cols[0].getOID() + ", entry: " + response.getVariableBinding(0).getOid().toString());
                            }
                            String index = OID_toString(response.getVariableBinding(0 + m * cols.length).getOid().getValue()).substring(cols[0].getOID().length() + 1);
                            it.setValueAt(m + lastResponse, 0, index);
                        }

                        for (int o = 0; o < temp.getColumnCount(); o++) {

                            VariableBinding v = response.getVariableBinding(o + m * cols.length);
                            OID oid = v.getOid();

                            if (oid.rightCompare(indexSize, thisRow) != 0) {
                                if (cat.isDebugEnabled()) {
                                    cat.debug("CybSnmpTableIterator.next_n_table: fixing PDU contents for field " +
                                            cols[o].getName());
                                }
                                response.setVariableBinding(o + m * cols.length, pdu.getVariableBinding(o));
                            } else {
                                String mappingType = getMappingType();
                                Object value = getConverter().convertToJava(mappingType, v);
                                t.setValueAt(m + lastResponse, cols[o].getName(), value);
                            }
                        }
                        // pdu follows the last complete row so hasNext and the row-by-row path
                        // continue from there.
                        for (int x = 0; x < cols.length; x++) {
                            pdu.setVariableBinding(x, response.getVariableBinding(x + m * cols.length));
                        }
                    }
                    // The next GETBULK starts from the last complete row: with 7 bindings and 3
                    // columns, diff is 1 and the copy starts at 7 - 3 - 1 = 3, which is row 1.
                    int diff = response.length() % cols.length;

                    if (response.length() >= cols.length) {
                        for (int x = 0; x < cols.length; x++) {
                            getBulkPDU.setVariableBinding(x, response.getVariableBinding(x + (response.getVariableBindingList().length - cols.length - diff)));
                        }
                    } else {
                        // A reply shorter than one row ends the loop: lastResponse becomes n, and
                        // adding the zero rows read here keeps it at n.
                        tooSmallPDU = false;
                        lastResponse = n;
                    }

                    lastResponse += actualRows;
                } while (tooSmallPDU || lastResponse < n);
            }
            t.setIndexTable(it);
            return t;
        }

        /**
         * Debug helper that lists each binding as oid=value on its own line.
         */
        private String printPDU(PDU pduArg) {
            if (pduArg == null) {
                return "<null>";
            }

            String out = "";
            VariableBinding[] vbs = pduArg.getVariableBindingList();
            for (int i = 0; i < vbs.length; i++) {
                out += "vb " + OID_toString(vbs[i].getOid().getValue()) + "=" + vbs[i].getVariable().toString() + "\n";
            }
            return out;
        }

        /**
         * Splits the next n rows into one-row tables, copying cells by column position; a shorter
         * result gives fewer tables.
         */
        public Object[] next_n(int n) {
            SnmpTable st = next_n_table(n);
            int len = st.getRowCount();
            if (n < len) {
                len = n;
            }
            Object[] objs = new Object[len];
            for (int m = 0; m < len; m++) {
                SnmpTable t = new SnmpTable();
                for (int o = 0; o < st.getColumnCount(); o++) {
                    t.addColumn(st.getColumnName(o));
                    t.setValueAt(0, o, st.getValueAt(m, o));
                }
                objs[m] = t;
            }
            return objs;
        }

        /**
         * Sends one extra get-next from the current position without moving it. It returns true
         * when the reply has one binding per column and some column is still under the start
         * prefix, so each call costs one request.
         */
        public boolean hasNext() {
            if (pdu == null) {
                cat.warn("CybSnmpTableIterator.hasNext: already did close()");
                return false;
            }

            PDU response = getNext(pdu, getTarget());

            if (response == null) {
                cat.warn("CybSnmpTableIterator.getThisRow: getNext returned null");
                return false;
            }

            OID thisRow = null;

            if (response.length() == cols.length) {
                thisRow = getThisRow(response, 0);
            }

            if (cat.isDebugEnabled()) {
                cat.debug("thisRow: " + thisRow);
            }

            if (thisRow == null) {
                if (cat.isDebugEnabled()) {
                    cat.debug("question: " + printPDU(pdu));
                    cat.debug("response: " + printPDU(response));
                }
                return false;
            } else {
                return true;
            }
        }

        /**
         * For row rowCount of a reply that may hold several rows, returns the smallest of that
         * row's column oids still under the column oid and start prefix, or null when none is. The
         * PDU must hold (rowCount + 1) times the column count bindings. indexSize is the first
         * column's suffix length: column 1.2.3 with reply 1.2.3.4.5 gives 2.
         */
        private OID getThisRow(PDU pduArg, int rowCount) {
            OID thisRow = null;

            int indexSize = 0;
            // Make sure pdu is big enough
            if (pduArg.getVariableBindingList().length >= temp.getColumnCount() + temp.getColumnCount() * rowCount) {
                for (int o = 0; o < temp.getColumnCount(); o++) {
                    VariableBinding v = pduArg.getVariableBinding(o + rowCount * temp.getColumnCount());
                    OID oid = v.getOid();

                    // first time we get to (to last) row index size
                    if (indexSize == 0) {
                        indexSize = oid.length() - (new OID(cols[o].getOID())).length();
                    }

                    if (thisRow == null || oid.rightCompare(indexSize, thisRow) < 0) {
                        OID startOid;
                        if (startIndex != null && !startIndex.equals("")) {
                            startOid = new OID(cols[o].getOID() + "." + startIndex);
                        } else {
                            startOid = new OID(cols[o].getOID());
                        }

                        if (oid.leftCompare(startOid.length(), startOid) == 0) {
                            thisRow = oid;
                        }
                    }
                }
            }
            return thisRow;
        }

        /**
         * After close the position is gone, so hasNext returns false and any further reads fail.
         */
        public void close() {
            pdu = null;
            temp = null;
            cols = null;
            tableOID = null;
        }

        public int size() {
            // Counts rows with a full index walk of the entry, ignoring the start index, and every
            // call repeats that network walk.
            SnmpTable st = getIndexTable(ensureEntryOid(tableOID), null);
            return st.getRowCount();
        }

        public int getPreferredBatchSize() {
            // Community targets report 0, meaning no preferred batch, while v3 reports the GETBULK
            // repetition count.
            if (isSNMPV3) {
                return bulkRowCount;
            } else {
                return 0;
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Calls hasNext first, which costs a request, and throws NoSuchElementException when no
         * row is left.
         */
        public List<Object> nextN(int n) {
            if (!hasNext()) throw new NoSuchElementException();
            Object[] next_n = next_n(n);
            return Arrays.asList(next_n);
        }
    }


    /**
     * Marks every pinger of this adapter's own type with the current time, so successful traffic
     * counts as recent contact for each of them.
     */
    public void updatePingersWithTrafficInformation() {
        long time = System.currentTimeMillis();
        Map pingers = getNeStatusHandler().getPingers();
        for (Iterator i = pingers.values().iterator(); i.hasNext();) {
            Object nePinger = i.next();
            if (nePinger instanceof CybNEPinger) {
                ((CybNEPinger) nePinger).updateLastConnectionTime(time);
            }
        }
    }

    /**
     * Under v3 the pinger gets its own secure target built through engine discovery with the
     * pinger's timeout and retries. A failure is logged as fatal, and the pinger then gets a null
     * secure target.
     */
    protected NEPinger createNEPinger(String ip, String community, int retries, long timeout) {
        CybNEPinger ping =
                new CybNEPinger(this, ip, community, retries, timeout);
        if (isSNMPV3) {
            IpAddress address = new IpAddress(ip);
            SecureTarget starget = null;
            try {
                byte[] engineID =
                        snmpSession.discoverAuthoritativeEngineID(
                                address);
                snmpSession.synchronizeWithEngine(engineID, address,
                        secureUser.getUserName(),
                        secureUser.getAuthenticationPassword(),
                        authProt);
                starget =
                        new SecureTarget(address, engineID, secureUser);
                starget.setTimeout(timeout);
                starget.setRetries(retries);
                starget.setVersion(3);
            } catch (Exception e) {
                cat.fatal("Failed to create secure target for NE Pinger (IP:" + this.getCurrentIp() + ")",
                        e);
            }
            ping.setSecureTarget(starget);
        }
        return ping;
    }

    protected SnmpTrapReceiver getTrapReceiver(ComProperties settings) {
        // Returns the shared trap receiver for the given communication settings.
        return TrapReceiver.getInstance(settings);
    }

    public void verifyTrapReceiver() throws Exception {
        // verify() is called only when a trap receiver instance already exists.
        TrapReceiver tr = TrapReceiver.getInstance();
        if (tr != null) {
            tr.verify();
        }

    }

    public String getType() {
        return "cyberons";
    }


    public static void setBatchSize(int batch_size) {
        BATCH_SIZE = batch_size;
    }


    /**
     * Registers the scan so cancelScan can find it by listener, then sends the first batch of
     * gets. Results arrive asynchronously in ScanEntry.onPDU.
     */
    public void scanNetwork(String ipMask, String oid, String community, int retries, int timeout, ScanListener listener, Object handback) {
        ScanEntry entry = new ScanEntry(ipMask, oid, community, retries, timeout, listener, handback);
        synchronized (scanEntries) {
            scanEntries.put(entry, listener);
        }
        entry.scan();
    }


    /**
     * Removes the first scan registered for this listener and flags it cancelled so its pending
     * callbacks do nothing. Only one scan is cancelled per call, even if the listener has several.
     */
    public synchronized void cancelScan(ScanListener listener) {
        if (scanEntries.containsValue(listener)) {
            synchronized (scanEntries) {
                Iterator iter = scanEntries.keySet().iterator();
                boolean found = false;
                while (!found && iter.hasNext()) {
                    ScanEntry entry = (ScanEntry) iter.next();
                    ScanListener l = (ScanListener) scanEntries.get(entry);
                    if (l.equals(listener)) {
                        found = true;
                        scanEntries.remove(entry);
                        entry.cancelScan();
                    }
                }
            }
        }
    }

    /**
     * One network scan: targets move from waiting to sent, with at most
     * maxOutstandingDiscoveryRequests in flight. Each answer frees a slot for one more target.
     * Listener callbacks run on the entry's own daemon timer thread, not on the thread that
     * delivers the answer.
     */
    class ScanEntry implements PDUListener {

        private ScanListener listener;
        private Object handback;
        private VariableBinding[] vb = new VariableBinding[1];
        private List waitingTargets = new ArrayList();
        private List sentTargets = new ArrayList();
        private List sentPDUs = new ArrayList();
        private Timer callbackTimer = new Timer(true);
        private boolean scanCancelled = false;

        ScanEntry(String ipMask, String oid, String community, int retries, int timeout, ScanListener listener, Object handback) {
            this.listener = listener;
            this.handback = handback;
            vb[0] = convertToSNMP(oid, null);

            // An oid that cannot be converted leaves the target list empty, so scan() sends
            // nothing and no callback follows.
            if (vb[0] == null) {
                return;
            }

            createTargets(ipMask, community, retries, timeout);
        }

        private void createTargets(String ipMask, String community, int retries, int timeout) {
            IpMask mask = new IpMask(ipMask);
            Collection addresses = mask.getAdresses();
            for (Iterator iter = addresses.iterator(); iter.hasNext();) {
                String ip = (String) iter.next();
                createTarget(ip, community, retries, timeout);
            }
        }

        /**
         * Scan targets are always community targets with the given community, whatever the
         * adapter's protocol; the timeout is divided by 10 as for other targets.
         */
        private void createTarget(String ip, String community, int retries, int timeout) {
            IpAddress address = new IpAddress(ip);
            CommunityTarget t = new CommunityTarget(address);
            t.setCommunity(community);
            t.setRetries(retries);
            t.setTimeout(timeout / 10);
            waitingTargets.add(t);
        }

        public void scan() {
            scan(maxOutstandingDiscoveryRequests);
        }

        /**
         * Sends up to maxNew asynchronous gets; the target doubles as the notification handle so
         * onPDU can tell which address answered.
         */
        private synchronized void scan(int maxNew) {
            while (waitingTargets.size() > 0 && maxNew > 0) {
                PDU pdu = new PDU(vb);
                Target t = (Target) waitingTargets.get(0);
                waitingTargets.remove(0);

                synchronized (sentTargets) {
                    sentTargets.add(t);
                }

                synchronized (sentPDUs) {
                    sentPDUs.add(pdu);
                    maxNew--;
                }
                try {
                    snmpSession.get(pdu, t, t, this);
                } catch (Exception e) {
                    cat.error("scan", e);
                }
            }
        }

        public void cancelScan() {
            scanCancelled = true;
        }

        /**
         * Handles one answer or timeout: it drops the sent PDU, ignores events for targets no
         * longer pending and sends one more waiting target. Then it schedules the ok or not-ok
         * callback and, after the last target, the finished callback. A cancelled scan ignores
         * every later event.
         */
        public synchronized void onPDU(PDUEvent pdu) {
            if (scanCancelled) return;

            boolean finished = false;

            synchronized (sentPDUs) {
                sentPDUs.remove(pdu.getRequest());
            }

            final Target t = (Target) pdu.getNotificationHandle();
            synchronized (sentTargets) {
                if (!sentTargets.remove(t)) {
                    return;
                }
            }
            // The scan is complete when nothing is waiting or in flight, and it is unregistered so
            // cancelScan no longer finds it.
            if ((sentTargets.size() == 0) && (waitingTargets.size() == 0)) {
                synchronized (scanEntries) {
                    scanEntries.remove(this);
                }
                finished = true;
            }
            scan(1);
            PDU response = pdu.getResponse();
            TimerTask task = null;
            if (response == null) {
                task = new TimerTask() {
                    public void run() {
                        if (!scanCancelled) {
                            listener.connectionNok(t.getAddress().toString(),
                                    handback);
                        }
                    }
                };
            } else {
                snmpSession.cancel(response, this);
                VariableBinding[] vbs = response.getVariableBindingList();
                // Only the first binding's value is reported, since each scan request asks for one
                // oid.
                final Object value = convertToJava(vbs[0]);

                task = new TimerTask() {
                    public void run() {
                        if (!scanCancelled) {
                            listener.connectionOk(t.getAddress().toString(),
                                    value,
                                    handback);
                        }
                    }
                };
            }

            TimerTask finishedTask = null;
            if (finished) {
                finishedTask = new TimerTask() {
                    public void run() {
                        if (!scanCancelled) {
                            listener.finished(handback);
                        }
                    }
                };
            }
            if (task != null) callbackTimer.schedule(task, 0);
            // due after every address's callback: the timer runs tasks due at once in any order
            if (finishedTask != null) callbackTimer.schedule(finishedTask, 1);
        }

    }

    /**
     * Maps each running ScanEntry to its listener; access is synchronized on the map itself.
     */
    private Map scanEntries = new HashMap();


    /**
     * Sends a GETBULK through the shared session, setting the context engine ID under v3. It waits
     * for a permit when a limit is configured and releases it after the call. A reply records the
     * elapsed time and refreshes pinger contact times, while a missing reply is reported as no
     * contact.
     */
    private PDU getBulk(PDU pdu, Target target) {
        if (pdu != null) {
            if (pdu.getVariableBindingList().length == 0) {
                cat
                        .warn("empty get was sent!");
            }
        } else {
            cat.error("get: PDU was null!");
        }
        long start = System.currentTimeMillis(), diff;
        if (isSNMPV3) {
            pdu.setContextEngineID(
                    ((SecureTarget) target).getAuthoritativeEngineID());
        }
        // A free permit is taken at once; otherwise the call blocks until one is released, logging
        // the queue length at debug level.
        if (AvailableSnmpRequests != null && !AvailableSnmpRequests.tryAcquire()) {
            try {
                String msg = "Choked " + AvailableSnmpRequests.getQueueLength();
                cat.debug(msg);
                AvailableSnmpRequests.acquire();
            } catch (Throwable t) {
                String msg = "Failed acquiring snmp request value";
                cat.error(msg, t);
            }
        }
        PDU response = snmpSession.getBulk(pdu, target);
        diff = System.currentTimeMillis() - start;

        String pdus = "";
        VariableBinding list[] = pdu.getVariableBindingList();
        for (int i = 0; i < list.length; i++) {
            pdus += list[i].getOid().toString() + "   ";
        }
        if (AvailableSnmpRequests != null) {
            AvailableSnmpRequests.release();
        }
        if (response != null) {
            registerOperationTime(diff);
            updatePingersWithTrafficInformation();
        } else {
            registerNoContact();
        }
        return response;
    }

    /**
     * Sends a GET with the same engine-ID, permit and timing handling as getBulk.
     */
    private PDU get(PDU pdu, Target target) {
        if (pdu != null) {
            if (pdu.getVariableBindingList().length == 0) {
                cat.warn("empty get was sent!");
            }
        } else {
            cat.error("get: PDU was null!");
        }
        long start = System.currentTimeMillis(), diff;
        if (isSNMPV3) {
            pdu.setContextEngineID(
                    ((SecureTarget) target).getAuthoritativeEngineID());
        }
        if (AvailableSnmpRequests != null && !AvailableSnmpRequests.tryAcquire()) {
            try {
                String msg = "Choked " + AvailableSnmpRequests.getQueueLength();
                cat.debug(msg);
                AvailableSnmpRequests.acquire();
            } catch (Throwable t) {
                String msg = "Failed acquiring snmp request value";
                cat.error(msg, t);
            }
        }
        PDU response = snmpSession.get(pdu, target);
        diff = System.currentTimeMillis() - start;

        if (response != null) {
            registerOperationTime(diff);
            updatePingersWithTrafficInformation();
        } else {
            registerNoContact();
        }
        if (AvailableSnmpRequests != null) {
            AvailableSnmpRequests.release();
        }
        return response;
    }

    /**
     * Sends a GET-NEXT with the same engine-ID, permit and timing handling as getBulk.
     */
    private PDU getNext(PDU pdu, Target target) {
        long start = System.currentTimeMillis(), diff;
        if (isSNMPV3) {
            pdu.setContextEngineID(
                    ((SecureTarget) target).getAuthoritativeEngineID());
        }
        if (AvailableSnmpRequests != null && !AvailableSnmpRequests.tryAcquire()) {
            try {
                String msg = "Choked " + AvailableSnmpRequests.getQueueLength();
                cat.debug(msg);
                AvailableSnmpRequests.acquire();
            } catch (Throwable t) {
                String msg = "Failed acquiring snmp request value";
                cat.error(msg, t);
            }
        }
        PDU response = snmpSession.getNext(pdu, target);
        diff = System.currentTimeMillis() - start;
        if (AvailableSnmpRequests != null) {
            AvailableSnmpRequests.release();
        }
        if (response != null) {
            registerOperationTime(diff);
            updatePingersWithTrafficInformation();
        } else {
            registerNoContact();
        }
        return response;
    }

    /**
     * Sends a SET. Unlike the read helpers it takes no permit and does not report no contact on a
     * null reply; setAttributes turns that null into an EquipmentCommunicationException.
     */
    private PDU set(PDU pdu, Target target) {
        long start = System.currentTimeMillis(), diff;
        if (isSNMPV3) {
            pdu.setContextEngineID(
                    ((SecureTarget) target).getAuthoritativeEngineID());
        }
        PDU response = snmpSession.set(pdu, target);
        diff = System.currentTimeMillis() - start;

        if (response != null) {
            registerOperationTime(diff);
            updatePingersWithTrafficInformation();
        }
        return response;
    }

    /**
     * Registers the trap listener for the IP and every alias once and turns pinging on; disabling
     * removes the registration and turns pinging off. Repeated calls with the same value do
     * nothing, and nothing happens without a trap receiver.
     */
    public void setTrapsEnabled(boolean enabled) {
        if (trapReceiver != null) {
            String ip = getIp();

            if (enabled && !hasAddedTrapListener) {
                String eqId = getMappingType();

                // Under v3 the main IP is registered with the engine ID of the current secure
                // target; aliases are always registered without one.
                if (isSNMPV3) {
                    ((TrapReceiver) trapReceiver).addTrapListener(ip, ((SecureTarget) getTarget()).getAuthoritativeEngineID(),
                            eqId, trapListener);
                } else {
                    trapReceiver.addTrapListener(ip, eqId, trapListener);
                }

                Collection aliases = getIpAliases();
                for (Iterator iter = aliases.iterator(); iter.hasNext();) {
                    String alias = (String) iter.next();
                    trapReceiver.addTrapListener(alias, eqId, trapListener);
                }
                hasAddedTrapListener = true;
                setPingEnabled(true);
            } else if (!enabled && hasAddedTrapListener) {
                trapReceiver.removeTrapListener(null, trapListener);
                hasAddedTrapListener = false;
                setPingEnabled(false);
            }
        }
    }

    /**
     * Turning v3-only on also enables v3; turning it off leaves the current protocol as it is and
     * only restores the v1 fallback.
     */
    public void setUseSnmpV3Only(boolean snmpV3) {
        isSNMPV3 = isSNMPV3 || snmpV3;
        useSnmpV3Only = snmpV3;
    }
}
