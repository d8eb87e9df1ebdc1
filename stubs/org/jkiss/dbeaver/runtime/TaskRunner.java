/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.runtime;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renritor.data.compare.model.DCSummary;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskExecutionListener;
import org.jkiss.dbeaver.model.task.DBTTaskHandler;
import org.jkiss.dbeaver.model.task.DBTTaskRunStatus;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;

/**
 * The host's part of running a saved task: TaskRunner PROJECT_FOLDER TASK_ID. The folder holds
 * data-sources.json (id to name, driver and url) and tasks.json (id to type and state).
 */
public class TaskRunner {
    private static final Log log = Log.getLog(TaskRunner.class);

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: TaskRunner PROJECT_FOLDER TASK_ID");
            System.exit(2);
        }
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        DBPProject project = new DBPProject(folder.getFileName().toString());
        DBWorkbench.start(project);

        for (var entry : readJson(folder.resolve("data-sources.json")).entrySet()) {
            DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
            configuration.setUrl((String) entry.getValue().get("url"));
            DataSourceDescriptor dataSource = (DataSourceDescriptor) project.getDataSourceRegistry().createDataSource(
                entry.getKey(),
                DataSourceProviderRegistry.getInstance().findDriver((String) entry.getValue().get("driver")),
                configuration);
            dataSource.setName((String) entry.getValue().get("name"));
        }
        Map<String, Object> taskInfo = readJson(folder.resolve("tasks.json")).get(args[1]);
        if (taskInfo == null) {
            throw new DBException("No task '" + args[1] + "' in " + folder.resolve("tasks.json"));
        }
        @SuppressWarnings("unchecked")
        DBTTask task = new DBTTask(args[1], (String) taskInfo.get("type"), (Map<String, Object>) taskInfo.get("state"), project);

        // Pairs that finished, and pairs that failed
        int[] outcome = {0, 0};
        DBTTaskRunStatus status = findHandler(task.getType()).executeTask(
            new DBRRunnableContext(), task, Locale.getDefault(), log, System.out, new DBTTaskExecutionListener() {
                @Override
                public void taskStarted(DBTTask task) {
                    System.out.println("Task '" + task.getId() + "' started");
                }

                @Override
                public void taskFinished(DBTTask task, Object result, Throwable error, Object settings) {
                    if (error != null || !(result instanceof DCSummary summary)) {
                        System.out.println("Task '" + task.getId() + "' failed: " + error);
                        outcome[1]++;
                        return;
                    }
                    System.out.printf("Task '%s' finished: %d inserted, %d deleted, %d modified, %d compared, %d different%n",
                        task.getId(), summary.getInsertedRowsCount(), summary.getDeletedRowsCount(), summary.getModifiedRowsCount(),
                        summary.getTotalComparedRowsCount(), summary.getTotalDifferentRowsCount());
                    outcome[0]++;
                    try {
                        summary.getChangeList().close();
                    } catch (DBException e) {
                        log.error("Error closing the change list", e);
                    }
                }
            });
        System.out.println(status.getResultMessage());
        System.exit(outcome[0] > 0 && outcome[1] == 0 ? 0 : 1);
    }

    /**
     * The handler that plugin.xml declares for this task type.
     */
    public static DBTTaskHandler findHandler(String type) throws Exception {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.jkiss.dbeaver.task")) {
            if (type.equals(element.getAttribute("id"))) {
                return (DBTTaskHandler) element.createExecutableExtension("handler");
            }
        }
        throw new DBException("No handler for task type '" + type + "'");
    }

    private static Map<String, Map<String, Object>> readJson(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            return new Gson().fromJson(reader, new TypeToken<Map<String, Map<String, Object>>>() { }.getType());
        }
    }
}
