/*
 * Forward-only cursor whose next call can fail with a database error. It holds resources that
 * close releases.
 */
package com.renritor.data.compare.model;

import org.jkiss.dbeaver.DBException;

/**
 * Data compare internal iterator.
 */
public interface DCIterator<T> extends AutoCloseable {

    boolean hasNext();

    T next() throws DBException;

    @Override
    void close() throws DBException;

}
