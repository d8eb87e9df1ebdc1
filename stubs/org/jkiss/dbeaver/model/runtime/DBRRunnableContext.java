/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.runtime;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs a runnable on the calling thread with a fresh monitor; any other failure than an
 * interruption comes back wrapped in InvocationTargetException.
 */
public class DBRRunnableContext {
    public void run(boolean fork, boolean cancelable, DBRRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
        try {
            runnable.run(new VoidProgressMonitor());
        } catch (RuntimeException | Error e) {
            throw new InvocationTargetException(e);
        }
    }
}
