/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBPPlatform {
    private final DBPWorkspace workspace = new DBPWorkspace();
    private final DBPApplication application = new DBPApplication();

    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    public DBPApplication getApplication() {
        return application;
    }

    /**
     * A folder of this name under java.io.tmpdir, created when missing.
     */
    public Path getTempFolder(DBRProgressMonitor monitor, String name) throws IOException {
        return Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), name));
    }
}
