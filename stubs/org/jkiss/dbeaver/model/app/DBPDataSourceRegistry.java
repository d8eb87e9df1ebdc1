/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

/**
 * The data sources of one project, by id.
 */
public class DBPDataSourceRegistry {
    private final DBPProject project;
    private final Map<String, DBPDataSourceContainer> dataSources = new ConcurrentHashMap<>();

    public DBPDataSourceRegistry(DBPProject project) {
        this.project = project;
    }

    public DBPProject getProject() {
        return project;
    }

    public DBPDataSourceContainer createDataSource(String id, DBPDriver driver, DBPConnectionConfiguration configuration) {
        DataSourceDescriptor descriptor = new DataSourceDescriptor(this, id, driver, configuration);
        dataSources.put(id, descriptor);
        return descriptor;
    }

    public DBPDataSourceContainer getDataSource(String id) {
        return dataSources.get(id);
    }

    public void removeDataSource(DBPDataSourceContainer dataSource) {
        dataSources.remove(dataSource.getId());
    }
}
