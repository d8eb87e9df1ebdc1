/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCTransactionManager;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSInstance;

/**
 * An execution context wraps one connection; it is also its transaction manager and defaults.
 */
public class JDBCExecutionContext implements DBCExecutionContext, DBCExecutionContextDefaults, DBCTransactionManager {
    private final DBPDataSource dataSource;
    private final Connection connection;

    public JDBCExecutionContext(DBPDataSource dataSource, Connection connection) {
        this.dataSource = dataSource;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    /**
     * The data source is its own owner instance here; in DBeaver a JDBC context reports the
     * separate remote instance it was opened on.
     */
    @Override
    public DBSInstance getOwnerInstance() {
        return dataSource;
    }

    @Override
    public DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task) {
        return new JDBCSession(this, monitor, purpose, task);
    }

    /**
     * Here the context is its own defaults; DBeaver's base JDBCExecutionContext returns null and
     * leaves defaults to driver subclasses.
     */
    @Override
    public DBCExecutionContextDefaults getContextDefaults() {
        return this;
    }

    @Override
    public DBCCachedContextDefaults getCachedDefault() {
        try {
            return new DBCCachedContextDefaults(connection.getCatalog(), connection.getSchema());
        } catch (SQLException e) {
            return new DBCCachedContextDefaults(null, null);
        }
    }

    public void setDefaults(String catalog, String schema) throws DBCException {
        try {
            if (catalog != null) {
                connection.setCatalog(catalog);
            }
            if (schema != null) {
                connection.setSchema(schema);
            }
        } catch (SQLException e) {
            throw new DBCException("Error setting context defaults: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isAutoCommit() throws DBCException {
        try {
            return connection.getAutoCommit();
        } catch (SQLException e) {
            throw new DBCException("Error reading auto-commit", e);
        }
    }

    @Override
    public void setAutoCommit(DBRProgressMonitor monitor, boolean autoCommit) throws DBCException {
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw new DBCException("Error switching auto-commit", e);
        }
    }

    @Override
    public void close() {
        dataSource.closeContext(this);
    }
}
