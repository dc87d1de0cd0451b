/*
 * Runs a command-line walk through an SNMP adapter against one network element, taking the
 * address, community and trap wait from the arguments or from defaults. It first starts the
 * profile's services through ApplicationRunner, then fetches the factory registered as SnmpFactory
 * and builds adapter settings from its defaults. The adapter reads values, writes one, lists a
 * table, and then waits for traps until the wait ends, when the factory is shut down.
 */
package no.dravivio.il.cyberons.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.cyberons.SnmpAdapterFactory;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.il.snmp.TrapListener;

/**
 * Example of the host's part: starts the SnmpFactory service from the profile, gets an adapter
 * for one network element, reads, writes, lists a table and waits for traps.
 * <p>
 * Usage: AdapterExample [ip] [read-write community] [seconds to wait for traps]
 */
public class AdapterExample {

    public static void main(String[] args) throws Exception {
        String ip = args.length > 0 ? args[0] : "127.0.0.1";
        String community = args.length > 1 ? args[1] : "public";
        // A non-numeric third argument throws NumberFormatException.
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 60;

        // Returns once every listed service is started and registered, and exits the process with
        // status 1 if the profile or a service fails.
        ApplicationRunner.main(new String[] {"profile=../res/config/application.profile"});
        // Waits up to 5 seconds for the service to be registered.
        SnmpAdapterFactory factory = (SnmpAdapterFactory) ServiceLocator.getInstance().lookup("SnmpFactory", true);

        SnmpProperties props = factory.getDefaultProperties();
        props.setIp(ip);
        props.setCommunity(community);
        SnmpAdapter adapter = factory.getAdapter(props);
        adapter.setTrapListener(new TrapListener() {
            public void trapReceived(TrapEvent e) {
                System.out.println("trap: " + (e == null ? null : e.getTrap()));
            }
            public void connectionMgtChange(ConnectionMgtEvent e) {
                System.out.println("connection: " + e);
            }
        });

        System.out.println(adapter.getAttributes(Arrays.asList("sysDescr.0", "sysUpTime.0", "sysContact.0"), false, null));
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("sysContact.0", "example@" + ip);
        try {
            // A refused write is printed, and the example goes on to the table.
            System.out.println("set: " + adapter.setAttributes(values, null));
        } catch (RuntimeException e) {
            System.out.println("set failed: " + e.getMessage());
        }
        System.out.println(adapter.getTable("ifTable", new String[] {"ifIndex", "ifDescr", "ifType"}, -1, null));

        adapter.setTrapsEnabled(true);
        System.out.println("waiting " + seconds + " s for traps on port " + factory.getSnmpTrapPort());
        // The 1000L keeps the multiplication in long, so large second counts cannot overflow int.
        Thread.sleep(seconds * 1000L);
        factory.shutdown();
        System.exit(0);
    }
}
