/*
 * Holds a change set in memory as four final fields set once by a constructor. Getters return the
 * stored arrays as given, without copying. Per-attribute lookups scan the array that the
 * relation's isSource flag selects, matching attributes by reference.
 */
package com.renritor.data.compare.model.impl;

import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCChangeSet;
import com.renritor.data.compare.model.DCChangeType;

import java.util.Arrays;
import java.util.Objects;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public class DCChangeSetMemory implements DCChangeSet {
    private final DCChangeType state;
    private final DBDAttributeValue[] keys;
    private final DBDAttributeValue[] sourceValues;
    private final DBDAttributeValue[] targetValues;

    public DCChangeSetMemory(
        @NotNull DCChangeType state,
        @NotNull DBDAttributeValue[] keys,
        @NotNull DBDAttributeValue[] sourceValues,
        @NotNull DBDAttributeValue[] targetValues)
    {
        this.state = state;
        this.keys = keys;
        this.sourceValues = sourceValues;
        this.targetValues = targetValues;
    }
    /**
     * For rows whose two sides share one array: getSourceValues and getTargetValues then return
     * the same instance, so getValues gives the same result for either relation.
     */
    public DCChangeSetMemory(
        @NotNull DCChangeType state,
        @NotNull DBDAttributeValue[] keys,
        @NotNull DBDAttributeValue[] values)
    {
        this(state, keys, values, values);
    }

    @NotNull
    @Override
    public DCChangeType getChangeType() {
        return state;
    }

    @NotNull
    @Override
    public DBDAttributeValue[] getKeys() {
        return keys;
    }

    @NotNull
    @Override
    public DBDAttributeValue[] getSourceValues() {
        return sourceValues;
    }

    @NotNull
    @Override
    public DBDAttributeValue[] getTargetValues() {
        return targetValues;
    }

    @NotNull
    @Override
    public DBDAttributeValue[] getValues(@NotNull DCChangeRelation relation)
    {
        // Any relation whose isSource is false maps to the target side.
        return relation.isSource() ? sourceValues : targetValues;
    }

    @NotNull
    @Override
    public DBDAttributeValue getValue(@NotNull DBSAttributeBase attribute, @NotNull DCChangeRelation relation)
    {
        // getValue and hasValue both go through findValue, so they always agree: if hasValue is
        // true, getValue does not throw.
        DBDAttributeValue value = findValue(attribute, relation);
        if (value == null) {
            throw new IllegalArgumentException("Attribute '" + attribute.getName() + "' not found in " + relation + " values");
        }
        return value;
    }

    @Override
    public boolean hasValue(@NotNull DBSAttributeBase attribute, @NotNull DCChangeRelation relation)
    {
        return findValue(attribute, relation) != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DCChangeSetMemory diff = (DCChangeSetMemory) o;
        // Arrays.equals compares the arrays element by element, so two instances built from
        // different but equal arrays are equal; hashCode mixes the same four parts, which keeps it
        // consistent with this.
        return state == diff.state &&
            Arrays.equals(keys, diff.keys) &&
            Arrays.equals(sourceValues, diff.sourceValues) &&
            Arrays.equals(targetValues, diff.targetValues);
    }

    @Override
    public int hashCode() {
        // Objects.hash with one argument yields 31 plus the state's hash; each array hash is then
        // folded in with the same multiplier of 31.
        int result = Objects.hash(state);
        result = 31 * result + Arrays.hashCode(keys);
        result = 31 * result + Arrays.hashCode(sourceValues);
        result = 31 * result + Arrays.hashCode(targetValues);
        return result;
    }

    @Nullable
    private DBDAttributeValue findValue(@NotNull DBSAttributeBase attribute, @NotNull DCChangeRelation relation)
    {
        // Linear scan in array order. The first element whose attribute is the very same object
        // wins, so later duplicates are never returned, and an attribute that is only equal, not
        // identical, never matches.
        for (DBDAttributeValue value : getValues(relation)) {
            if (value.getAttribute() == attribute) {
                return value;
            }
        }
        // Null means no match, which is also the result when the chosen array is empty.
        return null;
    }
}
