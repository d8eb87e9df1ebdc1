/*
 * Names the two sides of a comparison and decides which side a given change concerns.
 */
package com.renritor.data.compare.model;

import org.jkiss.code.NotNull;

/**
 * Relative pair of data compare input.
 * Useful for defining the change type in case it has been inserted or deleted
 */
public enum DCChangeRelation {
    SOURCE, TARGET;

    public DCChangeRelation opposite() {
        return this == SOURCE ? TARGET : SOURCE;
    }

    public boolean isSource() {
        return this == SOURCE;
    }

    public boolean isTarget() {
        return this == TARGET;
    }

    /**
     * An insert relates only to TARGET, a delete only to SOURCE, and an update to both. No default
     * branch is needed because DCChange is sealed.
     */
    public boolean isRelated(@NotNull DCChange change) {
        return switch (change) {
            case DCChange.Insert ignored -> isTarget();
            case DCChange.Update ignored -> true;
            case DCChange.Delete ignored -> isSource();
        };
    }
}
