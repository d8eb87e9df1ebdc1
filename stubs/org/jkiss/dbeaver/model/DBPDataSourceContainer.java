/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A saved data source. getDataSource() is null until it is connected.
 */
public interface DBPDataSourceContainer extends DBSObject {
    String getId();

    DBPDriver getDriver();

    DBPConnectionConfiguration getConnectionConfiguration();

    DBPProject getProject();

    boolean connect(DBRProgressMonitor monitor, boolean initialize, boolean reflect) throws DBException;

    boolean disconnect(DBRProgressMonitor monitor);

    void dispose();
}
