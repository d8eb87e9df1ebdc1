/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.struct;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;

public interface DBSDataManipulator extends DBSDataContainer {

    /**
     * This stub's batch can only gather rows and generate scripts; DBeaver's batch can also
     * execute and close itself.
     */
    interface ExecuteBatch {
        ExecuteBatch add(Object[] attributeValues);

        void generatePersistActions(DBCSession session, List<DBEPersistAction> actions, Map<String, Object> options) throws DBCException;
    }

    ExecuteBatch insertData(DBCSession session, DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver,
                            DBCExecutionSource source, Map<String, Object> options);

    ExecuteBatch updateData(DBCSession session, DBSAttributeBase[] updateAttributes, DBSAttributeBase[] keyAttributes,
                            DBDDataReceiver keysReceiver, DBCExecutionSource source);

    ExecuteBatch deleteData(DBCSession session, DBSAttributeBase[] keyAttributes, DBCExecutionSource source);
}
