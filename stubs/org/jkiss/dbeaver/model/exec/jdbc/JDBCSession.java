/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A session over the connection of one execution context.
 */
public class JDBCSession implements DBCSession {
    private final JDBCExecutionContext context;
    private final DBRProgressMonitor monitor;
    private final DBCExecutionPurpose purpose;
    private final String taskTitle;
    private boolean loggingEnabled = true;

    public JDBCSession(JDBCExecutionContext context, DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle) {
        this.context = context;
        this.monitor = monitor;
        this.purpose = purpose;
        this.taskTitle = taskTitle;
    }

    public Statement createStatement() throws SQLException {
        return getConnection().createStatement();
    }

    public JDBCPreparedStatement prepareStatement(String sql) throws SQLException {
        return new JDBCPreparedStatement(getConnection().prepareStatement(sql));
    }

    /**
     * Runs one SELECT and hands its rows to the receiver: fetchStart, fetchRow for each row, then
     * fetchEnd once started. An exception from fetchRow ends the read and goes on up.
     */
    public DBCStatistics readData(String sql, DBDDataReceiver receiver, long maxRows, int fetchSize) throws DBCException {
        DBCStatistics statistics = new DBCStatistics();
        long start = System.currentTimeMillis();
        try (Statement statement = createStatement()) {
            statement.setFetchSize(Math.max(fetchSize, 0));
            statement.setMaxRows((int) Math.min(Math.max(maxRows, 0), Integer.MAX_VALUE));
            JDBCResultSet resultSet = new JDBCResultSet(statement.executeQuery(sql));
            receiver.fetchStart(this, resultSet, 0, maxRows);
            long rows = 0;
            try {
                while (resultSet.next()) {
                    receiver.fetchRow(this, resultSet);
                    rows++;
                }
            } finally {
                statistics.addRowsFetched(rows);
                receiver.fetchEnd(this, resultSet);
            }
        } catch (SQLException e) {
            throw new DBCException("Error reading data: " + e.getMessage(), e);
        }
        statistics.addExecuteTime(System.currentTimeMillis() - start);
        return statistics;
    }

    public long countData(String sql) throws DBCException {
        try (Statement statement = createStatement(); var resultSet = statement.executeQuery(sql)) {
            resultSet.next();
            return resultSet.getLong(1);
        } catch (SQLException e) {
            throw new DBCException("Error counting rows: " + e.getMessage(), e);
        }
    }

    private Connection getConnection() {
        return context.getConnection();
    }

    @Override
    public DBPDataSource getDataSource() {
        return context.getDataSource();
    }

    @Override
    public DBCExecutionContext getExecutionContext() {
        return context;
    }

    @Override
    public DBRProgressMonitor getProgressMonitor() {
        return monitor;
    }

    @Override
    public DBCExecutionPurpose getPurpose() {
        return purpose;
    }

    @Override
    public String getTaskTitle() {
        return taskTitle;
    }

    @Override
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    @Override
    public void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    @Override
    public void close() {
        // The connection belongs to the execution context.
    }
}
