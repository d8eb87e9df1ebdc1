/*
 * Wraps one side of a comparison: the container to read, its key attributes, a data filter that
 * picks the columns and sorts rows by the keys, and the execution context to read through. create
 * resolves all of these for one relation from the task settings. It also decides whether to reuse
 * the container's own context or open an isolated one with auto-commit off. close releases the
 * context only when it was opened here, so a context shared with the rest of the application is
 * never closed by this class.
 */
package com.renritor.data.compare.model;

import com.renritor.data.compare.model.tasks.DCCompareTaskSettings;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPContextProvider;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeConstraint;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCTransactionManager;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.tools.transfer.DTUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;

/**
 * Data compare input.
 */
public class DCInput implements AutoCloseable {

    @NotNull
    private final DBCExecutionContext executionContext;
    @NotNull
    private final DBSDataContainer container;
    @NotNull
    private final DBSAttributeBase[] keys;
    @NotNull
    private final DBDDataFilter filter;
    /**
     * True only when the context was opened by create, which makes this instance its owner.
     */
    private final boolean useIsolatedExecutionContext;

    private DCInput(
        @NotNull DBCExecutionContext executionContext,
        @NotNull DBSDataContainer container,
        @NotNull DBSAttributeBase[] keys,
        @NotNull DBDDataFilter filter,
        boolean useIsolatedExecutionContext
    ) {
        this.executionContext = executionContext;
        this.container = container;
        this.keys = keys;
        this.filter = filter;
        this.useIsolatedExecutionContext = useIsolatedExecutionContext;
    }

    /**
     * Settings, filter and context are resolved in that order. A failure to find an execution
     * context throws before any object is built.
     */
    @NotNull
    public static DCInput create(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DCCompareTaskSettings settings,
        @NotNull DCCompareTaskSettings.Input input,
        @NotNull DCChangeRelation relation
    ) throws DBException {
        DBSDataContainer container = input.getContainer(relation);
        DBSAttributeBase[] keys = input.getKeys(relation);
        DBDDataFilter filter = createFilter(monitor, container, keys, input.getAttributes(relation));
        boolean useIsolatedExecutionContext = useIsolatedExecutionContext(settings, container);
        DBCExecutionContext executionContext = obtainExecutionContext(monitor, container, useIsolatedExecutionContext);
        // Auto-commit is switched off only in an isolated context, so a shared context keeps its
        // transaction mode. A null transaction manager leaves the context unchanged. If switching
        // fails, the context opened here is closed before the exception is rethrown.
        if (useIsolatedExecutionContext) {
            DBCTransactionManager txnManager = DBUtils.getTransactionManager(executionContext);
            try {
                if (txnManager != null && txnManager.isAutoCommit()) {
                    txnManager.setAutoCommit(monitor, false);
                }
            } catch (DBException | RuntimeException e) {
                DBUtils.closeSafely(executionContext);
                throw e;
            }
        }
        return new DCInput(executionContext, container, keys, filter, useIsolatedExecutionContext);
    }

    @NotNull
    public String getName() {
        // A query container has no object name worth showing, so it gets a fixed placeholder
        // followed by its data source name. Any other container gets its full UI name, which
        // getDescription also returns.
        if (GeneralUtils.adapt(container, SQLQueryContainer.class) != null) {
            /*postfix the query name with the datasource name*/
            return "<Query> (" + container.getDataSource().getName() + ")";
        }
        return DBUtils.getObjectFullName(container, DBPEvaluationContext.UI);
    }

    @NotNull
    public String getDescription() {
        return DBUtils.getObjectFullName(container, DBPEvaluationContext.UI);
    }


    @NotNull
    public DBCExecutionContext getExecutionContext() {
        return executionContext;
    }

    @NotNull
    public DBSDataContainer getContainer() {
        return container;
    }

    @NotNull
    public DBSAttributeBase[] getKeys() {
        return keys;
    }

    @NotNull
    public DBDDataFilter getFilter() {
        return filter;
    }

    /**
     * A shared context is left open because its lifetime belongs to its provider.
     */
    @Override
    public void close() {
        if (useIsolatedExecutionContext) {
            DBUtils.closeSafely(executionContext);
        }
    }

    /**
     * When attributes is null, all of the container's attributes are used. A non-null empty list
     * yields a filter with no column constraints.
     */
    @NotNull
    private static DBDDataFilter createFilter(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBSDataContainer container,
        @NotNull DBSAttributeBase[] keys,
        @Nullable List<DBSAttributeBase> attributes
    ) throws DBException {
        List<DBDAttributeConstraint> constraints = new ArrayList<>();
        DBDDataFilter filter = new DBDDataFilter(constraints);
        for (DBSAttributeBase attribute : attributes != null ? attributes : DTUtils.getAttributes(monitor, container, container)) {
            // Visual positions run from 1 in the order attributes are listed: the third attribute
            // added gets position 3.
            constraints.add(new DBDAttributeConstraint(attribute, constraints.size() + 1));
        }
        // Each key gets the next ordering position after the current maximum, so rows sort by the
        // keys in the order the array lists them. A key that is not among the selected attributes
        // has no constraint and gets no ordering.
        for (DBSAttributeBase key : keys) {
            DBDAttributeConstraint constraint = filter.getConstraint(key, true);
            if (constraint != null) {
                constraint.setOrderPosition(filter.getMaxOrderingPosition() + 1);
            }
        }
        // A fresh filter is built over the same constraint list. The first one served only to look
        // up constraints and read the running maximum ordering position.
        return new DBDDataFilter(constraints);
    }

    @NotNull
    private static DBCExecutionContext obtainExecutionContext(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBSDataContainer container,
        boolean isolated
    ) throws DBException {

        // A container that provides its own context wins. Otherwise the data source's default
        // context is used.
        DBCExecutionContext sourceContext = container instanceof DBPContextProvider contextProvider
            ? contextProvider.getExecutionContext()
            : DBUtils.getDefaultContext(container, false);
        if (sourceContext == null) {
            throw new DBException("No execution context for data compare");
        } else if (!isolated) {
            return sourceContext;
        } else {
            // The isolated context is opened on the same instance and seeded from the source
            // context.
            return sourceContext.getOwnerInstance().openIsolatedContext(
                monitor,
                "Data compare",
                sourceContext
            );
        }
    }

    /**
     * The settings here are the task settings, not DCSettings.
     */
    private static boolean useIsolatedExecutionContext(
        @NotNull DCCompareTaskSettings settings,
        @NotNull DBSDataContainer container
    ) {
        // Query containers open their own isolated context when reading data
        if (GeneralUtils.adapt(container, DCQueryDataContainer.class) != null) {
            return false;
        }
        DBPDataSourceContainer dataSourceContainer = DBUtils.getContainer(container);
        // Only an embedded driver, with new connections not requested, reuses the existing
        // context. A missing data source container always forces an isolated one.
        return settings.isOpenNewConnections() || dataSourceContainer == null || !dataSourceContainer.getDriver().isEmbedded();
    }
}
