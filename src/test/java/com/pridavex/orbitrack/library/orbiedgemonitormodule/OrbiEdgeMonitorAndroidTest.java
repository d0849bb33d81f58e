package com.pridavex.orbitrack.library.orbiedgemonitormodule;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import com.pridavex.dbj.blecontroller.orbiedgedonglemodule.OrbiedgeDongleModule;
import com.pridavex.dbj.blecontroller.orbiedgedonglemodule.ServerThread;
import com.pridavex.host.AndroidHost;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.LibraryVariables;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProReadOpeStatus;
import com.pridavex.library.services.BumbleBeeProService;
import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.MaintenanceData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.managementmodule.ManagementModule;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.orbiedgemonitormodule.OrbiEdgeMonitor.ApiState;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The monitor as the app runs it: initialize starts OrbiedgeJNI (the engine) and BumbleBeeProService, whose
 * ManagementModule starts OrbiEdgeMonitor with the dongle, BLE, BumbleBee and DataLogger modules. A probe
 * module on the bus keeps what the monitor publishes. No BLE device is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbiEdgeMonitorAndroidTest {

    private final AndroidHost host = new AndroidHost();
    private final OffAndroid.Probe probe = new OffAndroid.Probe("equipment_started", "process_data", "maintenance_data");

    public OrbiEdgeMonitorAndroidTest() throws Exception {
    }

    @Test
    public void sessionClassesEquipmentAndProcessesFromStartToStop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, BumbleBeeActions.initialize(context));
        // the host has not created the services yet: the probe starts with the modules the service registers
        ManagementModule.getInstance().addModule(probe);

        // session, classes 0 and 125, equipment 1 through the dongle, default process: STARTED
        assertTrue(host.waitFor(() -> state() == ApiState.STARTED, 60000));
        assertEquals("started", value("orbiedge_monitor", "orbiedge_state"));
        assertEquals("CLASS_LOADED", value("orbiedge_monitor_sensor", "0"));
        assertEquals("CLASS_LOADED", value("orbiedge_monitor_sensor", "125"));
        assertEquals("STARTED", value("orbiedge_monitor", "eqt_state_1"));
        assertEquals(1, first("equipment_started", Object.class, e -> true));
        assertTrue(LibraryVariables.isEquipmentStarted()); // BumbleBeeModule saw equipment_started
        ServerThread dongle = field(module(OrbiedgeDongleModule.getStaticModuleId()), "serverThread");
        assertTrue(dongle.getCommunicationThread().isAlive()); // the engine is connected to the dongle port

        // an orbiedge_process: started, then the engine's answer, then process_done
        String epc = "AABBCCDDEEFF";
        int pid = new BumbleBeeProReadOpeStatus(epc).startProcess();
        first("process_data", ProcessData.class, d -> d.getPid() == pid && d.getEvt() == ProcessData.PROCESS_START);
        // no device: the BLE write fails, and the engine reports the GATT status of the failure
        MaintenanceData status = first("maintenance_data", MaintenanceData.class, d -> epc.equals(d.getEpc()));
        assertEquals(125, (int) status.getCls());
        assertEquals(BluetoothGatt.GATT_FAILURE, status.get_status());
        assertTrue(status.getValues().isEmpty());
        ProcessData done = first("process_data", ProcessData.class,
                d -> d.getPid() == pid && d.getEvt() == ProcessData.PROCESS_DEVICE_END_OK);
        assertEquals(epc, done.getEpc());

        // the service stops: processes stopped and deleted, equipment stopped and deleted, session closed
        context.stopService(new Intent(context, BumbleBeeProService.class));
        assertTrue(host.waitFor(() -> "halted".equals(value("modules_status", "orbiedge_monitor")), 30000));
        assertEquals(ApiState.STOPPED, state());
        assertEquals("DELETED", value("orbiedge_monitor", "eqt_state_1"));
        assertEquals("stopped", value("orbiedge_monitor", "orbiedge_state"));
        host.shutdown();
    }

    /** The first data item published on the topic that matches, waiting up to 30 s for it. */
    private <T> T first(String topic, Class<T> type, Predicate<T> match) {
        Object[] found = new Object[1];
        assertTrue("no " + topic, host.waitFor(() -> {
            for (GenericMessage m : probe.all(g -> topic.equals(g.getMessageTopic()))) {
                Object payload = m.getPayload();
                for (Object item : payload instanceof List ? (List<?>) payload : List.of(payload)) {
                    if (type.isInstance(item) && match.test(type.cast(item))) {
                        found[0] = item;
                        return true;
                    }
                }
            }
            return false;
        }, 30000));
        return type.cast(found[0]);
    }

    private static String value(String component, String key) {
        try {
            StaticData data = StaticDataModule.getSingleStaticData(component, key);
            return data == null ? null : data.getValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object module(String id) {
        return ManagementModule.getInstance().getModuleFromId(id);
    }

    private static ApiState state() {
        Object monitor = module(OrbiEdgeMonitor.getModuleStaticId());
        return monitor == null ? null : field(monitor, "apiState");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
