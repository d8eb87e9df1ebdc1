/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.data.DefaultValueHandler;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * Turns a string written by getValueDisplayString back into the Java type of the attribute's
 * JDBC type; JDBC values already have that type and stay as they are.
 */
public class JDBCValueHandler extends DefaultValueHandler {
    public static final JDBCValueHandler INSTANCE = new JDBCValueHandler();

    @Override
    public Object getValueFromObject(DBCSession session, DBSAttributeBase type, Object object, boolean copy, boolean validateValue) throws DBCException {
        if (!(object instanceof String string)) {
            return object;
        }
        try {
            return switch (type.getTypeID()) {
                case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> Integer.valueOf(string);
                case Types.BIGINT -> Long.valueOf(string);
                case Types.REAL -> Float.valueOf(string);
                case Types.FLOAT, Types.DOUBLE -> Double.valueOf(string);
                case Types.DECIMAL, Types.NUMERIC -> new BigDecimal(string);
                case Types.BOOLEAN, Types.BIT -> Boolean.valueOf(string);
                case Types.DATE -> Date.valueOf(string);
                case Types.TIME -> Time.valueOf(string);
                case Types.TIMESTAMP -> Timestamp.valueOf(string);
                default -> string;
            };
        } catch (IllegalArgumentException e) {
            throw new DBCException("Can't convert '" + string + "' to the type of " + type.getName(), e);
        }
    }
}
