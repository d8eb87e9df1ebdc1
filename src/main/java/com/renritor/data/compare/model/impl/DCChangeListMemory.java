/*
 * Keeps changes as DCChange records in an ArrayList in the order they were added, all on the heap.
 * iterator() streams that list, optionally sorts it by change type, then skips and limits it, and
 * IteratorAdapter exposes the resulting stream iterator as a DCIterator.
 */
package com.renritor.data.compare.model.impl;

import com.renritor.data.compare.model.DCChange;
import com.renritor.data.compare.model.DCChangeList;
import com.renritor.data.compare.model.DCChangeOrder;
import com.renritor.data.compare.model.DCChangeType;
import com.renritor.data.compare.model.DCIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.jkiss.dbeaver.model.data.DBDAttributeValue;

public class DCChangeListMemory implements DCChangeList {

    /**
     * Ranks each record by the ordinal of its matching change type, so BY_TYPE groups inserts,
     * updates and deletes in the same ordinal order as the CHANGE_TYPE codes of DCChangeListH2.
     */
    private static final Comparator<DCChange> CHANGE_COMPARATOR = Comparator.comparing(change -> switch (change) {
        case DCChange.Insert ignored -> DCChangeType.INSERT.ordinal();
        case DCChange.Update ignored -> DCChangeType.UPDATE.ordinal();
        case DCChange.Delete ignored -> DCChangeType.DELETE.ordinal();
    });

    private final List<DCChange> changes = new ArrayList<>();

    public DCChangeListMemory() {
    }

    @Override
    public void addInsert(DBDAttributeValue[] keys, DBDAttributeValue[] targetValues) {
        changes.add(new DCChange.Insert(keys, targetValues));
    }

    @Override
    public void addUpdate(DBDAttributeValue[] keys, DBDAttributeValue[] sourceValues, DBDAttributeValue[] targetValues) {
        changes.add(new DCChange.Update(keys, sourceValues, targetValues));
    }

    @Override
    public void addDelete(DBDAttributeValue[] keys, DBDAttributeValue[] sourceValues) {
        changes.add(new DCChange.Delete(keys, sourceValues));
    }

    @Override
    public int size() {
        return changes.size();
    }

    @Override
    public DCIterator<DCChange> iterator(long offset, long count, DCChangeOrder order) {
        // Skip and limit run after sorting, so a BY_TYPE page is cut from the whole list in that
        // order. Sorting an ordered stream is stable, so insertion order is kept within each type.
        Stream<DCChange> stream = changes.stream();

        if (order == DCChangeOrder.BY_TYPE) {
            stream = stream.sorted(CHANGE_COMPARATOR);
        }

        // The count applies after the offset: offset 10 with count 5 yields list positions 10 to
        // 14 when the list is long enough.
        return new IteratorAdapter(stream.skip(offset).limit(count).iterator());
    }

    /**
     * Returns the backing list itself, so changes made through it are seen by size() and by later
     * iterators.
     */
    public List<DCChange> getChanges() {
        return changes;
    }

    @Override
    public void close() {
        // Clearing the list releases everything this instance holds.
        this.changes.clear();
    }

    private record IteratorAdapter(Iterator<DCChange> it) implements DCIterator<DCChange> {
        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public DCChange next() {
            return it.next();
        }

        /**
         * The adapter holds no resources, so closing does nothing.
         */
        @Override
        public void close() {
        }
    }
}
