/*
 * Starts a trap distributor with its RMI server on port 12348 and a UDP input port on 11173. It
 * then builds an adapter whose properties turn on SNMP.TrapDistr with that server port. The test
 * checks that a v1 trap sent to 11173 by snmptrap reaches the adapter's listener with specific
 * type 5.
 */
package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import no.dravivio.il.cyberons.trapdist.TrapDistrImpl;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpProperties;

import org.junit.Test;

/**
 * With SNMP.TrapDistr the adapter's traps come from a running trap distributor over RMI.
 */
public class TrapsThroughDistributorTest {

    @Test
    public void aTrapReachesTheListenerThroughTheDistributor() throws Exception {
        TrapDistrImpl distr = new TrapDistrImpl();
        assertTrue(distr.bindServerPort(12348));
        distr.addInport(11173, true);

        SnmpProperties props = TestHost.properties("public");
        props.setProperty("SNMP.TrapDistr", "true");
        props.setProperty("SNMP.TrapDistributor.port", "12348");
        SnmpAdapter adapter = TestHost.factory().getAdapter(props);
        TrapsTest.Recorder recorder = new TrapsTest.Recorder();
        adapter.setTrapListener(recorder);
        adapter.setTrapsEnabled(true);

        // Sent to the distributor's input port 11173, not to 11162, so it can only reach the
        // adapter through the distributor.
        TrapsTest.snmptrap("-v", "1", "-c", "public", "127.0.0.1:11173", "1.3.6.1.4.1.8072.2.3", "127.0.0.1", "6", "5", "");
        assertEquals(5, recorder.next().getSpecificTrapType());
        adapter.setTrapsEnabled(false);
    }
}
