package no.dravivio.il.cyberons;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.il.snmp.CachedSNMPAdapter;
import no.dravivio.il.snmp.SimplifiedCachedSNMPAdapter;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpFactory;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpValueConverter;
import no.dravivio.il.snmp.ValueConverter;

/**
 * A concrete implementation of the adapter factory for SNMP which is used by
 * cyberons.
 */
public class SnmpAdapterFactory extends DefaultBaseService implements SnmpFactory {

    /**
     * Default contructor.
     */
    public SnmpAdapterFactory() {
        // Every instance starts with "STD.axd" in its list of MIBs shared by all equipment.
        // getSTDMibs hands out this same list, so callers see any later change to it.
        stdMibs.add("STD.axd");
    }
    private static Logger log = Logger.getLogger();
    private static final String SNMP_DYNAMIC_PORT_ALLOCATION = "SNMP.dynamicPortAllocation";
    private static final String SNMP_DYNAMIC_PORT_MIN = "SNMP.dynamicPortMin";
    private static final String SNMP_DYNAMIC_PORT_MAX = "SNMP.dynamicPortMax";
    /** List of MIB names used by all Equipments. */
    private ArrayList<String> stdMibs = new ArrayList<String>();
    /** Map containing all the value converters corresponding to a equipment. */
    private Map<String, SnmpValueConverter> valueConverters =
            new HashMap<String, SnmpValueConverter>();

    /**
     * Finds a free port to listen to traps on, using the dynamic port range
     * given in the current profile.
     * 
     * @return port number that is unused, will return 0 if nothing is found.
     */
    private int findTrapPort() {

        // The port range comes from the application profile, not from the service properties. Both
        // bounds must be present and must parse as int. Otherwise 0 is returned, and startup reads
        // 0 as "no dynamic port".
        String dynamicPortMin = ApplicationRunner.getCurrentProfile().getProperty(SNMP_DYNAMIC_PORT_MIN);
        String dynamicPortMax = ApplicationRunner.getCurrentProfile().getProperty(SNMP_DYNAMIC_PORT_MAX);

        boolean failure = false;
        if (dynamicPortMin == null) {
            log.error(SNMP_DYNAMIC_PORT_ALLOCATION + " is set to true but " + SNMP_DYNAMIC_PORT_MIN + " is not specified");
            failure = true;
        }
        if (dynamicPortMax == null) {
            log.error(SNMP_DYNAMIC_PORT_ALLOCATION + " is set to true but " + SNMP_DYNAMIC_PORT_MAX + " is not specified");
            failure = true;
        }
        if (failure) {
            return 0;
        } else {
            try {
                int min = Integer.parseInt(dynamicPortMin);
                int max = Integer.parseInt(dynamicPortMax);
                return findPort(min, max);
            } catch (NumberFormatException ne) {
                log.error("Wrong format:" + SNMP_DYNAMIC_PORT_MAX
                        + "=" + dynamicPortMax + " "
                        + SNMP_DYNAMIC_PORT_MIN + "=" + dynamicPortMin, ne);
                failure = true;
            }
        }
        return 0;
    }

    /**
     * Finds a free port between min and max, will return 0 if nothing is found.
     * 
     * @param min minimum port number allowed
     * @param max maximum port number allowed
     * @return port number 0 if nothing is found
     */
    private int findPort(int min, int max) {

        // This is a linear scan upward from min, and the first port that can be bound wins.
        // Example: with min=20000 and max=20002, and 20000 in use, it returns 20001. If min > max,
        // the loop never runs and the result is 0.
        boolean found = false;
        int i = min;
        while (!found && (i <= max)) {
            try {
                log.info("tries port:" + i);
                // Binding is the test. Any IOException counts as "port in use" and moves on to the
                // next port. The socket is closed again at once, so the trap listener does the
                // real bind later.
                DatagramSocket socket = new DatagramSocket(i);
                socket.close();
                found = true;
            } catch (IOException e) {
                i++;
            }
        }
        if (!found) {
            log.error("Was not able to find a port between " + min + " and " + max);
        }
        // 0 doubles as "not found". A range starting at 0 binds an ephemeral port on the first
        // try, yet still returns 0.
        return found ? i : 0;
    }

    /**
     * Used to obtain the default SNMP properties.
     * 
     * @see no.dravivio.il.snmp.SnmpFactory#getDefaultProperties
     */
    public SnmpProperties getDefaultProperties() {
        // These values go through Integer.parseInt, so a non-numeric entry throws
        // NumberFormatException out of this method. A missing entry leaves the SnmpProperties
        // default for that setting.
        Properties props = this.getProperties();
        String pingRetries = props.getProperty("SNMP.PingRetries");
        String pingTimeout = props.getProperty("SNMP.PingTimeout");
        String retries = props.getProperty("SNMP.Retries");
        String timeout = props.getProperty("SNMP.Timeout");

        SnmpProperties config = new SnmpProperties(null, "public", props);

        if (pingRetries != null) {
            config.setPingRetries(Integer.parseInt(pingRetries));
        }
        if (pingTimeout != null) {
            config.setPingTimeout(Integer.parseInt(pingTimeout));
        }
        if (timeout != null) {
            config.setTimeout(Integer.parseInt(timeout));
        }
        if (retries != null) {
            config.setRetries(Integer.parseInt(retries));
        }
        config.putAll(props);
        return config;
    }

    /**
     * Starts the service and determines the port to listen for traps on.
     * 
     * @see no.dravivio.common.as.BaseService#startup
     */
    @Override
    public synchronized void startup() {
        super.startup();
        Properties props = this.getProperties();

        // check if dynamic UDP port allocation should be used
        String dynamicTrapPort = ApplicationRunner.getCurrentProfile().getProperty(SNMP_DYNAMIC_PORT_ALLOCATION, "false");
        int port = 0;
        if (dynamicTrapPort.equals("true")) {
            port = findTrapPort();
            if (port != 0) {
                props.setProperty("SNMP.trapPort", "" + port);
            }
        }
        if (port == 0) {
            // "port" overrides "SNMP.trapPort" only when dynamic allocation is off or found
            // nothing.
            if ((props != null) && (props.getProperty("port") != null)) {
                String trapPort = props.getProperty("port");
                props.setProperty("SNMP.trapPort", trapPort);
            }
        }
        String usedPort = null;
        if (props != null) {
            usedPort = props.getProperty("SNMP.trapPort");
        }
        if (usedPort == null) {
            // 162 is the standard SNMP trap port. A non-numeric "SNMP.trapPort" makes parseInt
            // throw during startup.
            usedPort = "162";
        }
        snmpTrapPort = (Integer.parseInt(usedPort));
    }

    /**
     * Shuts down the service and all adapters.
     * 
     * @see no.dravivio.common.as.BaseService#shutdown
     */
    @Override
    public void shutdown() {
        super.shutdown();
        // The base service is shut down first, then CybAdapter.globalShutdown is called.
        CybAdapter.globalShutdown();
    }

    /**
     * This method will return an instance of an adapter, socket connection to
     * equipment is main task for this adapter.
     * 
     * @param prop
     *            the URL properties.
     * 
     * @return SnmpAdapter the adapter
     */
    public synchronized SnmpAdapter getAdapter(SnmpProperties prop) {
        // With a config entry, the adapter gets the converter for its eqId. It is then wrapped in
        // SimplifiedCachedSNMPAdapter when the ehcache file exists, in CachedSNMPAdapter when it
        // doesn't but a "cacheconfig" container was returned, and otherwise returned bare. Without
        // an entry, the eqId defaults to "STD" and the profile setting "useSnmpV3Only" is applied;
        // that setting is not applied in the other path.
        SnmpConfigEntry entry = prop.getSnmpConfigEntry();
        CybAdapter adapter = new CybAdapter(prop);
        // Only a FileNotFoundException while opening the ehcache file clears this flag.
        boolean useEhcache = true;
        String type = prop.getEqId();
        if (entry != null) {
            SnmpValueConverter vc = getValueConverter(type);
            adapter.setConverter(vc);

            ConfigManager confmgr = ConfigManager.Default.lookup();
            ConfigTypeManager typemgr = confmgr.getTypeManager("cacheconfig");
            Object config = typemgr.getContainer(type, true);

            //check if ehcache is used or the simple caching.
            FileInputStream f = null;
            // The path is relative to the working directory. Example: type "X" gives
            // "../res/config/X/X.ehcache.xml". The file is opened only to test that it exists and
            // is closed straight away.
            String name = "../res/config/" + type + "/" + type + ".ehcache.xml";
            try {
                f = new FileInputStream(name);
            } catch (FileNotFoundException e) {
                useEhcache = false;
            } finally {
                try {
                    if (f != null) {
                        f.close();
                    }
                } catch (IOException e) {
                    log.error("can not close the file " + name, e);
                }
            }
            if (useEhcache) {
                return new SimplifiedCachedSNMPAdapter(adapter, type, prop);
            } else {
                if (config != null) {
                    return new CachedSNMPAdapter(adapter, type, prop);
                }
            }
        } else {
            //if the SnmpConfigEntry is null we go here
            if (type == null) {
                type = "STD";
            }
            SnmpValueConverter stdValueConverter = this.getValueConverter(type);
            adapter.setConverter(stdValueConverter);
            String useSnmpV3Only = ApplicationRunner.getCurrentProfile().getProperty("useSnmpV3Only");
            if (useSnmpV3Only != null) {
                // new Boolean(String) is true only for "true", ignoring case. Any other text turns
                // SNMPv3-only off.
                boolean snmpV3 = new Boolean(useSnmpV3Only).booleanValue();
                adapter.setUseSnmpV3Only(snmpV3);
            }
            return adapter;
        }
        return adapter;
    }

    /**
     * Will return the converter.
     * 
     * @param type
     *            the type
     * @return SnmpValueConverter
     */
    public SnmpValueConverter getValueConverter(String type) {
        // Converters are cached per type for the life of the factory and are never evicted.
        SnmpValueConverter valueConverter = valueConverters.get(type);
        if (valueConverter == null) {
            ConfigManager confmgr = ConfigManager.Default.lookup();
            ConfigTypeManager vcTypemgr = confmgr.getTypeManager("valueconverter");

            ConfigContainer<String> vcCont = vcTypemgr.getContainer(type, true);

            ConfigTypeManager vctypeTypemgr = confmgr.getTypeManager("types");
            String adapterType = getName();
            // The "<type>.cyberons" container is preferred, with "cyberons" as the fallback.
            // Example: type "ABC" looks up "ABC.cyberons" first.
            String contName = type + "." + adapterType;
            ConfigContainer<ValueConverter> vctypeCont = vctypeTypemgr.getContainer(contName);
            if (vctypeCont == null) {
                vctypeCont = vctypeTypemgr.getContainer(adapterType, true);
            }
            valueConverter = new SnmpValueConverterImpl(vcCont, vctypeCont);
            valueConverters.put(type, valueConverter);
        }
        return valueConverter;
    }

    /**
     * Returns the name for the snmp adapter.
     * 
     * @return name the name
     */
    public String getName() {
        return "cyberons";
    }

    /**
     * Returns the STD mibs.
     * 
     * @return stdMibs
     * @see no.dravivio.il.snmp.SnmpFactory#getSTDMibs()
     */
    public List<String> getSTDMibs() {
        return stdMibs;
    }
    /** Port number to listen for trap. */
    private int snmpTrapPort;

    /**
     * Returns the configured snmpTrapPort.
     * 
     * @return port the port number where trap listener will try
     *      to bind. 
     */
    public synchronized int getSnmpTrapPort() {
        return snmpTrapPort;
    }
}
