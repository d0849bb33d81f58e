/*
 * STAND-IN part of the native OrbiEdge engine (see OrbiedgeEngine, sections 1 and 4): one client session
 * of the engine's XML API, as com.pridavex.orbitrack.api (TCPConnectionHandler and the managers) speaks it,
 * with the session's classes, equipments and process executions. Not project code.
 */
package com.pridavex.stubs.engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.pridavex.orbitrack.library.utils.XMLUtil;

final class EngineSession {

    private static final Logger logger = LoggerFactory.getLogger(EngineSession.class);

    // result codes
    private static final int RC_OK = 0;
    private static final int RC_BAD_SESSION = 10;
    private static final int RC_NOT_AVAILABLE = 20;
    private static final int RC_BAD_PARAMS = 21;
    private static final int RC_MISSING_PARAMS = 22;
    private static final int RC_CANNOT_EXECUTE = 30;

    // eqt_state values
    private static final int EQT_STARTED = 1;
    private static final int EQT_STOPPED = 0;
    private static final int EQT_ERROR_COM_PORT = -1;
    private static final int EQT_ERROR_RADIO_TIMEOUT = -2;

    /** The only equipment type with a radio this engine can open: the TCP dongle. */
    private static final int EQT_TYPE_TCP_DONGLE = 7;

    /** The client takes a process with an epc of word characters only as addressed to a device. */
    private static final Pattern EPC = Pattern.compile("\\w+");

    private final OrbiedgeEngine engine;
    private final Socket socket;
    private final OutputStream out;
    private final Map<Integer, EngineClass> classes = new ConcurrentHashMap<>();
    private final Map<Integer, Equipment> equipments = new ConcurrentHashMap<>();
    private final Map<Integer, Execution> executions = new ConcurrentHashMap<>();
    private volatile boolean open;
    private volatile boolean closed;
    private volatile int ssid;

    EngineSession(OrbiedgeEngine engine, Socket socket) throws IOException {
        this.engine = engine;
        this.socket = socket;
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    void start() {
        Thread reader = new Thread(this::readLoop, "orbiedge-session");
        reader.setDaemon(true);
        reader.start();
    }

    /** Ends the session: the socket, the equipments (radio stopped, dongle closed) and the executions. */
    void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            logger.warn("closing the session socket: {}", e.getMessage());
        }
        for (Execution x : executions.values()) {
            x.cancelled = true;
        }
        executions.clear();
        for (Equipment eqt : equipments.values()) {
            eqt.stop();
        }
        equipments.clear();
        engine.sessionClosed(this);
        logger.info("session {} closed", ssid);
    }

    private void readLoop() {
        try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != 0) {
                    message.write(b);
                    continue;
                }
                String text = new String(message.toByteArray(), StandardCharsets.UTF_8).trim();
                message.reset();
                if (!text.isEmpty()) {
                    handle(text);
                }
            }
        } catch (IOException e) {
            if (!closed) {
                logger.info("session {}: {}", ssid, e.getMessage());
            }
        } finally {
            close();
        }
    }

    // ---------------------------------------------------------------- requests

    private void handle(String text) throws IOException {
        if (OrbiedgeEngine.isTracing()) {
            logger.info("api > {}", text);
        }
        Element root;
        try {
            root = XMLUtil.elementFromString(text);
        } catch (Exception e) {
            logger.warn("unreadable message dropped: {}", e.getMessage());
            return;
        }
        String rqid = root.getAttribute("rqid").trim();
        if (!root.getTagName().equals("oereq") || !rqid.matches("-?\\d+")) {
            // nothing the client could match an answer to
            logger.warn("not a request, dropped: {}", text);
            return;
        }
        String name = root.getAttribute("name");
        if (!name.equals("session_connect") && (!open || !String.valueOf(ssid).equals(root.getAttribute("ssid").trim()))) {
            reply(rqid, RC_BAD_SESSION);
            return;
        }
        switch (name) {
            case "session_connect":
                connect(root, rqid);
                break;
            case "session_keepalive":
                reply(rqid, RC_OK);
                break;
            case "session_close":
                reply(rqid, RC_OK);
                close();
                break;
            case "class_create":
                createClass(root, rqid);
                break;
            case "eqt_create":
                createEquipment(root, rqid);
                break;
            case "eqt_delete":
                deleteEquipment(root, rqid);
                break;
            case "process_create":
                createProcess(root, rqid);
                break;
            case "process_delete":
                deleteProcess(root, rqid);
                break;
            case "database_connect":
                connectDatabase(root, rqid);
                break;
            default:
                reply(rqid, RC_NOT_AVAILABLE);
        }
    }

    private void connect(Element root, String rqid) throws IOException {
        Element client = first(root, "client");
        if (client == null || client.getAttribute("id").isEmpty()) {
            reply(rqid, RC_MISSING_PARAMS);
            return;
        }
        // the client's watchdog, echoed back
        long watchdog = number(client.getAttribute("wdog"), 0);
        if (!open) {
            ssid = engine.nextSsid();
            open = true;
        }
        // capabilities1 0x04: traces on; capabilities2 0x02: rssi values are sent as they are
        send("<oeresp ssid=\"" + ssid + "\" rqid=\"" + rqid + "\" rc=\"0\">"
                + "<client ref=\"" + esc(client.getAttribute("id")) + "\"/>"
                + "<server wdog=\"" + watchdog + "\" capabilities1=\"" + (OrbiedgeEngine.isTracing() ? "04" : "00")
                + "\" capabilities2=\"02\"/></oeresp>");
        logger.info("session {} opened for client {}", ssid, client.getAttribute("id"));
    }

    /** The log starts when the database host it names can be reached. */
    private void connectDatabase(Element root, String rqid) throws IOException {
        Element db = first(root, "db");
        if (db == null || db.getAttribute("hostname").isEmpty()) {
            reply(rqid, RC_MISSING_PARAMS);
            return;
        }
        boolean reached;
        try {
            reached = InetAddress.getByName(db.getAttribute("hostname")).isReachable(2000);
        } catch (IOException e) {
            reached = false;
        }
        reply(rqid, reached ? RC_OK : RC_NOT_AVAILABLE);
    }

    private void createClass(Element root, String rqid) throws IOException {
        Element cla = first(root, "cla");
        if (cla == null) {
            reply(rqid, RC_MISSING_PARAMS);
            return;
        }
        try {
            EngineClass cls = EngineClass.parse(cla);
            classes.put(cls.id, cls);
            reply(rqid, RC_OK);
        } catch (RuntimeException e) {
            logger.warn("class refused: {}", e.toString());
            reply(rqid, RC_BAD_PARAMS);
        }
    }

    private void createEquipment(Element root, String rqid) throws IOException {
        Element e = first(root, "eqt");
        if (e == null || e.getAttribute("id").isEmpty() || e.getAttribute("typ").isEmpty()) {
            reply(rqid, RC_MISSING_PARAMS);
            return;
        }
        int id;
        int typ;
        try {
            id = Integer.parseInt(e.getAttribute("id").trim());
            typ = Integer.parseInt(e.getAttribute("typ").trim());
        } catch (NumberFormatException ex) {
            reply(rqid, RC_BAD_PARAMS);
            return;
        }
        Equipment previous = equipments.remove(id);
        if (previous != null) {
            previous.stopQuietly();
        }
        Equipment eqt = new Equipment(id, typ, e.getAttribute("ismport"));
        equipments.put(id, eqt);
        reply(rqid, RC_OK);
        eqt.start();
    }

    private void deleteEquipment(Element root, String rqid) throws IOException {
        Element e = first(root, "eqt");
        int id;
        try {
            id = Integer.parseInt(e.getAttribute("ref").trim());
        } catch (RuntimeException ex) {
            reply(rqid, RC_MISSING_PARAMS);
            return;
        }
        Equipment eqt = equipments.remove(id);
        reply(rqid, RC_OK);
        if (eqt == null) {
            eqtState(id, EQT_STOPPED);
        } else {
            eqt.stop();
        }
    }

    private void createProcess(Element root, String rqid) throws IOException {
        Element sx = first(root, "sx");
        Element eqtRef = sx == null ? null : first(sx, "eqt");
        Element pro = sx == null ? null : first(sx, "pro");
        if (sx == null || eqtRef == null || pro == null) {
            reply(rqid, RC_MISSING_PARAMS);
            return;
        }
        int execId;
        int eqtId;
        int cfg;
        try {
            execId = Integer.parseInt(sx.getAttribute("id").trim());
            eqtId = Integer.parseInt(eqtRef.getAttribute("ref").trim());
            cfg = Integer.parseInt(pro.getAttribute("cfg").trim());
        } catch (NumberFormatException e) {
            reply(rqid, RC_BAD_PARAMS);
            return;
        }
        Equipment eqt = equipments.get(eqtId);
        if (eqt == null || eqt.state != EQT_STARTED) {
            logger.warn("process {} refused: equipment {} is not started", execId, eqtId);
            reply(rqid, RC_CANNOT_EXECUTE);
            return;
        }
        String epc = pro.getAttribute("epc").trim();
        if (!classes.containsKey(cfg) || !(epc.isEmpty() || EPC.matcher(epc).matches())) {
            logger.warn("process {} refused: unknown class {} or epc '{}'", execId, cfg, epc);
            reply(rqid, RC_BAD_PARAMS);
            return;
        }
        List<Ope> opes = new ArrayList<>();
        for (Node n = pro.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !((Element) n).getTagName().equals("ope")) {
                continue;
            }
            Ope ope = ope((Element) n, cfg);
            if (ope == null) {
                reply(rqid, RC_BAD_PARAMS);
                return;
            }
            opes.add(ope);
        }
        Execution x = new Execution(execId, eqtId, cfg, epc, opes);
        executions.put(execId, x);
        reply(rqid, RC_OK);
        if (!x.generic()) {
            eqt.submit(x, epc);
        }
    }

    /** The operation of an <ope>, its field resolved and its value encoded; null when it cannot be run. */
    private Ope ope(Element e, int cfg) {
        String typ = e.getAttribute("typ");
        Ope ope = new Ope(typ, "1".equals(e.getAttribute("ena").trim()));
        boolean write = typ.equals("wcl") || typ.equals("wgn");
        if (!write && !typ.equals("rcl") && !typ.equals("rgn")) {
            return ope;
        }
        // class fields are looked for in the process class first, generic fields in class 0 first
        boolean generic = typ.equals("wgn") || typ.equals("rgn");
        ope.field = field(e.getAttribute("ref"), generic ? 0 : cfg, generic ? cfg : 0);
        if (ope.field == null) {
            logger.warn("no field '{}' in class {} or 0", e.getAttribute("ref"), cfg);
            return null;
        }
        if (write) {
            try {
                ope.data = ope.field.encode(e.getAttribute("p1"));
            } catch (RuntimeException ex) {
                logger.warn("value '{}' does not fit field {}: {}", e.getAttribute("p1"), ope.field.name, ex.toString());
                return null;
            }
        }
        return ope;
    }

    private EngineClass.Field field(String name, int firstClass, int secondClass) {
        for (int id : new int[] {firstClass, secondClass}) {
            EngineClass cls = classes.get(id);
            if (cls != null && cls.field(name) != null) {
                return cls.field(name);
            }
        }
        return null;
    }

    private void deleteProcess(Element root, String rqid) throws IOException {
        Element sx = first(root, "sx");
        int execId;
        try {
            execId = Integer.parseInt(sx.getAttribute("ref").trim());
        } catch (RuntimeException e) {
            reply(rqid, RC_MISSING_PARAMS);
            return;
        }
        Execution x = executions.remove(execId);
        if (x != null) {
            x.cancelled = true;
        }
        reply(rqid, RC_OK);
    }

    // ---------------------------------------------------------------- executions

    /** Runs the operations of x against device epc, then reports: ilis_info, then process_done. */
    private void run(Execution x, String epc, Equipment eqt) {
        Map<String, String> values = new LinkedHashMap<>();
        int status = 0;
        for (Ope ope : x.opes) {
            if (x.cancelled || closed) {
                return;
            }
            if (!ope.enabled) {
                continue;
            }
            DongleLink link = eqt.link;
            DongleLink.Answer answer;
            switch (ope.typ) {
                case "wcl": case "wgn":
                    answer = link == null ? null : link.write(epc, ope.field.adrHex(), ope.data);
                    break;
                case "rcl": case "rgn":
                    answer = link == null ? null : link.read(epc, ope.field.adrHex());
                    if (answer != null && answer.status == 0) {
                        values.put(ope.field.name, ope.field.decode(answer.data));
                    }
                    break;
                case "disc":
                    answer = link == null ? null : link.disconnect(epc);
                    break;
                default:
                    logger.warn("operation '{}' is not run by this engine, skipped", ope.typ);
                    continue;
            }
            status = answer == null ? DongleLink.NO_LINK : answer.status;
            if (status != 0) {
                logger.warn("process {}: {} on {} failed with status {}", x.id, ope.typ, epc, status);
                break;
            }
        }
        if (x.cancelled || closed) {
            return;
        }
        String ts = EngineClass.timeFormat().format(new Date());
        StringBuilder ilis = new StringBuilder();
        ilis.append("<ilis id=\"").append(esc(epc)).append("\" class=\"").append(x.cfg).append("\">");
        ilis.append("<ts>").append(ts).append("</ts>");
        if (status != 0) {
            ilis.append("<status>").append(status).append("</status>");
        }
        for (Map.Entry<String, String> value : values.entrySet()) {
            ilis.append("<fie ref=\"").append(esc(value.getKey())).append("\">").append(esc(value.getValue())).append("</fie>");
        }
        ilis.append("</ilis>");
        notify("ilis_info", edgeEvent(x, ts) + ilis);
        notify("process_done", edgeEvent(x, ts) + "<ilis id=\"" + esc(epc) + "\"/>");
        if (!x.generic()) {
            executions.remove(x.id);
        }
    }

    private String edgeEvent(Execution x, String ts) {
        return "<edgeevt><sx ref=\"" + x.id + "\"/><eqt ref=\"" + x.eqtId + "\"/><ts>" + ts + "</ts></edgeevt>";
    }

    // ---------------------------------------------------------------- output

    private void eqtState(int eqtId, int state) {
        notify("eqt_state", "<eqt ref=\"" + eqtId + "\" state=\"" + state + "\"/>");
    }

    private void notify(String name, String content) {
        if (!open || closed) {
            return;
        }
        try {
            send("<oenotif ssid=\"" + ssid + "\" name=\"" + name + "\">" + content + "</oenotif>");
        } catch (IOException e) {
            logger.warn("session {}: {}", ssid, e.getMessage());
            close();
        }
    }

    private void reply(String rqid, int rc) throws IOException {
        send("<oeresp ssid=\"" + ssid + "\" rqid=\"" + rqid + "\" rc=\"" + rc + "\"/>");
    }

    private void send(String xml) throws IOException {
        if (OrbiedgeEngine.isTracing()) {
            logger.info("api < {}", xml);
        }
        synchronized (out) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.write(0);
            out.flush();
        }
    }

    private static Element first(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static long number(String text, long otherwise) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ---------------------------------------------------------------- state

    private static final class Ope {
        final String typ;
        final boolean enabled;
        EngineClass.Field field;
        byte[] data;

        Ope(String typ, boolean enabled) {
            this.typ = typ;
            this.enabled = enabled;
        }
    }

    private static final class Execution {
        final int id;
        final int eqtId;
        final int cfg;
        final String epc;
        final List<Ope> opes;
        volatile boolean cancelled;

        Execution(int id, int eqtId, int cfg, String epc, List<Ope> opes) {
            this.id = id;
            this.eqtId = eqtId;
            this.cfg = cfg;
            this.epc = epc;
            this.opes = Collections.unmodifiableList(opes);
        }

        /** Without an epc the process is for every device the equipment sees. */
        boolean generic() {
            return epc.isEmpty();
        }
    }

    private final class Equipment implements DongleLink.Listener {
        final int id;
        final int typ;
        final String ismport;
        /** Runs the start, the executions and the stop, one after the other. */
        private final ExecutorService worker;
        private final Set<String> seen = ConcurrentHashMap.newKeySet();
        volatile int state = EQT_STOPPED;
        volatile DongleLink link;
        private volatile boolean stopping;

        Equipment(int id, int typ, String ismport) {
            this.id = id;
            this.typ = typ;
            this.ismport = ismport;
            this.worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "orbiedge-eqt-" + id);
                t.setDaemon(true);
                return t;
            });
        }

        void start() {
            worker.execute(() -> {
                int result = open();
                if (stopping) {
                    return;
                }
                state = result;
                eqtState(id, result);
            });
        }

        private int open() {
            if (typ != EQT_TYPE_TCP_DONGLE) {
                logger.error("equipment {}: type {} has no radio this engine can open", id, typ);
                return EQT_ERROR_COM_PORT;
            }
            int colon = ismport.lastIndexOf(':');
            DongleLink opened;
            try {
                opened = DongleLink.connect(ismport.substring(0, colon), Integer.parseInt(ismport.substring(colon + 1)), this);
            } catch (IOException | RuntimeException e) {
                logger.error("equipment {}: cannot open {}: {}", id, ismport, e.toString());
                return EQT_ERROR_COM_PORT;
            }
            if (stopping || !opened.startRadio()) {
                opened.close();
                return EQT_ERROR_RADIO_TIMEOUT;
            }
            link = opened;
            return EQT_STARTED;
        }

        void submit(Execution x, String epc) {
            try {
                if (!stopping) {
                    worker.execute(() -> run(x, epc, this));
                }
            } catch (RejectedExecutionException e) {
                // the equipment stopped meanwhile
            }
        }

        /** Stops the radio, closes the dongle connection, then reports eqt_state 0. */
        void stop() {
            if (stopping) {
                return;
            }
            stopping = true;
            cancelExecutions();
            DongleLink current = link;
            if (current != null) {
                current.abortPending();
            }
            worker.execute(() -> {
                closeLink(true);
                state = EQT_STOPPED;
                eqtState(id, EQT_STOPPED);
            });
            worker.shutdown();
        }

        /** As stop, without telling the client (the equipment is replaced by a new one with the same id). */
        void stopQuietly() {
            stopping = true;
            cancelExecutions();
            closeLink(false);
            worker.shutdownNow();
        }

        private void closeLink(boolean stopRadio) {
            DongleLink current = link;
            link = null;
            if (current != null) {
                if (stopRadio) {
                    current.stopRadio();
                }
                current.close();
            }
        }

        private void cancelExecutions() {
            for (Execution x : executions.values()) {
                if (x.eqtId == id) {
                    x.cancelled = true;
                    executions.remove(x.id);
                }
            }
        }

        @Override
        public void deviceFrame(String epc) {
            if (stopping || !EPC.matcher(epc).matches() || !seen.add(epc.toUpperCase())) {
                return;
            }
            // the device is seen: every generic process of this equipment runs for it
            for (Execution x : executions.values()) {
                if (x.eqtId == id && x.generic() && !x.cancelled) {
                    submit(x, epc);
                }
            }
        }

        @Override
        public void linkLost() {
            if (stopping || link == null) {
                return;
            }
            link = null;
            state = EQT_ERROR_COM_PORT;
            cancelExecutions();
            eqtState(id, EQT_ERROR_COM_PORT);
        }
    }
}
