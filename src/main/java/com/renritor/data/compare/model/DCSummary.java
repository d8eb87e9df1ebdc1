/*
 * Reports the outcome of a comparison run: elapsed time, per-kind and total row counts, the
 * settings used, the collected change list, and statistics about reading the data.
 */
package com.renritor.data.compare.model;

import java.time.Duration;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.exec.DBCStatistics;

/**
 * Holds a summary data about data compare result.
 */
public interface DCSummary {

    @NotNull
    Duration getCompareTime();

    long getInsertedRowsCount();

    long getDeletedRowsCount();

    long getModifiedRowsCount();

    long getTotalComparedRowsCount();

    long getTotalDifferentRowsCount();

    @NotNull
    DCSettings getSettings();

    @NotNull
    DCChangeList getChangeList();

    /**
     * Statistic of receiving data.
     */
    @NotNull
    DBCStatistics getStatistics();

}
