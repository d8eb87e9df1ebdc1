/*
 * Holds the outcome of one compare: the settings, the change list, the merged read statistics of
 * both inputs, and the counters and elapsed time that the engine sets after the merge loop ends.
 * Counters stay 0 and the time stays zero until their setters are called.
 */
package com.renritor.data.compare.model.impl;

import com.renritor.data.compare.model.DCChangeList;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCSummary;

import java.time.Duration;

import org.jkiss.dbeaver.model.exec.DBCStatistics;

public class DCSummaryImpl implements DCSummary {
    private final DCSettings settings;
    private final DCChangeList changes;
    /**
     * The combined read statistics of both inputs, built by the engine.
     */
    private final DBCStatistics statistics;

    /**
     * Set from the merge counters, which grow only for the change categories the settings include.
     */
    private long totalComparedRowsCount;
    private long insertedRowsCount;
    private long deletedRowsCount;
    private long modifiedRowsCount;
    private Duration compareTime = Duration.ZERO;

    public DCSummaryImpl(DCSettings settings, DCChangeList changes, DBCStatistics statistics) {
        this.settings = settings;
        this.changes = changes;
        this.statistics = statistics;
    }

    @Override
    public DBCStatistics getStatistics() {
        return statistics;
    }

    @Override
    public Duration getCompareTime() {
        return compareTime;
    }

    public void setCompareTime(Duration compareTime) {
        this.compareTime = compareTime;
    }

    @Override
    public long getInsertedRowsCount() {
        return insertedRowsCount;
    }

    public void setInsertedRowsCount(long insertedRowsCount) {
        this.insertedRowsCount = insertedRowsCount;
    }

    @Override
    public long getDeletedRowsCount() {
        return deletedRowsCount;
    }

    public void setDeletedRowsCount(long deletedRowsCount) {
        this.deletedRowsCount = deletedRowsCount;
    }

    @Override
    public long getModifiedRowsCount() {
        return modifiedRowsCount;
    }

    public void setModifiedRowsCount(long modifiedRowsCount) {
        this.modifiedRowsCount = modifiedRowsCount;
    }

    @Override
    public long getTotalComparedRowsCount() {
        return totalComparedRowsCount;
    }

    public void setTotalComparedRowsCount(long comparedRowsCount) {
        this.totalComparedRowsCount = comparedRowsCount;
    }

    @Override
    public long getTotalDifferentRowsCount() {
        // Not stored: it asks the change list for its size on each call, so the result reflects
        // the list at the time of the call.
        return changes.size();
    }

    @Override
    public DCSettings getSettings() {
        return settings;
    }

    @Override
    public DCChangeList getChangeList() {
        return changes;
    }
}
