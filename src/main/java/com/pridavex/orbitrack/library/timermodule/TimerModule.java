/*
 * Routes timers to two schedulers by type: alarm timers go to one thread that polls a priority
 * queue ordered by next execution time, and periodic timers go to a one-thread scheduled executor.
 * readConfiguration must run before onStart and before any message arrives, since it builds the
 * queue, the id map and both schedulers. onStart starts the alarm thread and a watcher that
 * detects wall-clock jumps, and onStop stops both and shuts down the executor. Add and delete
 * messages are handled under the module's action lock, and each timer is recorded by id so a
 * delete can find its scheduler.
 */
package com.pridavex.orbitrack.library.timermodule;

import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The timer module, that will send messages according to timer configuration.
 *
 */
public class TimerModule extends com.pridavex.orbitrack.library.modulecommons.Module {

    /**
     * Timers by id as handed to either scheduler; the type of the stored timer selects which
     * scheduler gets the delete.
     */
    private Map<String, Timer> timers;
    private AlarmTimersMasterThread alarmThread;
    private PerTimersMasterThread perThread;
    private Thread systemClockChangeWatcher;

    /**
     * Instantiates the module.
     *
     * @throws Exception the exception
     */
    public TimerModule() throws Exception {
    }

    @Override
    public void onStop() {
        // The alarm thread goes first: stopThread clears its flag and wakes it, so even a wait
        // with no timeout returns and join can finish.
        try {
            alarmThread.stopThread();
            alarmThread.join();
            perThread.shutdownNow();
            // The watcher ends on this interrupt only if isStillRunning() is false at that moment;
            // otherwise the interrupt is logged and its loop goes on.
            systemClockChangeWatcher.interrupt();
            systemClockChangeWatcher.join();
        } catch (InterruptedException e) {
            getLogger().warn("", e);
        }
    }

    @Override
    public void onStart() throws Exception {
        alarmThread.start();
        systemClockChangeWatcher = new Thread() {
            @Override
            public void run() {
                // Inverted flag: the loop runs while this is false, and it becomes true only on an
                // interrupt seen while isStillRunning() is false.
                boolean stillRunning = false;
                while (!stillRunning)
                    try {
                        long currentTimeMillis = System.currentTimeMillis();
                        Thread.sleep(1000L);
                        // A one-second sleep checked against the wall clock, with a gap over 500
                        // ms either way counted as a shift. Example: start 10000, read 12700 after
                        // the sleep, risk = |12700 - 10000 - 1000| = 1700, so the alarm thread is
                        // woken to recompute its wait.
                        long risk = Math.abs(System.currentTimeMillis() - currentTimeMillis - 1000L);
                        if (risk > 500) {
                            getLogger().warn("System clock has been shifted : " + risk);
                            alarmThread.onSystemTimeShift();
                        }
                    } catch (InterruptedException e) {
                        if (isStillRunning()) {
                            getLogger().warn("", e);
                        } else {
                            stillRunning = true;
                        }
                    }
            }
        };
        systemClockChangeWatcher.start();
    }

    @Override
    public void onMessageReceived(GenericMessage message) {

        // Held for the whole message, so each add or delete acts on the map and a scheduler as one
        // step.
        synchronized (getActionLock()) {
            if ("add_new_timer".equals(message.getMessageTopic())) {
                // Add payloads must be Timer objects and delete payloads String ids; other types
                // fail the cast.
                Timer object = (Timer) message.getPayload();
                switch (object.getType()) {
                    case ALARM:
                        alarmThread.addNewTimer(object);
                        break;
                    case PER:
                        perThread.addNewTimer(object);
                        break;
                }
                timers.put(object.getId(), object);
            } else if ("delete_timer".equals(message.getMessageTopic())) {
                String id = (String) message.getPayload();
                // The map is checked first, so an unknown id reaches no scheduler and is only
                // logged.
                Timer timer = timers.remove(id);
                if (timer != null) {
                    switch (timer.getType()) {
                        case ALARM:
                            alarmThread.deleteTimer(id);
                            break;
                        case PER:
                            perThread.deleteTimer(id);
                            break;
                    }
                } else {
                    getLogger().info("Timer " + id + " does not exist.");
                }
            }
        }
    }

    /**
     * Gets the thread that will handle timer queue and execution.
     *
     * @return the thread
     */
    public AlarmTimersMasterThread getOwnThread() {
        return alarmThread;
    }

    /**
     * Sets the thread that will handle timer queue.
     *
     * @param alarmThread the new thread
     */
    public void setOwnThread(AlarmTimersMasterThread alarmThread) {
        // readConfiguration assigns a new thread here, so a value set earlier is replaced.
        this.alarmThread = alarmThread;
    }

    @Override
    public void readConfiguration(List<StaticData> conf) throws Exception {
        // Capacity is at least 1 because PriorityQueue rejects a smaller initial capacity; the
        // earliest next execution sits at the head.
        PriorityQueue<Timer> timerQueue = new PriorityQueue<>(conf.size() == 0 ? 1 : conf.size(), new Comparator<Timer>() {
            @Override
            public int compare(Timer o1, Timer o2) {

                if (o1.getNextExecution() < o2.getNextExecution())
                    return -1;

                if (o1.getNextExecution() > o2.getNextExecution())
                    return 1;

                return 0;
            }
        });

        timers = new HashMap<>();
        alarmThread = new AlarmTimersMasterThread(timerQueue);

        // One core thread; with AbortPolicy a rejected task throws RejectedExecutionException.
        perThread = new PerTimersMasterThread(1, new ThreadPoolExecutor.AbortPolicy());

        for (StaticData staticData : conf) {
            try {
                Timer timer = Timer.initFromXmlString(staticData.getKey(), staticData.getValue());
                switch (timer.getType()) {
                    case ALARM:
                        // A next execution of 0 means the alarm will not fire again, so it is
                        // neither queued nor mapped.
                        if (timer.getNextExecution() != 0) {
                            // Added straight to the queue the thread polls once started, without
                            // the duplicate-id check that addNewTimer makes.
                            timerQueue.add(timer);
                            timers.put(timer.getId(), timer);
                        }
                        break;
                    case PER:
                        timers.put(timer.getId(), timer);
                        // Scheduling on the executor begins here, not at onStart.
                        perThread.addNewTimer(timer);
                        break;
                }
            } catch (Exception e) {
                // A bad entry is logged and skipped, and the other entries still load.
                getLogger().error("", e);
            }
        }
    }

    @Override
    public List<StaticData> getDefaultConfiguration() {
        return new ArrayList<>();
    }

    /**
     * Gets the module static id.
     *
     * @return the module static id
     */
    static public String getModuleStaticId() {
        // Also the logger name used by the scheduler and Timer classes.
        return "timer";
    }

    @Override
    public String getModuleId() {
        return getModuleStaticId();
    }
}
