/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * One column of a result set: its attribute, its position in the row and its value handler.
 */
public class DBDAttributeBinding implements DBSAttributeBase, DBSObject {
    private final DBPDataSource dataSource;
    private final DBSAttributeBase attribute;
    private final int ordinalPosition;
    private final DBDValueHandler valueHandler;

    public DBDAttributeBinding(DBPDataSource dataSource, DBSAttributeBase attribute, int ordinalPosition, DBDValueHandler valueHandler) {
        this.dataSource = dataSource;
        this.attribute = attribute;
        this.ordinalPosition = ordinalPosition;
        this.valueHandler = valueHandler;
    }

    @Override
    public String getName() {
        return attribute.getName();
    }

    @Override
    public int getTypeID() {
        return attribute.getTypeID();
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public int getOrdinalPosition() {
        return ordinalPosition;
    }

    public DBDValueHandler getValueHandler() {
        return valueHandler;
    }
}
