/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.task;

public interface DBTTaskExecutionListener {
    void taskStarted(DBTTask task);

    void taskFinished(DBTTask task, Object result, Throwable error, Object settings);
}
