package no.dravivio.common.config;

/**
 * Access to configuration containers, grouped by type.
 */
public interface ConfigManager {

    /**
     * Returns the manager of the containers of one type, such as "valueconverter".
     */
    ConfigTypeManager getTypeManager(String type);

    /**
     * Returns the factory that tells where configuration sources are read from.
     */
    SourceFactory getSourceFactory();

    /**
     * Gives the default configuration manager.
     */
    static class Default {

        private Default() {
        }

        /**
         * Returns the default manager, which reads containers from
         * {@code ../res/config/<type>/<name>.properties}.
         */
        public static ConfigManager lookup() {
            return FileConfigManager.getInstance();
        }
    }
}
