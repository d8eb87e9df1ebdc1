/*
 * Turns each change into SQL statements for the compared table: init rejects the export unless
 * both compared inputs are data manipulators and builds the execution source once. exportRow then
 * asks the input's manipulator for a one-row insert, update or delete batch, collects its persist
 * actions and writes them as a script to the site's writer.
 */
package com.renritor.data.compare.model.impl.exporter;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.exporter.DCExporter;
import com.renritor.data.compare.model.exporter.DCExporterSite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.AbstractExecutionSource;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.utils.ArrayUtils;

/**
 * Exporter into SQL statements (INSERT/UPDATE/DELETE).
 */
public class DCExporterSQL implements DCExporter {
    private DCExporterSite site;
    private DBCExecutionSource source;

    @Override
    public void init(@NotNull DCExporterSite site) throws DBException {
        // Throwing here stops the export before site or source is set.
        if (!(site.getSettings().getLeftInput().getContainer() instanceof DBSDataManipulator) ||
            !(site.getSettings().getRightInput().getContainer() instanceof DBSDataManipulator)) {
            throw new DBException("SQL generation from non-table is not supported");
        }
        this.site = site;
        source = new AbstractExecutionSource(site.getInput().getContainer(), site.getInput().getExecutionContext(), null);
    }

    @Override
    public void exportRow(DBCSession session, DCChange change) throws DBException, IOException {
        DBSDataManipulator manipulator = (DBSDataManipulator) site.getInput().getContainer();
        DBEPersistAction[] actions = generateActions(change, manipulator, session, source);
        // A batch that yields no actions writes nothing, not even an empty script.
        if (actions.length > 0) {
            site.getWriter().write(SQLUtils.generateScript(session.getDataSource(), actions, false));
        }
    }

    private DBEPersistAction[] generateActions(
        DCChange change,
        DBSDataManipulator manipulator,
        DBCSession session,
        DBCExecutionSource source
    ) throws DBException {
        // Key attributes and values both come from change.keys(), shared by all three cases, and
        // keep the same order, so array positions match.
        DBSAttributeBase[] keyAttrs = DBDAttributeValue.getAttributes(change.keys());
        Object[] keyValues = DBDAttributeValue.getValues(change.keys());
        var batch = switch (change) {
            // Columns are the keys followed by the other attributes, and the row lists the values
            // in that same order.
            case DCChange.Insert(DBDAttributeValue[] keys, DBDAttributeValue[] values) ->
                manipulator.insertData(session,
                    ArrayUtils.concatArrays(keyAttrs, DBDAttributeValue.getAttributes(values)),
                    null, source, Map.of()
                ).add(ArrayUtils.concatArrays(keyValues, DBDAttributeValue.getValues(values)));
            // Updated columns are the source attributes, with the keys as match columns; the row
            // holds target values followed by key values, the order of those two attribute arrays.
            // With key id=7 and price going from 10 to 12, the arrays are [price] and [id] and the
            // row is [12, 7].
            case DCChange.Update(DBDAttributeValue[] keys, DBDAttributeValue[] sourceValues, DBDAttributeValue[] targetValues) ->
                manipulator.updateData(session,
                    DBDAttributeValue.getAttributes(sourceValues),
                    keyAttrs, null, source
                ).add(ArrayUtils.concatArrays(DBDAttributeValue.getValues(targetValues), keyValues));
            // Only the keys identify the deleted row; its other values are not used.
            case DCChange.Delete(DBDAttributeValue[] keys, DBDAttributeValue[] ignored) ->
                manipulator.deleteData(session, keyAttrs, source).add(keyValues);
        };
        List<DBEPersistAction> actions = new ArrayList<>();
        batch.generatePersistActions(session, actions, Collections.emptyMap());
        return actions.toArray(new DBEPersistAction[0]);
    }
}
