/*
 * STAND-IN part of the native OrbiEdge engine (see OrbiedgeEngine, sections 2 and 3): the engine's
 * connection to the radio dongle of a type-7 equipment, i.e. the TCP server that the project's
 * OrbiedgeDongleModule (ServerThread, CommunicationThread) runs on the equipment's ismport. It starts and
 * stops the radio and exchanges the engine <-> device frames, one at a time. Not project code.
 */
package com.pridavex.stubs.engine;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pridavex.library.utils.CommonUtil;
import com.pridavex.orbitrack.library.utils.ApplicationUtils;

/**
 * Connects over TCP to the dongle and exchanges frames with it; connect retries up to 10 times,
 * 500 ms apart, and rethrows the last failure. A daemon reader thread splits the input into
 * "[...]" control frames and "<...>" device frames and drops any frame whose last four characters
 * are not the CRC of the rest. SI and SK control frames go to a queue that startRadio and
 * stopRadio poll in 100 ms slices. W, R and D device frames and SX error frames complete the
 * single pending exchange; exchangeLock lets only one write, read or disconnect wait at a time,
 * for up to 10 s, giving NO_ANSWER on timeout and NO_LINK when closed, interrupted or aborted.
 * When the stream ends or fails before close() was called, the link closes itself and calls
 * listener.linkLost().
 */
final class DongleLink {

    private static final Logger logger = LoggerFactory.getLogger(DongleLink.class);

    /** Status of an exchange that got no answer in time. */
    static final int NO_ANSWER = -1;
    /** Status of an exchange without a working connection to the dongle. */
    static final int NO_LINK = -2;

    private static final int CONNECT_TRIES = 10;
    private static final int CONNECT_PAUSE_MS = 500;
    private static final int HANDSHAKE_MS = 3000;
    private static final int ANSWER_MS = 10000;
    private static final int MAX_FRAME = 65536;

    /** What the dongle reports besides the radio start/stop: device frames. */
    interface Listener {
        /** Any frame from a device. */
        void deviceFrame(String epc);

        /** The dongle closed the connection (not after close()). */
        void linkLost();
    }

    static final class Answer {
        final int status;
        final byte[] data;

        Answer(int status, byte[] data) {
            this.status = status;
            this.data = data;
        }
    }

    private static final class Pending {
        final String kind;
        final String epc;
        final String adr;
        final BlockingQueue<Answer> answer = new LinkedBlockingQueue<>();

        Pending(String kind, String epc, String adr) {
            this.kind = kind;
            this.epc = epc;
            this.adr = adr;
        }

        boolean matches(String kind, String epc, String adr) {
            return this.kind.equals(kind) && this.epc.equalsIgnoreCase(epc)
                    && (this.adr == null || this.adr.equalsIgnoreCase(adr));
        }
    }

    private final String name;
    private final Socket socket;
    private final OutputStream out;
    private final Listener listener;
    /** SI, SK frames, in arrival order. */
    private final BlockingQueue<String> control = new LinkedBlockingQueue<>();
    private final Object exchangeLock = new Object();
    private volatile Pending pending;
    private volatile boolean closed;

    private DongleLink(String name, Socket socket, Listener listener) throws IOException {
        this.name = name;
        this.socket = socket;
        this.out = socket.getOutputStream();
        this.listener = listener;
        Thread reader = new Thread(this::readLoop, "orbiedge-dongle-" + name);
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects to the dongle, trying for a few seconds while its server socket is not there yet. */
    static DongleLink connect(String host, int port, Listener listener) throws IOException {
        IOException last = null;
        for (int i = 0; i < CONNECT_TRIES; i++) {
            try {
                Socket socket = new Socket(host, port);
                socket.setTcpNoDelay(true);
                logger.info("connected to the dongle {}:{}", host, port);
                return new DongleLink(host + ":" + port, socket, listener);
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(CONNECT_PAUSE_MS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", ie);
                }
            }
        }
        throw last;
    }

    /** Waits for the dongle to report idle, then starts the radio. False when the dongle does not answer. */
    boolean startRadio() {
        if (!awaitControl("SI")) {
            logger.error("{}: the dongle does not report idle", name);
            return false;
        }
        control.clear();
        try {
            write("[" + framed("AA") + "]");
        } catch (IOException e) {
            return false;
        }
        if (!awaitControl("SK")) {
            logger.error("{}: the dongle does not acknowledge the radio start", name);
            return false;
        }
        return true;
    }

    /** Stops the radio and waits (at most 3 s) until the dongle is idle again. */
    void stopRadio() {
        if (closed) {
            return;
        }
        control.clear();
        try {
            write("[" + framed("AI") + "]");
        } catch (IOException e) {
            return;
        }
        awaitControl("SI");
    }

    Answer write(String epc, String adr, byte[] data) {
        return exchange("W", epc, adr, "W," + epc + "," + adr + "," + CommonUtil.bytesToHex(data));
    }

    Answer read(String epc, String adr) {
        return exchange("R", epc, adr, "R," + epc + "," + adr);
    }

    Answer disconnect(String epc) {
        return exchange("D", epc, null, "D," + epc);
    }

    /** Wakes a waiting exchange with NO_LINK (its execution was cancelled or its equipment stops). */
    void abortPending() {
        Pending p = pending;
        if (p != null) {
            p.answer.offer(new Answer(NO_LINK, new byte[0]));
        }
    }

    void close() {
        closed = true;
        abortPending();
        try {
            socket.close();
        } catch (IOException e) {
            logger.warn("{}: closing: {}", name, e.getMessage());
        }
    }

    private Answer exchange(String kind, String epc, String adr, String body) {
        synchronized (exchangeLock) {
            if (closed) {
                return new Answer(NO_LINK, new byte[0]);
            }
            Pending p = new Pending(kind, epc, adr);
            pending = p;
            control.clear();
            try {
                write("<" + framed(body) + ">");
                Answer answer = p.answer.poll(ANSWER_MS, TimeUnit.MILLISECONDS);
                if (answer == null) {
                    logger.warn("{}: no answer to {}", name, body);
                    return new Answer(NO_ANSWER, new byte[0]);
                }
                return answer;
            } catch (IOException e) {
                return new Answer(NO_LINK, new byte[0]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Answer(NO_LINK, new byte[0]);
            } finally {
                pending = null;
            }
        }
    }

    private boolean awaitControl(String token) {
        // counted in 100 ms slices rather than by the clock
        for (int slice = 0; slice < HANDSHAKE_MS / 100 && !closed; slice++) {
            try {
                if (token.equals(control.poll(100, TimeUnit.MILLISECONDS))) {
                    return true;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private void write(String frame) throws IOException {
        if (OrbiedgeEngine.isTracing()) {
            logger.info("dongle < {}", frame);
        }
        synchronized (out) {
            out.write(frame.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private void readLoop() {
        try {
            InputStream in = socket.getInputStream();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '[') {
                    onControlFrame(readUntil(in, ']'));
                } else if (c == '<') {
                    onDeviceFrame(readUntil(in, '>'));
                }
            }
        } catch (IOException e) {
            if (!closed) {
                logger.warn("{}: {}", name, e.getMessage());
            }
        } finally {
            boolean lost = !closed;
            close();
            if (lost) {
                logger.warn("{}: the dongle closed the connection", name);
                listener.linkLost();
            }
        }
    }

    private static String readUntil(InputStream in, char end) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != end) {
            if (c == -1) {
                throw new EOFException("end of stream inside a frame");
            }
            if (sb.length() == MAX_FRAME) {
                throw new IOException("frame too long");
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    private void onControlFrame(String frame) {
        if (OrbiedgeEngine.isTracing()) {
            logger.info("dongle > [{}]", frame);
        }
        String body = checked(frame);
        if (body == null) {
            return;
        }
        if (body.equals("SI") || body.equals("SK")) {
            control.offer(body);
        } else if (body.startsWith("SX")) {
            int status;
            try {
                status = Integer.parseInt(body.substring(2), 16);
            } catch (NumberFormatException e) {
                logger.warn("{}: unreadable error frame [{}]", name, frame);
                return;
            }
            Pending p = pending;
            if (p != null) {
                p.answer.offer(new Answer(status, new byte[0]));
            } else {
                logger.warn("{}: GATT error {} with no pending frame", name, status);
            }
        } else {
            logger.warn("{}: unknown frame [{}]", name, frame);
        }
    }

    private void onDeviceFrame(String frame) {
        if (OrbiedgeEngine.isTracing()) {
            logger.info("dongle > <{}>", frame);
        }
        String body = checked(frame);
        if (body == null) {
            return;
        }
        String[] f = body.split(",", -1);
        try {
            switch (f[0]) {
                case "W":
                    answer("W", f[1], f[2], Integer.parseInt(f[3].trim()), new byte[0]);
                    break;
                case "R":
                    int status = Integer.parseInt(f[3].trim());
                    answer("R", f[1], f[2], status, status == 0 ? ApplicationUtils.parseHexBinary(f[4].trim()) : new byte[0]);
                    break;
                case "D":
                    answer("D", f[1], null, Integer.parseInt(f[2].trim()), new byte[0]);
                    break;
                default:
                    logger.warn("{}: unknown device frame <{}>", name, frame);
            }
        } catch (RuntimeException e) {
            logger.warn("{}: unreadable device frame <{}>: {}", name, frame, e.toString());
        }
    }

    private void answer(String kind, String epc, String adr, int status, byte[] data) {
        listener.deviceFrame(epc);
        Pending p = pending;
        if (p != null && p.matches(kind, epc, adr)) {
            p.answer.offer(new Answer(status, data));
        } else {
            logger.warn("{}: answer {} {} {} matches no pending frame", name, kind, epc, adr);
        }
    }

    /** The body of "BODY CRC" when the CRC is right, else null. */
    private String checked(String frame) {
        if (frame.length() < 4) {
            logger.warn("{}: frame too short: {}", name, frame);
            return null;
        }
        String body = frame.substring(0, frame.length() - 4);
        if (!crc(body).equalsIgnoreCase(frame.substring(frame.length() - 4))) {
            logger.warn("{}: wrong CRC, frame dropped: {}", name, frame);
            return null;
        }
        return body;
    }

    static String framed(String body) {
        return body + crc(body);
    }

    /** CRC-16/X-25 of the ASCII text, as 4 hex digits, low byte first ("SI" gives 1D29, "SK" 0F0A). */
    static String crc(String text) {
        return CommonUtil.bytesToHex(CommonUtil.crc16(text.getBytes(StandardCharsets.US_ASCII)));
    }
}
