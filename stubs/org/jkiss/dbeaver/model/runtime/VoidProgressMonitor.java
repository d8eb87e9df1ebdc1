/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.NullProgressMonitor;

public class VoidProgressMonitor extends DefaultProgressMonitor {
    public VoidProgressMonitor() {
        super(new NullProgressMonitor());
    }
}
