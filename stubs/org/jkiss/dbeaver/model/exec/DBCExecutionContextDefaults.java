/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec;

public interface DBCExecutionContextDefaults {
    /**
     * The context's current catalog and schema.
     */
    DBCCachedContextDefaults getCachedDefault();
}
