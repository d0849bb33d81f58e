/*
 * Runs queued process queues one after another, and each queue's processes one at a time, keeping
 * progress in static fields that BumbleBeeModule also reads and resets. addQueue starts
 * processQueue only when idle. processQueue opens the next queue with a QUEUE_STARTED broadcast,
 * then starts that queue's next process. BumbleBeeModule calls processQueue again whenever the
 * device reports the current process done.
 */
package com.pridavex.library.control;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.library.model.process.GenericProcess;
import com.pridavex.library.model.process.ProcessQueue;

import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessManager {

    private final static Logger logger = LoggerFactory.getLogger(ProcessManager.class);
    /**
     * -2 is also what GenericProcess.startProcess returns when sending fails.
     */
    private static final int PROCESS_NONE = -2;

    public static Queue<ProcessQueue> queues = new LinkedList<>();
    public static ProcessQueue currentQueue = null;
    public static GenericProcess currentProcess;
    public static int currentPID = PROCESS_NONE;

    public static boolean isCurrentQueueStarted = false;
    public static boolean isQueuesStarted = false;

    public static void addQueue(ProcessQueue queue){
        queues.add(queue);
        // Only a queue added while idle starts work; queues added later wait until processQueue
        // polls them.
        if (!isQueuesStarted) {
            isQueuesStarted = true;
            processQueue();
        }
    }

    public static void processQueue(){
        if (!isCurrentQueueStarted){
            currentQueue = queues.poll();
            if (currentQueue != null) {
                Intent i = new Intent("MESSAGE_FROM_LIBRARY");
                i.putExtra("DETAILS", "QUEUE_STARTED");
                i.putExtra("QUEUE_NAME",currentQueue.getName());
                i.putExtra("QUEUE_SIZE", currentQueue.size());

                LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(i);
                isCurrentQueueStarted = true;
            }
            else {
                isCurrentQueueStarted = false;
            }
        }

        if(currentQueue != null){
            GenericProcess p = currentQueue.next();
            if(p == null){
                Intent i = new Intent("MESSAGE_FROM_LIBRARY");
                i.putExtra("DETAILS", "QUEUE_FINISHED");
                i.putExtra("QUEUE_NAME",currentQueue.getName());

                LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(i);
                // Clearing the flag before recursing makes the call poll the following queue; with
                // none left, currentQueue becomes null and isQueuesStarted is reset.
                isCurrentQueueStarted = false;
                processQueue();
            }
            else {
                currentProcess = p;
                currentPID = p.startProcess();
            }
        }
        else {
            isQueuesStarted = false;
        }
    }
}
