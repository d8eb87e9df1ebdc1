/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCSession extends AutoCloseable {
    DBPDataSource getDataSource();

    DBCExecutionContext getExecutionContext();

    DBRProgressMonitor getProgressMonitor();

    DBCExecutionPurpose getPurpose();

    String getTaskTitle();

    boolean isLoggingEnabled();

    void enableLogging(boolean enable);

    @Override
    void close();
}
