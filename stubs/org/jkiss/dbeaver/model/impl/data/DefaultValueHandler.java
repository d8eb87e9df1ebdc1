/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.impl.data;

import java.math.BigDecimal;

import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * Keeps values as they are.
 */
public class DefaultValueHandler implements DBDValueHandler {
    public static final DefaultValueHandler INSTANCE = new DefaultValueHandler();

    @Override
    public Object getValueFromObject(DBCSession session, DBSAttributeBase type, Object object, boolean copy, boolean validateValue) throws DBCException {
        return object;
    }

    @Override
    public String getValueDisplayString(DBSAttributeBase column, Object value, DBDDisplayFormat format) {
        return value instanceof BigDecimal decimal ? decimal.toPlainString() : String.valueOf(value);
    }
}
