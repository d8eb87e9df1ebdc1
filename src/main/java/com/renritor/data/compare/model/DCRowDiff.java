/*
 * Holds one row of a data comparison result: its state, key values, source and target values and a
 * position. The constructors store the arrays without copying, and the getters hand back those
 * same arrays. Changing one from outside therefore changes this object, including its equals and
 * hashCode results.
 */
package com.renritor.data.compare.model;

import java.util.Arrays;
import java.util.Objects;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;

public class DCRowDiff {
    private final DCRowState state;
    private final DBDAttributeValue[] keys;
    private final DBDAttributeValue[] sourceValues;
    private final DBDAttributeValue[] targetValues;
    private final long position;

    public DCRowDiff(@NotNull DCRowState state,
                     @NotNull DBDAttributeValue[] keys,
                     @NotNull DBDAttributeValue[] sourceValues,
                     @NotNull DBDAttributeValue[] targetValues,
                     long position) {
        this.state = state;
        this.keys = keys;
        this.sourceValues = sourceValues;
        this.targetValues = targetValues;
        this.position = position;
    }

    /**
     * Passes one array as both source and target, so both getters return the same array instance.
     */
    public DCRowDiff(@NotNull DCRowState state,
                     @NotNull DBDAttributeValue[] keys,
                     @NotNull DBDAttributeValue[] values,
                     long position) {
        this(state, keys, values, values, position);
    }

    @NotNull
    public DCRowState getState() {
        return state;
    }

    @NotNull
    public DBDAttributeValue[] getKeys() {
        return keys;
    }

    @NotNull
    public DBDAttributeValue[] getSourceValues() {
        return sourceValues;
    }

    @NotNull
    public DBDAttributeValue[] getTargetValues() {
        return targetValues;
    }

    public long getPosition() {
        return position;
    }

    /**
     * Arrays are compared element by element with Arrays.equals, so two diffs built from distinct
     * but equal arrays count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DCRowDiff diff = (DCRowDiff) o;
        return position == diff.position &&
            state == diff.state &&
            Arrays.equals(keys, diff.keys) &&
            Arrays.equals(sourceValues, diff.sourceValues) &&
            Arrays.equals(targetValues, diff.targetValues);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, which keeps equal diffs hashing alike.
        int result = Objects.hash(state, position);
        result = 31 * result + Arrays.hashCode(keys);
        result = 31 * result + Arrays.hashCode(sourceValues);
        result = 31 * result + Arrays.hashCode(targetValues);
        return result;
    }
}
