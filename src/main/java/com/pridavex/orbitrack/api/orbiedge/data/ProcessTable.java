/*
 * Keeps Process objects in insertion order and hands out two independent counters, one for process
 * ids and one for process execution ids. Both lookups scan the list from the start and return the
 * first match, or null when nothing matches.
 */
package com.pridavex.orbitrack.api.orbiedge.data;

import com.pridavex.orbitrack.api.orbiedge.business.Process;

import java.util.ArrayList;

public class ProcessTable extends ArrayList<Process> {

    private static final long serialVersionUID = 1L;
    /**
     * Both counters start at 0 and are pre-incremented, so the first id issued is 1, the next 2,
     * and so on; neither is ever reset.
     */
    private int _countOfProcessExecution = 0;
    private int countProcess = 0;

    /**
     * A process is taken to own the execution when its getExecution(id) returns non-null; the
     * first such process in list order wins.
     */
    public Process getByProcessExecutionId(int id) {

        for (Process process : this) {
            if (process.getExecution(id) != null) {
                return process;
            }
        }
        return null;
    }

    public int generateProcessExecutionId() {
        return ++_countOfProcessExecution;
    }

    public int generateProcessId() {
        return ++countProcess;
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        int size = size();
        Process process;

        for (int i = 0; i < size; i++) {
            process = get(i);
            s.append(process.toString());
        }
        return s.toString();
    }

    public Process getProcessById(int id) {
        for (Process process : this) {
            if (process.getId() == id) {
                return process;
            }
        }
        return null;
    }
}
