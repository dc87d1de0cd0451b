package no.dravivio.common.as;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

import no.dravivio.common.Logger;

/**
 * Starts the services a profile lists.
 * <p>
 * Arguments: each {@code key=value} and each {@code -flag} (stored as flag=true) becomes a
 * command-line property. The property {@code profile} names the profile file, by default
 * {@code ../res/config/application.profile}. The profile is a properties file:
 * {@code services=Name1,Name2} lists the services in start order, {@code Name.class} names a
 * service's class, and every other {@code Name.key=value} is handed to that service as
 * {@code key=value} in its {@link ServiceProperties}. Each service is created with its public
 * no-argument constructor, given init and startup, and registered in the {@link ServiceLocator}
 * under its name.
 */
public class ApplicationRunner {

    private static final String DEFAULT_PROFILE = "../res/config/application.profile";
    private static final String LOGGING_PROPERTIES = "../res/config/logging.properties";

    private static final Properties commandLineProperties = new Properties();
    private static volatile ServiceProfile currentProfile = null;

    private static Logger log = Logger.getLogger();

    private ApplicationRunner() {
    }

    /**
     * Returns the profile the services were started from, or null before one is loaded.
     */
    public static ServiceProfile getCurrentProfile() {
        return currentProfile;
    }

    /**
     * Returns the command-line properties (empty when main was not run).
     */
    public static Properties getCommandLineProperties() {
        return commandLineProperties;
    }

    /**
     * Reads the arguments and the profile, then creates, starts and registers each service.
     * Exits with status 1 if the profile cannot be read or a service cannot be created or started.
     */
    public static void main(String[] args) {
        if (new File(LOGGING_PROPERTIES).isFile()) {
            PropertyConfigurator.configure(LOGGING_PROPERTIES);
        } else {
            BasicConfigurator.configure();
        }

        for (int i = 0; i < args.length; i++) {
            String arg = args[i].startsWith("-") ? args[i].substring(1) : args[i];
            int eq = arg.indexOf('=');
            if (eq >= 0) {
                commandLineProperties.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            } else if (arg.length() > 0) {
                commandLineProperties.setProperty(arg, "true");
            }
        }

        String profileFile = commandLineProperties.getProperty("profile", DEFAULT_PROFILE);
        Properties profile = new Properties();
        try (InputStream in = new FileInputStream(profileFile)) {
            profile.load(in);
        } catch (IOException e) {
            fail("Cannot read the profile " + profileFile + ": " + e.getMessage(), null);
            return;
        }
        currentProfile = new ServiceProfile(profile);
        log.info("Loaded profile " + profileFile);

        String[] names = profile.getProperty("services", "").split(",");
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.length() > 0) {
                startService(name, profile);
            }
        }
    }

    private static void startService(String name, Properties profile) {
        ServiceProperties props = new ServiceProperties(name);
        String prefix = name + ".";
        for (String key : profile.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                props.setProperty(key.substring(prefix.length()), profile.getProperty(key));
            }
        }

        String className = props.getProperty("class");
        if (className == null) {
            fail("No class given for service " + name + " (" + prefix + "class)", null);
            return;
        }
        BaseService service;
        try {
            service = (BaseService) Class.forName(className).getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            fail("Cannot create service " + name + " of class " + className, e.getCause());
            return;
        } catch (Exception e) {
            fail("Cannot create service " + name + " of class " + className, e);
            return;
        }
        try {
            service.init(props);
            service.startup();
        } catch (RuntimeException e) {
            fail("Cannot start service " + name, e);
            return;
        }
        ServiceLocator.getInstance().register(name, service);
        log.info("Started service " + name + " (" + className + ")");
    }

    private static void fail(String message, Throwable cause) {
        log.error(message, cause);
        System.err.println(message + (cause != null ? ": " + cause : ""));
        System.exit(1);
    }
}
