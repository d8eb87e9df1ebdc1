/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPContextProvider;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

/**
 * Gives the data source's default context.
 */
public record DataSourceContextProvider(DBPDataSource dataSource) implements DBPContextProvider {
    @Override
    public DBCExecutionContext getExecutionContext() {
        return dataSource.getDefaultContext(false);
    }
}
