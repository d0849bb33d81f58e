/*
 * Produces consecutive MeasurementData records for one configuration. Each record takes the
 * current timestamp and index, then both advance: the timestamp by the period and the index by
 * one, wrapping back to 1 after the class's maximum. Periodic and batch tasks each own one
 * generator and use its getters to carry on a sequence.
 */
package com.pridavex.orbitrack.library.simulator.core;

import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.utils.ProcessOrbitrackLoader;

public class MeasurementDataGenerator {

    private final FieldsConfig config;
    /**
     * volatile so that getNextIndex and getNextTimestamp, read from another thread, see the values
     * the scheduler thread last wrote.
     */
    private volatile int index;
    private volatile long timestamp;
    private final int maxIndex;

    private static final int RSSI = 5;

    MeasurementDataGenerator(FieldsConfig config, int startIndex, long startTimestamp) {
        this.config = config;
        index = startIndex;
        timestamp = startTimestamp;

        // A class maximum of 0 is treated as no limit.
        int maxIndex = ProcessOrbitrackLoader.getClassFromCache(String.valueOf(config.getClassId())).getIndexMax();
        this.maxIndex = maxIndex == 0 ? Integer.MAX_VALUE : maxIndex;
    }

    MeasurementData generateData(String inventoryIngestionEpc, long period) {
        // The record uses the values from before the increment, so the first record carries
        // startIndex and startTimestamp.
        MeasurementData measurement = new MeasurementData(inventoryIngestionEpc, config.getClassId(), null, timestamp, index);
        measurement.setRssi(RSSI);

        for (SensorConfig sensor: config.getSensors()) {
            DDValue value = new DDValue(sensor.getRef(), sensor.generateValue());
            measurement.getValues().add(value);
        }

        incrementTimeAndIndex(period);
        return measurement;
    }

    /**
     * Example: startIndex 2, maxIndex 3, period 1000, start time 0 gives records (2,0), (3,1000),
     * (1,2000).
     */
    private void incrementTimeAndIndex(long period) {
        timestamp += period;
        index++;
        if (index > maxIndex)
            index = 1;
    }

    int getNextIndex() {
        return index;
    }

    long getNextTimestamp() {
        return timestamp;
    }

    int getMaxIndex() {
        return maxIndex;
    }
}
