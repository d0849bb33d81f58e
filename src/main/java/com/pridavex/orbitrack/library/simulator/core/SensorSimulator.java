package com.pridavex.orbitrack.library.simulator.core;

import com.pridavex.orbitrack.library.simulator.exception.ClassMatchException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sensor simulator synchronized or periodic simulation.
 *
 */
public class SensorSimulator {

    public static final String MODULE_ID = "sensor_simulator";

    private final Map<Integer, FieldsConfig> configs;
    /**
     * Group 1 holds the class ID, e.g. "config-12-simu.xml" gives 12.
     */
    private static final Pattern PATTERN = Pattern.compile("config-(\\d+)-simu\\.xml$");
    /**
     * One thread runs every task, so a slow task delays all the others.
     */
    private ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
    /**
     * Keyed by EPC. There is at most one periodic task per EPC.
     */
    private Map<String, ScheduledTask> periodicTasks;

    private static final Logger logger = LoggerFactory.getLogger(MODULE_ID);

    public SensorSimulator(String simulModuleDir) throws JAXBException {
        periodicTasks = new HashMap<>();
        configs = new HashMap<>();

        File folder = new File(simulModuleDir);
        File[] listOfFiles = folder.listFiles();
        for (File file : listOfFiles) {

            String s = file.getName();
            Matcher m = PATTERN.matcher(s);
            // Only files named config-<digits>-simu.xml, with nothing before it, are loaded; any
            // other file in the directory is skipped.
            if (!m.matches()) {
                continue;
            }
            String siftedClassId = m.replaceAll("$1");
            int classId = Integer.valueOf(siftedClassId);
            FieldsConfig config = FieldsConfig.fromXML(file);
            // The class ID from the file name replaces any value read from the XML.
            config.setClassId(classId);
            // If two files share a class ID, the later one replaces the earlier.
            configs.put(classId, config);

        }
    }

    public FieldsConfig getConfigTemplate(int classId) {
        // A copy is returned, so callers may edit it without changing the stored template. An
        // unknown classId throws NullPointerException.
        return configs.get(classId).copy();
    }

    public void simulatePeriodicData(String inventoryIngestionEpc, FieldsConfig config, int startIndex, long startTimestamp, long period,
                              long initialDelay) {

        // Any earlier periodic task for this EPC is cancelled first, so only one task runs per
        // EPC.
        stopPeriodicTask(inventoryIngestionEpc, false);

        PeriodDataTask periodDataTask = new PeriodDataTask(inventoryIngestionEpc, config, startIndex, startTimestamp, period);
        // Fixed delay: each run starts one period after the previous run ends.
        ScheduledFuture<?> scheduledFuture = ses.scheduleWithFixedDelay(periodDataTask, initialDelay, periodDataTask.getPeriod(), TimeUnit.MILLISECONDS);
        ScheduledTask scheduledTask = new ScheduledTask(scheduledFuture, periodDataTask);
        periodicTasks.put(inventoryIngestionEpc, scheduledTask);
    }

    public void simulateSynchronizedData(String inventoryIngestionEpc, FieldsConfig config, int startIndex, long startTimestamp,
                                  long period, int amount, long initialDelay) {

        SynchronizedDataTask synchronizedDataTask = new SynchronizedDataTask(inventoryIngestionEpc, config, startIndex, startTimestamp, period, amount);
        // One-shot tasks are not tracked, so stopPeriodicTask and the change methods cannot reach
        // them.
        ses.schedule(synchronizedDataTask, initialDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * Change the period of an inventory ingestion module to wake up and send a periodic measurement to the gateway.
     *
     * @param inventoryIngestionEpc the EPC of the inventory ingestion module
     * @param period the period in milliseconds
     */
    public void changeWakeupPeriod(String inventoryIngestionEpc, long period) {
        // An EPC that was never scheduled throws NullPointerException.
        ScheduledTask scheduledTask = periodicTasks.remove(inventoryIngestionEpc);
        Objects.requireNonNull(scheduledTask, "device has not been scheduled");

        ScheduledFuture<?> scheduledFuture = scheduledTask.getFuture();
        // The remaining delay is carried over. If 300 ms remain, the next measurement is still
        // sent in 300 ms, and the new period applies after that.
        long nowDelay = scheduledFuture.getDelay(TimeUnit.MILLISECONDS);
        logger.debug("delay: {}", nowDelay);
        scheduledFuture.cancel(false);

        PeriodDataTask periodDataTask = scheduledTask.getTask();
        // The new task resumes at the next index and timestamp, so the sequence has no gap.
        this.simulatePeriodicData(inventoryIngestionEpc, periodDataTask.getConfig(), periodDataTask.getNextIndex(), periodDataTask.getNextTimestamp(),
                period, nowDelay);
    }

    /**
     * Change the list of measured values of an inventory ingestion module. The new configuration must have the same
     * class ID otherwise the change is refused.
     *
     * @param inventoryIngestionEpc the EPC of the inventory ingestion module
     * @param config the new sensor config
     * @throws ClassMatchException If the old and new classes do not match.
     */
    public void changeSensorConfig(String inventoryIngestionEpc, FieldsConfig config) throws ClassMatchException {
        ScheduledTask scheduledTask = periodicTasks.get(inventoryIngestionEpc);
        Objects.requireNonNull(scheduledTask, "device has not been scheduled");

        PeriodDataTask periodDataTask = scheduledTask.getTask();
        // The new config must keep the class ID of the running one.
        if (periodDataTask.getConfig().getClassId() != config.getClassId()) {
            throw new ClassMatchException("original class is " + periodDataTask.getConfig().getClassId());
        }

        int startIndex = periodDataTask.getNextIndex();
        long startTimestamp = periodDataTask.getNextTimestamp();
        long nowPeriod = periodDataTask.getPeriod();
        // The first run under the new config waits one full period, and the timestamps continue.
        simulatePeriodicData(inventoryIngestionEpc, config, startIndex, startTimestamp, nowPeriod, nowPeriod);
    }

    /**
     * Stop any type of a periodic task.
     *
     * @param inventoryIngestionEpc the task's associated module id
     * @param forceInterrupt if true force interrupt
     *
     * @return boolean flag indicating if the task was stopped or not
     */
     public boolean stopPeriodicTask(String inventoryIngestionEpc, boolean forceInterrupt) {
        ScheduledTask scheduledTask = periodicTasks.remove(inventoryIngestionEpc);
        if (scheduledTask != null) {
            // Returns false if the future had already completed or been cancelled. An EPC with no
            // task counts as stopped.
            return scheduledTask.getFuture().cancel(forceInterrupt);
        } else {
            return true;
        }
    }

    public void stop() {
        // shutdown stops further periodic runs, while already-delayed one-shot tasks still run
        // under the executor's default policy.
        ses.shutdown();
    }

    /**
     * Enum type of task.
     */
    public enum TaskType {
        PERIODIC, ONESHOT
    }

    /**
     * Represents a scheduled task.
     */
    private static class ScheduledTask {

        private ScheduledFuture<?> future;
        private PeriodDataTask task;

        ScheduledTask(ScheduledFuture<?> future, PeriodDataTask task) {
            this.future = future;
            this.task = task;
        }

        ScheduledFuture<?> getFuture() {
            return future;
        }

        PeriodDataTask getTask() {
            return task;
        }
    }

}
