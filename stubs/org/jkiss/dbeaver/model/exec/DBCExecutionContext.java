/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSInstance;

public interface DBCExecutionContext extends AutoCloseable {
    DBPDataSource getDataSource();

    DBSInstance getOwnerInstance();

    /**
     * Opening a session does not touch the connection.
     */
    DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task);

    DBCExecutionContextDefaults getContextDefaults();

    @Override
    void close();
}
