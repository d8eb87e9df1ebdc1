/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBExecUtils {
    private DBExecUtils() {
    }

    /**
     * Sets the context's catalog and schema, each only when it is not null.
     */
    public static void setExecutionContextDefaults(DBRProgressMonitor monitor, DBPDataSource dataSource, DBCExecutionContext context,
                                                   String newCatalog, String currentCatalog, String newSchema) throws DBException {
        ((JDBCExecutionContext) context).setDefaults(newCatalog, newSchema);
    }
}
