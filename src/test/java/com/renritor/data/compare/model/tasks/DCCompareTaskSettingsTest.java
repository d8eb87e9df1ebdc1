/*
 * Covers query sides, saved task settings and imported projects. Query sides are built as maps
 * with a data source id, SQL text and key attributes, and are run like tables. Settings are loaded
 * from option maps with loadConfiguration, saved with saveConfiguration and loaded again to check
 * that nothing changes. loadSettingsFromInput builds pairs from a list of containers, and
 * transformTaskState rewrites project names in both the inputs form and the single-pair form of a
 * task state.
 */
package com.renritor.data.compare.model.tasks;

import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCQueryDataContainer;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCUtils;

import java.io.PrintStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.tools.transfer.DTUtils;
import org.junit.jupiter.api.Test;

import static com.renritor.data.compare.model.tasks.TaskFixture.ALL_CHANGES;
import static com.renritor.data.compare.model.tasks.TaskFixture.LEFT_ROWS;
import static com.renritor.data.compare.model.tasks.TaskFixture.PROJECT;
import static com.renritor.data.compare.model.tasks.TaskFixture.RIGHT_ROWS;
import static com.renritor.data.compare.model.tasks.TaskFixture.changes;
import static com.renritor.data.compare.model.tasks.TaskFixture.pair;
import static com.renritor.data.compare.model.tasks.TaskFixture.run;
import static com.renritor.data.compare.model.tasks.TaskFixture.state;
import static com.renritor.data.compare.model.tasks.TaskFixture.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 7, 9 and 10: a query's result compared like a table, task settings saved and loaded, and
 * an imported task's project references.
 */
class DCCompareTaskSettingsTest {

    /**
     * A database whose rows lie in S.T, outside the default schema; returns its data source id.
     */
    private static String schemaDatabase() throws Exception {
        return TaskFixture.database("CREATE SCHEMA S", "CREATE TABLE S.T (ID INT PRIMARY KEY, NAME VARCHAR(50), QTY INT)",
            "INSERT INTO S.T VALUES " + RIGHT_ROWS);
    }

    /**
     * Builds a query side on the given data source, keyed on ID. The query names T without a
     * schema, so the table it reads depends on defaultSchema, which is left out when null. The
     * Map.of result is copied into a HashMap so the optional key can be added.
     */
    private static Map<String, Object> querySide(String dataSourceId, String defaultSchema) {
        Map<String, Object> side = new HashMap<>(Map.of("objectId", dataSourceId, "query", "SELECT ID, NAME, QTY FROM T", "attributes", List.of("ID")));
        if (defaultSchema != null) {
            side.put("defaultSchema", defaultSchema);
        }
        return side;
    }

    /**
     * A fresh settings object, loaded from the options map against the test project with a new
     * runnable context.
     */
    private static DCCompareTaskSettings load(Map<String, Object> options) {
        DCCompareTaskSettings settings = new DCCompareTaskSettings();
        settings.loadConfiguration(new DBRRunnableContext(), options, PROJECT);
        return settings;
    }

    @Test
    void queryComparesLikeATableOnItsDefaultSchema() throws Exception {
        String dataSource = schemaDatabase();
        Map<String, Object> pair = pair(table(LEFT_ROWS), dataSource);
        // With defaultSchema S, the query's T reaches S.T, which holds RIGHT_ROWS, so the result
        // matches a plain table compare.
        pair.put("second", querySide(dataSource, "S"));
        TaskFixture.Result result = run(state("inputs", List.of(pair)));
        assertEquals(List.of(), result.errors());
        assertEquals(ALL_CHANGES, changes(result.summary()));

        // Without defaultSchema the pair is dropped: no summary comes back, and the log says the
        // attributes couldn't be loaded.
        pair.put("second", querySide(dataSource, null));
        TaskFixture.Result withoutSchema = run(state("inputs", List.of(pair)));
        assertEquals(List.of(), withoutSchema.summaries());
        assertTrue(withoutSchema.log().contains("Can't load attributes"), withoutSchema.log());
    }

    @Test
    void otherQueryContainerFormsCompareTheSameWay() throws Exception {
        String left = table(LEFT_ROWS);
        String right = table(RIGHT_ROWS);
        // Resolves the right table's id to its object to get the data source the query containers
        // run on.
        DBPDataSource dataSource = ((DBSObject) DBUtils.findObjectById(new VoidProgressMonitor(), PROJECT, right)).getDataSource();
        // Two ways of building a query container: without an execution context, and with one taken
        // from the data source's default context.
        for (DBSDataContainer query : List.of(
            DCUtils.createDataContainerFromQuery(dataSource, "SELECT ID, NAME, QTY FROM T"),
            DCUtils.createDataContainerFromQuery(dataSource, "SELECT ID, NAME, QTY FROM T", dataSource.getDefaultContext(false)))) {
            // Settings are loaded from a table pair, and then the target side is replaced with the
            // query container by hand.
            DCCompareTaskSettings settings = load(state("inputs", List.of(pair(left, right))));
            DCCompareTaskSettings.Input input = settings.getInputs().get(0);
            // The query's attributes come in SELECT order, so index 0 is ID, 1 is NAME and 2 is
            // QTY.
            List<DBSAttributeBase> attributes = DTUtils.getAttributes(new VoidProgressMonitor(), query, query);
            input.setContainer(DCChangeRelation.TARGET, query);
            // The key and the mappings are reset after setContainer, because the ones loaded with
            // the table point at the table's attributes. Each mapping keeps its source column and
            // takes the query's column as its target.
            input.setKeys(DCChangeRelation.TARGET, new DBSAttributeBase[]{attributes.get(0)});
            input.setMappings(List.of(new DCSettings.Mapping(input.getMappings().get(0).source(), attributes.get(1)),
                new DCSettings.Mapping(input.getMappings().get(1).source(), attributes.get(2))));

            // Calls perform directly and sends the log to a stream that discards it.
            var summary = DCCompareTaskHandler.perform(new VoidProgressMonitor(), PROJECT, new PrintStream(OutputStream.nullOutputStream()), input, settings, 0);
            assertEquals(ALL_CHANGES, changes(summary));
        }
    }

    @Test
    void savedSettingsLoadBackToTheSamePairsAndOptions() throws Exception {
        String dataSource = schemaDatabase();
        String left = table(LEFT_ROWS);
        Map<String, Object> queryPair = pair(left, dataSource);
        queryPair.put("second", querySide(dataSource, "S"));
        // Every option gets a value, so the round trip below checks each one.
        Map<String, Object> options = state("inputs", List.of(pair(left, table(RIGHT_ROWS)), queryPair),
            "comparedRowsLimit", 7, "differentRowsLimit", 8, "fetchSize", 9, "storeResultsInMemory", false, "includeModifiedRows", false,
            "includeDeletedRows", false, "includeInsertedRows", false, "openNewConnections", true, "openViewerOnFinish", false,
            "queryRowsCount", true, "outputFilePath", "out.csv", "outputFileFormat", "daff", "outputRelation", "TARGET", "outputOrder", "BY_TYPE");

        Map<String, Object> saved = new HashMap<>();
        // Save, load, save again: equal maps show that a load followed by a save keeps everything
        // the first save wrote.
        load(options).saveConfiguration(saved);
        DCCompareTaskSettings loaded = load(saved);
        Map<String, Object> savedAgain = new HashMap<>();
        loaded.saveConfiguration(savedAgain);

        assertEquals(saved, savedAgain);
        assertEquals(2, loaded.getInputs().size());
        DCCompareTaskSettings.Input query = loaded.getInputs().get(1);
        // The query side comes back as a query container with its SQL text and default schema, not
        // as a resolved table.
        assertEquals("SELECT ID, NAME, QTY FROM T", ((SQLQueryContainer) query.getContainer(DCChangeRelation.TARGET)).getQuery().getText());
        assertEquals("S", ((DCQueryDataContainer) query.getContainer(DCChangeRelation.TARGET)).getDefaults().schemaName());
        assertEquals(List.of("ID"), Arrays.stream(query.getKeys(DCChangeRelation.TARGET)).map(DBSAttributeBase::getName).toList());
        assertEquals(List.of("NAME->NAME", "QTY->QTY"), query.getMappings().stream().map(m -> m.source().getName() + "->" + m.target().getName()).toList());
        assertEquals(List.of(7, 8, 9), List.of(loaded.getComparedRowsLimit(), loaded.getDifferentRowsLimit(), loaded.getFetchSize()));
        assertEquals(List.of(false, false, false, false, true, false, true), List.of(loaded.isStoreResultsInMemory(), loaded.isIncludeModifiedRows(),
            loaded.isIncludeDeletedRows(), loaded.isIncludeInsertedRows(), loaded.isOpenNewConnections(), loaded.isOpenViewerOnFinish(), loaded.isQueryRowsCount()));
        assertEquals(List.of("out.csv", "daff", "TARGET", "BY_TYPE"), List.of(loaded.getOutputFilePath(), loaded.getExporterDescriptor().getId(),
            loaded.getOutputRelation().name(), loaded.getOutputOrder().name()));
        // A table side is saved as its object id, project name and key attributes only.
        assertEquals(Map.of("objectId", left, "project", "test", "attributes", List.of("ID")),
            ((Map<?, ?>) ((List<?>) saved.get("inputs")).get(0)).get("first"));
    }

    @Test
    void pairOptionPairsNeighbouringContainers() throws Exception {
        // Resolves three table ids to containers. The lambda rethrows the checked exception of
        // findObjectById as an unchecked one, because Stream.map cannot throw it.
        List<DBSDataContainer> containers = List.of(table(LEFT_ROWS), table(RIGHT_ROWS), table(LEFT_ROWS)).stream()
            .map(id -> {
                try {
                    return (DBSDataContainer) DBUtils.findObjectById(new VoidProgressMonitor(), PROJECT, id);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toList();
        DCCompareTaskSettings settings = new DCCompareTaskSettings();

        // With the pair option set to Boolean.TRUE, neighbours are paired: containers 0 and 1 form
        // the first input, and container 2, which has no partner, forms a second input with no
        // target.
        settings.loadSettingsFromInput(containers, Map.of(DCCompareTaskSettings.OPTION_PAIR, Boolean.TRUE));
        assertEquals(2, settings.getInputs().size());
        assertEquals(containers.get(1), settings.getInputs().get(0).getContainer(DCChangeRelation.TARGET));
        assertEquals(containers.get(2), settings.getInputs().get(1).getContainer(DCChangeRelation.SOURCE));
        assertNull(settings.getInputs().get(1).getContainer(DCChangeRelation.TARGET));

        // Each call replaces the inputs instead of adding to them. With the string "true", the
        // three containers give three inputs, one each.
        settings.loadSettingsFromInput(containers, Map.of(DCCompareTaskSettings.OPTION_PAIR, "true"));
        assertEquals(3, settings.getInputs().size());

        // Such a pair has no keys yet; it saves, and loads back to the same containers.
        settings.loadSettingsFromInput(containers.subList(0, 2), Map.of(DCCompareTaskSettings.OPTION_PAIR, Boolean.TRUE));
        Map<String, Object> saved = new HashMap<>();
        settings.saveConfiguration(saved);
        // Loads a fresh settings object from the saved map to read back the first input.
        DCCompareTaskSettings.Input loaded = load(saved).getInputs().get(0);
        // Compared by full id, so the check does not depend on the loaded containers being the
        // same objects.
        assertEquals(List.of(DBUtils.getObjectFullId(containers.get(0)), DBUtils.getObjectFullId(containers.get(1))),
            List.of(DBUtils.getObjectFullId(loaded.getContainer(DCChangeRelation.SOURCE)), DBUtils.getObjectFullId(loaded.getContainer(DCChangeRelation.TARGET))));
    }

    @Test
    void importRemapsProjectReferencesInBothStateForms() {
        Map<String, String> mapping = Map.of("old", "new");
        // The pair state names the old project at its own level and in first. Second names a
        // project that is not in the mapping and must stay as it is.
        Map<String, Object> pairState = new HashMap<>(Map.of("project", "old",
            "first", new HashMap<>(Map.of("project", "old")), "second", new HashMap<>(Map.of("project", "other"))));
        Map<String, Object> inputsState = new HashMap<>(Map.of("inputs", List.of(pairState)));
        // Returns true because at least one reference was rewritten.
        assertTrue(new DCCompareTaskHandler().transformTaskState(inputsState, mapping));
        assertEquals(List.of("new", "new", "other"), List.of(pairState.get("project"), ((Map<?, ?>) pairState.get("first")).get("project"),
            ((Map<?, ?>) pairState.get("second")).get("project")));

        // The single-pair form has first and second at the top level with no inputs list; only
        // second names the mapped project.
        Map<String, Object> singleState = new HashMap<>(Map.of("first", new HashMap<>(Map.of("project", "x")),
            "second", new HashMap<>(Map.of("project", "old"))));
        assertTrue(new DCCompareTaskHandler().transformTaskState(singleState, mapping));
        assertEquals("new", ((Map<?, ?>) singleState.get("second")).get("project"));
        // A second call finds nothing left to remap and returns false.
        assertFalse(new DCCompareTaskHandler().transformTaskState(singleState, mapping));
    }
}
