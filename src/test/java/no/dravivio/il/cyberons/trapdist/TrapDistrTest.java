/*
 * Exercises the trap distributor in three ways. The first test binds an RMI server, an input port
 * and a UDP output port, subscribes an RMI client, and sends a PDU to the input port through a
 * UdpTrapOutputPort. It checks that the output socket gets the trap, that the subscriber gets the
 * binding, and that forwarding continues after the subscriber unsubscribes in its callback. The
 * second wraps Session so a trap is sent the moment the input port binds, and checks the port
 * counts it. The third runs the distributor's main in a new JVM with an unknown option.
 */
package no.dravivio.il.cyberons.trapdist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netaphor.snmp.GenericAddress;
import com.netaphor.snmp.OID;
import com.netaphor.snmp.OctetString;
import com.netaphor.snmp.PDU;
import com.netaphor.snmp.Session;
import com.netaphor.snmp.TrapEvent;
import com.netaphor.snmp.TrapListener;
import com.netaphor.snmp.VariableBinding;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The trap distributor: forwarding from an input port, and its command line.
 */
public class TrapDistrTest {

    @Test
    public void aTrapOnAnInputPortReachesTheOutputPortAndTheRmiSubscriber() throws Exception {
        TrapDistrImpl distr = new TrapDistrImpl();
        assertTrue(distr.bindServerPort(12346));
        // A status of 0 is what the test expects from an input port that opened.
        assertEquals(0, distr.addInport(11170, true).getStatus());
        // The output port's target is opened first, with a 5-second receive timeout, so a trap
        // that is not forwarded fails the test instead of hanging it.
        DatagramSocket out = new DatagramSocket(11171, InetAddress.getByName("127.0.0.1"));
        out.setSoTimeout(5000);
        distr.addUdpOutPort(11171);

        final BlockingQueue<TrapEvent> received = new ArrayBlockingQueue<TrapEvent>(10);
        // Final so the anonymous listener can call unsubscribe on it.
        final TrapDistrClient client = new TrapDistrClient();
        assertTrue(client.connect("//localhost:12346/trapdistr"));
        assertTrue(client.subscribe(new TrapListener() {
            public void onTrap(TrapEvent trap) {
                received.add(trap);
                // Unsubscribing from inside onTrap must not stop the distributor; the second send
                // below checks that.
                client.unsubscribe();
            }
        }));

        PDU pdu = testPdu();
        // Sends to the distributor's input port 11170 through an output port with its own Session.
        UdpTrapOutputPort sender = new UdpTrapOutputPort(11170, "127.0.0.1", new Session());
        sender.onTrap(new TrapEvent("test", pdu, 2, "public"));

        // Blocks until the forwarded datagram arrives, or throws after 5 seconds.
        out.receive(new DatagramPacket(new byte[1500], 1500));
        TrapEvent event = received.poll(5, TimeUnit.SECONDS);
        assertEquals("1.2.3.4.3", event.getPDU().getVariableBinding(0).getOid().toString());
        assertEquals("Tester", event.getPDU().getVariableBinding(0).getVariable().toString());
        // the subscriber left from within its callback, and forwarding goes on
        sender.onTrap(new TrapEvent("test", pdu, 2, "public"));
        out.receive(new DatagramPacket(new byte[1500], 1500));
        out.close();
    }

    @Test
    public void aTrapThatArrivesAsSoonAsThePortIsBoundIsKept() throws Exception {
        final PDU pdu = testPdu();
        // Overrides enableTrapReception so that, right after the real bind, a trap is sent to
        // 11172 and the call waits a second before returning; the trap thus arrives before
        // enable() has returned.
        Session session = new Session() {
            @Override
            public boolean enableTrapReception(GenericAddress address, TrapListener listener) {
                boolean bound = super.enableTrapReception(address, listener);
                new UdpTrapOutputPort(11172, "127.0.0.1", new Session()).onTrap(new TrapEvent("test", pdu, 2, "public"));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                return bound;
            }
        };
        UdpTrapInputPort port = new UdpTrapInputPort(11172, session, new TrapDistrImpl());
        assertTrue(port.enable());
        // 1 counts the single trap sent during binding.
        assertEquals(Long.valueOf(1), port.getData().get("Traps Received"));
        port.disable();
    }

    /** A PDU with one string binding, as UdpTrapOutputPort.main sends. */
    private static PDU testPdu() {
        PDU pdu = new PDU();
        VariableBinding vb = new VariableBinding();
        vb.setOid(new OID("1.2.3.4.3"));
        vb.setVariable(new OctetString("Tester"));
        pdu.append(vb);
        return pdu;
    }

    @Test
    public void anUnknownOptionPrintsTheUsageAndExitsMinusOne() throws Exception {
        // Runs TrapDistrImpl's main in a new JVM with this test's class path, so its exit cannot
        // end the test JVM.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), TrapDistrImpl.class.getName(), "-bogus").start();
        String output = new String(p.getInputStream().readAllBytes());
        // The child's exit status of -1 is seen here as 255, its low eight bits.
        assertEquals(255, p.waitFor());
        assertTrue(output, output.contains("usage: TrapDistr"));
    }
}
