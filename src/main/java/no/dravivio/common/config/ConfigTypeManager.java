package no.dravivio.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import no.dravivio.common.Logger;

/**
 * Reads the containers of one configuration type, each from {@code <name>.properties} in the
 * type's folder. For the type "types" each entry names a class, optionally followed by a comma
 * and a string argument ({@code key=my.Converter} or {@code key=my.Converter,8}), and the
 * container holds an instance of it; for every other type the values are the Strings.
 */
public class ConfigTypeManager {

    private static Logger log = Logger.getLogger();

    private final String type;
    private final File folder;

    ConfigTypeManager(String type, File folder) {
        this.type = type;
        this.folder = folder;
    }

    /**
     * Returns the named container, or null if its file does not exist.
     */
    public <T> ConfigContainer<T> getContainer(String name) {
        return getContainer(name, false);
    }

    /**
     * Returns the named container. If its file does not exist, returns an empty container when
     * create is set, else null.
     */
    @SuppressWarnings("unchecked")
    public <T> ConfigContainer<T> getContainer(String name, boolean create) {
        File file = new File(folder, name + ".properties");
        if (!file.isFile()) {
            return create ? new ConfigContainer<T>() : null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            log.error("Cannot read " + file, e);
            return create ? new ConfigContainer<T>() : null;
        }
        ConfigContainer<Object> container = new ConfigContainer<Object>();
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key).trim();
            if ("types".equals(type)) {
                try {
                    container.put(key, createInstance(value));
                } catch (Exception e) {
                    log.error("Skipping " + key + " in " + file + ": cannot create " + value, e);
                }
            } else {
                container.put(key, value);
            }
        }
        return (ConfigContainer<T>) container;
    }

    /**
     * Creates an instance of "class" with its no-argument constructor, or of "class,argument"
     * with its (String) constructor.
     */
    private Object createInstance(String value) throws Exception {
        int comma = value.indexOf(',');
        if (comma < 0) {
            return Class.forName(value).getConstructor().newInstance();
        }
        Class<?> cls = Class.forName(value.substring(0, comma).trim());
        return cls.getConstructor(String.class).newInstance(value.substring(comma + 1).trim());
    }
}
