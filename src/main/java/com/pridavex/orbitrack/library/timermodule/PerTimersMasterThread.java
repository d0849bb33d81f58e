package com.pridavex.orbitrack.library.timermodule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The thread that will handle queue of events and will send them according to timers.
 *
 */
class PerTimersMasterThread extends ScheduledThreadPoolExecutor implements TimersMasterThread {
    private Logger logger = LoggerFactory.getLogger(TimerModule.getModuleStaticId());
    Map<String, ScheduledFuture<?>> timerEvents;

    /**
     * Instantiates a new per master thread.
     *
     * @param corePoolSize  the core pool size
     * @param abortStrategy the abort strategy
     */
    public PerTimersMasterThread(int corePoolSize, RejectedExecutionHandler abortStrategy) {
        // corePoolSize sets how many per timers can run at the same time.
        super(corePoolSize, abortStrategy);
        setThreadFactory(new TaskThreadFactory());
        this.timerEvents = new HashMap<>();
    }

    /**
     * Adds a new timer.
     *
     * @param timer the new timer
     */
    @Override
    public void addNewTimer(final Timer timer) {
        // The first delay is nextExecution minus now; a negative delay runs at once. The period is
        // getTime() in milliseconds, e.g. time 1 gives 1000.
        ScheduledFuture<?> scheduledFuture = scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                // An exception escaping a periodic task would cancel all its later runs, so it is
                // caught here.
                try {
                    timer.execute();
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
        }, timer.getNextExecution() - System.currentTimeMillis(), timer.getTime(), TimeUnit.MILLISECONDS);

        timerEvents.put(timer.getId(), scheduledFuture);
    }

    /**
     * Deletes a timer.
     *
     * @param id the timer id
     */
    @Override
    public void deleteTimer(String id) {
        // The id must be present; cancel(true) also interrupts a run in progress.
        timerEvents.remove(id).cancel(true);
        logger.info("Timer " + id + " has been deleted");
    }

    /**
     * The thread factory that will create new threads.
     */
    private class TaskThreadFactory implements ThreadFactory {
        private int id = 0;

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered 1, 2, 3 in creation order.
            return new Thread(runnable, "PerTimersSlaveThread" + ++id);
        }
    }
}
