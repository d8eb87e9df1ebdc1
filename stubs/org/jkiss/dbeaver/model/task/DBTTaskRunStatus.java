/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.task;

import org.jkiss.dbeaver.model.exec.DBCStatistics;

public record DBTTaskRunStatus(String getResultMessage) {
    public static DBTTaskRunStatus makeStatisticsStatus(DBCStatistics statistics) {
        return new DBTTaskRunStatus("Task statistics: " + statistics);
    }
}
