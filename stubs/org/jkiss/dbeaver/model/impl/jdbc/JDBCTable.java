/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;

/**
 * A table found through JDBC metadata. Its attributes are read once, in column order.
 */
public class JDBCTable implements DBSDataManipulator {
    private final DBPDataSource dataSource;
    private final String schemaName;
    private final String name;
    private List<DBSAttributeBase> attributes;

    public JDBCTable(DBPDataSource dataSource, String schemaName, String name) {
        this.dataSource = dataSource;
        this.schemaName = schemaName;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getSchemaName() {
        return schemaName;
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public synchronized List<DBSAttributeBase> getAttributes() throws DBException {
        if (attributes == null) {
            List<DBSAttributeBase> columns = new ArrayList<>();
            try (ResultSet rs = dataSource.getDefaultConnection().getMetaData().getColumns(null, schemaName, name, null)) {
                while (rs.next()) {
                    columns.add(new JDBCAttribute(dataSource, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
                }
            } catch (SQLException e) {
                throw new DBException("Error reading columns of " + name, e);
            }
            attributes = columns;
        }
        return attributes;
    }

    private String getFullQuotedName() {
        return SQLUtils.quoteIdentifier(schemaName) + "." + SQLUtils.quoteIdentifier(name);
    }

    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter,
                                  long firstRow, long maxRows, long flags, int fetchSize) throws DBException {
        // This stub ignores firstRow, so the read always starts at the table's first row. The
        // host's JDBCTable instead skips that many rows by limiting the query.
        String sql = SQLUtils.buildSelect(getFullQuotedName(), dataFilter, "SELECT * FROM " + getFullQuotedName());
        return ((JDBCSession) session).readData(sql, dataReceiver, maxRows, fetchSize);
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) throws DBException {
        // This stub ignores the data filter, so the count covers the whole table. The host's
        // JDBCTable instead adds the filter's conditions to the COUNT query.
        return ((JDBCSession) session).countData("SELECT COUNT(*) FROM " + getFullQuotedName());
    }

    @Override
    public ExecuteBatch insertData(DBCSession session, DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver,
                                   DBCExecutionSource source, Map<String, Object> options) {
        return new Batch("INSERT", attributes, new DBSAttributeBase[0]);
    }

    @Override
    public ExecuteBatch updateData(DBCSession session, DBSAttributeBase[] updateAttributes, DBSAttributeBase[] keyAttributes,
                                   DBDDataReceiver keysReceiver, DBCExecutionSource source) {
        return new Batch("UPDATE", updateAttributes, keyAttributes);
    }

    @Override
    public ExecuteBatch deleteData(DBCSession session, DBSAttributeBase[] keyAttributes, DBCExecutionSource source) {
        return new Batch("DELETE", new DBSAttributeBase[0], keyAttributes);
    }

    /**
     * Each row holds the values of the attributes, then those of the keys; each becomes one
     * statement with its values written as SQL literals.
     */
    private class Batch implements ExecuteBatch {
        private final String kind;
        private final DBSAttributeBase[] attributes;
        private final DBSAttributeBase[] keys;
        private final List<Object[]> rows = new ArrayList<>();

        Batch(String kind, DBSAttributeBase[] attributes, DBSAttributeBase[] keys) {
            this.kind = kind;
            this.attributes = attributes;
            this.keys = keys;
        }

        @Override
        public ExecuteBatch add(Object[] attributeValues) {
            rows.add(attributeValues);
            return this;
        }

        @Override
        public void generatePersistActions(DBCSession session, List<DBEPersistAction> actions, Map<String, Object> options) {
            for (Object[] row : rows) {
                actions.add(new DBEPersistAction(script(row)));
            }
        }

        private String script(Object[] row) {
            StringJoiner columns = new StringJoiner(", ");
            StringJoiner values = new StringJoiner(", ");
            StringJoiner assignments = new StringJoiner(", ");
            StringJoiner condition = new StringJoiner(" AND ");
            for (int i = 0; i < attributes.length; i++) {
                String column = SQLUtils.quoteIdentifier(attributes[i].getName());
                String value = SQLUtils.convertValueToSQL(row[i]);
                columns.add(column);
                values.add(value);
                assignments.add(column + " = " + value);
            }
            for (int i = 0; i < keys.length; i++) {
                Object value = row[attributes.length + i];
                condition.add(SQLUtils.quoteIdentifier(keys[i].getName()) + (value == null ? " IS NULL" : " = " + SQLUtils.convertValueToSQL(value)));
            }
            return switch (kind) {
                case "INSERT" -> "INSERT INTO " + getFullQuotedName() + " (" + columns + ") VALUES (" + values + ")";
                case "UPDATE" -> "UPDATE " + getFullQuotedName() + " SET " + assignments + " WHERE " + condition;
                default -> "DELETE FROM " + getFullQuotedName() + " WHERE " + condition;
            };
        }
    }
}
