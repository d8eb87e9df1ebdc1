/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.app;

public class DBPWorkspace {
    private volatile DBPProject activeProject;

    public DBPProject getActiveProject() {
        return activeProject;
    }

    public void setActiveProject(DBPProject activeProject) {
        this.activeProject = activeProject;
    }
}
