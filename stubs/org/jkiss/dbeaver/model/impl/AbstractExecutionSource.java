/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

public record AbstractExecutionSource(DBSDataContainer dataContainer, DBCExecutionContext executionContext, Object descriptor)
    implements DBCExecutionSource {
}
