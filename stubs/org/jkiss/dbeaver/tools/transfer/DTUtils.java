/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.tools.transfer;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.AbstractExecutionSource;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class DTUtils {
    private DTUtils() {
    }

    /**
     * A table's columns; for any other container, the columns of its result, read with one
     * META-purpose read.
     */
    public static List<DBSAttributeBase> getAttributes(DBRProgressMonitor monitor, DBSDataContainer container, DBSObject objectContainer) throws DBException {
        if (container instanceof JDBCTable table) {
            return table.getAttributes();
        }
        List<DBSAttributeBase> attributes = new ArrayList<>();
        DBCExecutionContext context = DBUtils.getDefaultContext(container, true);
        try (DBCSession session = context.openSession(monitor, DBCExecutionPurpose.META, "Read attributes")) {
            container.readData(new AbstractExecutionSource(container, context, null), session, new DBDDataReceiver() {
                @Override
                public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) {
                    attributes.addAll(List.of(DBUtils.getAttributeBindings(session, container, resultSet.getMeta())));
                }

                @Override
                public void fetchRow(DBCSession session, DBCResultSet resultSet) {
                }

                @Override
                public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
                }

                @Override
                public void close() {
                }
            }, null, 0, 1, 0, 1);
        }
        return attributes;
    }
}
