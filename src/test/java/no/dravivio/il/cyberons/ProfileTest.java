/*
 * Writes a temporary profile that registers the SnmpFactory service, names a Session subclass with
 * a configuration file, and gives a dynamic trap port range, then starts the application with that
 * profile through ApplicationRunner. The test checks through SessionFactory that the session is of
 * the named class, built with the configured file, and handed out as one shared instance. It then
 * checks through ServiceLocator which trap port the factory took.
 */
package no.dravivio.il.cyberons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.netaphor.snmp.Session;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;

import org.junit.Test;

/**
 * What the profile decides for the adapters: the Session class, and the trap port.
 */
public class ProfileTest {

    /** A session configured by a file, as a profile may name one. */
    public static class ConfiguredSession extends Session {
        /**
         * Lets the test read back the path the profile's CybAdapter.SessionConfigFile passed to
         * the constructor.
         */
        final String configFile;

        public ConfiguredSession(String configFile) {
            this.configFile = configFile;
        }
    }

    @Test
    public void theProfileNamesTheSessionClassAndTheTrapPortRange() throws Exception {
        // Holds 11180, the first port of the range 11180 to 11189, so the factory must skip it and
        // take 11181; the socket stays open until the end of the test.
        DatagramSocket taken = new DatagramSocket(11180);
        File profile = File.createTempFile("session", ".profile");
        Files.write(profile.toPath(), ("services=SnmpFactory\n"
                + "SnmpFactory.class=" + SnmpAdapterFactory.class.getName() + "\n"
                + "SnmpFactory.SNMP.trapPort=11170\n"
                + "SNMP.dynamicPortAllocation=true\n"
                + "SNMP.dynamicPortMin=11180\n"
                + "SNMP.dynamicPortMax=11189\n"
                + "CybAdapter.SessionClass=" + ConfiguredSession.class.getName() + "\n"
                + "CybAdapter.SessionConfigFile=../res/config/session.conf\n").getBytes());
        ApplicationRunner.main(new String[] {"profile=" + profile.getPath()});

        Session session = SessionFactory.getSession();
        // The cast throws ClassCastException if the profile's SessionClass was not used to build
        // the session.
        assertEquals("../res/config/session.conf", ((ConfiguredSession) session).configFile);
        assertSame(session, SessionFactory.getSession());
        // the first free port of the range wins over SNMP.trapPort
        SnmpAdapterFactory factory = (SnmpAdapterFactory) ServiceLocator.getInstance().lookup("SnmpFactory", false);
        assertEquals(11181, factory.getSnmpTrapPort());
        taken.close();
    }
}
