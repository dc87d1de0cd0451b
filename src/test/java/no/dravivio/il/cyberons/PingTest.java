/*
 * Checks two ways of watching a network element's connectivity against the local agent: the pinger
 * an adapter runs once traps are enabled, which reports through its trap listener, and PingDevice,
 * which reports through a ConnectionListener and detects reboots from a falling sysUpTime. There
 * is no class rule; each test starts and stops the agent itself, and @AfterClass stops it at the
 * end.
 */
package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netaphor.snmp.CommunityTarget;
import com.netaphor.snmp.IpAddress;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.mgt.EquipmentCommunicationException;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Watching the network elements' connectivity: the adapter's pinger and PingDevice.
 */
public class PingTest {

    @AfterClass
    public static void stopAgent() throws Exception {
        SnmpAgent.stop();
    }

    @Test
    public void theAdaptersPingerReportsLostAndOkOnce() throws Exception {
        SnmpAgent.start();
        SnmpProperties props = TestHost.properties("public");
        // A short period and timeout with no retries let the loss be seen well within the
        // five-second wait below.
        props.setProperty("SNMP.PingPeriod", "300");
        props.setProperty("SNMP.PingTimeout", "200");
        props.setProperty("SNMP.PingRetries", "0");
        SnmpAdapter adapter = TestHost.factory().getAdapter(props);
        TrapsTest.Recorder recorder = new TrapsTest.Recorder();
        adapter.setTrapListener(recorder);
        // Connection events reach the recorder only after traps are enabled.
        adapter.setTrapsEnabled(true);

        SnmpAgent.stop();
        // poll returns null on timeout, so a missing event fails the test there.
        assertEquals(ConnectionMgtEvent.CONNECTION_LOST, recorder.events.poll(5, TimeUnit.SECONDS).getType());
        long start = System.currentTimeMillis();
        // Once the loss is known, a read is expected to fail at once, under 500 ms, instead of
        // waiting for its own timeout.
        try {
            adapter.getAttributes(Arrays.asList("sysDescr.0"), false, null);
            fail();
        } catch (EquipmentCommunicationException e) {
            assertTrue(System.currentTimeMillis() - start < 500);
        }
        SnmpAgent.start();
        assertEquals(ConnectionMgtEvent.CONNECTION_OK, recorder.events.poll(5, TimeUnit.SECONDS).getType());
        // Nothing more within a second shows OK is reported once, not at every ping.
        assertNull(recorder.events.poll(1, TimeUnit.SECONDS));
        // Stops the pinger from reporting into the recorder after the test.
        adapter.setTrapsEnabled(false);
    }

    @Test
    public void pingDeviceReportsARebootAndAVerifiedLoss() throws Exception {
        final BlockingQueue<ConnectionMgtEvent> events = new LinkedBlockingQueue<ConnectionMgtEvent>();
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        ConnectionListener listener = new ConnectionListener() {
            public void connectionStateChanged(ConnectionMgtEvent e) {
                events.add(e);
            }
            public void connectionOk(String ip) {
                calls.add("ok " + ip);
            }
            public void connectionLost(String ip) {
                calls.add("lost " + ip);
            }
        };
        // an agent up for about three hours, then restarted
        SnmpAgent.start("override .1.3.6.1.2.1.1.3.0 timeticks 1000000");
        PingDevice.getInstance().addDevice("127.0.0.1", listener);
        assertEquals(1000000, PingDevice.getSysUpTime(SessionFactory.getSession(), "127.0.0.1"));
        assertTrue(PingDevice.ping(null, "127.0.0.1", new CommunityTarget(new IpAddress("127.0.0.1"))));
        // Restarting with 100 ticks, one second, makes sysUpTime fall below the 1000000 seen
        // before, which is what counts as a reboot.
        SnmpAgent.start("override .1.3.6.1.2.1.1.3.0 timeticks 100");
        PingDevice.forcePing("127.0.0.1");
        Thread.sleep(500);
        // Two forced pings half a second apart come before the REBOOT event is expected.
        PingDevice.forcePing("127.0.0.1");
        ConnectionMgtEvent reboot = events.poll(5, TimeUnit.SECONDS);
        assertEquals(ConnectionMgtEvent.REBOOT, reboot.getType());
        // The event carries the new uptime, 100, not the old one.
        assertEquals(100, reboot.getSysUpTime());
        Thread.sleep(500);

        SnmpAgent.stop();
        // After the agent is stopped, a verified loss is expected to give both the CONNECTION_LOST
        // event and a connectionLost call with the address.
        PingDevice.verifiedNoConnection("127.0.0.1");
        assertEquals(ConnectionMgtEvent.CONNECTION_LOST, events.poll(5, TimeUnit.SECONDS).getType());
        assertEquals("lost 127.0.0.1", calls.poll(1, TimeUnit.SECONDS));
    }
}
