/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.fs;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBFUtils {
    private DBFUtils() {
    }

    /**
     * A local file path; a relative one is taken from the working folder.
     */
    public static Path resolvePathFromString(DBRProgressMonitor monitor, DBPProject project, String path) throws DBException {
        try {
            return Path.of(path);
        } catch (InvalidPathException e) {
            throw new DBException("Bad path '" + path + "'", e);
        }
    }
}
