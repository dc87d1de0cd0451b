package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import no.dravivio.il.snmp.SnmpAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading and writing attributes through the adapter the factory returns, against snmpd.
 */
public class AttributesTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        SnmpAgent.start();
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        SnmpAgent.stop();
    }

    @Test
    public void getAttributesReadsTheAgentsValuesByName() throws Exception {
        SnmpAdapter adapter = TestHost.adapter("public");
        Map values = adapter.getAttributes(Arrays.asList("sysDescr.0", "sysUpTime.0"), false, null);
        assertEquals("cyberons test agent", values.get("sysDescr.0"));
        assertTrue(values.get("sysUpTime.0") instanceof Long);
    }
}
