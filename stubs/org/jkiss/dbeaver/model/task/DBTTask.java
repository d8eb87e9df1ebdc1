/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.task;

import java.util.Map;

import org.jkiss.dbeaver.model.app.DBPProject;

/**
 * A saved task: its id, its type and its state.
 */
public record DBTTask(String getId, String getType, Map<String, Object> getProperties, DBPProject getProject) {
}
