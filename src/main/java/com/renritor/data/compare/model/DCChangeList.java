/*
 * Collects the changes found between two inputs through the add methods, then reads them back a
 * page at a time through an iterator that takes an offset, a count and an ordering. It holds
 * resources that close releases.
 */
package com.renritor.data.compare.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;

/**
 * List contains all changes between left and right inputs.
 */
public interface DCChangeList extends AutoCloseable {

    void addInsert(@NotNull DBDAttributeValue[] keys, @NotNull DBDAttributeValue[] values);

    void addUpdate(@NotNull DBDAttributeValue[] keys, @NotNull DBDAttributeValue[] sourceValues, @NotNull DBDAttributeValue[] targetValues);

    void addDelete(@NotNull DBDAttributeValue[] keys, @NotNull DBDAttributeValue[] values);

    int size();

    DCIterator<DCChange> iterator(long offset, long count, @NotNull DCChangeOrder order) throws DBException;

    @Override
    void close() throws DBException;

}
