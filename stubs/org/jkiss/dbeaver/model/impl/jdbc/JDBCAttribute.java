/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A column of a table or of a result set, as JDBC metadata describes it.
 */
public class JDBCAttribute implements DBSAttributeBase, DBSObject {
    private final DBPDataSource dataSource;
    private final String name;
    private final int typeID;

    public JDBCAttribute(DBPDataSource dataSource, String name, int typeID) {
        this.dataSource = dataSource;
        this.name = name;
        this.typeID = typeID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getTypeID() {
        return typeID;
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }
}
