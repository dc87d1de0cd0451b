package no.dravivio.il.cyberons;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * Debian's snmpd on 127.0.0.1:161 with the configuration the tests ship, started and stopped
 * by the tests: as a class rule around a test class, and restarted by a test where it needs.
 */
public class SnmpAgent extends ExternalResource {

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Process process;
    private static File dir;

    /**
     * Starts the agent and waits until it answers. The extra lines are added to its configuration.
     */
    public static synchronized void start(String... extraLines) throws Exception {
        stop();
        if (dir == null) {
            dir = Files.createTempDirectory("snmpd").toFile();
        }
        String resources = new File(SnmpAgent.class.getResource("/snmpd.conf").toURI()).getParent();
        StringBuilder conf = new StringBuilder(read("/snmpd.conf").replace("@DIR@", dir.getPath()).replace("@RES@", resources));
        for (String line : extraLines) {
            conf.append(line).append('\n');
        }
        Files.write(new File(dir, "snmpd.conf").toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        // another agent on the port would answer in this one's place
        new DatagramSocket(161, InetAddress.getByName("127.0.0.1")).close();
        process = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", dir + "/snmpd.conf",
                "-Lf", dir + "/snmpd.log", "udp:127.0.0.1:161").start();
        for (int i = 0; i < 50 && process.isAlive(); i++) {
            Process get = new ProcessBuilder("snmpget", "-v1", "-cpublic", "-r0", "-t1", "127.0.0.1",
                    "1.3.6.1.2.1.1.3.0").redirectErrorStream(true).start();
            get.getInputStream().readAllBytes();
            if (get.waitFor() == 0) {
                return;
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("snmpd did not start: " + read(new File(dir, "snmpd.log")));
    }

    /**
     * Stops the agent if it runs.
     */
    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    static String read(String resource) throws Exception {
        try (InputStream in = SnmpAgent.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
