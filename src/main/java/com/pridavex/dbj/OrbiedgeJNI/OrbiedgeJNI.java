/*
 * An unbound Android service that runs functions from the orbiedge-jni native library on a
 * background thread. Each start command makes sure one worker thread is running; that thread calls
 * startOrbiedge again each time it returns, until the thread is interrupted, and then closes
 * traces and stops. A broadcast with the STOP_TRACES_COMMAND action, received while the service is
 * alive, calls closeTraceOrbiedge. onDestroy unregisters that receiver, interrupts the worker and
 * calls stopOrbiedge.
 */
package com.pridavex.dbj.OrbiedgeJNI;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrbiedgeJNI extends Service {

    /**
     * Action of the broadcast that makes the receiver close traces.
     */
    public static final String STOP_TRACES_COMMAND = "ORBIEDGE_COMMAND";

    private native void startOrbiedge();

    private native void stopOrbiedge();

    private native void closeTraceOrbiedge();

    private static final Logger logger = LoggerFactory.getLogger(OrbiedgeJNI.class);

    public OrbiedgeJNI() throws Exception {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * onReceive runs on the main thread, so closeTraceOrbiedge can run while the worker is inside
     * startOrbiedge.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("Closing traces");
            closeTraceOrbiedge();
        }
    };

    @Override
    public void onCreate() {
        if (serviceReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(STOP_TRACES_COMMAND);
            // On API 33 and later the receiver is registered as not exported, so broadcasts from
            // other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(serviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command launches a worker thread unless one is already running.
        startOrbiedgeJNI();
        // If the system kills the service, it is not recreated unless a new start request arrives.
        return START_NOT_STICKY;
    }

    private Thread worker;

    private void startOrbiedgeJNI() {
        // onStartCommand calls this on the main thread, so this check-then-create step never runs
        // twice at once and at most one worker exists.
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The interrupt flag is checked only between native calls, so a startOrbiedge
                    // call that blocks delays the end of the loop until it returns.
                    while (!Thread.currentThread().isInterrupted()) {
                        logger.debug("started Orbiedge");
                        startOrbiedge();
                    }
                } finally {
                    logger.debug("Closing Orbiedge");
                    closeTraceOrbiedge();
                    stopOrbiedge();
                }
            }
        });
        worker.start();
    }

    @Override
    public void onDestroy() {
        logger.debug("destroy");
        unregisterReceiver(serviceReceiver);
        if (worker != null) {
            // interrupt only sets the flag the worker loop checks; stopOrbiedge then runs here on
            // the main thread, and the worker's finally block calls it as well.
            worker.interrupt();
        }
        stopOrbiedge();
    }

    static {
        // Loaded once when the class is initialized, before any native method can be called.
        System.loadLibrary("orbiedge-jni");
    }
}
