/*
 * Compares two row sources by merging them in key order and records deletes, inserts and updates
 * in a change list. compare creates the change list, schedules one background reader per side and
 * then runs process on the calling thread. process takes rows from both readers in lockstep,
 * records the smaller-keyed row and holds the other side's row back for the next step. Afterwards
 * a reader that stopped on a read error becomes a DBException, both readers are cancelled, and the
 * counters from process and the readers' statistics go into the summary.
 */
package com.renritor.data.compare.model.impl;

import com.renritor.data.compare.model.DCChangeList;
import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCCompareEngine;
import com.renritor.data.compare.model.DCSettings;
import com.renritor.data.compare.model.DCSummary;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.StringJoiner;
import java.util.function.Consumer;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.AbstractExecutionSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

public class DCCompareEngineImpl implements DCCompareEngine {

    private static final Log log = Log.getLog(DCCompareEngineImpl.class);

    /**
     * Replaced by every compare call and read by process, hasRemaining and the summary, so an
     * instance holds the state of one compare at a time.
     */
    private DCChangeList changeList;

    /**
     * The readers are scheduled before process calls take, which blocks until a row arrives or the
     * reader closes. The finally block cancels both readers however the loop ended, so a reader
     * left blocked on a full queue after a limit or a cancellation is stopped.
     */
    @Override
    public DCSummary compare(DBRProgressMonitor monitor, DCSettings settings) throws DBException {
        if (settings.isStoreResultsInMemory()) {
            changeList = new DCChangeListMemory();
        } else {
            changeList = new DCChangeListH2(monitor, settings);
        }

        DCDataReceiver leftReceiver = new DCDataReceiver(settings, settings.getLeftInput());
        DCDataReceiver rightReceiver = new DCDataReceiver(settings, settings.getRightInput());

        Instant start = Instant.now();

        leftReceiver.schedule();
        rightReceiver.schedule();
        Statistics statistics;
        try {
            statistics = process(monitor, leftReceiver, rightReceiver, settings, createProgressReporter(monitor, settings));
            // An input that ended on a read error left rows unread, which would show as changes.
            for (DCDataReceiver receiver : List.of(leftReceiver, rightReceiver)) {
                // isClosed is true after a normal end of data as well as after a read error, so
                // join waits for the job and its result tells the two apart. A reader that is
                // still open was stopped by a limit or by cancellation and is not checked.
                if (receiver.isClosed()) {
                    receiver.join();
                    if (!receiver.getResult().isOK()) {
                        changeList.close();
                        throw new DBException(receiver.getResult().getMessage(), receiver.getResult().getException());
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new DBException("Interrupted", e);
        } finally {
            leftReceiver.cancel();
            rightReceiver.cancel();
        }

        DBCStatistics totalStatistics = new DBCStatistics();
        totalStatistics.accumulate(leftReceiver.getStatistics());
        totalStatistics.accumulate(rightReceiver.getStatistics());

        DCSummaryImpl summary = new DCSummaryImpl(settings, changeList, totalStatistics);
        summary.setCompareTime(Duration.between(start, Instant.now()));
        summary.setTotalComparedRowsCount(statistics.comparedRowsCount());
        summary.setInsertedRowsCount(statistics.insertedRowsCount());
        summary.setDeletedRowsCount(statistics.deletedRowsCount());
        summary.setModifiedRowsCount(statistics.modifiedRowsCount());

        return summary;
    }

    /**
     * Process data coming from the left and right receivers, compare them and
     * populate change list.
     */
    private Statistics process(DBRProgressMonitor monitor, DCDataReceiver leftReceiver, DCDataReceiver rightReceiver, DCSettings settings, Consumer<Statistics> progress
    ) throws InterruptedException {
        // Gives correct results only when both readers deliver rows in the ascending key order
        // that compareKeys defines. A behind flag means that side's previous row was not yet
        // consumed and is compared again. A duplicated flag keeps the duplicate warning to one per
        // run of equal keys.
        DCDataReceiver.Row lastLeftRow = null;
        DCDataReceiver.Row lastRightRow = null;

        boolean leftBehind = false;
        boolean rightBehind = false;

        boolean leftDuplicated = false;
        boolean rightDuplicated = false;

        long comparedRowsCount = 0;
        long insertedRowsCount = 0;
        long deletedRowsCount = 0;
        long modifiedRowsCount = 0;

        // Example with left keys 1,3 and right keys 2,3: step one records delete 1 and holds 2,
        // and step two records insert 2 and holds 3. Step three matches 3 with 3 and compares
        // values, and step four gets null from both and stops, with 3 rows compared.
        while (hasRemaining(monitor, settings, comparedRowsCount)) {
            // A row held back on the previous step is reused instead of taking a new one
            DCDataReceiver.Row leftRow = leftBehind ? lastLeftRow : leftReceiver.take();
            DCDataReceiver.Row rightRow = rightBehind ? lastRightRow : rightReceiver.take();

            // A newly taken left row that repeats the previous left key is dropped without being
            // compared; for example, left keys 5,5,6 skip the second 5 with one warning.
            if (!leftBehind && lastLeftRow != null && leftRow != null && lastLeftRow.compareKeys(leftRow) == 0) {
                if (!leftDuplicated) {
                    log.warn(leftReceiver.getInput().getName() + ": Duplicate row (" + leftRow + "), skipping");
                }
                // The right row of this step is held back for the next one, unless it repeats the
                // last right key too: then it is skipped as well.
                if (rightBehind || lastRightRow == null || rightRow == null || lastRightRow.compareKeys(rightRow) != 0) {
                    lastRightRow = rightRow;
                    rightBehind = true;
                }
                leftDuplicated = true;
                continue;
            }
            // The held left row is never a new duplicate, since the branch above would have caught
            // it.
            if (!rightBehind && lastRightRow != null && rightRow != null && lastRightRow.compareKeys(rightRow) == 0) {
                if (!rightDuplicated) {
                    log.warn(rightReceiver.getInput().getName() + ": Duplicate row (" + rightRow + "), skipping");
                }
                lastLeftRow = leftRow;
                leftBehind = true;
                rightDuplicated = true;
                continue;
            }

            leftBehind = false;
            rightBehind = false;

            leftDuplicated = false;
            rightDuplicated = false;

            // lastLeftRow and lastRightRow are different from leftRow and rightRow
            lastLeftRow = leftRow;
            lastRightRow = rightRow;

            // take returns null only when its reader is closed and drained. So null on both sides
            // ends the merge, and null on one side makes every remaining row on the other side an
            // insert or a delete.
            if (leftRow == null && rightRow == null) {
                // No more rows
                break;
            }

            comparedRowsCount++;
            if (leftRow != null && rightRow != null) {
                // There is a row on each side, check keys first
                int keyComparison = leftRow.compareKeys(rightRow);
                // A left key below the right key is absent on the right. The continue here and in
                // the next branch also skips the periodic progress check for this step.
                if (keyComparison < 0) {
                    if (settings.isIncludeDeletedRows()) {
                        deletedRowsCount++;
                        changeList.addDelete(
                            leftRow.getKeyValues(),
                            leftRow.getAllValues(settings.getMappings(DCChangeRelation.SOURCE))
                        );
                    }

                    // Left row is behind
                    rightBehind = true;
                    continue;
                } else if (keyComparison > 0) {
                    if (settings.isIncludeInsertedRows()) {
                        insertedRowsCount++;
                        changeList.addInsert(
                            rightRow.getKeyValues(),
                            rightRow.getAllValues(settings.getMappings(DCChangeRelation.TARGET))
                        );
                    }

                    // Right row is behind
                    leftBehind = true;
                    continue;
                } else {
                    // Same keys, check values
                    if (settings.isIncludeModifiedRows()) {
                        // The key set and the values of one map iterate in the same order, so
                        // sourceValues[i] pairs with targetValues[i]. An empty map records
                        // nothing, but the row still counts as compared.
                        Map<DBDAttributeValue, DBDAttributeValue> differences = leftRow.compareValues(rightRow);
                        if (!differences.isEmpty()) {
                            DBDAttributeValue[] sourceValues = differences.keySet().toArray(new DBDAttributeValue[0]);
                            DBDAttributeValue[] targetValues = differences.values().toArray(new DBDAttributeValue[0]);
                            changeList.addUpdate(
                                leftRow.getKeyValues(),
                                sourceValues,
                                targetValues
                            );
                            modifiedRowsCount++;
                        }
                    }
                }
            } else if (leftRow != null) {
                // Right row is in the end
                if (settings.isIncludeDeletedRows()) {
                    deletedRowsCount++;
                    changeList.addDelete(
                        leftRow.getKeyValues(),
                        leftRow.getAllValues(settings.getMappings(DCChangeRelation.SOURCE))
                    );
                }
            } else {
                // Left row is in the end
                if (settings.isIncludeInsertedRows()) {
                    insertedRowsCount++;
                    changeList.addInsert(
                        rightRow.getKeyValues(),
                        rightRow.getAllValues(settings.getMappings(DCChangeRelation.TARGET))
                    );
                }
            }

            // Reports every fetch size compared rows, or every 1000 when the fetch size is not
            // positive; for example, a fetch size of 200 reports at 200, 400 and so on.
            if (comparedRowsCount % (settings.getFetchSize() > 0 ? settings.getFetchSize() : 1000) == 0) {
                progress.accept(new Statistics(comparedRowsCount, insertedRowsCount, deletedRowsCount, modifiedRowsCount));
            }
        }

        Statistics statistics = new Statistics(comparedRowsCount, insertedRowsCount, deletedRowsCount, modifiedRowsCount);
        progress.accept(statistics);

        return statistics;
    }

    /**
     * Check if there are limits which prevent from further processing.
     */
    private boolean hasRemaining(DBRProgressMonitor monitor, DCSettings settings, long comparedRowsCount) {
        // A limit of 0 disables it. With a compared limit of 500 the loop stops after the 500th
        // compared row, since skipped duplicates are not counted. The different-rows limit is
        // checked against the change list size.
        long comparedRowsLimit = settings.getComparedRowsLimit();
        long differentRowsLimit = settings.getDifferentRowsLimit();
        return (comparedRowsLimit == 0 || comparedRowsLimit > comparedRowsCount) &&
            (differentRowsLimit == 0 || differentRowsLimit > changeList.size()) &&
            !monitor.isCanceled();
    }

    /**
     * Create callback for our callers
     */
    private Consumer<Statistics> createProgressReporter(
        DBRProgressMonitor monitor,
        DCSettings settings
    ) {
        // Row counting runs before this task begins. A present total sets the task length used by
        // worked; otherwise -1 leaves the task indeterminate.
        OptionalLong totalRowsCount = computeTotalRowsCount(monitor, settings);

        monitor.beginTask(
            MessageFormat.format("Compare ''{0}'' and ''{1}''",
                settings.getLeftInput().getName(), settings.getRightInput().getName()),
            totalRowsCount.isPresent() ? (int) totalRowsCount.getAsLong() : -1
        );

        // Keeps the last cumulative snapshot in previous, so each call logs and advances by the
        // delta only. For example, reports at 1000 and 2000 give deltas of 1000, and a final
        // report still at 2000 gives a delta of 0 and is ignored.
        return new Consumer<Statistics>() {

            private Statistics previous;

            @Override
            public void accept(Statistics statistics) {
                // Statistics is cumulative, we need a delta
                Statistics delta = previous != null ? statistics.delta(previous) : statistics;
                previous = statistics;
                if (delta.comparedRowsCount() == 0) {
                    // No new rows compared
                    return;
                }

                StringJoiner message = new StringJoiner(", ");
                if (settings.isIncludeInsertedRows()) {
                    message.add(MessageFormat.format("{0,number} inserted", delta.insertedRowsCount()));
                }
                if (settings.isIncludeDeletedRows()) {
                    message.add(MessageFormat.format("{0,number} deleted", delta.deletedRowsCount()));
                }
                if (settings.isIncludeModifiedRows()) {
                    message.add(MessageFormat.format("{0,number} modified", delta.modifiedRowsCount()));
                }

                log.info(MessageFormat.format("Compared {0,number} {0,choice,1#row|1<rows}: {1}", delta.comparedRowsCount(), message));

                if (totalRowsCount.isPresent()) {
                    monitor.worked((int) delta.comparedRowsCount());
                    // The percentage uses the cumulative count, so 2500 of 10000 gives 25. A
                    // present total is always positive, so the division is defined.
                    monitor.subTask(MessageFormat.format(
                        "Processed {0,number}/{1,number} rows ({2}%)",
                        statistics.comparedRowsCount(),
                        totalRowsCount.getAsLong(),
                        (int) (statistics.comparedRowsCount() * 100 / totalRowsCount.getAsLong())
                    ));
                }
            }
        };
    }

    /**
     * Get the {@code COUNT(*)} of the rows to be returned.
     */
    private OptionalLong computeTotalRowsCount(DBRProgressMonitor monitor, DCSettings settings) {
        // With counting turned off, or on a DBException from either count, only a warning is
        // logged and progress runs without a known total.
        if (settings.isQueryRowsCount()) {
            try {
                monitor.beginTask("Compute rows count", -1);
                return computeMinimumRowsCount(settings, monitor);
            } catch (DBException e) {
                log.warn("Error counting rows", e);
            } finally {
                monitor.done();
            }
        }
        return OptionalLong.empty();
    }

    private OptionalLong computeMinimumRowsCount(DCSettings settings, DBRProgressMonitor monitor) throws DBException {
        long leftContainerRowsCount = computeRowsCount(settings.getLeftInput().getContainer(), monitor);
        long rightContainerRowsCount = computeRowsCount(settings.getRightInput().getContainer(), monitor);
        // For example, 1000 left rows, 800 right rows and a compared limit of 500 give 500; a
        // result of 0 gives an empty value.
        long totalRowsCount = Math.min(leftContainerRowsCount, rightContainerRowsCount);
        if (settings.getComparedRowsLimit() > 0) {
            totalRowsCount = Math.min(totalRowsCount, settings.getComparedRowsLimit());
        }
        if (settings.getDifferentRowsLimit() > 0) {
            totalRowsCount = Math.min(totalRowsCount, settings.getDifferentRowsLimit());
        }
        if (totalRowsCount > 0) {
            return OptionalLong.of(totalRowsCount);
        }
        return OptionalLong.empty();
    }

    private long computeRowsCount(DBSDataContainer container, DBRProgressMonitor monitor) throws DBException {
        // Uses the container's default context rather than the input's execution context, and
        // passes no filter, so the input's filter is not applied to the count.
        DBCExecutionContext context = DBUtils.getDefaultContext(container, false);
        DBCExecutionSource source = new AbstractExecutionSource(container, context, this);
        try (DBCSession session = context.openSession(monitor, DBCExecutionPurpose.UTIL, "Count rows for data compare")) {
            return container.countData(source, session, null, 0);
        }
    }

    /**
     * Snapshot of the cumulative comparison counters.
     */
    private record Statistics(long comparedRowsCount, long insertedRowsCount, long deletedRowsCount, long modifiedRowsCount) {

        /**
         * Subtracts an earlier cumulative snapshot field by field.
         */
        public Statistics delta(Statistics previous) {
            return new Statistics(
                this.comparedRowsCount - previous.comparedRowsCount,
                this.insertedRowsCount - previous.insertedRowsCount,
                this.deletedRowsCount - previous.deletedRowsCount,
                this.modifiedRowsCount - previous.modifiedRowsCount
            );
        }
    }
}
