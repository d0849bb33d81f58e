/*
 * STAND-IN for the native OrbiEdge engine: the library "orbiedge-jni" that
 * com.pridavex.dbj.OrbiedgeJNI.OrbiedgeJNI loads and runs (startOrbiedge blocks until stopOrbiedge;
 * closeTraceOrbiedge closes the traces). The real engine is not available; stubs/native/orbiedge_jni.c
 * hands those three native methods over to start(), stop() and closeTrace() below. This is not project
 * code. It answers only from what it is sent and what it holds: sessions, classes, equipments, processes
 * and their executions.
 *
 * 1. API side (what com.pridavex.orbitrack.api speaks, see EngineSession)
 *    TCP server on 127.0.0.1:17015 (the values BumbleBeeProService puts in Config.ORBIEDGE_HOST/PORT).
 *    UTF-8 XML messages, each one ended by a NUL byte, both ways. One session per TCP connection.
 *    Requests <oereq name ssid rqid> get <oeresp ssid rqid rc>; notifications are <oenotif ssid name>
 *    with name eqt_state, ilis_info or process_done. A log start (database_connect) gets rc 0 when the
 *    host it names can be reached, 20 otherwise.
 *
 * 2. Dongle side (what dbj.blecontroller.orbiedgedonglemodule.CommunicationThread serves, see DongleLink)
 *    For an equipment of type 7 the engine connects as a TCP client to the equipment's ismport
 *    ("127.0.0.1:10000"). Frames, ASCII:
 *      dongle -> engine  [SI1D29]          dongle idle (sent every second until the radio is started)
 *                        [SK0F0A]          acknowledge ([AA..], and each host message once BLEModule took it)
 *                        [SXccccCRC]       GATT error, cccc = status in 4 hex digits
 *                        <BODY CRC>        a device frame relayed by BLEModule (NEW_DEVICE_DATA)
 *      engine -> dongle  [AA7403]          start the radio (eqt_create); the dongle answers [SK0F0A]
 *                        [AI3C8F]          stop the radio (eqt_delete); the dongle goes idle again ([SI..])
 *                        <BODY CRC>        a host frame for a device (the dongle checks the CRC and passes
 *                                          BODY+CRC to BLEModule as NEW_HOST_MESSAGE)
 *    CRC: CRC-16/X-25 (poly 0x1021 reflected, init 0xFFFF, final xor 0xFFFF) of the ASCII text before it,
 *    written as 4 upper-case hex digits, low byte first. That is what makes "SI" -> 1D29 and "SK" -> 0F0A.
 *    Equipment start: connect, wait for [SI..], send [AA..], wait for [SK..] -> eqt_state 1
 *    (cannot connect: -1; no SI or SK within 3 s: -2). Equipment stop: [AI..], wait for [SI..] (at most
 *    3 s), close the connection -> eqt_state 0.
 *
 * 3. ENGINE <-> DEVICE FRAMES (BODY inside <...>; this stand-in's own format, ASCII, comma-separated)
 *    BLEModule relays them as they are: it writes the text between '<' and '>' (BODY and CRC) to the
 *    write characteristic of the connected device, and sends each notification text of the device back
 *    to the dongle (NEW_DEVICE_DATA), which puts it between '<' and '>'. So the device receives
 *    "BODY CRC" and answers "BODY CRC" by notification, with the same CRC.
 *    A process names its device with the epc attribute of <pro> (CommonUtil.macToEpc of its MAC); class
 *    fields are addressed by the adr attribute of their <fie> in the class XML (hex, at least 4 digits;
 *    class 125, res/raw/class_125.xml: START_PROCESS EEE1, OP_STATUS EEE2, OUTPUT_PAYLOAD EEE3,
 *    START_INDIC EEE4).
 *      engine -> device   W,<epc>,<adr>,<hex>           write the bytes <hex> to field <adr>   (wcl, wgn)
 *                         R,<epc>,<adr>                 read field <adr>                       (rcl, rgn)
 *                         D,<epc>                       disconnect the device                  (disc)
 *      device -> engine   W,<epc>,<adr>,<st>            write done
 *                         R,<epc>,<adr>,<st>,<hex>      read done, <hex> = the field's bytes (empty if st != 0)
 *                         D,<epc>,<st>                  disconnected
 *    <st> is decimal: 0 = done, anything else = the failure status (for BLE: the GATT status).
 *    hex is upper or lower case, two digits a byte. The engine sends one host frame at a time per
 *    equipment and waits up to 10 s for the answer with the same letter, epc and adr; an [SX..] frame
 *    (BLEModule's GATT_ERROR: the write did not reach the device) ends the wait with that status.
 *    Example: the wcl of BumbleBeeProOpeRead(epc, 0x800104, 4, ..) becomes
 *      W,<epc>,EEE1,020401800004000000  (then its CRC)      -> device answers W,<epc>,EEE1,0
 *    and the rcl of OP_STATUS / OUTPUT_PAYLOAD that BumbleBeeModule sends next become R,<epc>,EEE2 and
 *    R,<epc>,EEE3, answered R,<epc>,EEE2,0,00 and R,<epc>,EEE3,0,<the 4 bytes read>.
 *
 * 4. Processes
 *    A process with an epc runs its enabled operations in order, one frame each (wcl/wgn write p1 encoded
 *    by the field's dat type, rcl/rgn read, disc disconnect; other operation types are logged and skipped),
 *    stops at the first failure, then sends ONE ilis_info for ILIS <epc>, class <cfg> (a TYPE_I message:
 *    one <fie> per field read, decoded by its dat type: integers little-endian, hex/fil as hex text;
 *    <status> = the failure status when an operation failed, -1 no answer, -2 no radio link) and then
 *    process_done for <epc>.
 *    A process without an epc (the default process, e.g. <pro flt="bot" cfg="125"></pro>, typ 1) is
 *    generic: it stays registered and runs the same way for every device its equipment sees (the first
 *    frame of a device in this session); with no operation it reports the device seen:
 *    ilis_info (no field) then process_done.
 *    ilis_info always precedes the process_done that names the same ILIS, and only classes this session
 *    created and fields they define are used, so the client never meets an unknown ILIS or field.
 */
package com.pridavex.stubs.engine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OrbiedgeEngine {

    private static final Logger logger = LoggerFactory.getLogger(OrbiedgeEngine.class);

    /** Where the API is served: Config.ORBIEDGE_HOST / Config.ORBIEDGE_PORT as BumbleBeeProService sets them. */
    static final String HOST = "127.0.0.1";
    static final int PORT = 17015;

    private static final Object lock = new Object();
    private static OrbiedgeEngine current;
    private static volatile boolean tracing = true;

    private final CountDownLatch stopped = new CountDownLatch(1);
    private final List<EngineSession> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastSsid = new AtomicInteger();
    private volatile ServerSocket serverSocket;
    private volatile boolean stopping;

    private OrbiedgeEngine() {
    }

    /**
     * Runs the engine: serves the API until stop() is called, then returns. A second caller while the
     * engine runs waits for the same stop. Returns early only if the calling thread is interrupted.
     */
    public static void start() {
        OrbiedgeEngine engine;
        synchronized (lock) {
            if (current == null) {
                tracing = true;
                current = new OrbiedgeEngine();
                current.listen();
            }
            engine = current;
        }
        try {
            engine.stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the running engine: closes the API socket, every session and every dongle connection. */
    public static void stop() {
        OrbiedgeEngine engine;
        synchronized (lock) {
            engine = current;
            current = null;
        }
        if (engine != null) {
            engine.shutdown();
        }
    }

    /** Closes the traces (the logged copy of every message); the engine keeps running. */
    public static void closeTrace() {
        logger.info("closing traces");
        tracing = false;
    }

    static boolean isTracing() {
        return tracing;
    }

    int nextSsid() {
        return lastSsid.incrementAndGet();
    }

    void sessionClosed(EngineSession session) {
        sessions.remove(session);
    }

    private void listen() {
        Thread acceptor = new Thread(this::acceptLoop, "orbiedge-api");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        boolean failedBefore = false;
        while (!stopping) {
            try (ServerSocket server = new ServerSocket()) {
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT));
                serverSocket = server;
                if (stopping) {
                    break;
                }
                logger.info("serving the API on {}:{}", HOST, PORT);
                while (!stopping) {
                    Socket client = server.accept();
                    EngineSession session = new EngineSession(this, client);
                    sessions.add(session);
                    session.start();
                }
            } catch (IOException e) {
                if (stopping) {
                    break;
                }
                // e.g. the port is still held by an engine that is closing: try again every second
                if (failedBefore) {
                    logger.debug("API socket {}:{}: {}", HOST, PORT, e.getMessage());
                } else {
                    logger.error("API socket {}:{}: {}, retrying every second", HOST, PORT, e.getMessage());
                    failedBefore = true;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    private void shutdown() {
        logger.info("stopping");
        stopping = true;
        ServerSocket server = serverSocket;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                logger.warn("closing the API socket: {}", e.getMessage());
            }
        }
        for (EngineSession session : sessions) {
            session.close();
        }
        stopped.countDown();
    }
}
