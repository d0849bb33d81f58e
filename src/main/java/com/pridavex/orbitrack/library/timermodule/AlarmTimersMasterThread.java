package com.pridavex.orbitrack.library.timermodule;

import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The thread that will handle queue of events and will send them according to timers.
 *
 */
class AlarmTimersMasterThread extends Thread implements TimersMasterThread {
    private Logger logger = LoggerFactory.getLogger(TimerModule.getModuleStaticId());
    /**
     * Monitor used only for wait and notify between the loop and wakeUp().
     */
    private final Object lock = new Object();

    /**
     * Set by wakeUp() under lock and cleared by the loop, so a wake-up sent before the loop waits
     * is not lost.
     */
    private boolean wakeUpRequested;

    /**
     * Guards every read and change of the queue; PriorityQueue itself is not synchronized.
     */
    private final Object lockDuringTimersQueueManipulation = new Object();
    /**
     * Held by add and delete for their whole edit, so the loop's empty entry block yields to them.
     */
    private final Object lockDuringTimerAddOrDeletion = new Object();

    // True from construction, so a stop that comes before run() starts is not undone.
    private volatile boolean stillRunning = true;

    private PriorityQueue<Timer> timerEvents;


    /**
     * Inits the thread.
     *
     * @param timerEvents the timer events queue
     */
    AlarmTimersMasterThread(PriorityQueue<Timer> timerEvents) {
        setName("AlarmTimersMasterThread");
        this.timerEvents = timerEvents;
    }

    /**
     * Stops the thread.
     */
    void stopThread() {
        // The flag is cleared before the wake-up so the woken loop exits instead of waiting again.
        stillRunning = false;
        wakeUp();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        logger.debug("TIMER THREAD STARTED");
        // The try is the loop body, so an exception or interrupt is logged and the loop goes on
        // while stillRunning holds.
        while (stillRunning) try {

            // Let a pending add or deletion go first
            synchronized (lockDuringTimerAddOrDeletion) {
            }

            // The queue lock stays held during the wait below; wait() releases only lock, so add
            // and delete must notify before taking this lock.
            synchronized (lockDuringTimersQueueManipulation) {
                // Get first event to handle
                Timer timer = timerEvents.poll();
                if (timer != null) {
                    long nextExecution = timer.getNextExecution();
                    if (System.currentTimeMillis() >= nextExecution) {
                        // The next time is taken from the scheduled time, not from now, so repeats
                        // stay on their grid.
                        timer.setNextExecution(timer.calculateNextExecution(nextExecution));
                        try {
                            timer.execute();
                        } finally {
                            // Zero marks an alarm with no further run; it is dropped instead of
                            // re-queued.
                            if (timer.getNextExecution() != 0) {
                                timerEvents.add(timer);
                            }
                        }
                    } else try {
                        // Wait until next event time
                        synchronized (lock) {
                            long delay = nextExecution - System.currentTimeMillis();
                            if (stillRunning && !wakeUpRequested && delay > 0) lock.wait(delay);
                            wakeUpRequested = false;
                        }
                    } finally {
                        // Put back even when woken early, so the next pass re-reads the head,
                        // which may now be an earlier timer.
                        timerEvents.add(timer);
                    }
                } else
                // If no events -> waiting until asked to wake up
                    synchronized (lock) {
                        // No timeout: only wakeUp() ends this wait, so a stop already made skips it.
                        if (stillRunning && !wakeUpRequested) lock.wait();
                        wakeUpRequested = false;
                    }
            }
        } catch (InterruptedException e) {
            logger.warn("", e);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Checks if is still running.
     *
     * @return true, if the thread is running
     */
    boolean isStillRunning() {
        return stillRunning;
    }

    /**
     * Wakes up the thread, notifies it.
     */
    void wakeUp() {
        synchronized (lock) {
            wakeUpRequested = true;
            lock.notify();
        }
    }

    /**
     * Adds a new timer.
     *
     * @param timer the new timer
     */
    @Override
    public void addNewTimer(Timer timer) {
        synchronized (lockDuringTimerAddOrDeletion) {
            // Notify first so a loop waiting while holding the queue lock releases it; otherwise
            // the block below waits until the timer is due.
            wakeUp();
            synchronized (lockDuringTimersQueueManipulation) {
                // Ids are unique in the queue; a timer with an existing id is logged and not
                // added.
                for (Timer existingTimer : timerEvents) {
                    if (existingTimer.getId().equals(timer.getId())) {
                        logger.warn("Timer " + timer + " already exists - it has not been added");
                        return;
                    }
                }
                timerEvents.add(timer);
                logger.info("Timer " + timer + " has been created");
            }
        }
    }

    /**
     * Deletes a timer.
     *
     * @param id the timer id
     */
    @Override
    public void deleteTimer(String id) {
        synchronized (lockDuringTimerAddOrDeletion) {
            wakeUp();
            synchronized (lockDuringTimersQueueManipulation) {
                for (Timer timer : timerEvents) {
                    if (timer.getId().equals(id)) {
                        // Returning right after the removal avoids iterating a modified queue.
                        timerEvents.remove(timer);
                        logger.info("Timer " + timer + " has been deleted");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handles system time shift. Wakes up the thread.
     */
    void onSystemTimeShift() {
        // A waiting timer may be polled out of the queue, so the loop is always woken to
        // recompute its delay against the shifted clock.
        wakeUp();
    }
}
