/*
 * Enumerates change kinds and re-expresses them from either side's point of view, where an
 * insertion on one side reads as a deletion on the other.
 */
package com.renritor.data.compare.model;

import org.jkiss.code.NotNull;

/**
 * Data compare change type.
 */
public enum DCChangeType {
    INSERT, UPDATE, DELETE;

    public boolean isRelated(@NotNull DCChangeRelation relation) {
        // SOURCE excludes only INSERT, and TARGET excludes only DELETE.
        return this != (relation.isSource() ? INSERT : DELETE); /*insertion from opposite source is deletion*/
    }

    @NotNull
    public DCChangeType getRelativeTo(@NotNull DCChangeRelation relation) {
        // From TARGET, INSERT reads as DELETE and DELETE reads as INSERT. From SOURCE, every kind
        // stays as it is, and UPDATE is the same from both sides.
        return switch (this) {
            case INSERT -> relation.isSource() ? INSERT : DELETE;
            case DELETE -> relation.isSource() ? DELETE : INSERT;
            default -> this;
        };
    }
}
