/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPNamedObject;

public interface DBSAttributeBase extends DBPNamedObject {
    /**
     * The column's type as a java.sql.Types constant.
     */
    int getTypeID();
}
