/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.app;

/**
 * The stand-in has no UI: errors are printed to stderr.
 */
public class DBPPlatformUI {
    public void showError(String title, String message, Throwable error) {
        System.err.println(title + ": " + message);
        if (error != null) {
            error.printStackTrace(System.err);
        }
    }
}
