/*
 * Holds the settings of a data-compare task: a list of source/target input pairs with their key
 * attributes and column mappings, plus row limits, filters for which row kinds to include,
 * connection and viewer flags, and output-file options. loadConfiguration reads a saved options
 * map inside a runnable context. It resolves each side's object id, and optional query, into a
 * data container whose attributes are indexed by name, so stored key and mapping names can be
 * matched. saveConfiguration writes the same shape back, always as an "inputs" list.
 * loadSettingsFromInput instead builds inputs from selected containers, pairing neighbours on
 * request. Any pair that cannot be resolved is dropped with a logged error; the load itself does
 * not fail.
 */
package com.renritor.data.compare.model.tasks;

import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCQueryDataContainer;
import com.renritor.data.compare.model.DCRegistry;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCUtils;
import com.renritor.data.compare.model.exporter.DCExporterDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.sql.SQLQueryContainer;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.task.DBTTaskSettingsInput;
import org.jkiss.dbeaver.tools.transfer.DTUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;

public class DCCompareTaskSettings implements DBTTaskSettingsInput<DBSDataContainer> {

    private static final Log log = Log.getLog(DCCompareTaskSettings.class);
    /**
     * Read by loadSettingsFromInput, which compares the value by identity with Boolean.TRUE, so
     * only a real Boolean true turns pairing on and a string "true" does not.
     */
    public static final String OPTION_PAIR = "pair";

    /**
     * Result of resolving one side: the name-keyed map is what key and mapping names are looked up
     * in, while the ordered list keeps the container's own column order for Input.setAttributes.
     */
    private static final class ContainerInfo {
        private final DBSDataContainer container;
        private final Map<String, DBSAttributeBase> attributes;
        private final List<DBSAttributeBase> orderedAttributes;

        private ContainerInfo(
                DBSDataContainer container,
                Map<String, DBSAttributeBase> attributes,
                List<DBSAttributeBase> orderedAttributes
        ) {
            this.container = container;
            this.attributes = attributes;
            this.orderedAttributes = orderedAttributes;
        }

    }

    /**
     * One comparison pair; the source relation uses the left fields and every other relation uses
     * the right fields, chosen by relation.isSource().
     */
    public static final class Input {
        private DBSDataContainer leftContainer;
        private DBSDataContainer rightContainer;
        private DBSAttributeBase[] leftKeys;
        private DBSAttributeBase[] rightKeys;
        private List<DBSAttributeBase> leftAttributes;
        private List<DBSAttributeBase> rightAttributes;
        private final List<DCSettings.Mapping> mappings = new ArrayList<>();

        public DBSDataContainer getContainer(DCChangeRelation relation) {
            return relation.isSource() ? leftContainer : rightContainer;
        }

        public void setContainer(DCChangeRelation relation, DBSDataContainer container) {
            if (relation.isSource()) {
                leftContainer = container;
                // A new container makes the previous column list stale, so getAttributes returns
                // null for this side until setAttributes is called again.
                leftAttributes = null; // Invalidate
            } else {
                rightContainer = container;
                rightAttributes = null; // Invalidate
            }
        }

        /**
         * Can be null: loadAttributes returns null when any stored key name is unknown, and inputs
         * built by loadSettingsFromInput never set keys.
         */
        public DBSAttributeBase[] getKeys(DCChangeRelation relation) {
            return relation.isSource() ? leftKeys : rightKeys;
        }

        public void setKeys(DCChangeRelation relation, DBSAttributeBase[] value) {
            if (relation.isSource()) {
                leftKeys = value;
            } else {
                rightKeys = value;
            }
        }

        /**
         * Returns the live list, so callers that change it change this input; saveInput reads the
         * same list directly.
         */
        public List<DCSettings.Mapping> getMappings() {
            return mappings;
        }

        /**
         * Copies the elements into the owned final list rather than keeping the caller's list, so
         * later changes to the argument do not reach this input.
         */
        public void setMappings(List<DCSettings.Mapping> mappings) {
            this.mappings.clear();
            this.mappings.addAll(mappings);
        }

        public List<DBSAttributeBase> getAttributes(DCChangeRelation relation) {
            return relation.isSource() ? leftAttributes : rightAttributes;
        }

        /**
         * List.copyOf stores an unmodifiable snapshot and throws NullPointerException for a null
         * list or null elements.
         */
        public void setAttributes(DCChangeRelation relation, List<? extends DBSAttributeBase> attributes) {
            if (relation.isSource()) {
                leftAttributes = List.copyOf(attributes);
            } else {
                rightAttributes = List.copyOf(attributes);
            }
        }

    }

    /**
     * Ordered pairs to compare; saveConfiguration writes them in this order and getInputs hands
     * out a copy.
     */
    private final List<Input> inputs = new ArrayList<>();
    /**
     * These initial values equal the fallbacks used in loadConfiguration, so an option missing
     * from a saved map yields the same value as a fresh instance.
     */
    private int comparedRowsLimit = 0;
    private int differentRowsLimit = 10000;
    private int fetchSize = 10000;
    private boolean storeResultsInMemory = true;
    private boolean includeModifiedRows = true;
    private boolean includeDeletedRows = true;
    private boolean includeInsertedRows = true;
    private boolean openNewConnections = false;
    private boolean openViewerOnFinish = true;
    private boolean queryRowsCount = false;
    /**
     * Same "sql" fallback that loadConfiguration uses when no outputFileFormat is stored.
     */
    private DCExporterDescriptor exporterDescriptor = DCRegistry.getInstance().getExporter(DCRegistry.DEFAULT_EXPORTER);
    private String outputFilePath;
    private DCChangeRelation outputRelation = DCChangeRelation.SOURCE;
    private DCChangeOrder outputOrder = DCChangeOrder.DEFAULT;

    @Override
    public void loadConfiguration(DBRRunnableContext runnableContext, Map<String, Object> options, DBPProject project) {
        try {
            // Lookups run through the runnable context so they get a progress monitor; an
            // exception thrown inside comes back wrapped in InvocationTargetException and is only
            // logged, keeping any inputs already added.
            runnableContext.run(true, true, monitor -> {
                // Returning here skips the scalar options too, so every field keeps its current
                // value.
                if (!options.containsKey("first") && !options.containsKey("inputs")) {
                    // No options
                    return;
                }
                // When "inputs" exists it wins and any top-level "first"/"second" is ignored; an
                // empty list adds nothing but the scalar options are still read.
                if (options.containsKey("inputs")) {
                    for (Map<String, Object> inputOptions : JSONUtils.getObjectList(options, "inputs")) {
                        var input = loadInput(monitor, project, inputOptions);
                        if (input != null) {
                            inputs.add(input);
                        }
                    }
                } else {
                    // Otherwise the options map itself is treated as one pair holding "first",
                    // "second" and "mappings".
                    var single = loadInput(monitor, project, options);
                    if (single != null) {
                        inputs.add(single);
                    }
                }
                // Each scalar falls back to its field's initial value when the key is absent.
                comparedRowsLimit = CommonUtils.toInt(options.get("comparedRowsLimit"), 0);
                differentRowsLimit = CommonUtils.toInt(options.get("differentRowsLimit"), 10000);
                fetchSize = CommonUtils.toInt(options.get("fetchSize"), 10000);
                storeResultsInMemory = CommonUtils.getBoolean(options.get("storeResultsInMemory"), true);
                includeModifiedRows = CommonUtils.getBoolean(options.get("includeModifiedRows"), true);
                includeDeletedRows = CommonUtils.getBoolean(options.get("includeDeletedRows"), true);
                includeInsertedRows = CommonUtils.getBoolean(options.get("includeInsertedRows"), true);
                openNewConnections = CommonUtils.getBoolean(options.get("openNewConnections"), false);
                openViewerOnFinish = CommonUtils.getBoolean(options.get("openViewerOnFinish"), true);
                queryRowsCount = CommonUtils.getBoolean(options.get("queryRowsCount"), false);
                outputFilePath = CommonUtils.toString(options.get("outputFilePath"), null);
                outputRelation = CommonUtils.valueOf(DCChangeRelation.class, CommonUtils.toString(options.get("outputRelation")), DCChangeRelation.SOURCE);
                outputOrder = CommonUtils.valueOf(DCChangeOrder.class, CommonUtils.toString(options.get("outputOrder")), DCChangeOrder.DEFAULT);
                // saveConfiguration stores outputFileFormat only together with a non-blank
                // outputFilePath, so without a path this resolves the "sql" exporter.
                exporterDescriptor = DCRegistry.getInstance().getExporter(CommonUtils.toString(options.get("outputFileFormat"), DCRegistry.DEFAULT_EXPORTER));
            });
        } catch (InvocationTargetException e) {
            // Logs the wrapped cause rather than the wrapper.
            log.error(e.getTargetException());
        } catch (InterruptedException e) {
            log.debug("Canceled by user", e);
        }
    }

    /**
     * Builds one pair from the "first" and "second" sub-maps. Both containers must resolve or the
     * pair is dropped, but unresolved keys only leave that side's keys null and the pair is still
     * returned.
     */
    private Input loadInput(DBRProgressMonitor monitor, DBPProject project, Map<String, Object> options) {
        Map<String, Object> firstOptions = JSONUtils.getObject(options, "first");
        Map<String, Object> secondOptions = JSONUtils.getObject(options, "second");
        var firstContainer = loadContainer(monitor, project, firstOptions);
        var secondContainer = loadContainer(monitor, project, secondOptions);
        if (firstContainer == null || secondContainer == null) {
            return null;
        }
        var result = new Input();
        result.setContainer(DCChangeRelation.SOURCE, firstContainer.container);
        result.setContainer(DCChangeRelation.TARGET, secondContainer.container);
        result.setAttributes(DCChangeRelation.SOURCE, firstContainer.orderedAttributes);
        result.setAttributes(DCChangeRelation.TARGET, secondContainer.orderedAttributes);
        result.setKeys(DCChangeRelation.SOURCE, loadAttributes(firstContainer, firstOptions));
        result.setKeys(DCChangeRelation.TARGET, loadAttributes(secondContainer, secondOptions));
        // Mappings are read from the pair-level map, beside "first" and "second", not from either
        // side's sub-map.
        result.setMappings(loadMappings(firstContainer, secondContainer, options));
        return result;
    }

    /**
     * With a non-empty "query", objectId must name a data source, and the query becomes a
     * container using the stored default catalog and schema; otherwise the found object is used
     * directly as the data container. Every failure is logged and returns null.
     */
    private ContainerInfo loadContainer(DBRProgressMonitor monitor, DBPProject project, Map<String, Object> options) {
        try {
            var object = loadObject(monitor, project, CommonUtils.toString(options.get("objectId")));
            if (object == null) {
                return null;
            }
            var query = CommonUtils.toString(options.get("query"));
            DBSDataContainer container;
            if (CommonUtils.isNotEmpty(query)) {
                try {
                    container = DCUtils.createDataContainerFromQuery(
                            monitor,
                            (DBPDataSourceContainer) object,
                            query,
                            new DBCCachedContextDefaults(
                                    JSONUtils.getString(options, "defaultCatalog"),
                                    JSONUtils.getString(options, "defaultSchema")
                            )
                    );
                } catch (DBException e) {
                    log.error("Can't create data container from query", e);
                    return null;
                }
            } else {
                container = (DBSDataContainer) object;
            }
            // Load attributes
            List<? extends DBSAttributeBase> attributes;
            try {
                // Any failure to read the columns drops this side, and therefore the whole pair in
                // loadInput.
                attributes = DTUtils.getAttributes(monitor, container, container);
            } catch (DBException e) {
                log.error("Can't load attributes for object '" + DBUtils.getObjectFullName(object, DBPEvaluationContext.UI) + "'", e);
                return null;
            }
            // When names repeat, the later attribute overwrites the earlier one, so names resolve
            // to the last attribute with that name.
            Map<String, DBSAttributeBase> attributesMap = new HashMap<>();
            for (DBSAttributeBase attribute : attributes) {
                attributesMap.put(attribute.getName(), attribute);
            }
            return new ContainerInfo(
                    container,
                    attributesMap,
                    List.copyOf(attributes)
            );
        } finally {
            // Ends the task that loadObject began, even on the early null returns above.
            monitor.done();
        }
    }

    /**
     * Starts a one-unit monitor task that the caller must finish. A missing object and a lookup
     * exception are both logged with the project name and turned into null.
     */
    private static DBSObject loadObject(DBRProgressMonitor monitor, DBPProject project, String objectId) {
        try {
            monitor.beginTask("Load object '" + objectId + "'", 1);
            var result = DBUtils.findObjectById(monitor, project, objectId);
            monitor.worked(1);
            if (result == null) {
                log.error("Can't find object '" + objectId + "' in project '" + project.getName() + "'");
                return null;
            }
            return result;
        } catch (DBException e) {
            log.error("Can't find object '" + objectId + "' in project '" + project.getName() + "'", e);
            return null;
        }
    }

    /**
     * All or nothing: with stored names ["id","code"] and no "code" column, the whole result is
     * null rather than [id]. An absent or empty list gives an empty array.
     */
    private DBSAttributeBase[] loadAttributes(ContainerInfo container, Map<String, Object> input) {
        List<DBSAttributeBase> attributes = new ArrayList<>();
        for (var attrName : JSONUtils.getStringList(input, "attributes")) {
            var attr = loadAttribute(container, attrName, "key");
            if (attr == null) {
                return null;
            }
            attributes.add(attr);
        }
        return attributes.toArray(new DBSAttributeBase[0]);
    }

    private List<DCSettings.Mapping> loadMappings(
            ContainerInfo sourceContainer,
            ContainerInfo targetContainer,
            Map<String, Object> opts
    ) {
        List<DCSettings.Mapping> mappings = new ArrayList<>();
        // Unlike keys, each mapping resolves on its own: of {a→a, b→zz} with no target column zz,
        // only a→a is kept.
        for (Map<String, Object> mapping : JSONUtils.getObjectList(opts, "mappings")) {
            var attrSourceName = CommonUtils.toString(mapping.get("source"));
            var attrTargetName = CommonUtils.toString(mapping.get("target"));
            var sourceAttr = loadAttribute(sourceContainer, attrSourceName, "source");
            var targetAttr = loadAttribute(targetContainer, attrTargetName, "target");
            if (sourceAttr == null || targetAttr == null) {
                continue;
            }
            mappings.add(new DCSettings.Mapping(sourceAttr, targetAttr));
        }
        return mappings;
    }

    /**
     * The which argument only labels the error message; lookup is by exact name in the map built
     * in loadContainer.
     */
    private DBSAttributeBase loadAttribute(ContainerInfo container, String attrName, String which) {
        var attr = container.attributes.get(attrName);
        if (attr == null) {
            log.error("Can't find " + which + " attribute '" + attrName + "'");
            return null;
        }
        return attr;
    }

    @Override
    public void saveConfiguration(Map<String, Object> options) {
        // Always writes the list form, so a later load takes the "inputs" branch even for a single
        // pair.
        options.put("inputs", inputs.stream().map(this::saveInput).toList());
        options.put("comparedRowsLimit", comparedRowsLimit);
        options.put("differentRowsLimit", differentRowsLimit);
        options.put("fetchSize", fetchSize);
        options.put("storeResultsInMemory", storeResultsInMemory);
        options.put("includeModifiedRows",includeModifiedRows);
        options.put("includeDeletedRows",includeDeletedRows);
        options.put("includeInsertedRows",includeInsertedRows);
        options.put("openNewConnections", openNewConnections);
        options.put("openViewerOnFinish", openViewerOnFinish);
        options.put("queryRowsCount", queryRowsCount);
        // Output options travel together and only with a non-blank path; when they are not
        // written, loading falls back to "sql", SOURCE and DEFAULT.
        if (!CommonUtils.isEmptyTrimmed(outputFilePath)) {
            options.put("outputFilePath", outputFilePath);
            options.put("outputFileFormat", exporterDescriptor.getId());
            options.put("outputRelation", outputRelation.name());
            options.put("outputOrder", outputOrder.name());
        }
    }

    /**
     * Mirrors loadInput: columns are stored by name only, and LinkedHashMap keeps "first",
     * "second", "mappings" in a fixed order.
     */
    private Map<String, Object> saveInput(Input input) {
        var mappings = new ArrayList<Map<String, String>>();
        for (var entry : input.mappings) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("source", entry.source().getName());
            map.put("target", entry.target().getName());
            mappings.add(map);
        }
        Map<String, Object> savedInput = new LinkedHashMap<>();
        savedInput.put("first", saveDataContainer(input.getContainer(DCChangeRelation.SOURCE), input.getKeys(DCChangeRelation.SOURCE)));
        savedInput.put("second", saveDataContainer(input.getContainer(DCChangeRelation.TARGET), input.getKeys(DCChangeRelation.TARGET)));
        savedInput.put("mappings", mappings);
        return savedInput;
    }

    public Map<String, Object> saveDataContainer(DBSDataContainer container, DBSAttributeBase[] keys) {
        Map<String, Object> input = new LinkedHashMap<>();
        // Keys are null until set, as after loadSettingsFromInput: then none are saved, and an
        // absent list loads back as no keys.
        if (keys != null) {
            input.put("attributes", Arrays.stream(keys).map(DBPNamedObject::getName).collect(Collectors.toList()));
        }
        // A query container is saved as its data source id plus query text and defaults, which is
        // exactly what loadContainer needs to rebuild it; any other container is saved by its own
        // full id.
        SQLQueryContainer queryContainer = GeneralUtils.adapt(container, SQLQueryContainer.class);
        if (queryContainer != null && queryContainer.getDataSourceContainer() != null) {
            input.put("objectId", DBUtils.getObjectFullId(queryContainer.getDataSourceContainer()));
            input.put("query", queryContainer.getQuery().getText());
            // A DCQueryDataContainer carries the defaults it was built with; for any other query
            // container they are captured from its current execution context.
            var defaults = queryContainer instanceof DCQueryDataContainer comparisonQuery ?
                    comparisonQuery.getDefaults() :
                    DCQueryDataContainer.captureDefaults(queryContainer.getExecutionContext());
            // A null catalog or schema is left out of the map rather than stored as null.
            if (defaults.catalogName() != null) {
                input.put("defaultCatalog", defaults.catalogName());
            }
            if (defaults.schemaName() != null) {
                input.put("defaultSchema", defaults.schemaName());
            }
        } else {
            input.put("objectId", DBUtils.getObjectFullId(container));
            input.put("project", DBUtils.getObjectOwnerProject(container).getId());
        }
        return input;
    }

    @Override
    public void loadSettingsFromInput(List<DBSDataContainer> input, Map<String, Object> options) {
        inputs.clear();
        var pair = options.get(OPTION_PAIR) == Boolean.TRUE;
        for (int i = 0; i < input.size(); i++) {
            var pairInput = new Input();
            pairInput.setContainer(DCChangeRelation.SOURCE, input.get(i));
            if (pair && i + 1 < input.size()) {
                pairInput.setContainer(DCChangeRelation.TARGET, input.get(i + 1));
                // Skips the container just used as the target so it does not also start a pair.
                i++;
            }
            inputs.add(pairInput);
        }
    }

    public List<Input> getInputs() {
        // The list is an unmodifiable copy, but the Input objects are shared, so changing one
        // changes these settings.
        return List.copyOf(inputs);
    }

    public void setInputs(Collection<Input> value) {
        // Replaces rather than appends; addInput appends.
        inputs.clear();
        inputs.addAll(value);
    }

    public void addInput(Input input) {
        inputs.add(input);
    }

    public int getComparedRowsLimit() {
        return comparedRowsLimit;
    }

    public void setComparedRowsLimit(int comparedRowsLimit) {
        this.comparedRowsLimit = comparedRowsLimit;
    }

    public int getDifferentRowsLimit() {
        return differentRowsLimit;
    }

    public void setDifferentRowsLimit(int differentRowsLimit) {
        this.differentRowsLimit = differentRowsLimit;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public boolean isStoreResultsInMemory() {
        return storeResultsInMemory;
    }

    public void setStoreResultsInMemory(boolean storeResultsInMemory) {
        this.storeResultsInMemory = storeResultsInMemory;
    }

    public boolean isIncludeModifiedRows() {
        return includeModifiedRows;
    }

    public void setIncludeModifiedRows(boolean includeModifiedRows) {
        this.includeModifiedRows = includeModifiedRows;
    }

    public boolean isIncludeDeletedRows() {
        return includeDeletedRows;
    }

    public void setIncludeDeletedRows(boolean includeDeletedRows) {
        this.includeDeletedRows = includeDeletedRows;
    }

    public boolean isIncludeInsertedRows() {
        return includeInsertedRows;
    }

    public void setIncludeInsertedRows(boolean includeInsertedRows) {
        this.includeInsertedRows = includeInsertedRows;
    }

    public boolean isOpenNewConnections() {
        return openNewConnections;
    }

    public void setOpenNewConnections(boolean openNewConnections) {
        this.openNewConnections = openNewConnections;
    }

    public boolean isOpenViewerOnFinish() {
        return openViewerOnFinish;
    }

    public void setOpenViewerOnFinish(boolean value) {
        this.openViewerOnFinish = value;
    }

    public boolean isQueryRowsCount() {
        return queryRowsCount;
    }

    public void setQueryRowsCount(boolean value) {
        this.queryRowsCount = value;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public DCExporterDescriptor getExporterDescriptor() {
        return exporterDescriptor;
    }

    public void setExporterDescriptor(DCExporterDescriptor exporterDescriptor) {
        this.exporterDescriptor = exporterDescriptor;
    }

    public DCChangeRelation getOutputRelation() {
        return outputRelation;
    }

    public void setOutputRelation(DCChangeRelation outputRelation) {
        this.outputRelation = outputRelation;
    }

    public DCChangeOrder getOutputOrder() {
        return outputOrder;
    }

    public void setOutputOrder(DCChangeOrder outputOrder) {
        this.outputOrder = outputOrder;
    }

}
