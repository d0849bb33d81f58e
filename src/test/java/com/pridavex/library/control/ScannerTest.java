/*
 * Opens the library and scans until both devices are listed. Each scanned BumbleBee's serial
 * number and temperature or pressure type must match the rig's devices. A second startScanner is
 * answered with SCANNER_ALREADY_STARTED. stopScanner is checked through the Robolectric shadow of
 * the LE scanner, whose active scans must empty. associate on the pressure device must bond it and
 * leave no scan running, while the temperature device stays unbonded.
 */
package com.pridavex.library.control;

import static com.pridavex.library.control.LibraryRig.P_MAC;
import static com.pridavex.library.control.LibraryRig.T_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.services.ScannerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scanner lists the BumbleBees in range; stopScanner stops it; associate bonds a device. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private final LibraryRig rig = new LibraryRig();

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void listsBothDevicesThenStopsAndAssociates() {
        rig.open();
        int from = rig.messages.size();
        BumbleBeeActions.startScanner();
        assertTrue(rig.host.waitFor(() -> LibraryRig.listed(T_MAC) && LibraryRig.listed(P_MAC), 10000));
        // With a null name, any UPDATE_DEVICE_LIST from index from on matches.
        rig.await(from, "UPDATE_DEVICE_LIST", null, 10000);
        for (GenericDevice d : ScannerService.getScanList()) {
            boolean t = d.getMac().equals(T_MAC);
            // Any device other than T_MAC is taken to be the pressure one, since the rig powers on
            // only these two.
            assertEquals(t ? "T2301007" : "P2301008", d.getSerialNumber());
            assertEquals(t ? BumbleBee.TEMPERATURE : BumbleBee.PRESSURE, ((BumbleBee) d).getBumblebeeType());
        }
        BumbleBeeActions.startScanner();
        // The second start is reported rather than starting another scan.
        rig.await(from, "SCANNER_ALREADY_STARTED", null, 10000);

        BluetoothAdapter adapter = ((BluetoothManager) rig.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BumbleBeeActions.stopScanner();
        assertTrue(rig.host.waitFor(() -> shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty(), 15000));

        BumbleBeeActions.associate(P_MAC);
        BluetoothDevice p = adapter.getRemoteDevice(P_MAC);
        // The bond must complete, and associating must also leave no active scan.
        assertTrue(rig.host.waitFor(() -> p.getBondState() == BluetoothDevice.BOND_BONDED
                && shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty(), 5000));
        // Only the associated device is bonded.
        assertEquals(BluetoothDevice.BOND_NONE, adapter.getRemoteDevice(T_MAC).getBondState());
        rig.host.run(500); // the bond broadcast reaches the BLE module, which reports BONDED to ScannerService
    }
}
