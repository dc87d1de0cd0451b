/*
 * Writes two properties files for equipment type CONV: one maps attributes to converter names, the
 * other maps each name to a converter class, with the BooleanValueConverter given the argument
 * 1:2. With a MIB folder for CONV in place, an adapter for that type reads and writes through the
 * converters. The finally deletes both files and points the MIB container back.
 */
package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.common.MacAddress;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Value converters configured per attribute for one equipment type, against snmpd.
 */
public class ValueConvertersTest {

    @ClassRule
    public static final SnmpAgent AGENT = new SnmpAgent();

    @Test
    public void theConfiguredConvertersGiveAndTakeTheirJavaTypes() throws Exception {
        File attributes = new File("../res/config/valueconverter/CONV.properties");
        File converters = new File("../res/config/types/CONV.cyberons.properties");
        Files.write(attributes.toPath(), ("sysObjectID=oid\nifPhysAddress=mac\nifAdminStatus=upDown\nsysContact=date\nsysLocation=dateAndTime\n").getBytes());
        Files.write(converters.toPath(), ("oid=no.dravivio.il.cyberons.cybvc.OIDValueConverter\n"
                + "mac=no.dravivio.il.cyberons.cybvc.MacAddressValueConverter\n"
                + "upDown=no.dravivio.il.cyberons.cybvc.BooleanValueConverter,1:2\n"
                + "date=no.dravivio.il.cyberons.cybvc.DateValueConverter\n"
                + "dateAndTime=no.dravivio.il.cyberons.cybvc.DateAndTimeValueConverter\n").getBytes());
        // The CONV folder gets a copy of the STD MIB files, matching the STD MIB list that
        // TestHost.properties gives the type.
        TestHost.mibDirectory("CONV");
        try {
            SnmpAdapter adapter = TestHost.factory().getAdapter(TestHost.properties("private", "CONV"));
            Map values = adapter.getAttributes(Arrays.asList("sysObjectID.0", "ifPhysAddress.1", "ifAdminStatus.1"), false, null);
            // net-snmp's sysObjectID lies under enterprises, the longest prefix the MIBs name
            assertEquals("enterprises", values.get("sysObjectID.0"));
            assertTrue(values.get("ifPhysAddress.1") instanceof MacAddress);
            // The upDown converter, with its 1:2 argument, turns the agent's ifAdminStatus.1 into
            // Boolean.TRUE.
            assertEquals(Boolean.TRUE, values.get("ifAdminStatus.1"));

            Map<String, Object> contact = new HashMap<String, Object>();
            // 1234567890000 ms is a whole number of seconds, so equality after the round trip
            // shows DateValueConverter loses nothing at that precision.
            contact.put("sysContact.0", new Date(1234567890000L));
            adapter.setAttributes(contact, null);
            assertEquals(contact, adapter.getAttributes(Arrays.asList("sysContact.0"), false, null));

            // a DateAndTime keeps its tenths of a second
            Map<String, Object> location = new HashMap<String, Object>();
            // 1234567890400 ms ends in 400 ms, so the round trip must bring back exactly 4 tenths.
            location.put("sysLocation.0", new Date(1234567890400L));
            adapter.setAttributes(location, null);
            assertEquals(location, adapter.getAttributes(Arrays.asList("sysLocation.0"), false, null));
        } finally {
            attributes.delete();
            converters.delete();
            MIBContainer.getInstance().setMibDirectory(null);
        }
    }
}
