/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.registry;

import java.util.Map;

import org.jkiss.dbeaver.model.connection.DBPDriver;

/**
 * Knows the one driver of this stand-in: embedded H2.
 */
public class DataSourceProviderRegistry {
    private static final DataSourceProviderRegistry INSTANCE = new DataSourceProviderRegistry();

    private final Map<String, DBPDriver> drivers = Map.of("h2_embedded_v2", new DBPDriver("h2_embedded_v2", true));

    public static DataSourceProviderRegistry getInstance() {
        return INSTANCE;
    }

    public DBPDriver findDriver(String id) {
        return drivers.get(id);
    }
}
