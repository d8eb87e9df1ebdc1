/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.app;

/**
 * A project, known by its name, with its data sources.
 */
public class DBPProject {
    private final String name;
    private final DBPDataSourceRegistry dataSourceRegistry = new DBPDataSourceRegistry(this);

    public DBPProject(String name) {
        this.name = name;
    }

    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public DBPDataSourceRegistry getDataSourceRegistry() {
        return dataSourceRegistry;
    }
}
