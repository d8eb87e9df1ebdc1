/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec;

import java.util.List;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public interface DBCResultSet {
    /**
     * The result's columns, in their order.
     */
    List<DBSAttributeBase> getMeta();

    /**
     * The current row's value of the column at this zero-based index.
     */
    Object getAttributeValue(int index) throws DBCException;
}
