/*
 * Reads the interface tables of the snmpd started by the class rule through one adapter with the
 * public community, shared by all tests. The agent's interface count, read once from ifNumber.0
 * before any test, is the expected row count for tables, index tables and the iterator. The last
 * test scans a small address range and checks each address is reported once with finished last,
 * then checks that a cancelled scan reports nothing.
 */
package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.dravivio.il.snmp.ScanListener;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Tables, index tables, the table iterator and the network scan, against snmpd.
 */
public class TablesTest {

    @ClassRule
    public static final SnmpAgent AGENT = new SnmpAgent();

    /**
     * Static so the BeforeClass method can set it once for every test.
     */
    private static SnmpAdapter adapter;
    private static int interfaces;

    @BeforeClass
    public static void getAdapter() throws Exception {
        adapter = TestHost.adapter("public");
        interfaces = (Integer) adapter.getAttributes(Arrays.asList("ifNumber.0"), false, null).get("ifNumber.0");
    }

    @Test
    public void getTableReadsTheNamedColumnsAllRowsOrSome() throws Exception {
        String[] columns = new String[] {"ifIndex", "ifDescr", "ifType"};
        // -1 asks for every row; a positive count, as the 2 below, limits how many rows are read.
        SnmpTable table = adapter.getTable("ifTable", columns, -1, null);
        assertEquals(interfaces, table.getRowCount());
        // The first row is the loopback interface lo, with index 1 as its index table also shows.
        assertEquals("lo", table.getValueAt(0, table.getColumnIndex("ifDescr")));
        assertEquals(24, table.getValueAt(0, table.getColumnIndex("ifType")));
        assertEquals("1", table.getIndexTable().getValueAt(0, 0));

        assertEquals(2, adapter.getTable("ifTable", columns, 2, null).getRowCount());
        // With null columns every column of the entry is read: 22 in the agent's ifEntry.
        assertEquals(22, adapter.getTable("ifEntry", null, -1, null).getColumnCount());
        // An unknown table gives an empty table rather than an exception.
        assertEquals(0, adapter.getTable("noSuchTable", columns, -1, null).getRowCount());
        assertEquals("ifEntry", adapter.getTableOidForColumn("ifDescr"));
    }

    @Test
    public void indexTablesListTheRowIndexes() throws Exception {
        SnmpTable index = adapter.getIndexTable("ifEntry", null);
        assertEquals(interfaces, index.getRowCount());
        assertEquals("1", index.getValueAt(0, 0));
        // With ifDescr named, both an empty and a null third argument give one row per interface.
        assertEquals(interfaces, adapter.getIndexTable("ifEntry", "ifDescr", "", null).getRowCount());
        assertEquals(interfaces, adapter.getIndexTable("ifEntry", "ifDescr", null, null).getRowCount());

        // linked by getNext from the previous index table
        CybAdapter.setBatchSize(2);
        // With a batch size of 2 the rows come in several getNext rounds; the last row matching
        // the first index table shows the rounds joined up without losing or repeating rows.
        SnmpTable batched = adapter.getIndexTable("ifEntry", index, null, null);
        assertEquals(interfaces, batched.getRowCount());
        assertEquals(index.getValueAt(interfaces - 1, 0), batched.getValueAt(interfaces - 1, 0));
    }

    @Test
    public void theIteratorWalksEveryRow() throws Exception {
        // A null table name still walks every interface row, given only the column names.
        SnmpTableIterator it = adapter.getSnmpTableIterator(null, new String[] {"ifDescr", "ifType"}, null, 0, null);
        assertEquals(interfaces, it.size());
        List<Object> descriptions = new ArrayList<Object>();
        while (it.hasNext()) {
            // Each next() returns a one-row table, read with row index 0.
            SnmpTable row = (SnmpTable) it.next();
            descriptions.add(row.getValueAt(0, row.getColumnIndex("ifDescr")));
        }
        assertEquals(interfaces, descriptions.size());
        assertEquals("lo", descriptions.get(0));

        it = adapter.getSnmpTableIterator("ifEntry", new String[] {"ifDescr", "ifType"}, null, 0, null);
        assertEquals(2, it.next_n(2).length);
        // After two rows, asking nextN for more than remain returns only the interfaces - 2 rows
        // left.
        assertEquals(interfaces - 2, it.nextN(interfaces).size());
    }

    @Test
    public void aScanReportsEachAddressThenFinishes() throws Exception {
        final List<String> calls = new ArrayList<String>();
        ScanListener listener = new ScanListener() {
            public synchronized void connectionOk(String ip, Object value, Object handback) {
                calls.add("ok " + ip + " " + value);
            }
            public synchronized void connectionNok(String ip, Object handback) {
                calls.add("nok " + ip);
            }
            public synchronized void finished(Object handback) {
                calls.add("finished " + handback);
                notify();
            }
        };
        // The scan is started while holding the listener's lock, so finished, synchronized on the
        // same listener, cannot notify before wait begins; wait releases the lock and returns at
        // the latest after 5 seconds.
        synchronized (listener) {
            adapter.scanNetwork("127.0.0.0/29", "sysDescr.0", "public", 0, 500, listener, "scan");
            listener.wait(5000);
        }
        // several addresses time out together; finished still comes last
        assertEquals("finished scan", calls.remove(calls.size() - 1));
        // Sorting removes the order of the concurrent callbacks; as strings, every nok entry sorts
        // before the ok one.
        Collections.sort(calls);
        assertEquals(Arrays.asList("nok 127.0.0.2", "nok 127.0.0.3", "nok 127.0.0.4", "nok 127.0.0.5", "nok 127.0.0.6",
                "ok 127.0.0.1 cyberons test agent"), calls);

        calls.clear();
        adapter.scanNetwork("127.0.0.1/30", "sysDescr.0", "public", 0, 500, listener, "cancelled");
        // Cancelling right after starting must stop every callback, finished included; the
        // 1.5-second sleep gives any late callback time to arrive.
        adapter.cancelScan(listener);
        Thread.sleep(1500);
        assertEquals(new ArrayList<String>(), calls);
    }
}
