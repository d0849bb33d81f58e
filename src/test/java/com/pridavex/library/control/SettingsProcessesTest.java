/*
 * Checks the refusals first. A process asked before the equipment has started gets
 * LIBRARY_NOT_STARTED_YET, and one asked with no connection gets NOT_CONNECTED. On a fresh link,
 * one asked before CONNECT_PROCESS fails its queue. The settings processes then run in order
 * through LibraryRig.queue, and after each group the settings are read back as hex strings and
 * compared by byte range. A 36-byte little-endian block is written, the clock is set and the
 * device activated, then it is deactivated and its battery count reset. Last, factory presets are
 * written and read back through the gateway view.
 */
package com.pridavex.library.control;

import static com.pridavex.library.control.LibraryRig.T_MAC;
import static com.pridavex.library.control.LibraryRig.outputs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeSettings;
import com.pridavex.library.utils.CommonUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/** The refusals, a failed operation, and the processes on the device's settings, through startProcess. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProcessesTest {
    /**
     * READ_SETTINGS arguments for the client view; the last read uses BUMBLEBEE_GATEWAY instead.
     */
    private static final String[] CLIENT = {"Temperature", "BUMBLEBEE_CLIENT"};
    private final LibraryRig rig = new LibraryRig();

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void refusesThenRunsTheSettingsProcesses() {
        // Only init, not started: the equipment is not yet running, so the next process is
        // refused.
        rig.init();
        BumbleBeeActions.startProcess(T_MAC, "READ_ABOUT");
        // Index 0 works here because init registered the recorder, so every recorded message comes
        // from this test.
        rig.await(0, "LIBRARY_NOT_STARTED_YET", null, 10000);
        rig.started();
        int from = rig.messages.size();
        BumbleBeeActions.startProcess(T_MAC, "READ_ABOUT");
        // The equipment is started now, but no device is connected.
        rig.await(from, "NOT_CONNECTED", null, 10000);

        rig.t.measure(21.5f, 20);
        rig.connect(T_MAC);
        // the device runs nothing before the password: the queue is dropped
        List<Intent> about = rig.queue("READ_ABOUT", () -> BumbleBeeActions.startProcess(T_MAC, "READ_ABOUT"));
        assertEquals("PROCESS_QUEUE_FAILED", last(about));
        // from was taken before the first READ_ABOUT, so no READ_ABOUT may have finished at all.
        assertNull(rig.find(from, "QUEUE_FINISHED", "READ_ABOUT"));

        List<Intent> connect = rig.queue("CONNECT_PROCESS", () -> BumbleBeeActions.startProcess(T_MAC, "CONNECT_PROCESS"));
        assertEquals("QUEUE_STARTED", connect.get(0).getStringExtra("DETAILS"));
        // The connect queue has four steps; afterwards the model holds the device's last event
        // address, 0x40110.
        assertEquals(4, connect.get(0).getIntExtra("QUEUE_SIZE", 0));
        assertEquals("QUEUE_FINISHED", last(connect));
        assertEquals(0x40110, ((BumbleBee) DeviceManager.newInstance().getDevices().get(T_MAC)).getLastEventAddress());

        // written, then the clock set and the device activated: the read gives all three back
        byte[] params = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(0x40110).putFloat(7.25f)
                .put((byte) 9).put((byte) 1).putInt(2000).put((byte) 1).put((byte) 1).put((byte) 0).putInt(900)
                .put((byte) 5).putFloat(2.5f).putFloat(-0.75f).putShort((short) 3).array();
        // params by offset: 0-3 int 1000, 4-7 0x40110, 8-11 7.25f, 12-13 bytes 9 and 1, 14-17 int
        // 2000, 18-20 bytes 1, 1, 0, 21-24 int 900, 25 byte 5, 26-29 2.5f, 30-33 -0.75f, 34-35
        // short 3, 36 bytes in all.
        rig.queue("WRITE_SETTINGS", () -> BumbleBeeActions.startProcess(T_MAC, "WRITE_SETTINGS", params));
        rig.queue("SYNC_TIME", () -> BumbleBeeActions.startProcess(T_MAC, "SYNC_TIME"));
        rig.queue("ACTIVATE_DEVICE", () -> BumbleBeeActions.startProcess(T_MAC, "ACTIVATE_DEVICE"));
        List<Intent> read = rig.queue("READ_SETTINGS", () -> BumbleBeeActions.startProcess(T_MAC, "READ_SETTINGS", CLIENT));
        byte[] block = CommonUtil.hexStringToByteArray(outputs(read, "params_ts_wake_up_period").get(0));
        ByteBuffer b = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        // Seconds since the epoch, with 60 s of slack for the run.
        long now = System.currentTimeMillis() / 1000;
        // Bytes 0-3 read back hold the device clock, not the 1000 written, as SYNC_TIME ran after
        // the write.
        assertTrue(Math.abs(now - b.getInt(0)) < 60);
        // Bytes 4 to 13 (0x40110, 7.25f, 9 and 1) must come back unchanged.
        assertArrayEquals(Arrays.copyOfRange(params, 4, 14), Arrays.copyOfRange(block, 4, 14));
        // A second timestamp, read at offset 15, must also be near now.
        assertTrue(Math.abs(now - b.getInt(15)) < 60);
        // The object is discarded; the static getters below read what was parsed from this block.
        new BumbleBeeSettings(block);
        assertFalse(BumbleBeeSettings.getFlagDeviceNotActivated());
        // 900 is the int written at offsets 21-24.
        assertEquals(900, BumbleBeeSettings.getWakeUpPeriod());
        // The first 20 hex characters of the calibration field are offsets 26-35: 2.5f, -0.75f and
        // short 3.
        assertEquals(CommonUtil.byteArrayToHexString(Arrays.copyOfRange(params, 26, 36)),
                outputs(read, "params_calib_param_conso_resolution").get(0).substring(0, 20));
        // "05" is the byte written at offset 25.
        assertEquals("05", outputs(read, "params_lora_region").get(0));

        // deactivated, battery count restarted
        rig.queue("DEACTIVATE_DEVICE", () -> BumbleBeeActions.startProcess(T_MAC, "DEACTIVATE_DEVICE"));
        rig.queue("REINIT_BATTERY", () -> BumbleBeeActions.startProcess(T_MAC, "REINIT_BATTERY"));
        read = rig.queue("READ_SETTINGS", () -> BumbleBeeActions.startProcess(T_MAC, "READ_SETTINGS", CLIENT));
        new BumbleBeeSettings(CommonUtil.hexStringToByteArray(outputs(read, "params_ts_wake_up_period").get(0)));
        assertTrue(BumbleBeeSettings.getFlagDeviceNotActivated());
        // Hex characters 16-23 are block bytes 8-11, which held 7.25f before and read zero after
        // DEACTIVATE_DEVICE and REINIT_BATTERY.
        assertEquals("00000000", outputs(read, "params_ts_wake_up_period").get(0).substring(16, 24));

        // factory presets: the gateway's read of the sensor and LoRaWAN blocks gives them back
        byte[] presets = BumbleBeeSettings.getFactoryPresetsParams("0102030405060708", "Temperature");
        // The presets are passed as a hex string together with the device type.
        rig.queue("WRITE_SETTINGS_FACTORY_PRESETS", () -> BumbleBeeActions.startProcess(T_MAC,
                "WRITE_SETTINGS_FACTORY_PRESETS", "Temperature", CommonUtil.byteArrayToHexString(presets)));
        read = rig.queue("READ_SETTINGS", () -> BumbleBeeActions.startProcess(T_MAC, "READ_SETTINGS", "Temperature", "BUMBLEBEE_GATEWAY"));
        // Presets bytes 30-73 must equal the PT1000 configuration block the gateway reads.
        assertEquals(hex(presets, 30, 74), outputs(read, "params_config_pt1000").get(0));
        String loraWan = outputs(read, "params_lora_wan").get(0);
        // The LoRaWAN block starts with presets bytes 74-79: 6 bytes, 12 hex characters.
        assertEquals(hex(presets, 74, 80), loraWan.substring(0, 12));
        // Block offsets 0x34-0x3B, hex characters 104-119, must hold presets bytes 88-95.
        assertEquals(hex(presets, 88, 96), loraWan.substring(0x34 * 2, 0x3C * 2));
    }

    /**
     * DETAILS of the last message, the one that ended the queue.
     */
    private static String last(List<Intent> messages) {
        return messages.get(messages.size() - 1).getStringExtra("DETAILS");
    }

    /**
     * Hex of bytes from up to to, with to excluded.
     */
    private static String hex(byte[] bytes, int from, int to) {
        return CommonUtil.byteArrayToHexString(Arrays.copyOfRange(bytes, from, to));
    }
}
