package com.pridavex.orbitrack.library.scriptexecutionmodule.actions;

/**
 * Describes the basic action class of the Script Execution action list
 *
 */
public abstract class BasicAction {

    /**
     * executes this action
     * Returns the order code or
     * -1 if the order code is not used
     */
    public abstract Integer execute() throws Exception;

    /**
     * returns the name of the waited response
     */
    public abstract String waitedResponse();
}
