/*
 * Runs SnmpAdapter over SNMPv3 against the snmpd started by the SnmpAgent class rule. Each adapter
 * is built from the TestHost defaults plus an SnmpConfigEntry naming the auth protocol, user and
 * password. The tests read, write and walk tables as the MD5 and SHA users. They also check that a
 * wrong password throws and reports the lost connection once, and that an agent with SNMPv3
 * disabled is still read unless v3 is required. The last test checks that the pinger sees the
 * agent stop and start. Tests that restart the agent start it again in finally, so later tests see
 * the default configuration.
 */
package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.il.snmp.TrapListener;
import no.dravivio.mgt.EquipmentCommunicationException;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The adapter over SNMPv3 with USM authentication, against snmpd's MD5 and SHA users.
 */
public class SnmpV3Test {

    @ClassRule
    public static final SnmpAgent AGENT = new SnmpAgent();

    /**
     * Builds a v3 adapter over the test host's defaults; the ping period and timeout set here are
     * what thePingerUsesTheSecureTarget relies on to see the agent go and come back within its
     * 5-second waits. The listener may be null, as most callers pass.
     */
    private static SnmpAdapter adapter(String auth, String user, String password, TrapListener listener) {
        SnmpProperties props = TestHost.properties("public");
        props.setProperty("SNMP.PingPeriod", "300");
        props.setProperty("SNMP.PingTimeout", "200");
        SnmpConfigEntry entry = new SnmpConfigEntry();
        entry.put("AUTH", auth);
        entry.put("username", user);
        entry.put("password", password);
        entry.put("GETBULK", "5");
        props.setSnmpConfigEntry(entry);
        SnmpAdapter adapter = TestHost.factory().getAdapter(props);
        adapter.setTrapListener(listener);
        return adapter;
    }

    /** The agent's count of requests it refused for a wrong digest (usmStatsWrongDigests). */
    private static String wrongDigests() throws Exception {
        // Reads the counter over v1 with the public community, so the read itself cannot add a
        // wrong digest; -Oqv prints only the value, and a non-zero exit of snmpget fails the test.
        Process p = new ProcessBuilder("snmpget", "-v1", "-cpublic", "-Oqv", "127.0.0.1", "1.3.6.1.6.3.15.1.1.5.0").start();
        String count = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor());
        return count;
    }

    @Test
    public void md5AndShaUsersReadWriteAndReadTables() throws Exception {
        // Each row is auth protocol, user name and password, so every check below runs once for
        // MD5 and once for SHA.
        for (String[] user : new String[][] {{"md5", "md5user", "md5password"}, {"sha", "shauser", "shapassword"}}) {
            String refused = wrongDigests();
            SnmpAdapter adapter = adapter(user[0], user[1], user[2], null);
            Map values = adapter.getAttributes(Arrays.asList("sysDescr.0", "sysUpTime.0"), false, null);
            assertEquals("cyberons test agent", values.get("sysDescr.0"));
            // the engine is synchronized with the user's own protocol
            assertEquals(refused, wrongDigests());

            Map<String, Object> contact = new HashMap<String, Object>();
            // A value unique to the user, so reading it back proves this user's write reached the
            // agent.
            contact.put("sysContact.0", user[1] + "@example.org");
            adapter.setAttributes(contact, null);
            assertEquals(contact, adapter.getAttributes(Arrays.asList("sysContact.0"), false, null));

            SnmpTable table = adapter.getTable("ifTable", new String[] {"ifIndex", "ifDescr"}, -1, null);
            assertTrue(table.getRowCount() > 0);
            // Row 0 is the loopback interface lo, with index 1.
            assertEquals(1, table.getValueAt(0, table.getColumnIndex("ifIndex")));
            assertEquals("lo", table.getValueAt(0, table.getColumnIndex("ifDescr")));

            // rows read in bulk, then the next one
            SnmpTableIterator it = adapter.getSnmpTableIterator("ifEntry", new String[] {"ifDescr", "ifType"}, null, 0, null);
            // next_n(2) returns the first two rows; next() then returns the third as a one-row
            // table, compared with row 2 of a plain read of ifDescr through the public community.
            assertEquals(2, it.next_n(2).length);
            SnmpTable third = (SnmpTable) it.next();
            assertEquals(TestHost.adapter("public").getTable("ifTable", new String[] {"ifDescr"}, -1, null).getValueAt(2, 0),
                    third.getValueAt(0, third.getColumnIndex("ifDescr")));
        }
    }

    @Test
    public void aWrongPasswordGivesOneLostEventAndThrows() throws Exception {
        // Only connection events are kept; the trap callback does nothing.
        final List<ConnectionMgtEvent> events = new ArrayList<ConnectionMgtEvent>();
        SnmpAdapter adapter = adapter("md5", "md5user", "wrongpassword", new TrapListener() {
            public void trapReceived(TrapEvent e) {
            }
            public void connectionMgtChange(ConnectionMgtEvent e) {
                events.add(e);
            }
        });
        // Two failing reads: each must throw with the wrong-credentials message, yet the assert
        // after the loop allows exactly one CONNECTION_LOST event for both.
        for (int i = 0; i < 2; i++) {
            try {
                adapter.getAttributes(Arrays.asList("sysDescr.0"), false, null);
                fail();
            } catch (EquipmentCommunicationException e) {
                assertTrue(e.getMessage(), e.getMessage().endsWith("Wrong username or password!"));
            }
        }
        assertEquals(1, events.size());
        assertEquals(ConnectionMgtEvent.CONNECTION_LOST, events.get(0).getType());
    }

    @Test
    public void anAgentWithoutSnmpV3IsReadOverV1() throws Exception {
        // Restarts snmpd with SNMPv3 disabled; the finally restarts it with the default
        // configuration for the tests that follow.
        SnmpAgent.start("[snmp] disableSNMPv3 true");
        try {
            // Same v3 credentials as the other tests, yet the read succeeds against an agent that
            // refuses v3.
            Map values = adapter("md5", "md5user", "md5password", null).getAttributes(Arrays.asList("sysDescr.0"), false, null);
            assertEquals("cyberons test agent", values.get("sysDescr.0"));

            // unless only SNMPv3 will do
            SnmpAdapter v3Only = adapter("md5", "md5user", "md5password", null);
            // With v3 required the read must fail, and the message must name the agent's address.
            v3Only.setUseSnmpV3Only(true);
            try {
                v3Only.getAttributes(Arrays.asList("sysDescr.0"), false, null);
                fail();
            } catch (EquipmentCommunicationException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.1"));
            }
        } finally {
            SnmpAgent.start();
        }
    }

    @Test
    public void thePingerUsesTheSecureTarget() throws Exception {
        // Recorder queues connection events so each can be awaited with a timeout.
        TrapsTest.Recorder recorder = new TrapsTest.Recorder();
        SnmpAdapter adapter = adapter("sha", "shauser", "shapassword", recorder);
        // Traps are disabled again in finally so this adapter stops reporting once the test ends,
        // whatever the outcome.
        adapter.setTrapsEnabled(true);
        try {
            SnmpAgent.stop();
            // poll returns null if no event comes within 5 seconds, which fails the test here with
            // a NullPointerException.
            assertEquals(ConnectionMgtEvent.CONNECTION_LOST, recorder.events.poll(5, TimeUnit.SECONDS).getType());
            SnmpAgent.start();
            assertEquals(ConnectionMgtEvent.CONNECTION_OK, recorder.events.poll(5, TimeUnit.SECONDS).getType());
        } finally {
            adapter.setTrapsEnabled(false);
        }
    }
}
