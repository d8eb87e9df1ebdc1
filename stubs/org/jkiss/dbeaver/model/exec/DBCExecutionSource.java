/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.struct.DBSDataContainer;

public interface DBCExecutionSource {
    DBSDataContainer getDataContainer();
}
