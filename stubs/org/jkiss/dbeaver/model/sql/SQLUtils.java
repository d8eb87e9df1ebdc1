/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.sql;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HexFormat;
import java.util.StringJoiner;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;

public class SQLUtils {
    private SQLUtils() {
    }

    /**
     * One statement a line, each ending with ';'.
     */
    public static String generateScript(DBPDataSource dataSource, DBEPersistAction[] actions, boolean addComments) {
        StringBuilder script = new StringBuilder();
        for (DBEPersistAction action : actions) {
            script.append(action.getScript()).append(";\n");
        }
        return script.toString();
    }

    public static String quoteIdentifier(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * A value as an SQL literal of its type.
     */
    public static String convertValueToSQL(Object value) {
        return switch (value) {
            case null -> "NULL";
            case Number number -> number instanceof java.math.BigDecimal d ? d.toPlainString() : number.toString();
            case Boolean bool -> bool ? "TRUE" : "FALSE";
            case Date date -> "DATE '" + date + "'";
            case Time time -> "TIME '" + time + "'";
            case Timestamp timestamp -> "TIMESTAMP '" + timestamp + "'";
            case byte[] bytes -> "X'" + HexFormat.of().formatHex(bytes) + "'";
            default -> "'" + value.toString().replace("'", "''") + "'";
        };
    }

    /**
     * SELECT of the filter's columns in visual order from the given table or subquery, ordered
     * by the constraints that have an order position; unfilteredSql when the filter picks no
     * column.
     */
    public static String buildSelect(String from, DBDDataFilter filter, String unfilteredSql) {
        if (filter == null || filter.getVisibleConstraints().isEmpty()) {
            return unfilteredSql;
        }
        StringJoiner columns = new StringJoiner(", ");
        filter.getVisibleConstraints().forEach(c -> columns.add(quoteIdentifier(c.getAttribute().getName())));
        StringJoiner order = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
        filter.getOrderConstraints().forEach(c -> order.add(quoteIdentifier(c.getAttribute().getName())));
        return "SELECT " + columns + " FROM " + from + order;
    }
}
