/*
 * One-shot Runnable that builds a batch of measurements in a single run and sends them together as
 * one "measurement_data" message. Timestamps in the batch are spaced by the period. Indexes follow
 * the generator's wrap rule.
 */
package com.pridavex.orbitrack.library.simulator.core;

import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;

import java.util.ArrayList;
import java.util.List;

public class SynchronizedDataTask implements Runnable {

    private final MeasurementDataGenerator generator;
    private final String epc;
    private final long period;
    /**
     * Not final because run lowers it to the class's maximum index.
     */
    private int amount;

    public SynchronizedDataTask(String inventoryIngestionEpc, FieldsConfig config, int startIndex, long startTimestamp, long period,
                                int amount) {
        this.generator = new MeasurementDataGenerator(config, startIndex, startTimestamp);
        this.epc = inventoryIngestionEpc;
        this.period = period;
        this.amount = amount;
    }

    @Override
    public void run() {
        // Caps the batch at one full index cycle. Example: maxIndex 100 and amount 250 give 100
        // records. An amount of 0 or less sends an empty list.
        if (amount > generator.getMaxIndex()) {
            amount = generator.getMaxIndex();
        }
        List<MeasurementData> measurements = new ArrayList<>();
        // Each call advances the generator. Example: start 1000, period 500, amount 3 gives
        // timestamps 1000, 1500 and 2000.
        for (int i = 0; i < amount; i++) {
            measurements.add(generator.generateData(epc, period));
        }

        GenericMessage msg = new GenericMessage("measurement_data", SensorSimulator.MODULE_ID, null, measurements);
        MessageBus.sendMessage(msg);
    }

    public String getEpc() {
        return epc;
    }

    public long getPeriod() {
        return period;
    }
}
