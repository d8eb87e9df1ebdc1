/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSInstance;

/**
 * A connected data source: its default execution context and the isolated ones opened on it.
 */
public class DBPDataSource implements DBSInstance {
    private final DBPDataSourceContainer container;
    private final List<JDBCExecutionContext> contexts = new CopyOnWriteArrayList<>();
    private final JDBCExecutionContext defaultContext;

    public DBPDataSource(DBPDataSourceContainer container) throws DBException {
        this.container = container;
        this.defaultContext = openContext();
    }

    @Override
    public String getName() {
        return container.getName();
    }

    public DBPDataSourceContainer getContainer() {
        return container;
    }

    /**
     * The meta flag is ignored in this stub, which returns the one default context either way,
     * whereas the host can return a separate metadata context when meta is set.
     */
    public DBCExecutionContext getDefaultContext(boolean meta) {
        return defaultContext;
    }

    public Connection getDefaultConnection() {
        return defaultContext.getConnection();
    }

    public Collection<? extends DBSInstance> getAvailableInstances() {
        return List.of(this);
    }

    @Override
    public DBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom) throws DBException {
        JDBCExecutionContext context = openContext();
        if (initFrom != null) {
            context.setDefaults(null, initFrom.getContextDefaults().getCachedDefault().schemaName());
        }
        return context;
    }

    private JDBCExecutionContext openContext() throws DBException {
        try {
            Connection connection = DriverManager.getConnection(container.getConnectionConfiguration().getUrl());
            JDBCExecutionContext context = new JDBCExecutionContext(this, connection);
            contexts.add(context);
            return context;
        } catch (SQLException e) {
            throw new DBException("Can't connect to '" + getName() + "': " + e.getMessage(), e);
        }
    }

    public void closeContext(JDBCExecutionContext context) {
        contexts.remove(context);
        try {
            context.getConnection().close();
        } catch (SQLException e) {
            // already closed
        }
    }

    /**
     * Closes every connection of this data source.
     */
    public void close() {
        contexts.forEach(this::closeContext);
    }
}
