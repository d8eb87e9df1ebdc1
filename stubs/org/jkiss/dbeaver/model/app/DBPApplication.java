/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.app;

public class DBPApplication {
    /**
     * The stand-in has no UI.
     */
    public boolean isHeadlessMode() {
        return true;
    }
}
