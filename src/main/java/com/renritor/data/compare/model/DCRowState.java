/*
 * Classifies a compared row and restates that state from the left or right side's view.
 */
package com.renritor.data.compare.model;

import org.jkiss.code.NotNull;

public enum DCRowState {
    INSERTED,
    DELETED,
    MODIFIED;

    /**
     * Is false only for INSERTED on the left and DELETED on the right.
     */
    public boolean isRelated(boolean left) {
        return this != (left ? INSERTED : DELETED);
    }

    @NotNull
    public DCRowState getRelativeTo(boolean left) {
        // On the right, INSERTED and DELETED swap places.
        switch (this) {
            case INSERTED:
                return left ? INSERTED : DELETED;

            case DELETED:
                return left ? DELETED : INSERTED;

            case MODIFIED:
            default:
                return this;
        }
    }
}
