/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCTransactionManager {
    boolean isAutoCommit() throws DBCException;

    void setAutoCommit(DBRProgressMonitor monitor, boolean autoCommit) throws DBCException;
}
