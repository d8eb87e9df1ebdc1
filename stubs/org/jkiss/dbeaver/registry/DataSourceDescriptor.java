/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.registry;

import java.util.UUID;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DataSourceDescriptor implements DBPDataSourceContainer {
    private final DBPDataSourceRegistry registry;
    private final String id;
    private final DBPDriver driver;
    private final DBPConnectionConfiguration connectionConfiguration;
    private String name;
    private boolean savePassword;
    private boolean temporary;
    private DBPDataSource dataSource;

    public DataSourceDescriptor(DBPDataSourceRegistry registry, String id, DBPDriver driver, DBPConnectionConfiguration connectionConfiguration) {
        this.registry = registry;
        this.id = id;
        this.name = id;
        this.driver = driver;
        this.connectionConfiguration = connectionConfiguration;
    }

    public static String generateNewId(DBPDriver driver) {
        return driver.getId() + "-" + UUID.randomUUID();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    @Override
    public DBPDriver getDriver() {
        return driver;
    }

    @Override
    public DBPConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    @Override
    public DBPProject getProject() {
        return registry.getProject();
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Only builds a data source object, ignoring the monitor and both flags, and gives false when
     * one already exists; DBeaver's descriptor opens a real connection here.
     */
    @Override
    public synchronized boolean connect(DBRProgressMonitor monitor, boolean initialize, boolean reflect) throws DBException {
        if (dataSource != null) {
            return false;
        }
        dataSource = new DBPDataSource(this);
        return true;
    }

    @Override
    public synchronized boolean disconnect(DBRProgressMonitor monitor) {
        if (dataSource == null) {
            return false;
        }
        dataSource.close();
        dataSource = null;
        return true;
    }

    @Override
    public void dispose() {
        registry.removeDataSource(this);
    }
}
