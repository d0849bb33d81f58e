package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one process with a timeout and its list of actions
 *
 */
public class OTProcess {
    private String id;
    private Integer timeOut;

    /**
     * The time process starting time
     */
    private long startTime;

    /************************************************************/
    //list of actions associated to this timeout script
    /************************************************************/
    private List<BasicAction> actions;

    public OTProcess(String id, Integer timeOut) {
        this.id = id;
        this.timeOut = timeOut;
        // Always starts as a new empty list. There is no setter, so actions are added through
        // getActions.
        this.actions = new ArrayList<BasicAction>();
    }

    public String getId() {
        return id;
    }

    public List<BasicAction> getActions() {
        return actions;
    }

    /**
     * Returns 0 until setStartTime is called.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * May be null if constructed with null; unboxing it would then throw NullPointerException.
     */
    public Integer getTimeOut() {
        return timeOut;
    }
}
