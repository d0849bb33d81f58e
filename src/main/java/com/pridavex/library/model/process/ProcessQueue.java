/*
 * Named FIFO of processes. next removes and returns the head, or null once empty, which
 * ProcessManager treats as the queue finished; size counts only what remains.
 */
package com.pridavex.library.model.process;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;

public class ProcessQueue implements Serializable {

    private Queue<GenericProcess> processQueue;
    private String name;

    public ProcessQueue(String name){
        processQueue = new LinkedList<>();
        this.name = name;
    }

    public void addProcess(GenericProcess process){
        processQueue.add(process);
    }

    public GenericProcess next(){
        return processQueue.poll();
    }

    public int size(){
        return processQueue.size();
    }

    public String getName() {
        return name;
    }
}
