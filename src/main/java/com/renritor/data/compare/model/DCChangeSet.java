/*
 * Describes one compared row as a change type, its key attribute values and two value arrays, one
 * per side. Callers pick a side with a DCChangeRelation and can look up or test for a single
 * attribute's value on that side.
 */
package com.renritor.data.compare.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public interface DCChangeSet {

    @NotNull
    DCChangeType getChangeType();

    @NotNull
    DBDAttributeValue[] getKeys();

    @NotNull
    DBDAttributeValue[] getSourceValues();

    @NotNull
    DBDAttributeValue[] getTargetValues();

    @NotNull
    DBDAttributeValue[] getValues(@NotNull DCChangeRelation relation);

    @NotNull
    DBDAttributeValue getValue(@NotNull DBSAttributeBase attribute, @NotNull DCChangeRelation relation);

    boolean hasValue(@NotNull DBSAttributeBase attribute, @NotNull DCChangeRelation relation);

}
