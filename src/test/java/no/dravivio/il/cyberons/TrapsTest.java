package no.dravivio.il.cyberons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.Trap;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.il.snmp.TrapListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Traps from the network elements reach the adapter's listener, sent by Debian's snmptrap.
 */
public class TrapsTest {

    /** Records what the adapter hands its listener. */
    static class Recorder implements TrapListener {
        /**
         * Unbounded queues, so the adapter's callbacks never block; the tests poll them with a
         * timeout.
         */
        final BlockingQueue<TrapEvent> traps = new LinkedBlockingQueue<TrapEvent>();
        final BlockingQueue<ConnectionMgtEvent> events = new LinkedBlockingQueue<ConnectionMgtEvent>();

        public void trapReceived(TrapEvent e) {
            traps.add(e);
        }

        public void connectionMgtChange(ConnectionMgtEvent e) {
            events.add(e);
        }

        /**
         * Waits up to 5 seconds for the next trap and returns null if none came, so a missing trap
         * fails at the caller's first use of the result.
         */
        Trap next() throws InterruptedException {
            TrapEvent e = traps.poll(5, TimeUnit.SECONDS);
            return e == null ? null : e.getTrap();
        }
    }

    @ClassRule
    public static final SnmpAgent AGENT = new SnmpAgent();

    private static SnmpAdapter adapter;
    /**
     * One recorder for the class: a trap one test leaves unread is what the next call to next()
     * returns.
     */
    private static Recorder recorder = new Recorder();

    @BeforeClass
    public static void enableTraps() throws Exception {
        SnmpProperties props = TestHost.properties("public");
        // With enableAgentOID on, a binding with this OID names the agent a trap is for, which the
        // first test uses to let a trap from an unsubscribed address through.
        props.setProperty("SNMP.AgentOID", "1.3.6.1.4.1.8072.9.1");
        props.setProperty("SNMP.enableAgentOID", "true");
        adapter = TestHost.factory().getAdapter(props);
        adapter.setTrapListener(recorder);
        // Enabled once for every test here and disabled in the AfterClass method.
        adapter.setTrapsEnabled(true);
    }

    @AfterClass
    public static void disableTraps() throws Exception {
        adapter.setTrapsEnabled(false);
    }

    /** Sends a trap with Debian's snmptrap. */
    static void snmptrap(String... args) throws Exception {
        // Prepends the command name to the arguments: ("-v", "1") becomes snmptrap -v 1.
        String[] command = new String[args.length + 1];
        command[0] = "snmptrap";
        System.arraycopy(args, 0, command, 1, args.length);
        // stderr is merged into stdout and read to the end before waitFor, so the command cannot
        // block on a full pipe; that output is the failure message if the exit code is not 0.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(output, 0, p.waitFor());
    }

    @Test
    public void aV1TrapIsMappedWithTheMibsNamesAndTheCommunity() throws Exception {
        snmptrap("-v", "1", "-c", "public", "127.0.0.1:11162", "1.3.6.1.4.1.8072.2.3", "127.0.0.1", "6", "17", "",
                "1.3.6.1.2.1.1.4.0", "s", "hello", "1.3.6.1.2.1.2.2.1.1.1", "i", "1");
        TrapEvent event = recorder.traps.poll(5, TimeUnit.SECONDS);
        assertEquals("public", event.getTrapCommunity());
        Trap trap = event.getTrap();
        assertEquals(6, trap.getGenericTrapType());
        assertEquals(17, trap.getSpecificTrapType());
        assertEquals("127.0.0.1", trap.getAgentIPAddress());
        // Bindings come back as MIB names without the instance suffix, and values as a Java String
        // and Integer.
        assertArrayEquals(new String[] {"sysContact", "ifIndex"}, trap.getVariableOids());
        assertArrayEquals(new Object[] {"hello", 1}, trap.getVariableValues());

        // from an address nobody subscribed: dropped
        snmptrap("--clientaddr=127.0.0.2", "-v", "1", "-c", "public", "127.0.0.1:11162", "1.3.6.1.4.1.8072.2.3",
                "10.9.9.9", "6", "18", "");
        assertNull(recorder.traps.poll(1, TimeUnit.SECONDS));

        // unless SNMP.AgentOID names the agent in a binding
        snmptrap("--clientaddr=127.0.0.2", "-v", "1", "-c", "public", "127.0.0.1:11162", "1.3.6.1.4.1.8072.2.3",
                "10.9.9.9", "6", "19", "", "1.3.6.1.4.1.8072.9.1", "s", "127.0.0.1");
        assertEquals(19, recorder.next().getSpecificTrapType());
    }

    @Test
    public void eachEquipmentTypeNamesTheBindingsWithItsOwnMibs() throws Exception {
        // a second element, whose type compiles no IF-MIB
        TestHost.mibDirectory("NOIF");
        SnmpProperties props = TestHost.properties("public", "NOIF");
        props.setIp("127.0.0.2");
        props.setProperty(SnmpProperties.MIBS_PREFIX + "NOIF", "SNMPv2-SMI,SNMPv2-TC,SNMPv2-MIB");
        SnmpAdapter other = TestHost.factory().getAdapter(props);
        // Points the container back to its usual folder before any trap is sent.
        MIBContainer.getInstance().setMibDirectory(null);
        Recorder otherRecorder = new Recorder();
        other.setTrapListener(otherRecorder);
        other.setTrapsEnabled(true);
        try {
            snmptrap("-v", "1", "-c", "public", "127.0.0.1:11162", "1.3.6.1.4.1.8072.2.3", "127.0.0.1", "6", "20", "",
                    "1.3.6.1.2.1.2.2.1.1.1", "i", "1");
            assertArrayEquals(new String[] {"ifIndex"}, recorder.next().getVariableOids());
            snmptrap("-v", "1", "-c", "public", "127.0.0.1:11162", "1.3.6.1.4.1.8072.2.3", "127.0.0.2", "6", "20", "",
                    "1.3.6.1.2.1.2.2.1.1.1", "i", "1");
            assertArrayEquals(new String[] {"mib-2"}, otherRecorder.next().getVariableOids());
        } finally {
            // Only this test's adapter is disabled; the class adapter keeps receiving for the
            // other tests.
            other.setTrapsEnabled(false);
        }
    }

    @Test
    public void v2cNotificationsAreMappedToTheirGenericTraps() throws Exception {
        // the agent answers sysUpTime, so a coldStart is also a reboot event
        PingDevice.getInstance().addDevice("127.0.0.1", null);
        // A v2c coldStart notification with an empty uptime argument, mapped to generic type 0.
        snmptrap("-v", "2c", "-c", "public", "127.0.0.1:11162", "", "1.3.6.1.6.3.1.1.5.1");
        assertEquals(0, recorder.next().getGenericTrapType());
        assertEquals(ConnectionMgtEvent.REBOOT, recorder.events.poll(5, TimeUnit.SECONDS).getType());

        // A linkDown notification with ifIndex.2 set to 2, mapped to generic type 2 with its
        // binding keeping the IF-MIB name.
        snmptrap("-v", "2c", "-c", "public", "127.0.0.1:11162", "", "1.3.6.1.6.3.1.1.5.3",
                "1.3.6.1.2.1.2.2.1.1.2", "i", "2");
        Trap linkDown = recorder.next();
        assertEquals(2, linkDown.getGenericTrapType());
        assertArrayEquals(new String[] {"ifIndex"}, linkDown.getVariableOids());
        assertArrayEquals(new Object[] {2}, linkDown.getVariableValues());
    }
}
