/*
 * Lists the orders in which changes can be read back from a change list, each paired with a
 * display name from the localized message bundle.
 */
package com.renritor.data.compare.model;

import com.renritor.data.compare.model.internal.DCMessages;

import org.jkiss.code.NotNull;

public enum DCChangeOrder {
    DEFAULT(DCMessages.change_order_default),
    BY_TYPE(DCMessages.change_order_by_type);

    @NotNull
    private final String localizedName;

    DCChangeOrder(@NotNull String localizedName) {
        this.localizedName = localizedName;
    }

    @NotNull
    public String localizedName() {
        return localizedName;
    }
}
