/*
 * Sets the contract for change exporters: init receives the site, then exportHeader runs once,
 * exportRow once per change and exportFooter once, all with the same session. Header and footer
 * write nothing unless an exporter overrides them.
 */
package com.renritor.data.compare.model.exporter;

import com.renritor.data.compare.model.DCChange;

import java.io.IOException;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCSession;

public interface DCExporter {

    void init(@NotNull DCExporterSite site) throws DBException;

    default void exportHeader(@NotNull DBCSession session) throws DBException, IOException {
        // nothing to write by default
    }

    void exportRow(@NotNull DBCSession session, @NotNull DCChange change) throws DBException, IOException;

    default void exportFooter(@NotNull DBCSession session) throws DBException, IOException {
        // nothing to write by default
    }

}
