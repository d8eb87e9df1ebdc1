/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public interface DBDValueHandler {
    Object getValueFromObject(DBCSession session, DBSAttributeBase type, Object object, boolean copy, boolean validateValue) throws DBCException;

    String getValueDisplayString(DBSAttributeBase column, Object value, DBDDisplayFormat format);
}
