/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public class DBDAttributeConstraint {
    private final DBSAttributeBase attribute;
    private final int visualPosition;
    private int orderPosition;

    public DBDAttributeConstraint(DBSAttributeBase attribute, int visualPosition) {
        this.attribute = attribute;
        this.visualPosition = visualPosition;
    }

    public DBSAttributeBase getAttribute() {
        return attribute;
    }

    public int getVisualPosition() {
        return visualPosition;
    }

    public int getOrderPosition() {
        return orderPosition;
    }

    public void setOrderPosition(int orderPosition) {
        this.orderPosition = orderPosition;
    }
}
