/*
 * Runs a data compare task. executeTask loads the task settings once, then runs each configured
 * input in turn as a blocking step. Each step schedules a background job, waits for it and reports
 * the outcome to the listener. A job compares the source and target sides of one input, logs a
 * summary, closes both inputs unless a viewer is set to open them, and can export the changes to a
 * file whose name carries the input's index. Statistics from all inputs are summed into one
 * DBCStatistics, which becomes the run status. transformTaskState separately remaps project
 * references when a task is imported.
 */
package com.renritor.data.compare.model.tasks;

import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCInput;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCSummary;
import com.renritor.data.compare.model.DCUtils;
import com.renritor.data.compare.model.exporter.DCExporterDescriptor;
import com.renritor.data.compare.model.impl.DCCompareEngineImpl;
import com.renritor.data.compare.model.internal.DCMessages;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.fs.DBFUtils;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskExecutionListener;
import org.jkiss.dbeaver.model.task.DBTTaskHandler;
import org.jkiss.dbeaver.model.task.DBTTaskImportTransformer;
import org.jkiss.dbeaver.model.task.DBTTaskRunStatus;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.DurationFormat;
import org.jkiss.dbeaver.utils.DurationFormatter;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;

public class DCCompareTaskHandler implements DBTTaskHandler, DBTTaskImportTransformer {

    private static final Log log = Log.getLog(DCCompareTaskHandler.class);

    /**
     * A state without an "inputs" list is treated as a single input. Otherwise each map entry in
     * the list is remapped, and entries that are not maps are skipped. The result is true if any
     * entry changed.
     */
    @Override
    public boolean transformTaskState(Map<String, Object> state, Map<String, String> projectNameMapping) {
        if (!state.containsKey("inputs")) {
            return transformInput(state, projectNameMapping);
        }

        boolean transformed = false;
        for (Object input : JSONUtils.getObjectList(state, "inputs")) {
            if (input instanceof Map<?, ?> inputMap) {
                transformed |= transformInput(inputMap, projectNameMapping);
            }
        }
        return transformed;
    }

    /**
     * Remaps the project reference on the input map and on its nested "first" and "second"
     * entries. Because |= does not short-circuit, all three calls run even after one reports a
     * change.
     */
    private static boolean transformInput(@NotNull Map<?, ?> map, Map<String, String> projectNameMapping) {
        boolean transformed = DBTTaskImportTransformer.remapProjectReference(map, projectNameMapping);
        transformed |= DBTTaskImportTransformer.remapProjectReference(map.get("first"), projectNameMapping);
        transformed |= DBTTaskImportTransformer.remapProjectReference(map.get("second"), projectNameMapping);
        return transformed;
    }

    @Override
    public DBTTaskRunStatus executeTask(@NotNull DBRRunnableContext runnableContext, @NotNull DBTTask task, @NotNull Locale locale, @NotNull Log log, @NotNull PrintStream logStream, @NotNull DBTTaskExecutionListener listener) {
        DCCompareTaskSettings taskSettings = new DCCompareTaskSettings();
        taskSettings.loadConfiguration(runnableContext, task.getProperties(), task.getProject());
        DBCStatistics statistics = new DBCStatistics();
        try {
            List<DCCompareTaskSettings.Input> inputs = taskSettings.getInputs();
            // The loop index is copied into a local that the lambda can capture. Inputs run one
            // after another, and an exception or cancel in one skips every later input because
            // both catches are outside the loop.
            for (int i = 0; i < inputs.size(); i++) {
                int index = i;
                runnableContext.run(true, true, monitor -> processInput(monitor, task, logStream, listener, inputs.get(index), taskSettings, statistics, index));
            }
        } catch (InvocationTargetException e) {
            DBWorkbench.getPlatformUI().showError(
                DCMessages.data_compare_task_title,
                DCMessages.data_compare_task_error,
                e.getTargetException());
        } catch (InterruptedException e) {
            log.debug("Canceled by user", e);
        }
        // Statistics gathered before a failure or cancel are still reported.
        return DBTTaskRunStatus.makeStatisticsStatus(statistics);
    }

    /**
     * Runs one input on a separate job so the calling thread can poll for cancellation. summary is
     * a one-element array because the anonymous job can only write through an effectively final
     * reference.
     */
    private static void processInput(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBTTask task,
        @NotNull PrintStream logStream,
        @NotNull DBTTaskExecutionListener listener,
        @NotNull DCCompareTaskSettings.Input input,
        @NotNull DCCompareTaskSettings taskSettings,
        @NotNull DBCStatistics statistics,
        int index) throws InterruptedException {
        DCSummary[] summary = new DCSummary[1];
        AbstractJob job = new AbstractJob("Perform data compare") {
            @Override
            protected IStatus run(DBRProgressMonitor jobMonitor) {
                try {
                    // Log output goes to the task's log stream while the job runs. The finally
                    // block resets it to null and calls done on the caller's monitor.
                    Log.setLogWriter(logStream);
                    listener.taskStarted(task);
                    // The caller's monitor is passed to perform, not jobMonitor.
                    summary[0] = perform(monitor, task.getProject(), logStream, input, taskSettings, index);
                    return Status.OK_STATUS;
                } catch (Throwable e) {
                    return GeneralUtils.makeExceptionStatus(e);
                } finally {
                    monitor.done();
                    Log.setLogWriter(null);
                }
            }
        };
        job.schedule();
        try {
            // Joins in 50 ms slices against the nested monitor, so a user cancel surfaces as
            // OperationCanceledException, which then cancels the job.
            while (!job.isFinished()) {
                job.join(50, monitor.getNestedMonitor());
            }
        } catch (OperationCanceledException ignored) {
            job.cancel();
        }
        // A null result means the job has not finished, for example after a cancel, so the
        // listener gets no summary or error. If the job threw, summary[0] stays null and only the
        // exception is passed on.
        if (job.getResult() != null) {
            DCSummary result = summary[0];
            if (result != null) {
                statistics.accumulate(result.getStatistics());
            }
            listener.taskFinished(task, result, job.getResult().getException(), taskSettings);
        } else {
            listener.taskFinished(task, null, null, taskSettings);
        }
    }

    /**
     * Compares one input and exports the changes only when the output path is set and not blank.
     * The summary is returned either way.
     */
    public static DCSummary perform(@NotNull DBRProgressMonitor monitor,
        @NotNull DBPProject project,
        @NotNull PrintStream logStream,
        @NotNull DCCompareTaskSettings.Input taskInput,
        @NotNull DCCompareTaskSettings taskSettings,
        int index) throws DBException, IOException {
        DCSummary summary = compare(monitor, taskSettings, taskInput, logStream);
        if (!CommonUtils.isEmptyTrimmed(taskSettings.getOutputFilePath())) {
            export(monitor, project, index, summary,
                taskSettings.getOutputFilePath(),
                taskSettings.getExporterDescriptor(),
                taskSettings.getOutputRelation(),
                taskSettings.getOutputOrder());
        }
        return summary;
    }

    private static DCSummary compare(@NotNull DBRProgressMonitor monitor,
        @NotNull DCCompareTaskSettings taskSettings,
        @NotNull DCCompareTaskSettings.Input taskInput,
        @NotNull PrintStream logStream) throws DBException {
        // Both sides are built from the same input and told apart by the SOURCE and TARGET
        // relation.
        DCInput leftInput = DCInput.create(monitor, taskSettings, taskInput, DCChangeRelation.SOURCE);
        DCInput rightInput = DCInput.create(monitor, taskSettings, taskInput, DCChangeRelation.TARGET);
        DCSettings settings = new DCSettings(leftInput, rightInput, taskInput.getMappings());
        settings.setComparedRowsLimit(taskSettings.getComparedRowsLimit());
        settings.setDifferentRowsLimit(taskSettings.getDifferentRowsLimit());
        settings.setFetchSize(taskSettings.getFetchSize());
        settings.setStoreResultsInMemory(taskSettings.isStoreResultsInMemory());
        settings.setIncludeModifiedRows(taskSettings.isIncludeModifiedRows());
        settings.setIncludeDeletedRows(taskSettings.isIncludeDeletedRows());
        settings.setIncludeInsertedRows(taskSettings.isIncludeInsertedRows());
        settings.setOpenNewConnections(taskSettings.isOpenNewConnections());
        settings.setQueryRowsCount(taskSettings.isQueryRowsCount());
        settings.setOutputLogStream(logStream);

        // The finally block runs release whether the engine returns or throws, so the inputs can
        // be closed on failure too.
        try {
            log.debug("");
            log.debug("--- Starting data compare ---");
            DCSummary summary = new DCCompareEngineImpl().compare(monitor, settings);
            log.debug("");
            log.debug("--- Data compare summary ---");
            log.debug("Compare Time: " + DurationFormatter.format(summary.getCompareTime(), DurationFormat.MEDIUM));
            // The {0,number} style formats counts with the default locale, so 12345 may print as
            // "12,345".
            log.debug(MessageFormat.format("Inserted Rows Count: {0,number}", summary.getInsertedRowsCount()));
            log.debug(MessageFormat.format("Deleted Rows Count: {0,number}", summary.getDeletedRowsCount()));
            log.debug(MessageFormat.format("Modified Rows Count: {0,number}", summary.getModifiedRowsCount()));
            log.debug(MessageFormat.format("Total Compared Rows Count: {0,number}", summary.getTotalComparedRowsCount()));
            log.debug(MessageFormat.format("Total Different Rows Count: {0,number}", summary.getTotalDifferentRowsCount()));

            return summary;
        } finally {
            release(taskSettings, settings);
        }
    }

    private static void release(@NotNull DCCompareTaskSettings taskSettings, @NotNull DCSettings settings) {
        // Inputs stay open only when the application is not headless and open-viewer-on-finish is
        // set. In every other case both sides are closed here.
        if (DBWorkbench.getPlatform().getApplication().isHeadlessMode() || !taskSettings.isOpenViewerOnFinish()) {
            settings.getLeftInput().close();
            settings.getRightInput().close();
        }
    }

    private static void export(@NotNull DBRProgressMonitor monitor,
        @NotNull DBPProject project,
        int index,
        @NotNull DCSummary summary,
        @NotNull String path,
        @NotNull DCExporterDescriptor exporterDescriptor,
        @NotNull DCChangeRelation changeRelation,
        @NotNull DCChangeOrder order) throws DBException, IOException {
        Path resolvedPath = resolveExportPath(monitor, project, path, index);
        DCUtils.exportChanges(monitor, summary, exporterDescriptor, resolvedPath, changeRelation, order);
    }

    /**
     * The first input (index 0) uses the resolved path as is. Later inputs get "-index" inserted
     * before the extension in the same folder, so "out.csv" at index 2 becomes "out-2.csv". When
     * no extension is returned, the suffix ends the name, so "report" at index 1 becomes
     * "report-1".
     */
    private static Path resolveExportPath(@NotNull DBRProgressMonitor monitor,
        @NotNull DBPProject project,
        @NotNull String path, int index) throws DBException {
        Path resolvedPath = DBFUtils.resolvePathFromString(monitor, project, path);
        if (index > 0) {
            Path fullName = resolvedPath.getFileName();
            String baseName = IOUtils.getFileNameWithoutExtension(fullName);
            String extension = IOUtils.getFileExtension(fullName);
            return resolvedPath.resolveSibling(
                baseName
                    + "-" + index
                    + (extension != null ? "." + extension : "")
            );
        } else {
            return resolvedPath;
        }
    }
}
