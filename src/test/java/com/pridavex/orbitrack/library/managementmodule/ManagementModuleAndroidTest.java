/*
 * Under Robolectric, initializes BumbleBeeActions with the application, registers a Probe and a
 * DataLogger with the ManagementModule singleton and starts them all. The logger is then halted,
 * run and rebooted through add-action messages, and after each step its modules_status and
 * modules_reboots entries in static data are checked. A ping from the manager's id checks that the
 * pong time is stored, and a final measurement send checks the logger still logs after the reboot.
 */
package com.pridavex.orbitrack.library.managementmodule;

import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.OffAndroid.Probe;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.PingMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On Android: the DataLogger registered and started as BumbleBeeProService does, then halted, run and rebooted through actions. */
@RunWith(RobolectricTestRunner.class)
public class ManagementModuleAndroidTest {

    @Test
    public void runsHaltsAndRebootsAModuleAndKeepsItsStateInStaticData() throws Exception {
        assertEquals(0, BumbleBeeActions.initialize(RuntimeEnvironment.getApplication()));
        OffAndroid.gateway();
        Probe probe = new Probe("module_run", "module_halt", "data_logger_acknowledgement");
        ManagementModule manager = ManagementModule.getInstance();
        manager.addModule(probe);
        manager.addModule(new DataLogger());
        manager.startModules();
        // The module_run answer naming data_logger shows the logger has started.
        probe.await(m -> "module_run".equals(m.getMessageTopic()) && "data_logger".equals(m.getPayload()));
        assertEquals("running", value("modules_status"));
        // One start counts as one reboot; the later run and reboot bring the count to 3.
        assertEquals("1", value("modules_reboots"));

        // the manager's own ping: the pong goes back to it and is kept in static data
        long pinged = System.currentTimeMillis();
        probe.sendMessage(new PingMessage(ManagementModule.getModuleStaticId(), "data_logger"));
        long end = pinged + 10000;
        // Waits at most 10 s for the pong entry; the assert below fails if it never comes.
        while (StaticDataModule.getSingleStaticData("pong_messages", "data_logger") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The stored pong time is no earlier than the moment the ping was sent.
        assertTrue(Long.parseLong(value("pong_messages")) >= pinged);

        assertEquals("module_halt", act(probe, "halt").getMessageTopic());
        assertEquals("halted", value("modules_status"));
        assertEquals("module_run", act(probe, "run").getMessageTopic());
        assertEquals("running", value("modules_status"));
        assertEquals("module_reboot", act(probe, "reboot").getMessageTopic());
        assertEquals("running", value("modules_status"));
        assertEquals("3", value("modules_reboots"));
        // restarted, it still logs
        GenericMessage ack = probe.ask(new GenericMessage("measurement_data", Probe.ID, null,
                OffAndroid.measurements("GW-A", 1_700_000_000_000L, 1)));
        assertEquals("data_logger_acknowledgement", ack.getMessageTopic());
        // The measurement index counts logged records, here the single one just sent.
        assertEquals("1", StaticDataModule.getSingleStaticData("component_data_logger", "measurement_index").getValue());
    }

    private static GenericMessage act(Probe probe, String action) throws InterruptedException {
        return probe.ask(new AddManagementActionMessage(Probe.ID, new ActionEnCours("data_logger", action)));
    }

    private static String value(String group) throws Exception {
        // Static data is keyed by group and module id; returns null when the entry does not exist.
        StaticData data = StaticDataModule.getSingleStaticData(group, "data_logger");
        return data == null ? null : data.getValue();
    }
}
