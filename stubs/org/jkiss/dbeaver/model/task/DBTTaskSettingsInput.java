/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.task;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;

public interface DBTTaskSettingsInput<T> {
    void loadConfiguration(DBRRunnableContext runnableContext, Map<String, Object> options, DBPProject project);

    void saveConfiguration(Map<String, Object> options);

    void loadSettingsFromInput(List<T> input, Map<String, Object> options);
}
