/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.data;

public enum DBDDisplayFormat {
    UI,
    NATIVE
}
