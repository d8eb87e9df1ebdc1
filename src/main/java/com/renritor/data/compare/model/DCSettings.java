/*
 * Holds everything one comparison run needs: the two inputs, the column mappings between them, row
 * limits, fetch size, which change kinds to report, and output options. The mappings are fixed at
 * construction and indexed three ways, so lookups by side or by source column need no search. The
 * remaining options are mutable and start as zero, false or null until a setter is called.
 */
package com.renritor.data.compare.model;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * Combines all user's settings to perform data compare.
 */
public class DCSettings {
    private final DCInput leftInput;
    private final DCInput rightInput;
    private final List<Mapping> mappings;
    /**
     * Stays index-aligned with mappingTargets: entry i of each comes from mapping i.
     */
    private final List<DBSAttributeBase> mappingSources;
    private final List<DBSAttributeBase> mappingTargets;
    private final Map<DBSAttributeBase, DBSAttributeBase> mappingLookup;
    private long comparedRowsLimit;
    private long differentRowsLimit;
    private int fetchSize;
    private boolean includeModifiedRows;
    private boolean includeDeletedRows;
    private boolean includeInsertedRows;
    private boolean storeResultsInMemory;
    private boolean openNewConnections;
    private boolean queryRowsCount;
    /**
     * Stays null unless set, so readers must check before writing to it.
     */
    @Nullable
    private PrintStream outputLogStream;

    public record Mapping(DBSAttributeBase source, DBSAttributeBase target) {
    }

    /**
     * The mappings list is stored as given, while the derived lists are built once here. Later
     * changes to the caller's list reach getMappings() but not the derived indexes.
     */
    public DCSettings(@NotNull DCInput leftInput, @NotNull DCInput rightInput, @NotNull List<Mapping> mappings) {
        this.leftInput = leftInput;
        this.rightInput = rightInput;
        this.mappings = mappings;
        // The side lists come from Stream.toList and are unmodifiable. With mappings [(a,x),
        // (b,y)], the sources are [a, b] and the targets are [x, y].
        this.mappingSources = mappings.stream().map(Mapping::source).toList();
        this.mappingTargets = mappings.stream().map(Mapping::target).toList();
        // Collectors.toMap throws IllegalStateException when one source attribute is mapped twice,
        // and NullPointerException when a target is null. Each source column may therefore map to
        // exactly one non-null target.
        this.mappingLookup = mappings.stream().collect(Collectors.toMap(Mapping::source, Mapping::target));
    }

    @NotNull
    public DCInput getInput(@NotNull DCChangeRelation relation) {
        // SOURCE resolves to the left input and TARGET to the right.
        return relation.isSource() ? leftInput : rightInput;
    }

    @NotNull
    public DCInput getLeftInput() {
        return leftInput;
    }

    @NotNull
    public DCInput getRightInput() {
        return rightInput;
    }

    @NotNull
    public List<Mapping> getMappings() {
        return mappings;
    }

    /**
     * Returns one side's attributes in mapping order, which suits aligning a row's values between
     * sides by position.
     */
    @NotNull
    public List<DBSAttributeBase> getMappings(@NotNull DCChangeRelation relation) {
        return switch (relation) {
            case SOURCE -> mappingSources;
            case TARGET -> mappingTargets;
        };
    }

    /**
     * Returns null when the source attribute has no mapping.
     */
    @Nullable
    public DBSAttributeBase getMappingTarget(@NotNull DBSAttributeBase source) {
        return mappingLookup.get(source);
    }

    public long getComparedRowsLimit() {
        return comparedRowsLimit;
    }

    public void setComparedRowsLimit(long comparedRowsLimit) {
        this.comparedRowsLimit = comparedRowsLimit;
    }

    public long getDifferentRowsLimit() {
        return differentRowsLimit;
    }

    public void setDifferentRowsLimit(long differentRowsLimit) {
        this.differentRowsLimit = differentRowsLimit;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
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

    public boolean isStoreResultsInMemory() {
        return storeResultsInMemory;
    }

    public void setStoreResultsInMemory(boolean storeResultsInMemory) {
        this.storeResultsInMemory = storeResultsInMemory;
    }

    public boolean isOpenNewConnections() {
        return openNewConnections;
    }

    public void setOpenNewConnections(boolean openNewConnections) {
        this.openNewConnections = openNewConnections;
    }

    public boolean isQueryRowsCount() {
        return queryRowsCount;
    }

    public void setQueryRowsCount(boolean queryRowsCount) {
        this.queryRowsCount = queryRowsCount;
    }

    @Nullable
    public PrintStream getOutputLogStream() {
        return outputLogStream;
    }

    public void setOutputLogStream(@Nullable PrintStream outputLogStream) {
        this.outputLogStream = outputLogStream;
    }
}
