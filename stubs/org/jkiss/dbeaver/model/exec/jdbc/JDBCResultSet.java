/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCAttribute;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public class JDBCResultSet implements DBCResultSet {
    private final ResultSet resultSet;

    JDBCResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    @Override
    public List<DBSAttributeBase> getMeta() {
        try {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<DBSAttributeBase> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(new JDBCAttribute(null, meta.getColumnLabel(i), meta.getColumnType(i)));
            }
            return columns;
        } catch (SQLException e) {
            throw new IllegalStateException("Error reading result set metadata", e);
        }
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException {
        try {
            return resultSet.getObject(index + 1);
        } catch (SQLException e) {
            throw new DBCException("Error reading value", e);
        }
    }

    public String getString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public void close() throws SQLException {
        resultSet.close();
    }
}
