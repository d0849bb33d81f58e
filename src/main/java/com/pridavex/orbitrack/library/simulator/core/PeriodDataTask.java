/*
 * Runnable meant for repeated scheduling. Each run creates one measurement from its generator and
 * publishes it on the MessageBus as a "measurement_data" message from the simulator module. The
 * task keeps its config and exposes the generator's next index and timestamp. This lets the
 * simulator replace it with a new period or config and continue the same sequence.
 */
package com.pridavex.orbitrack.library.simulator.core;

import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;

import java.util.ArrayList;
import java.util.List;

public class PeriodDataTask implements Runnable {

    private final MeasurementDataGenerator generator;
    private final String epc;
    private final long period;
    private final FieldsConfig config;

    public PeriodDataTask(String inventoryIngestionEpc, FieldsConfig config, int startIndex, long startTimestamp, long period) {
        // The generator owns the advancing index and timestamp. The same period is the timestamp
        // step and the value the scheduler reads through getPeriod.
        this.generator = new MeasurementDataGenerator(config, startIndex, startTimestamp);
        this.epc = inventoryIngestionEpc;
        this.period = period;
        this.config = config;
    }

    @Override
    public void run() {
        // The message payload is a list, so the single record is wrapped in one.
        List<MeasurementData> measurements = new ArrayList<>();
        measurements.add(generator.generateData(epc, period));

        GenericMessage msg = new GenericMessage("measurement_data", SensorSimulator.MODULE_ID, null, measurements);
        MessageBus.sendMessage(msg);
    }

    public long getPeriod() {
        return period;
    }

    public String getEpc() {
        return epc;
    }

    public long getNextTimestamp() {
        return generator.getNextTimestamp();
    }

    public int getNextIndex() {
        return generator.getNextIndex();
    }

    public FieldsConfig getConfig() {
        return config;
    }
}
