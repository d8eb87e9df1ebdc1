/*
 * Runs a comparison of the two inputs described by the settings, under a progress monitor, and
 * returns a summary of the outcome.
 */
package com.renritor.data.compare.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DCCompareEngine {

    @NotNull
    DCSummary compare(@NotNull DBRProgressMonitor monitor, @NotNull DCSettings settings) throws DBException;

}
