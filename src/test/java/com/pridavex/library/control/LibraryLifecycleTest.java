/*
 * Runs one close-and-start cycle of the library. A second initialize while open returns -2, and
 * closeLibrary returns 0 once, then -1. After the host's pending work runs, neither
 * BumbleBeeProService nor OrbiedgeJNI is present. At the next initialize the device stored before
 * closing comes back as a new, disconnected object with its serial number, while a stored row that
 * fails to decode is deleted without blocking the rest.
 */
package com.pridavex.library.control;

import static com.pridavex.library.control.LibraryRig.T_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.pridavex.dbj.OrbiedgeJNI.OrbiedgeJNI;
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.services.BumbleBeeProService;
import com.pridavex.orbitrack.library.database.StaticDataModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Initialize once, closeLibrary, and the devices stored come back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryLifecycleTest {
    private final LibraryRig rig = new LibraryRig();

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void opensOnceClosesAndKeepsTheDevicesAcrossAStart() throws Exception {
        rig.open();
        assertEquals(-2, BumbleBeeActions.initialize(rig.context));
        rig.connect(T_MAC);
        // Kept only to show that the device after the restart is a different object.
        GenericDevice connected = DeviceManager.newInstance().getDevices().get(T_MAC);
        // as the device page does once a device is connected
        DatabaseOperations.newInstance().writeDeviceToDatabase();

        assertEquals(0, BumbleBeeActions.closeLibrary());
        assertEquals(-1, BumbleBeeActions.closeLibrary());
        // The service lookups below follow this pump of the host's pending work.
        rig.host.pump();
        assertNull(rig.host.service(BumbleBeeProService.class));
        assertNull(rig.host.service(OrbiedgeJNI.class));
        // a stored row that no longer decodes is dropped alone
        StaticDataModule.insertSingleInStaticDataDB("bumblebee_status", "C0:FF:EE:00:00:09", "AAAA");

        assertEquals(0, BumbleBeeActions.initialize(rig.context));
        // The start deletes the bad row, yet still restores T_MAC's stored device just after.
        assertNull(StaticDataModule.getSingleStaticData("bumblebee_status", "C0:FF:EE:00:00:09"));
        GenericDevice kept = DeviceManager.newInstance().getDevices().get(T_MAC);
        assertNotSame(connected, kept);
        assertEquals("T2301007", kept.getSerialNumber());
        assertEquals(GenericDevice.ConnectionState.DISCONNECTED, kept.getConnectionState());
        // Right after initialize the equipment is not started; started() then waits up to 30 s for
        // it.
        assertFalse(LibraryVariables.isEquipmentStarted());
        rig.started();
    }
}
