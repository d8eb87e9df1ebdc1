/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.edit;

/**
 * One statement of a script.
 */
public record DBEPersistAction(String getScript) {
}
