/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

public interface SQLQueryContainer {
    DBPDataSourceContainer getDataSourceContainer();

    SQLQuery getQuery();

    DBCExecutionContext getExecutionContext();
}
