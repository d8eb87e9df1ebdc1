/*
 * Streams one input's rows from a background job into a bounded in-memory queue that the comparer
 * drains with take. run reads the container through readData, which calls fetchStart to resolve
 * the attribute, key and value-handler bindings, then fetchRow for each row and fetchEnd at end of
 * data. fetchRow blocks in put while the queue is full. The lock with its two conditions and the
 * closed flag are shared by both threads: closed is set at end of data or by close, and from then
 * on take returns null once the queue is empty. Row objects read the bindings of the receiver that
 * created them.
 */
package com.renritor.data.compare.model.impl;

import com.renritor.data.compare.model.DCInput;
import com.renritor.data.compare.model.DCSettings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.AbstractExecutionSource;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.utils.GeneralUtils;

/**
 * Reads data in a separate job and accumulates rows in the memory to be consumed
 * by the main job.
 */
class DCDataReceiver extends AbstractJob implements DBDDataReceiver {

    private static final Log log = Log.getLog(DCDataReceiver.class);

    private final DBCStatistics statistics = new DBCStatistics();
    private final DCSettings settings;
    private final DCInput input;
    private final Deque<Row> queue;
    private final int capacity;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final Condition notFull = lock.newCondition();
    private DBDAttributeBinding[] keyBindings;
    private DBDAttributeBinding[] attributeBindings;
    private DBDValueHandler[] handlers;
    /**
     * Volatile because canceling and isClosed read it without the lock. It is only ever set to
     * true, so a receiver reads its input once.
     */
    private volatile boolean closed;

    DCDataReceiver(DCSettings settings, DCInput input) {
        super("Data Compare Receiver [" + input.getName() + "]");
        this.settings = settings;
        this.input = input;
        // The queue bound is the fetch size, or 100 when the fetch size is not positive.
        this.capacity = settings.getFetchSize() > 0 ? settings.getFetchSize() : 100;
        this.queue = new ArrayDeque<>(capacity);
    }

    public DBCStatistics getStatistics() {
        return statistics;
    }

    @Override
    protected IStatus run(DBRProgressMonitor monitor) {
        DBSDataContainer dataContainer = input.getContainer();
        DBDDataFilter filter = input.getFilter();
        DBCExecutionContext executionContext = input.getExecutionContext();
        DBCExecutionSource executionSource = new AbstractExecutionSource(dataContainer, executionContext, this);

        try (DBCSession session = executionContext.openSession(monitor, DBCExecutionPurpose.UTIL, "Data compare data read")) {
            session.enableLogging(false);
            // The log writer is redirected to the settings' output stream for the read and reset
            // to null in finally.
            Log.setLogWriter(settings.getOutputLogStream());

            monitor.beginTask("Read data to compare", 1);
            statistics.accumulate(dataContainer.readData(
                executionSource,
                session,
                this,
                filter,
                0,
                0,
                0,
                settings.getFetchSize()
            ));
            monitor.worked(1);
        } catch (TerminationException e) {
            // Thrown from #fetchRow() to stop reading
        } catch (Throwable e) {
            // After a read error, close() wakes a take() waiting on an empty queue, which then
            // returns null; the comparer finds the error in this job's result.
            close();
            return GeneralUtils.makeErrorStatus("Error reading data", e);
        } finally {
            monitor.done();
            Log.setLogWriter(null);
        }

        // Reached on a normal end and after a TerminationException, so a read stopped by
        // cancellation or by close reports OK. Only other failures produce an error status, which
        // compare turns into an exception.
        return Status.OK_STATUS;
    }

    @Override
    protected void canceling() {
        // After end of data or close, no interrupt is sent. Otherwise, interrupting the reading
        // thread makes a put waiting in lockInterruptibly or await throw, and fetchRow turns that
        // into a TerminationException.
        if (closed) {
            return;
        }
        Thread thread = getThread();
        if (thread != null) {
            thread.interrupt();
        } else {
            log.warn("Can't interrupt job " + getName() + " - no thread");
        }
    }

    @Override
    public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
        // Runs before any row is fetched, and every Row method relies on these arrays.
        // keyBindings[i] corresponds to input.getKeys()[i], which getKeyValues depends on.
        attributeBindings = DBUtils.getAttributeBindings(session, input.getContainer(), resultSet.getMeta());
        keyBindings = Arrays.stream(input.getKeys())
            .map(x -> DBUtils.findBinding(attributeBindings, x))
            .toArray(DBDAttributeBinding[]::new);
        handlers = Arrays.stream(attributeBindings)
            .map(x -> DBUtils.findValueHandler(session, x))
            .toArray(DBDValueHandler[]::new);
    }

    @Override
    public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
        // Checked for each row, so a cancelled or closed receiver stops the read at the next row
        // instead of filling the queue.
        if (isCanceled() || closed) {
            // We are already closing this job
            throw new TerminationException();
        }
        Object[] values = new Object[attributeBindings.length];
        for (int index = 0; index < attributeBindings.length; index++) {
            // values[index] lines up with attributeBindings[index] and handlers[index].
            values[index] = handlers[index].getValueFromObject(
                session,
                attributeBindings[index],
                resultSet.getAttributeValue(index),
                false,
                false
            );
        }
        try {
            put(new Row(values));
        } catch (InterruptedException e) {
            throw new TerminationException();
        }
    }

    @Override
    public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
        // Signal EOF
        try {
            // Setting closed under the lock wakes a take waiting on an empty queue, which then
            // returns null. Rows still queued are returned first.
            lock.lockInterruptibly();
            try {
                closed = true;
                notEmpty.signal();
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            // Interrupted while signalling, nothing to do
        }
    }

    @Override
    public void close() {
        // Both sides are woken: a take() waiting on an empty queue returns null, and a put()
        // waiting on a full one returns, so fetchRow stops at its next row.
        lock.lock();
        try {
            closed = true;
            notEmpty.signal();
            notFull.signal();
        } finally {
            lock.unlock();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public DCInput getInput() {
        return input;
    }

    /**
     * Reads data from the queue.
     */
    public Row take() throws InterruptedException {
        // Waits while the queue is empty and the reader is open. After close, queued rows are
        // still returned in order, and null comes only when none remain. Each take signals notFull
        // so that a blocked put can add the next row.
        lock.lockInterruptibly();
        try {
            while (queue.isEmpty() && !closed) {
                notEmpty.await();
            }
            Row row = queue.pollFirst();
            notFull.signal();
            return row;
        } finally {
            lock.unlock();
        }
    }

    private void put(Row row) throws InterruptedException {
        lock.lockInterruptibly();
        try {
            // Once the receiver is closed, the row is added without waiting, and the check in
            // fetchRow stops any further rows.
            while (queue.size() == capacity && !closed) {
                notFull.await();
            }
            queue.offer(row);
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    private static class TerminationException extends DBCException {

        public TerminationException() {
            // A DBCException subtype, so it can leave fetchRow, which declares only DBCException.
            // run catches it separately to end reading without an error status.
            super(null);
        }
    }

    /**
     * As an inner class, key and attribute lookups use the bindings of the receiver that produced
     * the row. So a left row and a right row can be compared even when their result columns are in
     * a different order.
     */
    public class Row {

        private final Object[] values;

        public Row(Object[] values) {
            this.values = values;
        }

        /**
         * Compare keys between two rows
         */
        public int compareKeys(Row other) {
            // Compares the key columns in order and returns the first non-zero result; for keys
            // (id, version), the rows (1, 2) and (1, 5) are decided by version. Both receivers
            // must resolve the same number of keys, since the other row's keys are indexed by this
            // row's count.
            for (int index = 0; index < keyBindings.length; index++) {
                Object sourceValue = DBUtils.getAttributeValue(keyBindings[index], attributeBindings, values);
                Object targetValue = DBUtils.getAttributeValue(other.getKey(index), other.getAttributes(), other.values);
                int result = DBUtils.compareDataValues(sourceValue, targetValue);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }

        /**
         * Compare values between two rows
         */
        public Map<DBDAttributeValue, DBDAttributeValue> compareValues(Row other) {
            // Must be called on the left row with the right row as other, because mapping sources
            // are looked up here and mapping targets in other. A mapped attribute missing from
            // either result makes requireNonNull throw NullPointerException.
            Map<DBDAttributeValue, DBDAttributeValue> differences = new LinkedHashMap<>();
            for (DCSettings.Mapping mapping : settings.getMappings()) {
                Object sourceValue = DBUtils.getAttributeValue(
                    Objects.requireNonNull(DBUtils.findBinding(attributeBindings, mapping.source())),
                    attributeBindings,
                    values
                );
                Object targetValue = DBUtils.getAttributeValue(
                    Objects.requireNonNull(DBUtils.findBinding(other.getAttributes(), mapping.target())),
                    other.getAttributes(),
                    other.values
                );
                if (DBUtils.compareDataValues(sourceValue, targetValue) != 0) {
                    differences.put(
                        new DBDAttributeValue(mapping.source(), sourceValue),
                        new DBDAttributeValue(mapping.target(), targetValue)
                    );
                }
            }
            return differences;
        }

        /**
         * Get values of the given mapped attributes
         */
        public DBDAttributeValue[] getAllValues(Collection<DBSAttributeBase> mappings) {
            // Returns only the given mapped attributes, in their order, each looked up by its
            // binding; key values are not added.
            List<DBDAttributeValue> result = new ArrayList<>(keyBindings.length + mappings.size());
            for (DBSAttributeBase mapping : mappings) {
                result.add(new DBDAttributeValue(
                    mapping,
                    DBUtils.getAttributeValue(Objects.requireNonNull(DBUtils.findBinding(attributeBindings, mapping)), attributeBindings, values)
                ));
            }
            return result.toArray(DBDAttributeValue[]::new);
        }

        public DBDAttributeValue[] getKeyValues() {
            DBDAttributeValue[] result = new DBDAttributeValue[keyBindings.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = new DBDAttributeValue(
                    input.getKeys()[i],
                    DBUtils.getAttributeValue(keyBindings[i], attributeBindings, values)
                );
            }
            return result;
        }

        private DBDAttributeBinding getKey(int index) {
            return keyBindings[index];
        }

        private DBDAttributeBinding[] getAttributes() {
            return attributeBindings;
        }

        @Override
        public String toString() {
            // Joins the key values as UI display strings, separated by commas, for the
            // duplicate-row warning.
            return Arrays.stream(keyBindings)
                .map(key -> key.getValueHandler().getValueDisplayString(
                    key,
                    DBUtils.getAttributeValue(key, attributeBindings, values),
                    DBDDisplayFormat.UI
                ))
                .collect(Collectors.joining(", "));
        }
    }
}
