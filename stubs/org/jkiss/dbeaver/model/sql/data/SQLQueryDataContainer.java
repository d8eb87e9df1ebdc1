/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.sql.data;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPContextProvider;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.sql.SQLScriptContext;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

/**
 * Runs its query on the session it is given, wrapped when the filter picks or orders columns.
 */
public class SQLQueryDataContainer implements DBSDataContainer, SQLQueryContainer, DBPContextProvider {
    private final DBPContextProvider contextProvider;
    private final SQLQuery query;
    private final SQLScriptContext scriptContext;
    private final Log log;

    public SQLQueryDataContainer(DBPContextProvider contextProvider, SQLQuery query, SQLScriptContext scriptContext, Log log) {
        this.contextProvider = contextProvider;
        this.query = query;
        this.scriptContext = scriptContext;
        this.log = log;
    }

    @Override
    public String getName() {
        return query.getText();
    }

    @Override
    public DBPDataSource getDataSource() {
        return query.getDataSource();
    }

    @Override
    public DBPDataSourceContainer getDataSourceContainer() {
        return query.getDataSource().getContainer();
    }

    @Override
    public SQLQuery getQuery() {
        return query;
    }

    @Override
    public DBCExecutionContext getExecutionContext() {
        return contextProvider.getExecutionContext();
    }

    /**
     * Ignores source, firstRow and flags, and takes only the filter's column choice and order,
     * unlike DBeaver, whose container also applies the filter's conditions and start row; any
     * session other than a JDBCSession fails the cast.
     */
    @Override
    public DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter,
                                  long firstRow, long maxRows, long flags, int fetchSize) throws DBException {
        String sql = SQLUtils.buildSelect("(" + query.getText() + ") Q", dataFilter, query.getText());
        log.debug("Read query: " + sql);
        return ((JDBCSession) session).readData(sql, dataReceiver, maxRows, fetchSize);
    }

    @Override
    public long countData(DBCExecutionSource source, DBCSession session, DBDDataFilter dataFilter, long flags) throws DBException {
        return ((JDBCSession) session).countData("SELECT COUNT(*) FROM (" + query.getText() + ") Q");
    }
}
