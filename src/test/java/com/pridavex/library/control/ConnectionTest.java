/*
 * Drives a LibraryRig that records every MESSAGE_FROM_LIBRARY broadcast. It connects the
 * temperature device, then the pressure device, and checks that the first link drops. It then
 * disconnects the pressure device in two steps: first the service queue through
 * BumbleBeeActions.disconnect, then the BLE link through a MESSAGE_TO_BLE_MODULE broadcast. Each
 * step is awaited on the recorded messages.
 */
package com.pridavex.library.control;

import static com.pridavex.library.control.LibraryRig.P_MAC;
import static com.pridavex.library.control.LibraryRig.T_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.library.model.device.GenericDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connect and disconnect a device through BumbleBeeActions, one device at a time. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own rig, its own recorder
     * and its own pair of powered devices.
     */
    private final LibraryRig rig = new LibraryRig();

    /**
     * Closes the library, shuts the host down and powers both devices off, so the next test starts
     * from nothing.
     */
    @After
    public void close() {
        rig.close();
    }

    @Test
    public void connectsOneDeviceAtATimeThenDisconnectsThroughTheService() {
        rig.open().connect(T_MAC);
        GenericDevice t = DeviceManager.newInstance().getDevices().get(T_MAC);
        assertEquals(GenericDevice.ConnectionState.CONNECTED, t.getConnectionState());
        // connecting the other device drops the first link
        int from = rig.messages.size();
        rig.connect(P_MAC);
        // This wait only scans messages from index from onward, so it matches the temperature
        // device's disconnect caused by the second connect.
        rig.await(from, "DISCONNECTED", T_MAC, 10000);
        assertEquals(GenericDevice.ConnectionState.DISCONNECTED, t.getConnectionState());
        assertFalse(rig.t.isLinked());

        // Moves the index past the first DISCONNECTED so the final wait can only match the
        // pressure device's.
        from = rig.messages.size();
        BumbleBeeActions.disconnect(P_MAC);
        // Both waits start at the same index, so DISCONNECTING and the end of the
        // DISCONNECT_SERVICE queue may be recorded in either order.
        rig.await(from, "DISCONNECTING", P_MAC, 15000);
        rig.await(from, "QUEUE_FINISHED", "DISCONNECT_SERVICE", 15000);
        // the device page's part: the BLE link goes once the service has disconnected the device
        Intent it = new Intent("MESSAGE_TO_BLE_MODULE").putExtra("DETAILS", "DISCONNECT_BLE").putExtra("MAC", P_MAC);
        LocalBroadcastManager.getInstance(rig.context).sendBroadcast(it);
        Intent disconnected = rig.await(from, "DISCONNECTED", P_MAC, 15000);
        // With a default of -1, the check fails when the error code is missing as well as when it
        // is non-zero.
        assertEquals(0, disconnected.getIntExtra("BLE_STATUS_ERROR_CODE", -1));
        assertEquals(GenericDevice.ConnectionState.DISCONNECTED, DeviceManager.newInstance().getDevices().get(P_MAC).getConnectionState());
        assertFalse(rig.p.isLinked());
    }
}
