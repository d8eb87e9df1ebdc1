/*
 * Declares a compare icon as a DBeaver DBIcon constant.
 */
package com.renritor.data.compare.model;

import org.jkiss.dbeaver.model.DBIcon;

public class DCIcon {
    public final static DBIcon COMPARE = new DBIcon("compare", "compare.png");

    static {
        // Static initializers run in textual order, so COMPARE exists before this call.
        DBIcon.loadIcons(DCIcon.class);
    }

}
