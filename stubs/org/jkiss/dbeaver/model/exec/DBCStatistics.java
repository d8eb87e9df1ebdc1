/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.exec;

public class DBCStatistics {
    private long rowsFetched;
    private long executeTime;

    public void addRowsFetched(long rows) {
        rowsFetched += rows;
    }

    public void addExecuteTime(long millis) {
        executeTime += millis;
    }

    public long getRowsFetched() {
        return rowsFetched;
    }

    public void accumulate(DBCStatistics other) {
        rowsFetched += other.rowsFetched;
        executeTime += other.executeTime;
    }

    @Override
    public String toString() {
        return "rows fetched: " + rowsFetched + ", execute time: " + executeTime + " ms";
    }
}
