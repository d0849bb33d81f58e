package com.pridavex.library.control;

import static com.pridavex.library.control.LibraryRig.T_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.orbiedgemonitormodule.OrbiEdgeMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * After restartBLE, and after restartOrbiedge, a device connects and its processes run again; a process
 * asked while the OrbiEdge monitor restarts is run once it is back.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    private final LibraryRig rig = new LibraryRig();

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void restartsBringTheChainBack() throws Exception {
        rig.open();
        rig.connect(T_MAC);
        rig.queue("CONNECT_PROCESS", () -> BumbleBeeActions.startProcess(T_MAC, "CONNECT_PROCESS"));

        // restartBLE, then the host's work until the monitor has the equipment started again
        int from = rig.messages.size();
        String monitor = OrbiEdgeMonitor.getModuleStaticId();
        StaticDataModule.deleteStaticData(monitor, "eqt_state_1");
        assertEquals(0, BumbleBeeActions.restartBLE());
        assertTrue("equipment started again", rig.host.waitFor(() -> {
            try {
                StaticData state = StaticDataModule.getSingleStaticData(monitor, "eqt_state_1");
                return state != null && state.getValue().equals("STARTED");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 90000));
        rig.await(from, "DISCONNECTED", T_MAC, 10000);
        rig.connect(T_MAC);
        assertEquals("QUEUE_FINISHED", last(rig.queue("CONNECT_PROCESS", () -> BumbleBeeActions.startProcess(T_MAC, "CONNECT_PROCESS"))));

        // from a worker thread, as the dongle module's watchdog calls it
        AtomicInteger result = new AtomicInteger(1);
        from = rig.messages.size();
        new Thread(() -> result.set(BumbleBeeActions.restartOrbiedge())).start();
        rig.await(from, "DISCONNECTED", T_MAC, 20000);
        rig.connect(T_MAC);
        // asked while the monitor restarts: it waits for the monitor, and the device refuses it, as no
        // CONNECT_PROCESS gave the password on this link; the queue is free again
        from = rig.messages.size();
        BumbleBeeActions.startProcess(T_MAC, "SYNC_TIME");
        rig.await(from, "PROCESS_QUEUE_FAILED", "SYNC_TIME", 90000);
        assertEquals(0, result.get());
        assertEquals("QUEUE_FINISHED", last(rig.queue("CONNECT_PROCESS", () -> BumbleBeeActions.startProcess(T_MAC, "CONNECT_PROCESS"))));
    }

    private static String last(java.util.List<android.content.Intent> messages) {
        return messages.get(messages.size() - 1).getStringExtra("DETAILS");
    }
}
