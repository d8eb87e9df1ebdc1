/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.sql;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPContextProvider;

/**
 * Where a query runs from: its context provider and the writer for its messages.
 */
public record SQLScriptContext(SQLScriptContext parentContext, DBPContextProvider contextProvider, Path sourceFile,
                               PrintWriter outputWriter, Map<String, Object> variables) {
}
