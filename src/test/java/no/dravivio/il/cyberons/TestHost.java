package no.dravivio.il.cyberons;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpProperties;

/**
 * The host's part in the tests: starts the SnmpFactory service from the test profile once per
 * JVM and gets adapters from it, as a program that hosts the adapter does.
 */
public class TestHost {

    private static SnmpAdapterFactory factory;

    public static synchronized SnmpAdapterFactory factory() {
        if (factory == null) {
            ApplicationRunner.main(new String[] {"profile=../src/test/resources/test.profile"});
            factory = (SnmpAdapterFactory) ServiceLocator.getInstance().lookup("SnmpFactory", true);
        }
        return factory;
    }

    /**
     * @return the default properties of the factory for the agent on 127.0.0.1
     */
    public static SnmpProperties properties(String community) {
        SnmpProperties props = factory().getDefaultProperties();
        props.setIp("127.0.0.1");
        props.setCommunity(community);
        return props;
    }

    /**
     * @return the properties of the agent for another equipment type, which uses the STD MIB list
     */
    public static SnmpProperties properties(String community, String eqId) {
        SnmpProperties props = properties(community);
        props.setEqId(eqId);
        props.setProperty(SnmpProperties.MIBS_PREFIX + eqId, props.getProperty(SnmpProperties.MIBS_PREFIX + "STD"));
        return props;
    }

    public static SnmpAdapter adapter(String community) {
        return factory().getAdapter(properties(community));
    }

    /**
     * Points the MIB container at a new folder, with a copy of the STD MIB files for each given
     * equipment type; setMibDirectory(null) points it back.
     */
    public static File mibDirectory(String... eqIds) throws IOException {
        File mibs = Files.createTempDirectory("mibs").toFile();
        for (String eqId : eqIds) {
            File dir = new File(mibs, eqId);
            dir.mkdir();
            for (File mib : new File("../res/mibs/STD").listFiles()) {
                Files.copy(mib.toPath(), new File(dir, mib.getName()).toPath());
            }
        }
        MIBContainer.getInstance().setMibDirectory(mibs.getPath() + "/");
        return mibs;
    }
}
