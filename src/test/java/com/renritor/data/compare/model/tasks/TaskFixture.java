/*
 * Starts the workbench once with the shared project `PROJECT`, when the class is first used. Tests
 * build H2 in-memory databases through `table` or `database`, which register each one as a data
 * source of that project. `pair` and `state` assemble the task's state map. `run` executes a
 * data-compare task with a listener that collects summaries and errors, while capturing this
 * thread's log output. `changes` renders a change list as one string per change and closes the
 * list.
 */
package com.renritor.data.compare.model.tasks;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeList;
import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCIterator;
import com.renritor.data.compare.model.DCSummary;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskExecutionListener;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Starts the host with one project, makes H2 databases in it and runs data-compare tasks as the
 * runner does.
 */
final class TaskFixture {
    /**
     * Every database the fixture makes is registered in this one project, and every task runs
     * against it.
     */
    static final DBPProject PROJECT = new DBPProject("test");
    /**
     * Rows 1 equal, 2 and 4 modified, 3 only on the left, 5 and 6 only on the right.
     */
    static final String LEFT_ROWS = "(1, 'a', 1), (2, 'b', 2), (3, 'c', 3), (4, 'd', 4)";
    /**
     * Row 2 differs only in NAME and row 4 only in QTY, so each update in `ALL_CHANGES` shows just
     * the column that changed.
     */
    static final String RIGHT_ROWS = "(1, 'a', 1), (2, 'B', 2), (4, 'd', 40), (5, 'e', 5), (6, 'f', 6)";
    /**
     * The changes between LEFT_ROWS and RIGHT_ROWS keyed by ID, with NAME and QTY mapped.
     */
    static final List<String> ALL_CHANGES = List.of(
        "Update [ID=2] [NAME=b] [NAME=B]",
        "Delete [ID=3] [NAME=c, QTY=3]",
        "Update [ID=4] [QTY=4] [QTY=40]",
        "Insert [ID=5] [NAME=e, QTY=5]",
        "Insert [ID=6] [NAME=f, QTY=6]");

    /**
     * Source of each database name: db1, db2 and so on; `incrementAndGet` is atomic, so calls from
     * several threads still get distinct names.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    static {
        try {
            DBWorkbench.start(PROJECT);
        } catch (Exception e) {
            // A startup failure becomes a class-initialization error, so the first use of the
            // fixture fails and later uses fail too.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * `summary()` takes the first collected summary and throws `IndexOutOfBoundsException` when
     * the listener reported no result.
     */
    record Result(List<DCSummary> summaries, List<Throwable> errors, String log) {
        DCSummary summary() {
            return summaries.get(0);
        }
    }

    private TaskFixture() {
    }

    /**
     * A new H2 database with the table T(ID, NAME, QTY) holding these rows; returns the table's
     * object id.
     */
    static String table(String rows) throws Exception {
        // H2 upper-cases the unquoted name T and puts it in schema PUBLIC, so the result looks
        // like "db3/PUBLIC/T", the form `findObjectById` splits into data source, schema and
        // table.
        return database("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(50), QTY INT)",
            "INSERT INTO T VALUES " + rows) + "/PUBLIC/T";
    }

    /**
     * A new H2 database made by these statements; returns its data source id.
     */
    static String database(String... statements) throws Exception {
        String id = "db" + counter.incrementAndGet();
        // `DB_CLOSE_DELAY=-1` keeps the in-memory database alive after the setup connection below
        // is closed; without it the tables and rows would vanish before the task connects.
        String url = "jdbc:h2:mem:" + id + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                // Statements run in order on one connection; if one throws, the method exits
                // before registering the data source, though the database already exists.
                statement.execute(sql);
            }
        }
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setUrl(url);
        PROJECT.getDataSourceRegistry().createDataSource(id, DataSourceProviderRegistry.getInstance().findDriver("h2_embedded_v2"), configuration);
        return id;
    }

    static Connection connect(String objectId) throws Exception {
        // Keeps only the text before the first "/", so a data source id and a table id such as
        // "db3/PUBLIC/T" both reach the same database; the caller must close the connection.
        return DriverManager.getConnection("jdbc:h2:mem:" + objectId.split("/")[0]);
    }

    /**
     * One pair keyed by ID, with NAME and QTY mapped to the same names.
     */
    static Map<String, Object> pair(String left, String right) {
        // The outer map and both side maps are mutable `HashMap`s, so a test can replace one key,
        // such as an objectId, while the mappings list stays fixed.
        return new HashMap<>(Map.of(
            "first", new HashMap<>(Map.of("objectId", left, "attributes", List.of("ID"))),
            "second", new HashMap<>(Map.of("objectId", right, "attributes", List.of("ID"))),
            "mappings", List.of(Map.of("source", "NAME", "target", "NAME"), Map.of("source", "QTY", "target", "QTY"))));
    }

    /**
     * Reads options as alternating key and value, e.g. `state("a", 1, "b", 2)` gives {a=1, b=2}. A
     * later duplicate key wins, a non-String key throws `ClassCastException`, and an odd count
     * throws on the last key.
     */
    static Map<String, Object> state(Object... options) {
        Map<String, Object> state = new HashMap<>();
        for (int i = 0; i < options.length; i += 2) {
            state.put((String) options[i], options[i + 1]);
        }
        return state;
    }

    /**
     * Runs the task through DCCompareTaskHandler.executeTask, as the runner does.
     */
    static Result run(Map<String, Object> state) {
        List<DCSummary> summaries = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (PrintStream logStream = new PrintStream(log, true, StandardCharsets.UTF_8)) {
            // The stub `Log` keeps its writer per thread, so only messages logged on this thread
            // land in the buffer.
            Log.setLogWriter(logStream);
            new DCCompareTaskHandler().executeTask(new DBRRunnableContext(), new DBTTask("task", DCCompareTasks.TASK_DATA_COMPARE, state, PROJECT),
                Locale.ROOT, Log.getLog(TaskFixture.class), logStream, new DBTTaskExecutionListener() {
                    @Override
                    public void taskStarted(DBTTask task) {
                    }

                    @Override
                    public void taskFinished(DBTTask task, Object result, Throwable error, Object settings) {
                        // A single callback may carry both a result and an error, and each is
                        // recorded on its own.
                        if (result != null) {
                            summaries.add((DCSummary) result);
                        }
                        if (error != null) {
                            errors.add(error);
                        }
                    }
                });
        } finally {
            // Runs before the stream is closed, so no later log call on this thread writes to a
            // closed stream; it falls back to stderr instead.
            Log.setLogWriter(null);
        }
        // The stream was opened with autoflush and has been closed by now, so every line written
        // is in the buffer.
        return new Result(summaries, errors, log.toString(StandardCharsets.UTF_8));
    }

    /**
     * The list's changes as text, such as "Update [ID=2] [NAME=b] [NAME=B]"; closes the list.
     */
    static List<String> changes(DCChangeList list, long offset, long count, DCChangeOrder order) throws Exception {
        List<String> changes = new ArrayList<>();
        // Resources close in reverse order, the iterator first and then the list; the list is
        // closed even when opening the iterator or iterating throws.
        try (list; DCIterator<DCChange> iterator = list.iterator(offset, count, order)) {
            while (iterator.hasNext()) {
                changes.add(switch (iterator.next()) {
                    case DCChange.Insert(var keys, var values) -> "Insert " + text(keys) + " " + text(values);
                    case DCChange.Update(var keys, var source, var target) -> "Update " + text(keys) + " " + text(source) + " " + text(target);
                    case DCChange.Delete(var keys, var values) -> "Delete " + text(keys) + " " + text(values);
                });
            }
        }
        return changes;
    }

    static List<String> changes(DCSummary summary) throws Exception {
        // Offset 0 with count `Long.MAX_VALUE` reads every change in the default order.
        return changes(summary.getChangeList(), 0, Long.MAX_VALUE, DCChangeOrder.DEFAULT);
    }

    private static String text(DBDAttributeValue[] values) {
        // `List.toString` supplies the brackets and ", " separators, so two values print as
        // "[NAME=c, QTY=3]" and one key as "[ID=2]".
        return Arrays.stream(values).map(value -> value.getAttribute().getName() + "=" + value.getValue()).toList().toString();
    }
}
