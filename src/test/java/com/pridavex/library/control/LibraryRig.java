package com.pridavex.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.host.AndroidHost;
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.services.ScannerService;
import com.pridavex.stubs.device.BumbleBeeDeviceStandIn;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library run as the app runs it, under Robolectric: the Android host, the OrbiEdge engine stand-in
 * (started by OrbiedgeJNI) and two stand-in devices in range, a temperature one and a pressure one. Keeps
 * every MESSAGE_FROM_LIBRARY broadcast.
 */
final class LibraryRig {
    static final String T_MAC = "C0:FF:EE:00:00:01", P_MAC = "C0:FF:EE:00:00:02";
    final AndroidHost host = new AndroidHost();
    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> messages = new CopyOnWriteArrayList<>();
    final BumbleBeeDeviceStandIn t = new BumbleBeeDeviceStandIn(T_MAC, "T2301007");
    final BumbleBeeDeviceStandIn p = new BumbleBeeDeviceStandIn(P_MAC, "P2301008");
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            messages.add(intent);
        }
    };

    /** initialize, then the host's work until the engine has started the equipment. */
    LibraryRig open() {
        return init().started();
    }

    LibraryRig init() {
        t.powerOn();
        p.powerOn();
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, new IntentFilter("MESSAGE_FROM_LIBRARY"));
        assertEquals(0, BumbleBeeActions.initialize(context));
        return this;
    }

    LibraryRig started() {
        assertTrue("equipment started", host.waitFor(LibraryVariables::isEquipmentStarted, 30000));
        return this;
    }

    void close() {
        BumbleBeeActions.closeLibrary();
        host.shutdown();
        t.powerOff();
        p.powerOff();
    }

    /** The first message from index on with these DETAILS (and QUEUE_NAME or MAC equal to name, if given). */
    Intent await(int from, String details, String name, long millis) {
        Intent[] found = new Intent[1];
        host.waitFor(() -> (found[0] = find(from, details, name)) != null, millis);
        if (found[0] == null) {
            fail("no " + details + " " + name + " in " + texts(from));
        }
        return found[0];
    }

    Intent find(int from, String details, String name) {
        for (int i = from; i < messages.size(); i++) {
            Intent m = messages.get(i);
            if (details.equals(m.getStringExtra("DETAILS")) && (name == null
                    || name.equals(m.getStringExtra("QUEUE_NAME")) || name.equals(m.getStringExtra("MAC")))) {
                return m;
            }
        }
        return null;
    }

    List<String> texts(int from) {
        List<String> texts = new ArrayList<>();
        for (Intent m : messages.subList(from, messages.size())) {
            texts.add(m.getStringExtra("DETAILS") + " " + m.getExtras());
        }
        return texts;
    }

    /** Scans until the device is listed, then connects to it, as the home page does on a tap. */
    void connect(String mac) {
        int from = messages.size();
        BumbleBeeActions.startScanner();
        assertTrue("scanned", host.waitFor(() -> listed(mac), 10000));
        BumbleBeeActions.connect(mac);
        await(from, "CONNECTED", mac, 10000);
    }

    static boolean listed(String mac) {
        for (GenericDevice d : new ArrayList<>(ScannerService.getScanList())) {
            if (d.getMac().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    /** Runs start (a startProcess) and returns the messages of queue until it ends: finished or failed. */
    List<Intent> queue(String queue, Runnable start) {
        int from = messages.size();
        start.run();
        host.waitFor(() -> ended(from, queue), 30000);
        List<Intent> out = new ArrayList<>();
        for (Intent m : messages.subList(from, messages.size())) {
            if (queue.equals(m.getStringExtra("QUEUE_NAME"))) {
                out.add(m);
            }
        }
        if (!ended(from, queue)) {
            fail(queue + " did not end: " + texts(from));
        }
        return out;
    }

    private boolean ended(int from, String queue) {
        return find(from, "QUEUE_FINISHED", queue) != null || find(from, "PROCESS_QUEUE_FAILED", queue) != null
                || find(from, "PROCESS_QUEUE_TIMEOUT", queue) != null || find(from, "PROCESS_QUEUE_INVALID", queue) != null;
    }

    int count(List<Intent> messages, String details) {
        int n = 0;
        for (Intent m : messages) {
            n += details.equals(m.getStringExtra("DETAILS")) ? 1 : 0;
        }
        return n;
    }

    /** OUTPUT_DATA of each QUEUE_PROGRESS of these messages that carries field. */
    static List<String> outputs(List<Intent> messages, String field) {
        List<String> out = new ArrayList<>();
        for (Intent m : messages) {
            if (field.equals(m.getStringExtra("FIELD_NAME"))) {
                out.add(m.getStringExtra("OUTPUT_DATA"));
            }
        }
        return out;
    }
}
