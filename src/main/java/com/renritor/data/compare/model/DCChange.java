/*
 * Models one row difference, identified by the row's key attribute values, as a sealed set of
 * records. An insert or delete carries one set of values, and an update carries the values from
 * both sides.
 */
package com.renritor.data.compare.model;

import org.jkiss.dbeaver.model.data.DBDAttributeValue;

/**
 * Represent data compare change.
 */
public sealed interface DCChange {

    DBDAttributeValue[] keys();

    record Insert(
        DBDAttributeValue[] keys,
        DBDAttributeValue[] values
    ) implements DCChange {
    }

    record Update(
        DBDAttributeValue[] keys,
        DBDAttributeValue[] sourceValues,
        DBDAttributeValue[] targetValues
    ) implements DCChange {
    }

    record Delete(
        DBDAttributeValue[] keys,
        DBDAttributeValue[] values
    ) implements DCChange {
    }

}
