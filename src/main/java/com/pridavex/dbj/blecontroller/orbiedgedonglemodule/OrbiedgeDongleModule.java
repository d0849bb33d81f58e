/*
 * Runs a ServerThread, which listens for the dongle's TCP client, on its own thread and relays bus
 * messages to that client as frames. onStart opens the listener and schedules a watchdog that runs
 * every 10 seconds, starting 10 seconds in. onStop cancels the watchdog, closes the listener
 * (which also stops any client thread) and joins the server thread. onMessageReceived turns three
 * message topics into frames sent through ServerThread.send.
 */
package com.pridavex.dbj.blecontroller.orbiedgedonglemodule;

import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.utils.CommonUtil;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.Module;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrbiedgeDongleModule extends Module {

    private static final Logger logger = LoggerFactory.getLogger(OrbiedgeDongleModule.class);

    private static final String TAG = OrbiedgeDongleModule.class.getSimpleName();

    private ServerThread serverThread;
    private Thread dongleThread;
    /**
     * Static, so every module instance shares it. onStop sets it to null so the next onStart makes
     * a fresh Timer, because a cancelled Timer accepts no new tasks.
     */
    private static Timer checkDongleThread = null;

    public OrbiedgeDongleModule() throws Exception {
        super();
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        logger.info("onStart()");

        serverThread = new ServerThread();
        dongleThread = new Thread(serverThread);
        dongleThread.start();

        checkDongleThread = new Timer();
        checkDongleThread.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                logger.debug("checking if dongle thread is still running");
                // The client thread is null until the first connection is accepted, so this check
                // applies only after a client has connected.
                if(serverThread != null && serverThread.getCommunicationThread() != null) {
                    if(serverThread.getCommunicationThread().isInterrupted() || !serverThread.getCommunicationThread().isAlive() ||
                            serverThread.getCommunicationThread().getState() == Thread.State.TERMINATED) {
                        logger.error("Communication thread is dead, we interrupt server thread");
                        dongleThread.interrupt();
                    }
                }

                // A server thread that has ended, for example after its 20-second accept timeout
                // or after the interrupt above, triggers both restarts, and this repeats on each
                // tick while it stays dead.
                if(dongleThread == null || dongleThread.isInterrupted() || !dongleThread.isAlive() || dongleThread.getState() == Thread.State.TERMINATED) {
                    logger.error("dongle thread is dead, we restart orbiedge and BLE");
                    BumbleBeeActions.restartOrbiedge();
                    BumbleBeeActions.restartBLE();
                }
            }
        }, 10000, 10000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.info("onStop()");

        if(checkDongleThread != null) {
            checkDongleThread.cancel();
            checkDongleThread.purge();
            checkDongleThread = null;
        }

        logger.error("Orbiedge Dongle Module: closing Server Thread");
        if(dongleThread != null) {
            // Closing the listener first makes a blocked accept throw, so the server thread does
            // not sit in accept while it is being joined.
            if(serverThread != null) {
                serverThread.closeServerSocket();
            }

            dongleThread.interrupt();
            try {
                dongleThread.join();
            } catch (InterruptedException e) {
                logger.error("Orbiedge Dongle Module: Interrupted Exception while closing Server Thread");
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<StaticData> getDefaultConfiguration() {
        return null;
    }

    @Override
    public void readConfiguration(List<StaticData> configuration) throws Exception { }

    @Override
    public void onMessageReceived(GenericMessage genericMessage) {
        switch(genericMessage.getMessageTopic()) {
            case "ACK_ORBIEDGE":
                logger.info("Sending [SK0F0A]");
                // send does nothing if no client has connected yet.
                serverThread.send("[SK0F0A]");
                break;
            case "GATT_ERROR":
                // The payload must be an Integer. Its hex form is left-padded to four digits, so
                // 26 becomes "1a" and then "001a", and "SX001a" followed by the hex CRC16 of those
                // characters is sent inside square brackets.
                String value = Integer.toHexString((int) genericMessage.getPayload());
                while (value.length() < 4) {
                    value = "0" + value;
                }
                StringBuilder response = new StringBuilder();
                response.append("SX").append(value);
                response.append(CommonUtil.bytesToHex(CommonUtil.crc16(response.toString().getBytes())));

                serverThread.send("[" + response + "]");

                logger.error("GATT error, sending [ {} ]", response);

                break;
            case "NEW_DEVICE_DATA":
                String nmeaString = (String) genericMessage.getPayload();
                
                logger.info("Sending < {} >", nmeaString);
                // No CRC is added here; the payload string is sent inside chevrons as given.
                serverThread.send("<" + nmeaString + ">");
                break;
            default:
                break;
        }
    }

    public static String getStaticModuleId() {
        return TAG;
    }

    @Override
    public String getModuleId() {
        return TAG;
    }
}
