/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jkiss.dbeaver.Log;

public class JDBCPreparedStatement {
    private static final Log log = Log.getLog(JDBCPreparedStatement.class);

    private final PreparedStatement statement;

    JDBCPreparedStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    public void setString(int index, String value) throws SQLException {
        statement.setString(index, value);
    }

    public void setLong(int index, long value) throws SQLException {
        statement.setLong(index, value);
    }

    public void setNull(int index, int sqlType) throws SQLException {
        statement.setNull(index, sqlType);
    }

    public boolean execute() throws SQLException {
        return statement.execute();
    }

    public boolean executeStatement() throws SQLException {
        return statement.execute();
    }

    public JDBCResultSet getResultSet() throws SQLException {
        return new JDBCResultSet(statement.getResultSet());
    }

    public void close() {
        try {
            statement.close();
        } catch (SQLException e) {
            log.warn("Error closing statement", e);
        }
    }
}
