/*
 * Starts the Android library under Robolectric, registers a DataLogger together with a Probe on
 * the management bus, and drives the logger only through messages. Measurement, maintenance and
 * process data are stored, each acknowledged, then read back with <flt> filters, counted, partly
 * erased and finally reset. The static data (device class, gauge class and the logger's active
 * flags) is written before the modules start. Each read and count is a Probe.ask whose reply is
 * matched by message id.
 */
package com.pridavex.orbitrack.library.dataloggermodule;

import android.content.Context;

import com.pridavex.R;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.services.BumbleBeeProService;
import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.OffAndroid.Probe;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.DynamicData;
import com.pridavex.orbitrack.library.database.entities.MaintenanceData;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.dataloggermodule.ReadDynamicDataMessage.DataType;
import com.pridavex.orbitrack.library.managementmodule.ManagementModule;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.utils.datafilterreader.DataFilterReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** On Android: DataLogger stores what the bus brings into the app's dynamic SQLite database, reads it back with <flt> filters, erases it and resets. */
@RunWith(RobolectricTestRunner.class)
public class DataLoggerAndroidTest {

    /**
     * Base time; stored rows lie at T0 plus offsets in ms, so T0 + 2000 is the second measurement.
     */
    private static final long T0 = 1_700_000_000_000L;

    @Test
    public void storesReadsAndErasesDynamicDataInTheAppDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, BumbleBeeActions.initialize(context));
        // as BumbleBeeProService.readRawClass: the device class 125; and a gauge class with sensors
        StaticDataModule.insertSingleInStaticDataDB("orbiedge_classes", "125",
                BumbleBeeProService.fromStream(context.getResources().openRawResource(R.raw.class_125)));
        // Adds the gateway EPC and the gauge class 100 that the measurements below belong to.
        OffAndroid.gateway();
        // initialize turns maintenance and process logging off; the logger's own configuration turns them on
        for (String key : new String[]{"measurements_active", "maintenance_active", "process_active"}) {
            StaticDataModule.insertSingleInStaticDataDB("component_data_logger", key, "true");
        }
        // Listens to module_run so the test can wait for the logger to start, and to the logger's
        // acknowledgement topics so ask can match its replies.
        Probe probe = new Probe("module_run", "data_logger_acknowledgement", "data_logger_acknowledgement_error");
        ManagementModule.getInstance().addModule(probe);
        ManagementModule.getInstance().addModule(new DataLogger());
        // Unlike OffAndroid.start, this starts the modules with no sender id and waits only for
        // the logger's run message.
        ManagementModule.getInstance().startModules();
        probe.await(m -> "module_run".equals(m.getMessageTopic()) && "data_logger".equals(m.getPayload()));

        // Three measurements at T0 + 1000, 2000 and 3000 with indexes 1 to 3, where P = i and T =
        // 20 + i.
        ack(probe, "measurement_data", OffAndroid.measurements("GW-A", T0, 3));
        // Two statuses for BB-1; the later one, at T0 + 700, carries OP_STATUS 1 and is the one
        // the last filter must pick.
        ack(probe, "maintenance_data", Arrays.asList(status(T0 + 500, "0"), status(T0 + 700, "1")));
        // The process row that the pid filter for 7 must find, with event 4.
        ack(probe, "process_data", Arrays.asList(new ProcessData("BB-1", 125, -1, T0 + 600, 7, 4, 0)));
        ProcessData result = new ProcessData("BB-1", 125, -1, T0 + 800, 8, 6, 0); // a script's result, no static data
        result.setValues(Arrays.asList(new DDValue("OP_STATUS", "0")));
        // A process row with null static data must still be stored and acknowledged.
        result.setStaticData(null);
        ack(probe, "process_data", Arrays.asList(result));

        // Filters by EPC and by time from T0 + 2000, so the measurement at T0 + 1000 is left out
        // and indexes 2 and 3 remain.
        List<DynamicData> measures = read(probe, "<flt type=\"mes\"><sel type=\"epc\" from=\"GW-A\"/>"
                + "<sel type=\"tst\" from=\"" + (T0 + 2000) + "\"/></flt>", DataType.MEASUREMENT);
        assertEquals(2, measures.size());
        assertEquals(Long.valueOf(T0 + 2000), measures.get(0).getTstamp());
        assertEquals("GW-A", measures.get(0).getEpc());
        assertEquals(Integer.valueOf(3), ((MeasurementData) measures.get(1)).getDid());
        assertEquals(3, measures.get(1).getValues().size());
        // Index 3 gives T = 20 + 3 = 23.
        assertEquals(23f, value(measures.get(1), "T"));
        assertEquals("ok", value(measures.get(1), "S"));

        // last: only the rows at the latest timestamp; with a field, over both value tables
        measures = read(probe, "<flt type=\"mes\"><sel type=\"last\"/><sel type=\"fld\" from=\"T\"/></flt>", DataType.MEASUREMENT);
        assertEquals(1, measures.size());
        assertEquals(Long.valueOf(T0 + 3000), measures.get(0).getTstamp());
        // The field selection keeps only T in the row, one value of the three stored.
        assertEquals(Arrays.asList(new DDValue("T", 23f)), measures.get(0).getValues());
        List<DynamicData> statuses = read(probe, "<flt><sel type=\"last\"/><sel type=\"epc\" from=\"BB-1\"/></flt>", DataType.MAINTENANCE);
        assertEquals(1, statuses.size());
        // Both statuses share OUTPUT_PAYLOAD, so only OP_STATUS 1 shows that the later row came
        // back.
        assertEquals("1", value(statuses.get(0), "OP_STATUS"));
        assertEquals("A1B2", value(statuses.get(0), "OUTPUT_PAYLOAD"));
        List<DynamicData> processes = read(probe, "<flt type=\"pro\"><sel type=\"pid\" from=\"7\" to=\"7\"/></flt>", DataType.PROCESS);
        assertEquals(1, processes.size());
        assertEquals(Integer.valueOf(4), ((ProcessData) processes.get(0)).getEvt());

        // Counting takes the same filter syntax but answers on data_count with the bare number as
        // payload: 3 before the erase.
        GenericMessage count = probe.ask(new CountDynamicDataMessage(Probe.ID, OffAndroid.xml(
                "<flt type=\"mes\"><sel type=\"epc\" from=\"GW-A\"/></flt>")));
        assertEquals("data_count", count.getMessageTopic());
        assertEquals(3, count.getPayload());

        // erase as a script's ddd action does: the filter's WHERE clause to the logger
        String older = DataFilterReader.readFilter(OffAndroid.xml("<flt type=\"mes\"><sel type=\"tst\" to=\""
                + (T0 + 1000) + "\"/></flt>")).getWhereClause();
        // The filter up to T0 + 1000 matches only the index-1 measurement, and the erase is
        // acknowledged on the usual topic.
        assertEquals("data_logger_acknowledgement", probe.ask(new GenericMessage("erase_dynamic_data", Probe.ID, "data_logger", older)).getMessageTopic());
        // ord desc returns the newest rows first, which is why index 3 comes before index 2.
        measures = read(probe, "<flt type=\"mes\" ord=\"desc\"><sel type=\"epc\" from=\"GW-A\"/></flt>", DataType.MEASUREMENT);
        assertEquals(2, measures.size());
        assertEquals(Integer.valueOf(3), ((MeasurementData) measures.get(0)).getDid());
        assertEquals(Integer.valueOf(2), ((MeasurementData) measures.get(1)).getDid());

        // reset empties every table; logging then goes on
        assertEquals("data_logger_acknowledgement", probe.ask(new GenericMessage("reset_dynamic_data", Probe.ID, "data_logger", null)).getMessageTopic());
        assertEquals(0, read(probe, "<flt type=\"mes\"><sel type=\"epc\" from=\"GW-A\"/></flt>", DataType.MEASUREMENT).size());
        // Stored again after the reset at T0 + 1000 and T0 + 2000; the second has T = 20 + 2 = 22.
        ack(probe, "measurement_data", OffAndroid.measurements("GW-A", T0, 2));
        measures = read(probe, "<flt type=\"mes\"><sel type=\"epc\" from=\"GW-A\"/></flt>", DataType.MEASUREMENT);
        assertEquals(2, measures.size());
        assertEquals(22f, value(measures.get(1), "T"));
    }

    /**
     * A maintenance row for BB-1 in class 125, with the given OP_STATUS and a fixed
     * OUTPUT_PAYLOAD.
     */
    private static MaintenanceData status(long time, String opStatus) {
        MaintenanceData status = new MaintenanceData("BB-1", 125, null, time, 0, 0);
        status.getValues().add(new DDValue("OP_STATUS", opStatus));
        status.getValues().add(new DDValue("OUTPUT_PAYLOAD", "A1B2"));
        return status;
    }

    private static void ack(Probe probe, String topic, List<? extends DynamicData> data) throws Exception {
        // Data messages are sent with no recipient; the logger must still answer each one with an
        // acknowledgement.
        assertEquals("data_logger_acknowledgement", probe.ask(new GenericMessage(topic, Probe.ID, null, data)).getMessageTopic());
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicData> read(Probe probe, String filter, DataType type) throws Exception {
        // ask matches the answer by message id, so this reply belongs to this read and not to an
        // earlier one.
        GenericMessage answer = probe.ask(new ReadDynamicDataMessage(Probe.ID, OffAndroid.xml(filter), type));
        assertEquals("dynamic_data", answer.getMessageTopic());
        return (List<DynamicData>) answer.getPayload();
    }

    private static Object value(DynamicData data, String field) {
        for (DDValue v : data.getValues()) {
            // Calling equals on field means a value with a null field name is skipped instead of
            // throwing.
            if (field.equals(v.getFld())) {
                return v.getValue();
            }
        }
        return null;
    }
}
