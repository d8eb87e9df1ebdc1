/*
 * Runs saved compare tasks through TaskFixture.run and checks the summaries, the log and the
 * recorded changes against ALL_CHANGES, the expected changes for LEFT_ROWS against RIGHT_ROWS.
 * Each test varies one group of options: where the change list is stored, which kinds of change
 * are kept, the row limits and how rows are read. Others vary how many pairs there are, or give a
 * side that is missing, has duplicate keys or fails while reading.
 */
package com.renritor.data.compare.model.tasks;

import com.renritor.data.compare.model.DCSummary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;

import org.junit.jupiter.api.Test;

import static com.renritor.data.compare.model.tasks.TaskFixture.ALL_CHANGES;
import static com.renritor.data.compare.model.tasks.TaskFixture.LEFT_ROWS;
import static com.renritor.data.compare.model.tasks.TaskFixture.RIGHT_ROWS;
import static com.renritor.data.compare.model.tasks.TaskFixture.changes;
import static com.renritor.data.compare.model.tasks.TaskFixture.pair;
import static com.renritor.data.compare.model.tasks.TaskFixture.run;
import static com.renritor.data.compare.model.tasks.TaskFixture.state;
import static com.renritor.data.compare.model.tasks.TaskFixture.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 1 and 2: a saved compare task run as the host runs it, and its compare options.
 */
class DCCompareTaskHandlerTest {

    @Test
    void taskComparesTwoTablesAndReportsTheSummary() throws Exception {
        TaskFixture.Result result = run(state("inputs", List.of(pair(table(LEFT_ROWS), table(RIGHT_ROWS)))));

        assertEquals(List.of(), result.errors());
        DCSummary summary = result.summary();
        // The five counts fit together: 2 inserted + 1 deleted + 2 modified gives the 5 different
        // rows, and of the 6 rows compared, one is equal on both sides.
        assertEquals(List.of(2L, 1L, 2L, 6L, 5L), List.of(summary.getInsertedRowsCount(), summary.getDeletedRowsCount(),
            summary.getModifiedRowsCount(), summary.getTotalComparedRowsCount(), summary.getTotalDifferentRowsCount()));
        assertTrue(result.log().contains("Inserted Rows Count: 2"), result.log());
        assertTrue(result.log().contains("Total Compared Rows Count: 6"), result.log());
        assertEquals(ALL_CHANGES, changes(summary));
    }

    @Test
    void memoryAndH2ChangeListsHoldTheSameChanges() throws Exception {
        String left = table(LEFT_ROWS);
        String right = table(RIGHT_ROWS);
        // A snapshot of the temp folder taken before the runs, compared with one taken after both
        // stores have been used.
        List<Path> tempFiles = tempFiles();
        // Runs once with the in-memory change list and once with the H2 one; both must give the
        // same changes.
        for (boolean inMemory : new boolean[]{true, false}) {
            TaskFixture.Result result = run(state("inputs", List.of(pair(left, right)), "storeResultsInMemory", inMemory));
            assertEquals(ALL_CHANGES, changes(result.summary()), "in memory: " + inMemory);
        }
        // Closing the H2 list deletes its temporary database.
        assertEquals(tempFiles, tempFiles());
    }

    /**
     * Lists the data-compare temp folder in sorted order, since Files.list gives no order, so two
     * snapshots are equal when they hold the same files; try-with-resources closes the directory
     * stream.
     */
    private static List<Path> tempFiles() throws Exception {
        try (Stream<Path> files = Files.list(DBWorkbench.getPlatform().getTempFolder(new VoidProgressMonitor(), "data-compare"))) {
            return files.sorted().toList();
        }
    }

    @Test
    void includeFlagsLeaveOutTheirKindOfChange() throws Exception {
        Map<String, Object> pair = pair(table(LEFT_ROWS), table(RIGHT_ROWS));

        // Each flag drops only its own kind of change, and together the three cases give the order
        // of ALL_CHANGES. With inserts off, entries 0 to 2 remain, so 3 and 4 are inserts. With
        // deletes off, entry 1 goes, so it is the delete. With updates off, entries 0 and 2 go.
        DCSummary noInserts = run(state("inputs", List.of(pair), "includeInsertedRows", false)).summary();
        assertEquals(0, noInserts.getInsertedRowsCount());
        assertEquals(ALL_CHANGES.subList(0, 3), changes(noInserts));

        DCSummary noDeletes = run(state("inputs", List.of(pair), "includeDeletedRows", false)).summary();
        assertEquals(0, noDeletes.getDeletedRowsCount());
        assertEquals(List.of(ALL_CHANGES.get(0), ALL_CHANGES.get(2), ALL_CHANGES.get(3), ALL_CHANGES.get(4)), changes(noDeletes));

        // This case runs on the H2 change list, so the filtering is checked on that store too.
        DCSummary noUpdates = run(state("inputs", List.of(pair), "includeModifiedRows", false, "storeResultsInMemory", false)).summary();
        assertEquals(0, noUpdates.getModifiedRowsCount());
        assertEquals(List.of(ALL_CHANGES.get(1), ALL_CHANGES.get(3), ALL_CHANGES.get(4)), changes(noUpdates));
    }

    @Test
    void limitsStopTheCompare() throws Exception {
        Map<String, Object> pair = pair(table(LEFT_ROWS), table(RIGHT_ROWS));

        // With only 3 rows compared, the compare stops before the rows that hold the later
        // changes, so only the first two of ALL_CHANGES are found.
        DCSummary compared = run(state("inputs", List.of(pair), "comparedRowsLimit", 3)).summary();
        assertEquals(3, compared.getTotalComparedRowsCount());
        assertEquals(ALL_CHANGES.subList(0, 2), changes(compared));

        // The second different row ends the compare, which gives the same first two changes.
        DCSummary different = run(state("inputs", List.of(pair), "differentRowsLimit", 2)).summary();
        assertEquals(ALL_CHANGES.subList(0, 2), changes(different));
    }

    @Test
    void rowsOnlyOneSideHasAreCountedOnce() throws Exception {
        // Three left rows against one right row count as 3 compared, not 4. A row found on only
        // one side is counted once, here as 2 deletes; the mirrored case gives 2 inserts.
        DCSummary leftLonger = run(state("inputs", List.of(pair(table("(1, 'a', 1), (2, 'b', 2), (3, 'c', 3)"), table("(1, 'a', 1)"))))).summary();
        assertEquals(3, leftLonger.getTotalComparedRowsCount());
        assertEquals(2, leftLonger.getDeletedRowsCount());

        DCSummary rightLonger = run(state("inputs", List.of(pair(table("(1, 'a', 1)"), table("(1, 'a', 1), (2, 'b', 2), (3, 'c', 3)"))))).summary();
        assertEquals(3, rightLonger.getTotalComparedRowsCount());
        assertEquals(2, rightLonger.getInsertedRowsCount());
    }

    @Test
    void readingOptionsGiveTheSameChanges() throws Exception {
        Map<String, Object> pair = pair(table(LEFT_ROWS), table(RIGHT_ROWS));
        // Fetching one row at a time, counting rows first and opening new connections must each
        // leave the result unchanged.
        for (Map<String, Object> state : List.of(
            state("inputs", List.of(pair), "fetchSize", 1),
            state("inputs", List.of(pair), "queryRowsCount", true),
            state("inputs", List.of(pair), "openNewConnections", true, "storeResultsInMemory", false))) {
            TaskFixture.Result result = run(state);
            assertEquals(List.of(), result.errors(), state.toString());
            assertEquals(ALL_CHANGES, changes(result.summary()), state.toString());
        }
    }

    @Test
    void severalPairsAndTheSinglePairFormAllRun() throws Exception {
        String left = table(LEFT_ROWS);
        String right = table(RIGHT_ROWS);
        // The second pair swaps the sides, so the one delete becomes an insert and the two inserts
        // become deletes.
        TaskFixture.Result several = run(state("inputs", List.of(pair(left, right), pair(right, left))));
        assertEquals(2, several.summaries().size());
        assertEquals(ALL_CHANGES, changes(several.summaries().get(0)));
        assertEquals(List.of(2L, 1L), List.of(several.summaries().get(1).getDeletedRowsCount(), several.summaries().get(1).getInsertedRowsCount()));
        // Closes the change list of the second summary, whose changes are not read here.
        several.summaries().get(1).getChangeList().close();

        // In the single-pair form the pair map itself is the task state, and options go straight
        // into it instead of into an inputs list.
        Map<String, Object> single = pair(left, right);
        single.put("storeResultsInMemory", false);
        assertEquals(ALL_CHANGES, changes(run(single).summary()));
    }

    @Test
    void aPairThatNamesNothingIsDroppedAndTheOthersRun() throws Exception {
        String left = table(LEFT_ROWS);
        // The first pair names an object that cannot be found. It is logged and skipped, not
        // reported as an error, and the second pair still gives its summary.
        TaskFixture.Result result = run(state("inputs", List.of(pair(left, "nowhere/PUBLIC/T"), pair(left, table(RIGHT_ROWS)))));

        assertTrue(result.log().contains("Can't find object 'nowhere/PUBLIC/T'"), result.log());
        assertEquals(List.of(), result.errors());
        assertEquals(1, result.summaries().size());
        assertEquals(ALL_CHANGES, changes(result.summary()));
    }

    @Test
    void duplicateKeysAreWarnedAboutAndSkipped() throws Exception {
        // This T has no primary key, so key 2 can appear twice. The repeat is skipped, and the
        // remaining rows match the right side, which leaves no changes.
        String left = TaskFixture.database("CREATE TABLE T (ID INT, NAME VARCHAR(50), QTY INT)",
            "INSERT INTO T VALUES (1, 'a', 1), (2, 'b', 2), (2, 'b2', 2), (3, 'c', 3)") + "/PUBLIC/T";
        TaskFixture.Result result = run(state("inputs", List.of(pair(left, table("(1, 'a', 1), (2, 'b', 2), (3, 'c', 3)")))));

        assertTrue(result.log().contains("Duplicate row (2), skipping"), result.log());
        assertEquals(List.of(), changes(result.summary()));

        // The same key repeated on both sides at once: both repeats are skipped.
        assertEquals(List.of(), changes(run(state("inputs", List.of(pair(left, left)))).summary()));
    }

    @Test
    void aSideThatFailsToReadFailsTheTask() throws Exception {
        String left = table(LEFT_ROWS);
        // Both sides start as the same table. The second is then replaced by a query on the same
        // data source, whose id is the part of the table id before the first slash.
        Map<String, Object> pair = pair(left, left);
        // Its first row reads, so the pair loads; the whole read sorts every row, and the last fails.
        pair.put("second", Map.of("objectId", left.split("/")[0], "attributes", List.of("ID"), "query",
            "SELECT X AS ID, 'n' AS NAME, CAST(CASE WHEN X = 300000 THEN 'x' ELSE '1' END AS INT) AS QTY FROM SYSTEM_RANGE(1, 300000)"));
        // The timeout fails the test if the failed read makes the task hang instead of ending.
        TaskFixture.Result result = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run(state("inputs", List.of(pair))));

        // No summary is returned, and the first error reports the read failure.
        assertEquals(List.of(), result.summaries());
        assertTrue(result.errors().get(0).getMessage().startsWith("Error reading data"), result.errors().toString());
    }
}
