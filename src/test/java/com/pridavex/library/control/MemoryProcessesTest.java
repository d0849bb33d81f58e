/*
 * Stores three measures in the temperature device, connects it and runs CONNECT_PROCESS, then runs
 * further processes through LibraryRig.queue, which waits for each queue's end message. READ_ABOUT
 * fills the version, LoRa RSSI and battery fields of the BumbleBee model. Two memory reads started
 * together must run one after the other, and the records read back must decode to the three
 * measures in order. Last, a 500-byte firmware image is loaded and read back from the device's
 * memory.
 */
package com.pridavex.library.control;

import static com.pridavex.library.control.LibraryRig.T_MAC;
import static com.pridavex.library.control.LibraryRig.outputs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;
import com.pridavex.library.utils.CommonUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The about block, the records the device holds and a firmware update, through startProcess. */
@RunWith(RobolectricTestRunner.class)
public class MemoryProcessesTest {
    private final LibraryRig rig = new LibraryRig();

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void readsAboutAndRecordsThenLoadsFirmware() {
        rig.open();
        float[] values = {4.25f, 4.5f, 5.75f};
        for (float v : values) {
            // Each call leaves one record; the checks below expect ids 1 to 3 in this order.
            rig.t.measure(v, 18);
        }
        rig.connect(T_MAC);
        // Runs first because, as SettingsProcessesTest shows, the device refuses other processes
        // on a link until CONNECT_PROCESS has run.
        rig.queue("CONNECT_PROCESS", () -> BumbleBeeActions.startProcess(T_MAC, "CONNECT_PROCESS"));
        BumbleBee bb = (BumbleBee) DeviceManager.newInstance().getDevices().get(T_MAC);

        rig.queue("READ_ABOUT", () -> BumbleBeeActions.startProcess(T_MAC, "READ_ABOUT"));
        assertEquals("3.1.2", bb.getFirmwareVersion());
        assertEquals("B2", bb.getHardwareVersion());
        assertEquals("2.0.1", bb.getBootloaderVersion());
        assertEquals(-97, (short) bb.getLoraRssi());
        assertEquals(5, bb.getBatteryConso());

        // two queues at once: the second starts when the first has finished
        int from = rig.messages.size();
        List<Intent> read = rig.queue("READ_MULTI_DYN_DATA_FROM_MEM", () -> {
            BumbleBeeActions.startProcess(T_MAC, "READ_LAST_DYN_DATA_FROM_MEM");
            // Reads from address 0x40110 up to the last event address the model holds; rig.queue
            // waits only on this second queue's end.
            BumbleBeeActions.startProcess(T_MAC, "READ_MULTI_DYN_DATA_FROM_MEM", 0x40110, bb.getLastEventAddress());
        });
        // The READ_LAST queue's QUEUE_FINISHED must be recorded before the first message of the
        // multi read.
        assertTrue(rig.messages.indexOf(rig.find(from, "QUEUE_FINISHED", "READ_LAST_DYN_DATA_FROM_MEM")) < rig.messages.indexOf(read.get(0)));
        assertEquals(1, bb.getFirstMeasure().getId());
        assertEquals(3, bb.getLastMeasure().getId());
        assertEquals(5.75f, bb.getLastMeasure().getValue(), 0f);
        assertEquals(1, bb.getLastMeasure().getStatus().getDeviceType());
        List<Float> got = new ArrayList<>();
        for (String record : outputs(read, "MULTI_DYN_DATA")) {
            // Each MULTI_DYN_DATA output is a hex record, and ids must run 1, 2, 3 in the order
            // received.
            BumbleBeeMeasures m = new BumbleBeeMeasures(CommonUtil.hexStringToByteArray(record), 3);
            assertEquals(got.size() + 1, m.getId());
            got.add(m.getValue());
        }
        assertEquals(List.of(4.25f, 4.5f, 5.75f), got);

        // 500 bytes: the deactivation, writes of 210, 210 and 80 bytes, then the start of the bootloader
        byte[] image = new byte[500];
        // The fixed seed gives the same image on every run.
        new Random(7).nextBytes(image);
        List<Intent> boot = rig.queue("BOOTLOADER", () -> BumbleBeeActions.startProcess(T_MAC, "BOOTLOADER", image));
        // The queue's first message carries QUEUE_SIZE: 1 + 3 + 1 = 5 steps, for writes of 210 +
        // 210 + 80 = 500 bytes.
        assertEquals(5, boot.get(0).getIntExtra("QUEUE_SIZE", 0));
        // Three progress messages, as many as the writes.
        assertEquals(3, rig.count(boot, "QUEUE_PROGRESS"));
        assertEquals("QUEUE_FINISHED", boot.get(boot.size() - 1).getStringExtra("DETAILS"));
        // The whole image must be in the device's memory starting at address 0.
        assertArrayEquals(image, rig.t.read(0, 500));
    }
}
