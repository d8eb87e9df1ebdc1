/*
 * Reads an SQL query's results for a comparison through a freshly opened isolated execution
 * context rather than the caller's session. The catalog and schema defaults captured from a
 * context are kept with the container and reapplied to every new context, so the query resolves
 * unqualified names as it did when captured. readData opens that context and a session copying the
 * caller's purpose, title and logging flag, then delegates to the base reader and closes both
 * afterwards. DCInput relies on this and skips its own isolated context for these containers.
 */
package com.renritor.data.compare.model;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPContextProvider;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.exec.DBCTransactionManager;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLScriptContext;
import org.jkiss.dbeaver.model.sql.data.SQLQueryDataContainer;
import org.jkiss.dbeaver.model.struct.DBSInstance;

public class DCQueryDataContainer extends SQLQueryDataContainer {

    /**
     * Catalog and schema names applied to every context opened by openContext. Either name may be
     * null.
     */
    private final DBCCachedContextDefaults defaults;

    public DCQueryDataContainer(
        @NotNull DBPContextProvider contextProvider,
        @NotNull SQLQuery query,
        @NotNull SQLScriptContext scriptContext,
        @NotNull DBCCachedContextDefaults defaults
    ) {
        super(
            contextProvider,
            query,
            scriptContext,
            Log.getLog(DCQueryDataContainer.class)
        );
        this.defaults = defaults;
    }

    @NotNull
    public DBCCachedContextDefaults getDefaults() {
        return defaults;
    }

    /**
     * A null context, or one without context defaults, yields defaults whose catalog and schema
     * are both null.
     */
    @NotNull
    public static DBCCachedContextDefaults captureDefaults(@Nullable DBCExecutionContext context) {
        DBCExecutionContextDefaults contextDefaults = context == null ? null : context.getContextDefaults();
        return contextDefaults == null ? new DBCCachedContextDefaults(null, null) : contextDefaults.getCachedDefault();
    }

    /**
     * The caller owns the returned context and must close it. On failure, no context is left open.
     */
    @NotNull
    public DBCExecutionContext openContext(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBCExecutionContext sourceContext,
        @NotNull String purpose
    ) throws DBException {

        DBSInstance sourceInstance = sourceContext.getOwnerInstance();
        DBSInstance targetInstance = sourceInstance;

        // When a catalog was captured and one of the data source's instances matches it, the
        // context opens there. If no instance matches, it quietly falls back to the source
        // context's instance.
        if (defaults.catalogName() != null) {
            DBSInstance instance = DBUtils.findObject(
                sourceContext.getDataSource().getAvailableInstances(),
                defaults.catalogName()
            );
            if (instance != null) {
                targetInstance = instance;
            }
        }

        // The source context is passed as a template only when it belongs to the chosen instance.
        // Otherwise null is passed.
        DBCExecutionContext context = targetInstance.openIsolatedContext(
            monitor,
            purpose,
            targetInstance == sourceInstance ? sourceContext : null
        );

        // If applying the defaults or disabling auto-commit throws, the half-configured context is
        // closed before the exception is rethrown.
        try {
            DBExecUtils.setExecutionContextDefaults(
                monitor,
                context.getDataSource(),
                context,
                defaults.catalogName(),
                null,
                defaults.schemaName()
            );
            DBCTransactionManager transactionManager = DBUtils.getTransactionManager(context);
            if (transactionManager != null && transactionManager.isAutoCommit()) {
                transactionManager.setAutoCommit(monitor, false);
            }
            return context;
        } catch (DBException | RuntimeException e) {
            DBUtils.closeSafely(context);
            throw e;
        }
    }

    @Override
    public DBCStatistics readData(
        @NotNull DBCExecutionSource source,
        @NotNull DBCSession session,
        @NotNull DBDDataReceiver resultsConsumer,
        @Nullable DBDDataFilter dataFilter,
        long firstRow,
        long maxRows,
        long flags,
        int fetchSize
    ) throws DBException {
        // A session opened for metadata reads at most one row, with a fetch size of one.
        if (session.getPurpose() == DBCExecutionPurpose.META) {
            maxRows = 1;
            fetchSize = 1;
        }
        DBRProgressMonitor monitor = session.getProgressMonitor();
        // The resources close in reverse order, so the isolated session closes before its context
        // on both normal return and failure.
        try (DBCExecutionContext context = openContext(monitor, session.getExecutionContext(), "Data compare query")) {
            try (DBCSession isolatedSession = context.openSession(monitor, session.getPurpose(), session.getTaskTitle())) {
                isolatedSession.enableLogging(session.isLoggingEnabled());
                return super.readData(
                    source,
                    isolatedSession,
                    resultsConsumer,
                    dataFilter,
                    firstRow,
                    maxRows,
                    flags,
                    fetchSize
                );
            }
        }
    }

}
