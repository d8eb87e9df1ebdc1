/*
 * Writes the changes of a data comparison through a pluggable exporter, and builds query-backed
 * data containers. The path overload opens a UTF-8 file and hands its writer to the writer
 * overload. That overload finds the input for the chosen relation, creates and initialises an
 * exporter with an ExporterSite, and opens a session on that input's execution context. It then
 * walks the change list within offset and limit in the requested order, remaps each change to the
 * relation's view, and writes header, rows and footer. The createDataContainerFromQuery overloads
 * connect the data source if needed, pick an execution context and capture its defaults for a
 * DCQueryDataContainer.
 */
package com.renritor.data.compare.model;

import com.renritor.data.compare.model.exporter.DCExporter;
import com.renritor.data.compare.model.exporter.DCExporterDescriptor;
import com.renritor.data.compare.model.exporter.DCExporterSite;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPContextProvider;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.DataSourceContextProvider;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLScriptContext;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.utils.ArrayUtils;

public class DCUtils {
    private DCUtils() {
    }

    /**
     * Exports comparison changes to a file
     *
     * @param monitor    progress monitor
     * @param comparison comparison summary
     * @param exporter   descriptor of the exporter to use
     * @param path       target file path
     * @param relation   side of the comparison the changes are exported for
     * @param order      order of the exported changes
     * @throws IOException        error while writing the file
     * @throws DBException        exporter error
     */
    public static void exportChanges(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DCSummary comparison,
        @NotNull DCExporterDescriptor exporter,
        @NotNull Path path,
        @NotNull DCChangeRelation relation,
        @NotNull DCChangeOrder order)
        throws IOException, DBException
    {
        // An offset of 0 and a limit of Long.MAX_VALUE export the whole change list.
        exportChanges(monitor, comparison, exporter, path, relation, order, 0, Long.MAX_VALUE);
    }

    public static void exportChanges(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DCSummary comparison,
        @NotNull DCExporterDescriptor exporter,
        @NotNull Path path,
        @NotNull DCChangeRelation relation,
        @NotNull DCChangeOrder order,
        long offset,
        long limit)
        throws IOException, DBException
    {
        // Files.newBufferedWriter with no options creates the file or truncates an existing one,
        // and try-with-resources closes it even when the export throws.
        try (BufferedWriter buffer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            exportChanges(monitor, comparison, exporter, buffer, relation, order, offset, limit);
        }
    }

    /**
     * The writer is only written to, never closed here, so the caller keeps ownership of it.
     */
    public static void exportChanges(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DCSummary comparison,
        @NotNull DCExporterDescriptor exporter,
        @NotNull Writer writer,
        @NotNull DCChangeRelation relation,
        @NotNull DCChangeOrder order,
        long offset,
        long limit)
        throws IOException, DBException
    {
        DCInput input = comparison.getSettings().getInput(relation);
        DCExporter exporterInstance = exporter.createExporter();
        // The exporter must be initialised before exportHeader, because the site is how it reaches
        // the writer, settings and relation.
        exporterInstance.init(new ExporterSite(comparison.getSettings(), writer, relation));
        DCChangeList changeList = comparison.getChangeList();
        // The task total is the size of the whole list even when offset and limit select fewer
        // rows, so the bar may not reach its end.
        monitor.beginTask("Export changes", changeList.size());
        // The session uses the execution context of the side being exported, and it is closed
        // together with the iterator after the footer is written.
        try (DBCSession session = input.getExecutionContext().openSession(monitor, DBCExecutionPurpose.UTIL, "Export changes");
             DCIterator<DCChange> iter = changeList.iterator(offset, limit, order)) {
            exporterInstance.exportHeader(session);
            long rowNum = 0;
            // Cancelling only stops the loop, so exportFooter still runs and the output is closed
            // off after a partial set of rows.
            while (!monitor.isCanceled() && iter.hasNext()) {
                DCChange row = iter.next();
                row = remapChange(row, relation, comparison.getSettings());
                exporterInstance.exportRow(session, row);
                monitor.worked(1);
                rowNum++;

                // Progress text is refreshed every 1000 rows, for example at row 3000 of 12000 it
                // reports 25%. The division is only reached after a row, so an empty list never
                // divides by zero.
                if (rowNum % 1000 == 0) {
                    monitor.subTask(MessageFormat.format("Generated {0,number}/{1,number} change actions ({2}%)", rowNum, changeList.size(), rowNum * 100 / changeList.size()));
                }
            }
            exporterInstance.exportFooter(session);
        } finally {
            // monitor.done runs even when the session, exporter or writer throws.
            monitor.done();
        }
    }

    /**
     * Uses cached defaults built from two nulls instead of capturing them from a live context.
     */
    public static DBSDataContainer createDataContainerFromQuery(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer dataSourceContainer, @NotNull String query) throws DBException {
        return createDataContainerFromQuery(monitor, dataSourceContainer, query, new DBCCachedContextDefaults(null, null));
    }

    public static DBSDataContainer createDataContainerFromQuery(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer dataSourceContainer, @NotNull String query, @NotNull DBCCachedContextDefaults contextDefaults) throws DBException {
        // Connects the container if needed, and a data source still null afterwards is reported as
        // a DBException instead of failing later.
        DBUtils.initDataSource(monitor, dataSourceContainer, null);
        DBPDataSource dataSource = dataSourceContainer.getDataSource();
        if (dataSource == null) {
            throw new DBException("Can't connect to data source");
        }
        return createDataContainerFromQuery(dataSource, query, null, contextDefaults);
    }

    public static DBSDataContainer createDataContainerFromQuery(@NotNull DBPDataSource dataSource, @NotNull String query) {
        return createDataContainerFromQuery(dataSource, query, null);
    }

    /**
     * Defaults are captured from the given context or, when it is null, from the data source's own
     * context, while the original possibly-null context is passed on.
     */
    public static DBSDataContainer createDataContainerFromQuery(@NotNull DBPDataSource dataSource, @NotNull String query, @Nullable DBCExecutionContext executionContext) {
        DBCExecutionContext contextToCapture = executionContext == null
            ? new DataSourceContextProvider(dataSource).getExecutionContext()
            : executionContext;
        return createDataContainerFromQuery(
            dataSource,
            query,
            executionContext,
            DCQueryDataContainer.captureDefaults(contextToCapture)
        );
    }

    public static DBSDataContainer createDataContainerFromQuery(@NotNull DBPDataSource dataSource, @NotNull String query, @Nullable DBCExecutionContext executionContext, @NotNull DBCCachedContextDefaults contextDefaults) {
        // With no context, queries run through a provider bound to the data source, otherwise
        // through a lambda that always returns the given context.
        DBPContextProvider contextProvider = executionContext == null ? new DataSourceContextProvider(dataSource) : () -> executionContext;
        return new DCQueryDataContainer(
            contextProvider,
            new SQLQuery(
                dataSource,
                query),
            new SQLScriptContext(null, contextProvider, null, new PrintWriter(System.err, true), null),
            contextDefaults
        );
    }

    /**
     * For SOURCE, inserts have their attributes moved from target to source columns, and updates
     * and deletes pass through unchanged. For TARGET, inserts become deletes with the same
     * attributes. Updates keep their attributes and swap their value sides. Deletes are moved onto
     * target columns and then become inserts.
     */
    public static DCChange remapChange(DCChange change, DCChangeRelation relation, DCSettings settings) {
        return switch (relation) {
            case SOURCE -> switch (change) {
                case DCChange.Insert insert -> invertMappings(insert, settings);
                case DCChange.Update update -> update;
                case DCChange.Delete delete -> delete;
            };
            case TARGET -> switch (change) {
                case DCChange.Insert insert -> invertChange(insert);
                case DCChange.Update update -> invertMappings(update, settings);
                case DCChange.Delete delete -> invertChange(invertMappings(delete, settings));
            };
        };
    }

    /**
     * Mappings are matched by position: the i-th SOURCE mapping attribute pairs with the i-th
     * TARGET one, and key arrays pair the same way between the left and right inputs.
     */
    private static DCChange invertMappings(DCChange change, DCSettings settings) {
        DBSAttributeBase[] sourceAtts = settings.getMappings(DCChangeRelation.SOURCE).toArray(DBSAttributeBase[]::new);
        DBSAttributeBase[] targetAtts = settings.getMappings(DCChangeRelation.TARGET).toArray(DBSAttributeBase[]::new);
        DBSAttributeBase[] sourceKeys = settings.getLeftInput().getKeys();
        DBSAttributeBase[] targetKeys = settings.getRightInput().getKeys();

        return switch (change) {
            // Insert values are read as target attributes and moved onto the matching source
            // attributes.
            case DCChange.Insert insert -> new DCChange.Insert(
                mapAttributes(insert.keys(), targetKeys, sourceKeys),
                mapAttributes(insert.values(), targetAtts, sourceAtts)
            );
            // Delete values go the other way, from source attributes onto target attributes.
            case DCChange.Delete delete -> new DCChange.Delete(
                mapAttributes(delete.keys(), sourceKeys, targetKeys),
                mapAttributes(delete.values(), sourceAtts, targetAtts)
            );
            case DCChange.Update update -> {
                DBDAttributeValue[] keys = mapAttributes(update.keys(), sourceKeys, targetKeys);
                DBDAttributeValue[] newValues = new DBDAttributeValue[update.sourceValues().length];
                DBDAttributeValue[] oldValues = new DBDAttributeValue[update.targetValues().length];
                // Each value keeps its own attribute and only changes sides. targetValues is read
                // at the same index, so it must be at least as long as sourceValues.
                for (int i = 0; i < update.sourceValues().length; i++) {
                    newValues[i] = new DBDAttributeValue(update.targetValues()[i].getAttribute(), update.targetValues()[i].getValue());
                    oldValues[i] = new DBDAttributeValue(update.sourceValues()[i].getAttribute(), update.sourceValues()[i].getValue());
                }
                yield new DCChange.Update(keys, newValues, oldValues);
            }
        };
    }

    private static DCChange invertChange(DCChange change) {
        return switch (change) {
            case DCChange.Insert insert -> new DCChange.Delete(insert.keys(), insert.values());
            case DCChange.Delete delete -> new DCChange.Insert(delete.keys(), delete.values());
            // Keys stay as they are, and only the two value arrays trade places.
            case DCChange.Update update -> new DCChange.Update(update.keys(), update.targetValues(), update.sourceValues());
        };
    }

    /**
     * Example: with sourceAtts [A, B] and targetAtts [X, Y], a value for B becomes a value for Y.
     * The result keeps the input's order and length.
     */
    private static DBDAttributeValue[] mapAttributes(DBDAttributeValue[] values, DBSAttributeBase[] sourceAtts, DBSAttributeBase[] targetAtts) {
        // The assert runs only when assertions are enabled, so mismatched arrays are not otherwise
        // rejected here.
        assert sourceAtts.length == targetAtts.length;
        DBDAttributeValue[] mapped = new DBDAttributeValue[values.length];
        for (int i = 0; i < values.length; i++) {
            mapped[i] = mapAttribute(values[i], sourceAtts, targetAtts);
        }
        return mapped;
    }

    private static DBDAttributeValue mapAttribute(DBDAttributeValue value, DBSAttributeBase[] sourceAtts, DBSAttributeBase[] targetAtts) {
        // The value's attribute must be one of sourceAtts, since its position selects the target
        // attribute.
        int index = ArrayUtils.indexOf(sourceAtts, value.getAttribute());
        return new DBDAttributeValue(targetAtts[index], value.getValue());
    }

    /**
     * Exposes fixed settings, writer and relation to the exporter. getInput looks up the input in
     * the settings on each call rather than storing it.
     */
    private record ExporterSite(@NotNull DCSettings settings, @NotNull Writer writer, @NotNull DCChangeRelation relation) implements DCExporterSite {
        @Override
        public DCSettings getSettings() {
            return settings;
        }

        @Override
        public DCInput getInput() {
            return settings.getInput(relation);
        }

        @Override
        public Writer getWriter() {
            return writer;
        }

        @Override
        public DCChangeRelation getRelation() {
            return relation;
        }
    }
}
