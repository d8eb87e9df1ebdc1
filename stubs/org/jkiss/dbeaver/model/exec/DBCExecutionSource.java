/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec;

/**
 * What a statement runs for.
 */
public interface DBCExecutionSource {
}
