/*
 * Runs the adapters that TestHost's factory builds against one local agent, which the class rule
 * keeps for the whole class. Each test reads or writes attributes by MIB instance name and checks
 * the Java values returned, the exceptions raised for agent errors, unknown names and unreachable
 * hosts, and how adapters with a config entry answer while the agent is stopped. Tests that point
 * MIBContainer at a test MIB directory set it back to null in a finally block, so later tests see
 * the default directory again. Reads use the community "public" and writes "private".
 */
package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.cyberons.diagnosticExceptionHandlers.RadlanDiagnosticExceptionResolver;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.mgt.EquipmentCommunicationException;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Reading and writing attributes through the adapter the factory returns, against snmpd.
 */
public class AttributesTest {

    /**
     * One agent serves every test in the class; the cache test stops it and must start it again
     * before it returns.
     */
    @ClassRule
    public static final SnmpAgent AGENT = new SnmpAgent();

    @Test
    public void getAttributesReadsTheAgentsValuesByName() throws Exception {
        SnmpAdapter adapter = TestHost.adapter("public");
        // The map comes back keyed by the same instance names that were asked for, and sysUpTime
        // is expected as a Long rather than a time type.
        Map values = adapter.getAttributes(Arrays.asList("sysDescr.0", "sysUpTime.0"), false, null);
        assertEquals("cyberons test agent", values.get("sysDescr.0"));
        assertTrue(values.get("sysUpTime.0") instanceof Long);
    }

    @Test
    public void setAttributesWritesValuesThatAreReadBack() throws Exception {
        SnmpAdapter adapter = TestHost.adapter("private");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("sysContact.0", "ops@example.org");
        values.put("sysLocation.0", "rack 7");
        // setAttributes is expected to return the values it wrote, so an equal map shows every
        // value went through, and the read that follows proves the agent stored them.
        assertEquals(values, adapter.setAttributes(values, null));
        assertEquals(values, adapter.getAttributes(Arrays.asList("sysContact.0", "sysLocation.0"), false, null));

        // an Integer is sent with the syntax the MIB gives
        Map<String, Object> serial = new HashMap<String, Object>();
        serial.put("snmpSetSerialNo.0", 42);
        assertEquals(serial, adapter.setAttributes(serial, null));

        // and the text of an Unsigned32 above the largest Integer32 as an Unsigned32
        File mibs = TestHost.mibDirectory("UNSIGNED");
        // The test MIB is copied from the classpath into the UNSIGNED folder of the test MIB
        // directory, so compiling that equipment type finds it.
        Files.write(new File(mibs, "UNSIGNED/TEST-UNSIGNED-MIB.my").toPath(), SnmpAgent.read("/mibs/TEST-UNSIGNED-MIB.my").getBytes());
        SnmpProperties props = TestHost.properties("private", "UNSIGNED");
        // Lists the MIB modules the UNSIGNED type compiles.
        props.setProperty("SNMP.mibs.UNSIGNED", "SNMPv2-SMI,TEST-UNSIGNED-MIB");
        try {
            Map<String, Object> unsigned = new HashMap<String, Object>();
            unsigned.put("testUnsigned.0", "3000000000");
            // 3000000000 is above Integer.MAX_VALUE (2147483647), so the text cannot go out as an
            // Integer32; the value read back is expected as the Long 3000000000L.
            assertEquals(3000000000L, TestHost.factory().getAdapter(props).setAttributes(unsigned, null).get("testUnsigned.0"));
        } finally {
            // Runs even when an assertion fails, so the UNSIGNED directory does not leak into
            // later tests.
            MIBContainer.getInstance().setMibDirectory(null);
        }
    }

    @Test
    public void anErrorStatusThrowsRemoteExceptionWithTheDiagnostic() throws Exception {
        SnmpAdapter adapter = TestHost.adapter("private");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("sysDescr.0", "not writable");
        // sysDescr is read-only, so the agent answers the set with an error status and the adapter
        // is expected to turn it into a RemoteException carrying the diagnostic text.
        try {
            adapter.setAttributes(values, null);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().trim().endsWith("The requested SNMP operation identified an unknown variable."));
        }
        try {
            // One known and one unknown instance in the same request; the message is expected to
            // name the one that failed.
            adapter.getAttributes(Arrays.asList("sysDescr.0", "sysName.7"), false, null);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("oid=sysName.7"));
        }
    }

    @Test
    public void theRadlanResolverAddsTheDiagnosticTextTheAgentHolds() throws Exception {
        // the equipment type RADLAN: the STD MIB files and the test's diagnostics MIB
        File mibs = TestHost.mibDirectory("RADLAN");
        Files.write(new File(mibs, "RADLAN/RADLAN-DIAG-MIB.my").toPath(), SnmpAgent.read("/mibs/RADLAN-DIAG-MIB.my").getBytes());

        SnmpProperties props = TestHost.properties("private", "RADLAN");
        props.setProperty("SNMP.mibs.RADLAN", "SNMPv2-SMI,SNMPv2-TC,SNMPv2-MIB,RADLAN-DIAG-MIB");
        SnmpConfigEntry entry = new SnmpConfigEntry();
        // The resolver is given by class name in the config entry, and the adapter the factory
        // builds from these properties is expected to use it.
        entry.put("diagnosticExceptionResolver", RadlanDiagnosticExceptionResolver.class.getName());
        props.setSnmpConfigEntry(entry);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("sysDescr.0", "not writable");
        try {
            TestHost.factory().getAdapter(props).setAttributes(values, null);
            fail();
        } catch (RemoteException e) {
            // (?s) lets the dots match across line breaks, so the diagnostic may follow a
            // multi-line message, and \d+ accepts whatever request number the agent puts in its
            // text.
            assertTrue(e.getMessage(), e.getMessage().matches("(?s).*rsDiagnosticsText=request \\d+ rejected by the test agent"));
        } finally {
            MIBContainer.getInstance().setMibDirectory(null);
        }
    }

    @Test
    public void withAConfigEntryTheCachedAdaptersAnswerRepeatedReads() throws Exception {
        // STD has a cacheconfig container, which lists sysDescr but not sysContact
        SnmpProperties props = TestHost.properties("public");
        // An empty config entry is enough to get an adapter that caches what the STD container
        // lists.
        props.setSnmpConfigEntry(new SnmpConfigEntry());
        SnmpAdapter cached = TestHost.factory().getAdapter(props);
        // SIMPLE has an ehcache file, so every value read is kept
        File config = new File("../res/config/SIMPLE");
        File ehcache = new File(config, "SIMPLE.ehcache.xml");
        config.mkdir();
        // A minimal ehcache file is enough for SIMPLE to keep every value it reads.
        Files.write(ehcache.toPath(), "<ehcache/>".getBytes());
        TestHost.mibDirectory("SIMPLE");
        props = TestHost.properties("public", "SIMPLE");
        props.setSnmpConfigEntry(new SnmpConfigEntry());
        try {
            SnmpAdapter simplified = TestHost.factory().getAdapter(props);
            List<String> names = Arrays.asList("sysDescr.0", "sysContact.0");
            Map values = simplified.getAttributes(names, false, null);
            assertEquals(values, cached.getAttributes(names, false, null));
            // With the agent stopped, any answer that still arrives must come from a cache.
            SnmpAgent.stop();
            try {
                // SIMPLE answers both names from its cache.
                assertEquals(values, simplified.getAttributes(names, false, null));
                assertEquals("cyberons test agent", cached.getAttributes(Arrays.asList("sysDescr.0"), false, null).get("sysDescr.0"));
                try {
                    // sysContact is not cached for STD, so this read reaches the stopped agent and
                    // is expected to fail.
                    cached.getAttributes(Arrays.asList("sysContact.0"), false, null);
                    fail();
                } catch (EquipmentCommunicationException e) {
                    // sysContact is not listed, so it is asked of the agent again
                }
            } finally {
                // Restarted in finally so the later tests and the class rule find the agent
                // running.
                SnmpAgent.start();
            }
        } finally {
            // The file is deleted before the folder, because File.delete does nothing to a
            // directory that is not empty.
            ehcache.delete();
            config.delete();
            MIBContainer.getInstance().setMibDirectory(null);
        }
    }

    @Test
    public void anUnknownNameOrASilentAgentThrows() throws Exception {
        try {
            // A name no compiled MIB knows is expected to fail before any request, with the name
            // in the message.
            TestHost.adapter("public").getAttributes(Arrays.asList("noSuchAttribute.0"), false, null);
            fail();
        } catch (EnvironmentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("noSuchAttribute.0"));
        }
        SnmpProperties props = TestHost.properties("public");
        // Sends the request to an address where no agent answers; the communication failure is
        // expected to name that address.
        props.setIp("127.0.0.2");
        try {
            TestHost.factory().getAdapter(props).getAttributes(Arrays.asList("sysDescr.0"), false, null);
            fail();
        } catch (EquipmentCommunicationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.2"));
        }
    }
}
