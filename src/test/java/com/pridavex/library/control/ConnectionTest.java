package com.pridavex.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.library.model.device.GenericDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L3: connect and disconnect a device through BumbleBeeActions. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final LibraryRig rig = new LibraryRig();

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void connectsThenDisconnectsThroughTheServiceAndClosesTheLink() {
        rig.open().connect(LibraryRig.T_MAC);
        GenericDevice device = DeviceManager.newInstance().getDevices().get(LibraryRig.T_MAC);
        assertEquals(GenericDevice.ConnectionState.CONNECTED, device.getConnectionState());

        int from = rig.messages.size();
        BumbleBeeActions.disconnect(LibraryRig.T_MAC);
        rig.await(from, "DISCONNECTING", LibraryRig.T_MAC, 5000);
        rig.await(from, "QUEUE_FINISHED", "DISCONNECT_SERVICE", 15000);
        // the device page's part: the BLE link goes once the service has disconnected the device
        Intent it = new Intent("MESSAGE_TO_BLE_MODULE").putExtra("DETAILS", "DISCONNECT_BLE").putExtra("MAC", LibraryRig.T_MAC);
        LocalBroadcastManager.getInstance(rig.context).sendBroadcast(it);
        Intent disconnected = rig.await(from, "DISCONNECTED", LibraryRig.T_MAC, 5000);
        assertEquals(0, disconnected.getIntExtra("BLE_STATUS_ERROR_CODE", -1));
        assertEquals(GenericDevice.ConnectionState.DISCONNECTED, device.getConnectionState());
        assertFalse(rig.t.isLinked());
    }
}
