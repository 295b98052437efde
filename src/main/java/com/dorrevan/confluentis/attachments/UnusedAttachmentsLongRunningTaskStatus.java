/*
 * Holds the progress and outcome of one long running attachments task for one user, so the state
 * can be stored as a map and later rebuilt or shown. A status starts from a user name alone and is
 * then filled by setters and by update, which reads a ProgressMeter and a LongRunningTask.
 * getValues turns every field into a map, and the map constructor reads that same map back.
 * Boolean flags that were never set read as false through their getters.
 */
package com.dorrevan.confluentis.attachments;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.ProgressMeter;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds all relevant status data
 * about the current long running task.
 * Its values are persisted for further use.
 * It may be used to display feedback to the user.
 * 
 */
public class UnusedAttachmentsLongRunningTaskStatus
{
    /**
     * These ten keys are used both by getValues to store each field and by the map constructor to
     * read it back, so renaming a key stops maps stored under the old name from being read.
     */
    private static final String FIELD_user = "FIELD_user";
    private static final String FIELD_taskId = "FIELD_taskId";
    private static final String FIELD_isDeleteTask = "FIELD_isDeleteTask";
    private static final String FIELD_isSaveTask = "FIELD_isSaveTask";
    private static final String FIELD_complete = "FIELD_complete";
    private static final String FIELD_successful = "FIELD_successful";
    private static final String FIELD_percentage = "FIELD_percentage";
    private static final String FIELD_remainingTime = "FIELD_remainingTime";
    private static final String FIELD_currentCount = "FIELD_currentCount";
    private static final String FIELD_total = "FIELD_total";

    /**
     * user is fixed at construction. The other fields stay null until setters, update or the map
     * constructor fill them, except percentage, which starts at 0.
     */
    private final String user;
    private String taskId;
    private Boolean isDeleteTask;
    private Boolean isSaveTask;
    private Boolean complete;
    private Boolean successful;
    private int percentage;
    private String remainingTime;
    private Integer currentCount;
    private Integer total;

    public UnusedAttachmentsLongRunningTaskStatus(String user)
    {
        this.user = user;
    }

    /**
     * Rebuilds a status from a map shaped like the one getValues returns. Each entry must hold the
     * type cast here or a ClassCastException is thrown. The percentage entry must be a non-null
     * Integer because it is unboxed into an int. Other absent keys simply leave their fields null.
     */
    public UnusedAttachmentsLongRunningTaskStatus(Map<String, Object> values)
    {
        this.user = (String) values.get(FIELD_user);
        this.taskId = (String) values.get(FIELD_taskId);
        this.isDeleteTask = (Boolean) values.get(FIELD_isDeleteTask);
        this.isSaveTask = (Boolean) values.get(FIELD_isSaveTask);
        this.complete = (Boolean) values.get(FIELD_complete);
        this.successful = (Boolean) values.get(FIELD_successful);
        this.percentage = (Integer) values.get(FIELD_percentage);
        this.remainingTime = (String) values.get(FIELD_remainingTime);
        this.currentCount = (Integer) values.get(FIELD_currentCount);
        this.total = (Integer) values.get(FIELD_total);
    }

    public String getUser()
    {
        return this.user;
    }

    public String getTaskId()
    {
        return this.taskId;
    }

    public void setTaskId(String taskId)
    {
        this.taskId = taskId;
    }

    /**
     * An unset flag reads as false, so a status created from a user alone reports a task that is
     * neither delete, save, complete nor successful.
     */
    public boolean isDeleteTask()
    {
        return this.isDeleteTask == null ? Boolean.FALSE : this.isDeleteTask;
    }

    public void setDeleteTask(boolean isDeleteTask)
    {
        this.isDeleteTask = isDeleteTask;
    }

    public boolean isSaveTask()
    {
        return this.isSaveTask == null ? Boolean.FALSE : this.isSaveTask;
    }

    public void setSaveTask(boolean isSaveTask)
    {
        this.isSaveTask = isSaveTask;
    }

    /**
     * complete and successful have no setters, so only update or the map constructor give them
     * values.
     */
    public boolean isComplete()
    {
        return this.complete == null ? Boolean.FALSE : this.complete;
    }

    public boolean isSuccessful()
    {
        return this.successful == null ? Boolean.FALSE : this.successful;
    }

    public Integer getPercentage()
    {
        return this.percentage;
    }

    public String getRemainingTime()
    {
        return this.remainingTime;
    }

    public Integer getCurrentCount()
    {
        return this.currentCount;
    }

    public Integer getTotal()
    {
        return this.total;
    }

    /**
     * Writes every field under its key, nulls included, so passing the result to the map
     * constructor gives back the same field values. percentage is boxed to an Integer here, which
     * is the type the constructor expects.
     */
    public Map<String, Object> getValues()
    {
        final Map<String, Object> values = new HashMap<String, Object>(11);
        values.put(FIELD_user, this.user);
        values.put(FIELD_taskId, this.taskId);
        values.put(FIELD_isDeleteTask, this.isDeleteTask);
        values.put(FIELD_isSaveTask, this.isSaveTask);
        values.put(FIELD_complete, this.complete);
        values.put(FIELD_successful, this.successful);
        values.put(FIELD_percentage, this.percentage);
        values.put(FIELD_remainingTime, this.remainingTime);
        values.put(FIELD_currentCount, this.currentCount);
        values.put(FIELD_total, this.total);
        return values;
    }

    /**
     * Copies a snapshot of progress into this status. The counts, percentage and success flag come
     * from the meter, while the remaining time text and the completion flag come from the task.
     * Nothing here follows later changes, so it must be called again each time fresh values are
     * wanted.
     */
    public void update(LongRunningTask task, ProgressMeter progress)
    {
        this.currentCount = progress.getCurrentCount();
        this.total = progress.getTotal();
        this.percentage = progress.getPercentageComplete();
        this.successful = progress.isCompletedSuccessfully();
        this.remainingTime = task.getPrettyTimeRemaining();
        this.complete = task.isComplete();
    }


}
