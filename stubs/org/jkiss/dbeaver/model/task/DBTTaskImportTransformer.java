/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.task;

import java.util.Map;

public interface DBTTaskImportTransformer {
    boolean transformTaskState(Map<String, Object> state, Map<String, String> projectNameMapping);

    /**
     * Replaces a map's "project" value that the mapping names, and says whether it did.
     */
    @SuppressWarnings("unchecked")
    static boolean remapProjectReference(Object map, Map<String, String> projectNameMapping) {
        if (map instanceof Map<?, ?> state && state.get("project") instanceof String project && projectNameMapping.containsKey(project)) {
            ((Map<String, Object>) state).put("project", projectNameMapping.get(project));
            return true;
        }
        return false;
    }
}
