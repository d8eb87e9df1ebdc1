/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * An Eclipse job that runs with a DBRProgressMonitor.
 */
public abstract class AbstractJob extends Job {
    private volatile IProgressMonitor runMonitor;

    protected AbstractJob(String name) {
        super(name);
    }

    @Override
    protected final IStatus run(IProgressMonitor monitor) {
        runMonitor = monitor;
        return run(new DefaultProgressMonitor(monitor));
    }

    protected abstract IStatus run(DBRProgressMonitor monitor);

    public boolean isCanceled() {
        return runMonitor != null && runMonitor.isCanceled();
    }

    /**
     * True once a run has ended and left its result.
     */
    public boolean isFinished() {
        return getState() == NONE && getResult() != null;
    }
}
