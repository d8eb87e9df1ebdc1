/*
 * Records data-compare changes as rows of a temporary file-based H2 table and reads them back in
 * pages. The constructor opens sessions on both compared inputs, creates the database in a new
 * temp folder, creates the table and prepares one insert statement that addInsert, addUpdate and
 * addDelete all reuse through insert. Every key and value is stored as text made by its
 * attribute's value handler, and H2Iterator turns that text back into a value with the same
 * handler when it reads a row. The list is used between construction and close, which releases the
 * sessions, the statement and the data source and then deletes the folder.
 */
package com.renritor.data.compare.model.impl;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeList;
import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeType;
import com.renritor.data.compare.model.DCIterator;
import com.renritor.data.compare.model.DCSettings;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.impl.data.DefaultValueHandler;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.IOUtils;

public class DCChangeListH2 implements DCChangeList {
    private static final Log log = Log.getLog(DCChangeListH2.class);

    /**
     * Id of the registered driver that createDataSource looks up; construction fails with a
     * DBException when no driver with this id is registered.
     */
    private static final String DRIVER_ID = "h2_embedded_v2";

    private final Path databasePath;
    /**
     * Key attributes of the left and right inputs. The table has one KEY_ column per source key,
     * and next() decodes each key with the target key at the same position for inserts and with
     * the source key otherwise.
     */
    private final DBSAttributeBase[] sourceKeys;
    private final DBSAttributeBase[] targetKeys;
    /**
     * Mapped attributes in mapping order. Both arrays come from the same mappings, so they have
     * equal length and position n of each describes the same pair, which the column and parameter
     * layout relies on.
     */
    private final DBSAttributeBase[] sourceAttributes;
    private final DBSAttributeBase[] targetAttributes;
    /**
     * Value handlers cached per attribute object; IdentityHashMap compares keys by reference, so
     * two distinct attribute objects get separate entries even if they describe the same column.
     */
    private final Map<DBSAttributeBase, DBDValueHandler> handlers = new IdentityHashMap<>();
    /**
     * Sessions on the compared inputs, held open from construction until close so fetchValue can
     * turn stored strings back into values for the source or target side.
     */
    private DBCSession sourceSession;
    private DBCSession targetSession;
    private DBPDataSourceContainer databaseContainer;
    private JDBCSession databaseSession;
    /**
     * Prepared once in the constructor and reused for every added change; JDBC parameter bindings
     * carry over between executions, which is why insert resets the value parameters each time.
     */
    private JDBCPreparedStatement databaseInsertStatement;

    /**
     * Counts rows inserted by this instance, so size() needs no query; an insert that throws does
     * not increase it.
     */
    private int size;

    public DCChangeListH2(DBRProgressMonitor monitor, DCSettings settings) throws DBException {
        final List<DCSettings.Mapping> mappings = settings.getMappings();

        this.sourceKeys = settings.getLeftInput().getKeys();
        this.targetKeys = settings.getRightInput().getKeys();
        this.sourceAttributes = mappings.stream().map(DCSettings.Mapping::source).toArray(DBSAttributeBase[]::new);
        this.targetAttributes = mappings.stream().map(DCSettings.Mapping::target).toArray(DBSAttributeBase[]::new);

        this.sourceSession = settings.getLeftInput().getExecutionContext().openSession(monitor,
            DBCExecutionPurpose.UTIL,
            "Read data for data compare (source table)"
        );
        this.targetSession = settings.getRightInput().getExecutionContext().openSession(monitor,
            DBCExecutionPurpose.UTIL,
            "Read data for data compare (target table)"
        );

        try {
            // databaseContainer stays null if creating the data source fails, which the catch
            // block checks before disconnecting.
            this.databasePath = makeDatabasePath(monitor);
            this.databaseContainer = createDataSource(monitor, this.databasePath);

            this.databaseSession = (JDBCSession) DBUtils.openUtilSession(monitor,
                this.databaseContainer,
                "Internal data compare session"
            );
            // Query logging is off for the internal session while changes are written and read;
            // close() turns it back on before closing the session.
            this.databaseSession.enableLogging(false);
            this.databaseInsertStatement = prepareInsertStatement();
        } catch (DBException | RuntimeException e) {
            // The sessions, and a connected database, are released before the exception is
            // rethrown.
            this.sourceSession.close();
            this.targetSession.close();
            if (this.databaseContainer != null) {
                this.databaseContainer.disconnect(new VoidProgressMonitor());
                this.databaseContainer.dispose();
            }
            throw e;
        }
    }

    @Override
    public void addInsert(DBDAttributeValue[] keys, DBDAttributeValue[] targetValues) {
        // An insert has no source side, so only target values are bound and the source value
        // columns stay NULL.
        insert(DCChangeType.INSERT, keys, null, targetValues);
    }

    @Override
    public void addUpdate(DBDAttributeValue[] keys,
                          DBDAttributeValue[] sourceValues,
                          DBDAttributeValue[] targetValues) {
        insert(DCChangeType.UPDATE, keys, sourceValues, targetValues);
    }

    @Override
    public void addDelete(DBDAttributeValue[] keys, DBDAttributeValue[] sourceValues) {
        // A delete has no target side, so its target value columns stay NULL.
        insert(DCChangeType.DELETE, keys, sourceValues, null);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public DCIterator<DCChange> iterator(long offset, long count, DCChangeOrder order) throws DBException {
        try {
            // Each call prepares a new select statement that the returned iterator owns and
            // releases in its own close().
            return new H2Iterator(offset, count, order);
        } catch (SQLException e) {
            throw new DBException("Error creating iterator", e);
        }
    }

    @Override
    public void close() throws DBException {
        // Release order is the input sessions, the insert statement, the internal session, then
        // the data source, so each object is closed before what it depends on, and the folder is
        // deleted only after the database is disconnected.
        this.sourceSession.close();
        this.sourceSession = null;
        this.targetSession.close();
        this.targetSession = null;
        this.databaseInsertStatement.close();
        this.databaseInsertStatement = null;
        this.databaseSession.enableLogging(true);
        this.databaseSession.close();
        this.databaseSession = null;
        this.databaseContainer.disconnect(new VoidProgressMonitor());
        this.databaseContainer.dispose();
        this.databaseContainer = null;

        try {
            // A failed deletion is only logged, so close still completes once the database is
            // released.
            IOUtils.deleteDirectory(this.databasePath);
        } catch (IOException e) {
            log.warn("Error deleting temp database files: " + e.getMessage());
        }
    }

    private static DBPDataSourceContainer createDataSource(DBRProgressMonitor monitor, Path path) throws DBException {
        final DBPDriver driver = DataSourceProviderRegistry.getInstance().findDriver(DRIVER_ID);
        if (driver == null) {
            throw new DBException("Could not find H2 driver: " + DRIVER_ID);
        }

        final DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        // File-based H2 database inside the absolute temp folder, so rows live on disk rather than
        // on the heap, and close() deletes its files with the folder.
        configuration.setUrl("jdbc:h2:file:" + path.toAbsolutePath().resolve("changes"));

        // The data source is created in the active project's registry under a newly generated id
        // for the H2 driver.
        final DataSourceDescriptor dataSourceDescriptor = (DataSourceDescriptor) DBWorkbench.getPlatform()
            .getWorkspace()
            .getActiveProject()
            .getDataSourceRegistry()
            .createDataSource(DataSourceDescriptor.generateNewId(driver), driver, configuration);

        dataSourceDescriptor.setName("Data Compare DB");
        dataSourceDescriptor.setSavePassword(true);
        dataSourceDescriptor.setTemporary(true);

        dataSourceDescriptor.connect(monitor, true, true);

        return dataSourceDescriptor;
    }

    private static Path makeDatabasePath(DBRProgressMonitor monitor) throws DBException {
        try {
            // Names a db- folder inside the platform's data-compare temp folder after the current
            // time in milliseconds, e.g. db-1000 when currentTimeMillis returns 1000;
            // createDataSource puts the H2 files under it.
            return DBWorkbench.getPlatform()
                .getTempFolder(monitor, "data-compare")
                .resolve("db-" + System.currentTimeMillis());
        } catch (IOException e) {
            throw new DBException("Error creating temp folder", e);
        }
    }

    private JDBCPreparedStatement prepareInsertStatement() throws DBException {
        // The insert names CHANGE_LIST, so the create-table script runs first.
        try (Statement stmt = databaseSession.createStatement()) {
            stmt.execute(buildCreateTableScript());
        } catch (SQLException e) {
            throw new DBException("Error creating schema", e);
        }

        final StringBuilder builder = new StringBuilder();

        // With two keys and one mapping this builds INSERT INTO CHANGE_LIST (CHANGE_TYPE, KEY_0,
        // KEY_1, VALUE_SOURCE_0, VALUE_TARGET_0) VALUES (?, ?, ?, ?, ?); ID is left out so
        // IDENTITY fills it.
        builder.append("INSERT INTO CHANGE_LIST (");
        appendAllAttributes(builder, false);
        builder.append(") VALUES (");
        appendAllPlaceholders(builder);
        builder.append(");");

        try {
            return databaseSession.prepareStatement(builder.toString());
        } catch (SQLException e) {
            throw new DBException("Error preparing insert statement", e);
        }
    }

    /**
     * Columns come in the same order as the insert, without ID, so result column n matches insert
     * parameter n. Paging skips rows by their position in the chosen order, which ends on ID.
     */
    private JDBCPreparedStatement prepareSelectStatement(DCChangeOrder order) throws DBException {
        final StringBuilder builder = new StringBuilder();

        builder.append("SELECT ");
        appendAllAttributes(builder, false);
        builder.append(" FROM CHANGE_LIST ORDER BY ");

        // Ending each order on ID makes it total, so consecutive OFFSET pages neither repeat nor
        // skip rows. BY_TYPE sorts by the one-character code, which follows enum ordinal order
        // while ordinals stay below 10.
        builder.append(switch (order) {
            case DEFAULT -> "ID";
            case BY_TYPE -> "CHANGE_TYPE, ID";
        });
        // Parameter 1 is the number of rows to skip and parameter 2 the row count;
        // fetchNextSegment binds both for each segment.
        builder.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");

        try {
            return databaseSession.prepareStatement(builder.toString());
        } catch (SQLException e) {
            throw new DBException("Error preparing select statement", e);
        }
    }

    private String buildCreateTableScript() {
        final StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE CHANGE_LIST (");
        // IDENTITY numbers rows in insert order. The iterator orders by it, alone or within each
        // change type.
        builder.append("ID IDENTITY NOT NULL PRIMARY KEY, ");
        // With includeType true, CHANGE_TYPE is declared CHAR(1) NOT NULL and every key and value
        // column VARCHAR, since all values are stored as handler strings.
        appendAllAttributes(builder, true);
        builder.append(");\n");

        // The index covers the key columns only, e.g. KEY_0, KEY_1 for two keys; no types are
        // written because appendAttributes gets a null postfix.
        builder.append("CREATE INDEX CHANGE_LIST_IDX ON CHANGE_LIST (");
        appendAttributes(builder, sourceKeys, "KEY_", null);
        builder.append(");");

        return builder.toString();
    }

    private void appendAllPlaceholders(StringBuilder builder) {
        // change type + keys + source attributes + target attributes
        final int count = 1
                + sourceKeys.length
                + sourceAttributes.length
                + targetAttributes.length;

        // Writes count question marks separated by commas, e.g. ?, ?, ? for count 3; with 2 keys
        // and 3 mappings count is 1 + 2 + 3 + 3 = 9, matching the column list appendAllAttributes
        // writes for the insert.
        for (int i = 0; i < count; i++) {
            builder.append("?");
            if (i < count - 1) {
                builder.append(", ");
            }
        }
    }

    /**
     * Writes the column list shared by CREATE TABLE, INSERT and SELECT: CHANGE_TYPE, then KEY_n,
     * VALUE_SOURCE_n and VALUE_TARGET_n. With includeType true each column is followed by its SQL
     * type; with false only names are written.
     */
    private void appendAllAttributes(StringBuilder builder, boolean includeType) {
        builder.append("CHANGE_TYPE");

        if (includeType) {
            builder.append(" CHAR(1) NOT NULL");
        }

        final String postfix = includeType ? "VARCHAR" : null;

        appendAttributes(builder.append(", "), sourceKeys, "KEY_", postfix);

        // no need to append values if there are no source attributes
        if (sourceAttributes.length > 0) {
            // Source and target arrays come from the same mappings, so checking one covers both
            // and no comma is written before an empty group.
            appendAttributes(builder.append(", "), sourceAttributes, "VALUE_SOURCE_", postfix);
            appendAttributes(builder.append(", "), targetAttributes, "VALUE_TARGET_", postfix);
        }
    }

    /**
     * Writes prefix plus zero-based position for each attribute, e.g. KEY_0 VARCHAR, KEY_1 VARCHAR
     * with postfix VARCHAR; names come from position alone, and an empty array writes nothing.
     */
    private void appendAttributes(StringBuilder builder,
                                  DBSAttributeBase[] attributes,
                                  String prefix,
                                  String postfix) {
        for (int i = 0; i < attributes.length; i++) {
            builder.append(prefix).append(i);
            if (postfix != null) {
                builder.append(" ").append(postfix);
            }
            if (i < attributes.length - 1) {
                builder.append(", ");
            }
        }
    }

    /**
     * Parameter 1 is the type code, parameters 2 to keys.length + 1 the keys, then the source
     * values, then the target values; with 2 keys and 3 mappings keys sit at 2 and 3, source at 4
     * to 6, target at 7 to 9. keys must have as many entries as sourceKeys so these positions
     * match the columns. SQL errors are rethrown unchecked because the add methods declare no
     * checked exceptions.
     */
    private void insert(DCChangeType type,
                        DBDAttributeValue[] keys,
                        DBDAttributeValue[] sourceValues,
                        DBDAttributeValue[] targetValues) {
        try {
            databaseInsertStatement.setString(1, String.valueOf(encodeChangeType(type)));

            // 2 because type takes one, and indexing starts at 1
            for (int i = 0; i < keys.length; i++) {
                databaseInsertStatement.setString(2 + i, getValueString(keys[i]));
            }

            // - first fill source and target values with null
            for (int index = 0; index < sourceAttributes.length + targetAttributes.length; index++) {
                databaseInsertStatement.setNull(2 + keys.length + index, Types.VARCHAR);
            }

            // - then overwrite values we have
            if (sourceValues != null) {
                for (DBDAttributeValue value : sourceValues) {
                    // Values are placed by the position of their attribute among the mapped
                    // attributes; a value whose attribute is not found is dropped and its column
                    // stays NULL.
                    final int index = ArrayUtils.indexOf(sourceAttributes, value.getAttribute());
                    if (index >= 0) {
                        databaseInsertStatement.setString(2 + keys.length + index, getValueString(value));
                    }
                }
            }
            if (targetValues != null) {
                for (DBDAttributeValue value : targetValues) {
                    final int index = ArrayUtils.indexOf(targetAttributes, value.getAttribute());
                    if (index >= 0) {
                        // Target columns follow all source columns, so the offset adds
                        // sourceAttributes.length; with 2 keys and 3 mappings, target position 0
                        // lands on parameter 7.
                        databaseInsertStatement.setString(2
                                + keys.length
                                + sourceAttributes.length
                                + index, getValueString(value));
                    }
                }
            }

            databaseInsertStatement.execute();

            this.size++;
        } catch (SQLException e) {
            throw new RuntimeException("Error inserting into H2", e);
        }
    }

    private String getValueString(DBDAttributeValue value) {
        // Null values become SQL NULL rather than text, so fetchValue reads null and restores null
        // without parsing.
        if (DBUtils.isNullValue(value.getValue())) {
            return null;
        }

        final DBDValueHandler handler = getValueHandler(value.getAttribute());

        // NATIVE format is used so fetchValue can parse the text back with the same handler
        // through getValueFromObject.
        return handler.getValueDisplayString(value.getAttribute(),
            value.getValue(),
            DBDDisplayFormat.NATIVE
        );
    }

    private DBDAttributeValue fetchValue(DBCSession session,
                                         JDBCResultSet resultSet,
                                         DBSAttributeBase attribute,
                                         int index) throws SQLException, DBException {
        // index is the zero-based position in the select list, so JDBC column index + 1 is read;
        // column 1 is CHANGE_TYPE, so callers pass index 1 and up.
        final String string = resultSet.getString(index + 1);

        final Object value;

        if (string != null) {
            value = getValueHandler(attribute).getValueFromObject(session, attribute, string, false, false);
        } else {
            value = null;
        }

        return new DBDAttributeValue(attribute, value);
    }

    private DBDValueHandler getValueHandler(DBSAttributeBase attribute) {
        return handlers.computeIfAbsent(attribute, DCChangeListH2::createValueHandler);
    }

    /**
     * Uses the handler of the attribute's own data source when the attribute is a DBSObject
     * attached to one, and DefaultValueHandler otherwise.
     */
    private static DBDValueHandler createValueHandler(DBSAttributeBase attribute) {
        if (attribute instanceof DBSObject object && object.getDataSource() != null) {
            return DBUtils.findValueHandler(object.getDataSource(), attribute);
        }

        return DefaultValueHandler.INSTANCE;
    }

    private static char encodeChangeType(DCChangeType type) {
        // Codes the type by ordinal as one digit, e.g. ordinal 2 becomes '2', which fits the
        // CHAR(1) column while there are at most ten types; decodeChangeType reverses it by
        // subtracting '0'.
        return (char) ('0' + type.ordinal());
    }

    private static DCChangeType decodeChangeType(char code) {
        return DCChangeType.values()[code - '0'];
    }

    /**
     * Reads rows from the select in segments of SEGMENT_SIZE, keeping one open result set
     * positioned on the row next() will return; hasNext is refreshed after each row and the next
     * segment is fetched once a full one is used up.
     */
    private class H2Iterator implements DCIterator<DCChange> {
        private static final int SEGMENT_SIZE = 1000;

        private final JDBCPreparedStatement statement;
        private final long offset;
        /**
         * limit is the most rows the iterator returns; position counts rows returned so far, so
         * offset + position is the next row to read in the chosen order.
         */
        private final long limit;

        private JDBCResultSet resultSet;
        private boolean hasNext;
        private long position;

        public H2Iterator(long offset, long limit, DCChangeOrder order) throws SQLException, DBException {
            this.statement = prepareSelectStatement(order);
            this.offset = offset;
            this.limit = limit;

            // The first segment is fetched at once so hasNext is valid before the first next().
            fetchNextSegment();
        }

        private void fetchNextSegment() throws DBException {
            try {
                if (resultSet != null) {
                    // The previous segment's result set is closed before the statement runs again.
                    resultSet.close();
                }

                // Skips offset + position rows in the chosen order. The sum must fit in an int, or
                // toIntExact throws.
                statement.setLong(1, Math.toIntExact(offset + position));
                // The row count is cut so the total never passes limit: with limit 2500 the
                // segments hold 1000, 1000 and 500 rows.
                statement.setLong(2, Math.min(SEGMENT_SIZE, limit - position));
                statement.executeStatement();
                resultSet = statement.getResultSet();
                hasNext = resultSet.next();
            } catch (SQLException e) {
                throw new DBException("Error reading from result set", e);
            }
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public DCChange next() throws DBException {
            try {
                // next() reads the row the cursor is on and advances only afterwards, so callers
                // must check hasNext first.
                final DCChangeType type = decodeChangeType(resultSet.getString(1).charAt(0));

                final List<DBDAttributeValue> keyValues = new ArrayList<>();
                final List<DBDAttributeValue> sourceValues = new ArrayList<>();
                final List<DBDAttributeValue> targetValues = new ArrayList<>();

                // Inserts decode keys with the target key attributes and other types with the
                // source ones; every key is decoded with the source session.
                for (int i = 0; i < sourceKeys.length; i++) {
                    keyValues.add(fetchValue(sourceSession,
                        resultSet,
                        type == DCChangeType.INSERT ? targetKeys[i] : sourceKeys[i],
                        i + 1
                    ));
                }

                // Value columns are decoded for every type; an insert's source columns and a
                // delete's target columns hold NULL, and the switch below leaves those lists out.
                for (int i = 0; i < sourceAttributes.length; i++) {
                    sourceValues.add(fetchValue(sourceSession, resultSet, sourceAttributes[i], i + 1 + sourceKeys.length));
                }
                for (int i = 0; i < targetAttributes.length; i++) {
                    targetValues.add(fetchValue(targetSession, resultSet, targetAttributes[i], i + 1 + sourceKeys.length + sourceAttributes.length));
                }

                if (type == DCChangeType.UPDATE) {
                    // drop attributes whose source and target values are identical
                    for (int i = 0; i < sourceValues.size(); i++) {
                        final DBDAttributeValue sourceValue = sourceValues.get(i);
                        final DBDAttributeValue targetValue = targetValues.get(i);

                        // Comparison is on decoded values with Objects.equals, so two NULL columns
                        // count as equal and are dropped too. The lists have equal length and stay
                        // aligned because the same index is removed from each, and i steps back to
                        // revisit the element that moved into slot i.
                        if (Objects.equals(sourceValue.getValue(), targetValue.getValue())) {
                            sourceValues.remove(i);
                            targetValues.remove(i);
                            i -= 1;
                        }
                    }
                }

                // Advancing before returning lets hasNext tell whether another row follows this
                // change.
                hasNext = resultSet.next();

                this.position += 1;

                // Refetch only when a full segment ran out and the limit is not reached. A short
                // segment means the data ended. Example: at position 1000 with limit 2500, the
                // next segment skips offset + 1000 rows.
                if (!hasNext && this.position < this.limit && this.position % SEGMENT_SIZE == 0) {
                    fetchNextSegment();
                }

                return switch (type) {
                    case INSERT -> new DCChange.Insert(keyValues.toArray(DBDAttributeValue[]::new),
                        targetValues.toArray(DBDAttributeValue[]::new)
                    );
                    case UPDATE -> new DCChange.Update(keyValues.toArray(DBDAttributeValue[]::new),
                        sourceValues.toArray(DBDAttributeValue[]::new),
                        targetValues.toArray(DBDAttributeValue[]::new)
                    );
                    case DELETE -> new DCChange.Delete(keyValues.toArray(DBDAttributeValue[]::new),
                        sourceValues.toArray(DBDAttributeValue[]::new)
                    );
                };
            } catch (SQLException e) {
                throw new DBException("Error reading from result set", e);
            }
        }

        @Override
        public void close() {
            // Closes the select statement this iterator prepared; the list's sessions stay open
            // until the list's own close().
            statement.close();
        }
    }
}
