package no.dravivio.common.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration manager that reads containers from property files under
 * {@code ../res/config/<type>/}.
 */
class FileConfigManager implements ConfigManager {

    private static final String CONFIG_DIR = "../res/config";

    private static final FileConfigManager instance = new FileConfigManager();

    private final Map<String, ConfigTypeManager> typeManagers = new HashMap<String, ConfigTypeManager>();
    private final SourceFactory sourceFactory = new SourceFactory();

    private FileConfigManager() {
    }

    static FileConfigManager getInstance() {
        return instance;
    }

    /**
     * Returns the manager of the given type, the same one on every call.
     */
    public synchronized ConfigTypeManager getTypeManager(String type) {
        ConfigTypeManager manager = typeManagers.get(type);
        if (manager == null) {
            manager = new ConfigTypeManager(type, new File(CONFIG_DIR, type));
            typeManagers.put(type, manager);
        }
        return manager;
    }

    public SourceFactory getSourceFactory() {
        return sourceFactory;
    }
}
