/*
 * Runs compare tasks that write their changes to a file in a temporary folder for each test, then
 * checks the files. SQL scripts are run over JDBC against the side they target, and the tables are
 * read back to show that both sides now hold the same rows. HTML and daff output is matched line
 * by line or by fragment. Further tests check the numbered file names for later pairs, BY_TYPE
 * order and paging on both change list stores, and that SQL output from a query side is refused.
 */
package com.renritor.data.compare.model.tasks;

import com.renritor.data.compare.model.DCChangeOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.renritor.data.compare.model.tasks.TaskFixture.LEFT_ROWS;
import static com.renritor.data.compare.model.tasks.TaskFixture.RIGHT_ROWS;
import static com.renritor.data.compare.model.tasks.TaskFixture.changes;
import static com.renritor.data.compare.model.tasks.TaskFixture.pair;
import static com.renritor.data.compare.model.tasks.TaskFixture.run;
import static com.renritor.data.compare.model.tasks.TaskFixture.state;
import static com.renritor.data.compare.model.tasks.TaskFixture.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 3 to 6: a task that writes its changes to a file as an SQL script, an HTML table or daff
 * text.
 */
class DCExportTaskTest {

    /**
     * JUnit gives each test a new empty folder, so exported files never carry over between tests.
     */
    @TempDir
    Path folder;

    /**
     * PRODUCTS(ID, NAME, PRICE, ADDED) against ITEMS(ITEM_ID, TITLE, COST, ADDED), with every kind
     * of change and values of several types.
     */
    private static Map<String, Object> productsPair() throws Exception {
        // The two tables use different names for the key and two of the value columns, so the
        // mappings pair NAME with TITLE, PRICE with COST and ADDED with ADDED. Key 1 differs only
        // in ADDED and key 2 only in the name, where a quote tests escaping. Key 3 exists only on
        // the left and key 4 only on the right.
        String left = TaskFixture.database(
            "CREATE TABLE PRODUCTS (ID INT PRIMARY KEY, NAME VARCHAR(50), PRICE DECIMAL(10, 2), ADDED DATE)",
            "INSERT INTO PRODUCTS VALUES (1, 'Tea', 3.50, DATE '2026-01-10'), (2, 'O''Brien', 7.25, NULL), (3, 'Cocoa', 4.00, DATE '2026-02-01')");
        String right = TaskFixture.database(
            "CREATE TABLE ITEMS (ITEM_ID INT PRIMARY KEY, TITLE VARCHAR(50), COST DECIMAL(10, 2), ADDED DATE)",
            "INSERT INTO ITEMS VALUES (1, 'Tea', 3.50, DATE '2026-01-11'), (2, 'Obrien', 7.25, NULL), (4, 'Milk', 1.10, DATE '2026-03-01')");
        return new HashMap<>(Map.of(
            "first", Map.of("objectId", left + "/PUBLIC/PRODUCTS", "attributes", List.of("ID")),
            "second", Map.of("objectId", right + "/PUBLIC/ITEMS", "attributes", List.of("ITEM_ID")),
            "mappings", List.of(Map.of("source", "NAME", "target", "TITLE"), Map.of("source", "PRICE", "target", "COST"),
                Map.of("source", "ADDED", "target", "ADDED"))));
    }

    /**
     * Reads the first four columns of each row joined by "|", so tables with different column
     * names can be compared as plain strings. A SQL NULL shows as "null".
     */
    private static List<String> rows(String objectId, String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = TaskFixture.connect(objectId); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                rows.add(rs.getObject(1) + "|" + rs.getObject(2) + "|" + rs.getObject(3) + "|" + rs.getObject(4));
            }
        }
        return rows;
    }

    /**
     * Runs each line of the script as one statement, so this relies on the exporter writing one
     * statement per line.
     */
    private static void runScript(String objectId, Path script) throws Exception {
        try (Connection connection = TaskFixture.connect(objectId); Statement statement = connection.createStatement()) {
            for (String line : Files.readAllLines(script)) {
                statement.execute(line);
            }
        }
    }

    /**
     * Writes to changes.<format> in the temp folder, asserts that the run had no errors, and
     * closes the change list before the file is read.
     */
    private Path export(Map<String, Object> pair, String format, String relation, boolean inMemory) throws Exception {
        Path file = folder.resolve("changes." + format);
        TaskFixture.Result result = run(state("inputs", List.of(pair), "outputFilePath", file.toString(), "outputFileFormat", format,
            "outputRelation", relation, "storeResultsInMemory", inMemory));
        assertEquals(List.of(), result.errors());
        result.summary().getChangeList().close();
        return file;
    }

    @Test
    void sqlScriptMakesTheChosenSideEqualToTheOther() throws Exception {
        String sourceQuery = "SELECT ID, NAME, PRICE, ADDED FROM PRODUCTS ORDER BY ID";
        String targetQuery = "SELECT ITEM_ID, TITLE, COST, ADDED FROM ITEMS ORDER BY ITEM_ID";

        Map<String, Object> pair = productsPair();
        String source = (String) ((Map<?, ?>) pair.get("first")).get("objectId");
        String target = (String) ((Map<?, ?>) pair.get("second")).get("objectId");
        // With relation SOURCE, the script is written for PRODUCTS; after it runs, PRODUCTS holds
        // the same rows as ITEMS.
        runScript(source, export(pair, "sql", "SOURCE", true));
        assertEquals(rows(target, targetQuery), rows(source, sourceQuery));

        // A fresh pair of databases is needed because the first script has already changed
        // PRODUCTS.
        pair = productsPair();
        source = (String) ((Map<?, ?>) pair.get("first")).get("objectId");
        target = (String) ((Map<?, ?>) pair.get("second")).get("objectId");
        Path script = export(pair, "sql", "TARGET", false);
        // The three statements after the first line. The update sets only the changed column and
        // doubles the quote, the insert lists every mapped column and keeps the decimal scale, and
        // the delete uses only the key.
        assertEquals(List.of(
            "UPDATE \"PUBLIC\".\"ITEMS\" SET \"TITLE\" = 'O''Brien' WHERE \"ITEM_ID\" = 2;",
            "INSERT INTO \"PUBLIC\".\"ITEMS\" (\"ITEM_ID\", \"TITLE\", \"COST\", \"ADDED\") VALUES (3, 'Cocoa', 4.00, DATE '2026-02-01');",
            "DELETE FROM \"PUBLIC\".\"ITEMS\" WHERE \"ITEM_ID\" = 4;"), Files.readAllLines(script).subList(1, 4));
        runScript(target, script);
        assertEquals(rows(source, sourceQuery), rows(target, targetQuery));
    }

    @Test
    void htmlTableMarksAddedRemovedAndModifiedRows() throws Exception {
        // HTML for relation SOURCE, read from the H2 change list.
        List<String> lines = Files.readAllLines(export(productsPair(), "html", "SOURCE", false));
        String page = String.join("\n", lines);

        assertTrue(page.startsWith("<!DOCTYPE html>\n<html>"), page);
        assertTrue(page.contains("<caption>PUBLIC.PRODUCTS</caption>"), page);
        assertTrue(page.contains("<th class=\"key\">ID</th>\n<th colspan=\"2\">NAME</th>\n<th colspan=\"2\">PRICE</th>\n<th colspan=\"2\">ADDED</th>"), page);
        // For key 1, NAME and PRICE are equal, so each becomes an empty skip cell two columns
        // wide, while ADDED shows its old and new values side by side. The marker is the
        // HTML-escaped form of "->".
        assertTrue(page.contains("<td class=\"modify\">-&gt;</td>\n<td>1</td>\n<td colspan=\"2\" class=\"skip\"></td>\n<td colspan=\"2\" class=\"skip\"></td>\n"
            + "<td class=\"modify\">2026-01-10</td>\n<td class=\"modify\">2026-01-11</td>\n</tr>"), page);
        // The apostrophe in the name is written as it is in the HTML cell.
        assertTrue(page.contains("<td class=\"modify\">O'Brien</td>\n<td class=\"modify\">Obrien</td>"), page);
        // Key 3, which is only on the left side, is a removed row marked ---.
        assertTrue(page.contains("<tr class=\"remove\">\n<td>---</td>\n<td>3</td>\n<td colspan=\"2\" class=\"skip\"></td>"), page);
        assertTrue(page.contains("<tr class=\"add\">\n<td>+++</td>\n<td>4</td>\n<td colspan=\"2\">Milk</td>\n<td colspan=\"2\">1.10</td>\n"
            + "<td colspan=\"2\">2026-03-01</td>"), page);
        assertTrue(page.endsWith("</tbody>\n</table>\n</body>\n</html>"), page);
    }

    @Test
    void daffTextWritesMarkersOldToNewAndEscapes() throws Exception {
        // The values hold characters that daff escapes. A dash, a greater-than sign and a plus get
        // a backslash in front, a newline is written as \n, and a backslash is doubled. The comma
        // in 'a,b' is never printed, because that NAME is equal on both sides.
        String left = table("(1, 'a,b', 1), (2, 'x->y', 2), (3, 'line\nbreak', 3), (5, 'c:\\dir\\', 5)");
        String right = table("(1, 'a,b', 10), (2, '+1', 2), (4, 'd-e', 4)");
        // With SOURCE, modified rows are marked -->, with old->new for changed cells and ... for
        // equal ones. Rows found only on the left are marked ---, and rows found only on the right
        // +++.
        assertEquals(List.of(
            "@@,ID,NAME,QTY",
            "-->,1,...,1->10",
            "-->,2,x\\-\\>y->\\+1,...",
            "---,3,line\\nbreak,3",
            "+++,4,d\\-e,4",
            "---,5,c:\\\\dir\\\\,5"), Files.readAllLines(export(pair(left, right), "daff", "SOURCE", true)));
        // With TARGET the sides are reversed: each old->new pair flips, and --- and +++ swap.
        assertEquals(List.of(
            "@@,ID,NAME,QTY",
            "-->,1,...,10->1",
            "-->,2,\\+1->x\\-\\>y,...",
            "+++,3,line\\nbreak,3",
            "---,4,d\\-e,4",
            "+++,5,c:\\\\dir\\\\,5"), Files.readAllLines(export(pair(left, right), "daff", "TARGET", false)));
    }

    @Test
    void laterPairsWriteNumberedFiles() throws Exception {
        Map<String, Object> pair = pair(table(LEFT_ROWS), table(RIGHT_ROWS));
        Path file = folder.resolve("diff.csv");
        // Three pairs write to one path. The first file keeps the name, and the later ones get -1
        // and -2 before the extension.
        TaskFixture.Result result = run(state("inputs", List.of(pair, pair, pair), "outputFilePath", file.toString(), "outputFileFormat", "daff"));

        assertEquals(3, result.summaries().size());
        for (Path written : List.of(file, folder.resolve("diff-1.csv"), folder.resolve("diff-2.csv"))) {
            // Each file has six lines: the header plus the five changes.
            assertEquals(6, Files.readAllLines(written).size(), written.toString());
        }
    }

    @Test
    void byTypeOrderAndPagesOnBothChangeLists() throws Exception {
        Map<String, Object> pair = pair(table(LEFT_ROWS), table(RIGHT_ROWS));
        // Runs on the in-memory list and then on the H2 list; each of the three summaries serves
        // one query.
        for (boolean inMemory : new boolean[]{true, false}) {
            var summaries = run(state("inputs", List.of(pair, pair, pair), "storeResultsInMemory", inMemory)).summaries();
            // This changes helper takes an offset, a count and an order; Long.MAX_VALUE as the
            // count reads the whole list.
            List<String> byType = changes(summaries.get(0).getChangeList(), 0, Long.MAX_VALUE, DCChangeOrder.BY_TYPE);
            assertEquals(List.of("Insert", "Insert", "Update", "Update", "Delete"), byType.stream().map(c -> c.split(" ")[0]).toList());
            // Offset 1 and count 2 in DEFAULT order give the second and third changes: the delete
            // of key 3 and the update of key 4.
            assertEquals(List.of("Delete [ID=3] [NAME=c, QTY=3]", "Update [ID=4] [QTY=4] [QTY=40]"),
                changes(summaries.get(1).getChangeList(), 1, 2, DCChangeOrder.DEFAULT), "in memory: " + inMemory);
            // A page in BY_TYPE order is cut from the whole list in that order.
            assertEquals(byType.subList(1, 3), changes(summaries.get(2).getChangeList(), 1, 2, DCChangeOrder.BY_TYPE), "in memory: " + inMemory);
        }
    }

    @Test
    void byTypeOrderOnTheH2ChangeListGivesEachChangeOncePastOneSegment() throws Exception {
        // Left holds IDs 1 to 1000 and right holds 501 to 1500 with QTY one higher. That gives 500
        // deletes (1 to 500), 500 updates (501 to 1000) and 500 inserts (1001 to 1500).
        String left = TaskFixture.database("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(50), QTY INT)",
            "INSERT INTO T SELECT X, 'n', X FROM SYSTEM_RANGE(1, 1000)");
        String right = TaskFixture.database("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(50), QTY INT)",
            "INSERT INTO T SELECT X, 'n', X + 1 FROM SYSTEM_RANGE(501, 1500)");
        var summary = run(state("inputs", List.of(pair(left + "/PUBLIC/T", right + "/PUBLIC/T")), "storeResultsInMemory", false)).summary();

        List<String> expected = Stream.of(
            IntStream.rangeClosed(1001, 1500).mapToObj(id -> "Insert [ID=" + id + "] [NAME=n, QTY=" + (id + 1) + "]"),
            IntStream.rangeClosed(501, 1000).mapToObj(id -> "Update [ID=" + id + "] [QTY=" + id + "] [QTY=" + (id + 1) + "]"),
            IntStream.rangeClosed(1, 500).mapToObj(id -> "Delete [ID=" + id + "] [NAME=n, QTY=" + id + "]")).flatMap(s -> s).toList();
        // In BY_TYPE order all 1500 changes come back once each: inserts, then updates, then
        // deletes, each in key order.
        assertEquals(expected, changes(summary.getChangeList(), 0, Long.MAX_VALUE, DCChangeOrder.BY_TYPE));
    }

    @Test
    void sqlFromAQueryIsRefused() throws Exception {
        String right = table(RIGHT_ROWS);
        Map<String, Object> pair = pair(table(LEFT_ROWS), right);
        // The second side becomes a query on the right table's data source, so there is no table
        // to write SQL for.
        pair.put("second", Map.of("objectId", right.split("/")[0], "query", "SELECT ID, NAME, QTY FROM T", "attributes", List.of("ID")));
        // No outputFileFormat is given, yet the refusal message shows that the run attempts SQL
        // output.
        TaskFixture.Result result = run(state("inputs", List.of(pair), "outputFilePath", folder.resolve("q.sql").toString()));

        // No summary is returned, and the first error carries the refusal message.
        assertEquals(List.of(), result.summaries());
        assertEquals("SQL generation from non-table is not supported", result.errors().get(0).getMessage());
    }
}
