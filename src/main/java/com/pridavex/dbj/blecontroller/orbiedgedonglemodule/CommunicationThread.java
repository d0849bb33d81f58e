/*
 * Serves one accepted TCP client: run() reads framed input from the socket and reacts to it, while
 * the inner SIThread writes "[SI1D29]" to the same socket once a second whenever the shared
 * volatile state flag is true. Bracket frames carry a two-character header that toggles that flag;
 * chevron frames carry a payload plus a four-character hex CRC that is checked and forwarded to
 * the BLE module over the MessageBus. The constructor starts the SIThread, and run()'s finally
 * block closes the socket and stops the SIThread.
 */
package com.pridavex.dbj.blecontroller.orbiedgedonglemodule;

import com.pridavex.dbj.blecontroller.blemodule.BLEModule;
import com.pridavex.library.utils.CommonUtil;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.MessageBus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunicationThread implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(OrbiedgeDongleModule.class);
    private static final String TAG = OrbiedgeDongleModule.getStaticModuleId();

    private static final byte BRACKET = 0x5B;
    private static final byte CHEVRON = 0x3C;

    private Timer threadTimeout = new Timer();
    private long THREAD_TIMEOUT = 1000 * 60;

    /**
     * Written by the reader and read by the SIThread, so volatile keeps each change visible across
     * the two threads.
     */
    private volatile boolean state = false;

    private final byte[] AA_HEADER = {0x41, 0x41};
    private final byte[] AI_HEADER = {0x41, 0x49};

    private Socket clientSocket = null;

    private BufferedReader input = null;
    public BufferedWriter output = null;

    private Thread siThread = null;

    /**
     * The loop ends through the interrupt check, through InterruptedException from sleep, or on a
     * write failure.
     */
    public class SIThread implements Runnable {

        @Override
        public void run() {
            logger.info("SI Thread: Starting [SI1D29] thread");

            try {
                while(!Thread.currentThread().isInterrupted()) {
                    if(state) {
                        write("[SI1D29]");
                        Thread.sleep(1000);
                    }

                }

                logger.info("SI Thread: Thread stopped");

            } catch (InterruptedException e) {
                logger.error("SI Thread: Interrupted exception");
            } catch (IOException e) {
                logger.error("SI Thread: IO Exception");
            }
        }
    }

    public CommunicationThread(Socket clientSocket) {
        this.clientSocket = clientSocket;
        try {
            input = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
            output = new BufferedWriter(new OutputStreamWriter(this.clientSocket.getOutputStream()));
            // The SIThread starts before state becomes true, so its first write waits for the flag
            // to flip on the next line.
            siThread = new Thread(new SIThread());
            siThread.start();
            state = true;
        } catch (IOException e) {
            e.printStackTrace();
            // This flags the calling thread, which is the ServerThread accept loop, and that loop
            // breaks once it sees the flag.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocks until count characters arrive, narrowing each one to a byte. Returns null when no
     * reader was opened.
     */
    public byte[] readData(int count) throws IOException {
        if(input == null) {
            return null;
        }

        byte[] data = new byte[count];

        for(int i = 0; i < count; i++) {
            data[i] = (byte) input.read();
        }

        return data;
    }

    @Override
    public void run() {
        logger.info("Communication Thread: Thread started");
        try {
            do {
                // Any character other than the two frame openers is dropped, so parsing picks up
                // again at the next opener.
                int read = input.read();
                if (read == -1) {
                    throw new EOFException("End of stream reached");
                }
                char element = (char) read;
                if (element == BRACKET) {
                    // Any header other than AA_HEADER or AI_HEADER is ignored, and the characters
                    // after it are scanned on later passes as ordinary input.
                    byte[] data = readData(2);
                    if (Arrays.equals(data, AA_HEADER)) {
                        logger.info("[AA] received from client");
                        state = false;
                        write("[SK0F0A]");
                        // Skips the next five characters as the rest of this frame, so they are
                        // not scanned for openers.
                        readData(5);
                    } else if (Arrays.equals(data, AI_HEADER)) {
                        logger.info("[AI] received from client");
                        MessageBus.sendMessage(new GenericMessage("STOP_RADIO", OrbiedgeDongleModule.getStaticModuleId(), BLEModule.getStaticModuleId(), ""));
                        state = true;
                        readData(5);
                    }
                } else if (element == CHEVRON) {
                    StringBuilder msg = new StringBuilder();
                    boolean out = false;
                    // Collects characters up to the closing '>', which is consumed but not stored.
                    while (!out) {
                        int next = input.read();
                        if (next == -1) {
                            throw new EOFException("End of stream reached while reading message");
                        }
                        char c = (char) next;
                        if (c != '>'){
                            msg.append(c);
                        } else {
                            out = true;
                        }
                    }

                    String m = msg.toString();

                    logger.info("Received message from orbiedge: < {} >", m);

                    // The CRC takes the last four characters, so a shorter message can't be split;
                    // continue goes straight to the loop condition.
                    if (m.length() < 4) {
                        logger.error("Message too short, dropping message");
                        continue;
                    }

                    // For example, "ABCDEF12" splits into data "ABCD" and CRC text "EF12", and
                    // that CRC text is converted from hex to bytes before the check.
                    String data = m.substring(0, m.length() - 4);
                    String crc = m.substring(m.length() - 4);

                    if (CommonUtil.checkCrc(data.getBytes(), CommonUtil.hexStringToByteArray(crc))) {
                        logger.info("CRC correct");
                        // The whole text between the chevrons is forwarded, CRC included.
                        MessageBus.sendMessage(new GenericMessage("NEW_HOST_MESSAGE", OrbiedgeDongleModule.getStaticModuleId(), BLEModule.getStaticModuleId(), msg.toString()));
                    } else {
                        logger.error("Incorrect crc, dropping message");
                    }
                }
            } while (!Thread.currentThread().isInterrupted() && !siThread.isInterrupted());
        } catch (IOException e) {
            logger.error("Communication Thread: IO Exception {}", e.getMessage());
        } finally {
            logger.error("Communication Thread: Stopping Thread");
            threadTimeout.cancel();
            try {
                clientSocket.close();
            } catch (IOException e1) {
                logger.error("Communication Thread: IO Exception in client socket closing");
                e1.printStackTrace();
            }

            if(siThread != null) {
                if (!siThread.isInterrupted()) {
                    siThread.interrupt();
                }
                try {
                    // The join ensures the SIThread has finished before the field is cleared.
                    siThread.join();
                } catch (InterruptedException e) {
                    logger.error("Communication Thread: Interrupted Exception in SI Thread join");
                    e.printStackTrace();
                }
                siThread = null;
            }
        }
    }

    /**
     * Both the SIThread and ServerThread.send write through this method, and the flush sends each
     * frame at once.
     */
    public void write(String str) throws IOException {
        output.write(str);
        output.flush();
    }

}
