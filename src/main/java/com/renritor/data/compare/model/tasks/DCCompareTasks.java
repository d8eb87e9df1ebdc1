package com.renritor.data.compare.model.tasks;

/**
 * Data compare task types.
 */
public class DCCompareTasks {

    /**
     * Data compare task type identifier.
     */
    public static final String TASK_DATA_COMPARE = "dataCompare";

}
