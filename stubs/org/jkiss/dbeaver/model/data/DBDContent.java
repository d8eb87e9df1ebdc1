/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.data;

/**
 * A large object value. The H2 stand-in reads no value of this kind.
 */
public interface DBDContent {
}
