/*
 * Drives the OrbiEdge client end to end, with the test playing both sides around it. Each test
 * starts a Manager thread and a bare user thread through ThreadManager, then sends requests to the
 * Manager's queue as if they came from the user. A Peer, bound to a port found free just before,
 * plays the engine: it reads the client's NUL-ended XML requests and writes responses and
 * notifications back. next takes what the client passes on from the user's queue. Several
 * assertions wait on the client's retry, keep-alive and watchdog timers, so they depend on next's
 * 15 s poll and the Peer's socket time-outs being long enough.
 */
package com.pridavex.orbitrack.api.orbiedge;

import com.pridavex.orbitrack.api.orbiedge.business.ilis.IlisRecord;
import com.pridavex.orbitrack.api.orbiedge.notification.ClassNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ClassNotification.ClassNotifCode;
import com.pridavex.orbitrack.api.orbiedge.notification.ConnectNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ConnectNotification.ConnectNotifCode;
import com.pridavex.orbitrack.api.orbiedge.notification.IlisNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.IlisNotification.MessageType;
import com.pridavex.orbitrack.api.orbiedge.notification.IlisRecordsNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.LogNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.LogNotification.LogNotifCode;
import com.pridavex.orbitrack.api.orbiedge.notification.ProcessNotification;
import com.pridavex.orbitrack.api.orbiedge.notification.ProcessNotification.ProcessNotifCode;
import com.pridavex.orbitrack.api.orbiedge.request.ClassRequest;
import com.pridavex.orbitrack.api.orbiedge.request.ConnectRequest;
import com.pridavex.orbitrack.api.orbiedge.request.ConnectRequest.ConnectRequestCode;
import com.pridavex.orbitrack.api.orbiedge.request.LogRequest;
import com.pridavex.orbitrack.api.orbiedge.request.MessageRequest;
import com.pridavex.orbitrack.api.orbiedge.request.ProcessRequest;
import com.pridavex.orbitrack.api.orbiedge.request.ProcessRequest.ProcessRequestCode;
import com.pridavex.orbitrack.api.thread.AbstractThread;
import com.pridavex.orbitrack.api.thread.Message;
import com.pridavex.orbitrack.api.thread.ThreadCode;
import com.pridavex.orbitrack.api.thread.ThreadManager;
import com.pridavex.orbitrack.library.OffAndroid;
import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The OrbiEdge client (Manager thread, TCPConnectionHandler, IlisManager, LogManager) against a
 * loopback peer that the test answers by hand, or leaves unanswered. What the client hands to its user
 * thread is read from that thread's queue.
 */
public class ManagerTest {

	/**
	 * Edge event header put in front of every ilis_info body; its ts equals T0, and the client
	 * falls back on it for statuses and for records that carry no time of their own.
	 */
	private static final String EDGE = "<edgeevt><sx ref=\"1\"/><eqt ref=\"1\"/><ts>2024-01-02T03:04:05</ts></edgeevt>";
	/**
	 * Expected timestamps below are T0 plus whole seconds: a record ts one second after the edge
	 * ts gives T0 + 1000.
	 */
	private static final long T0 = 1704164645000L; // 2024-01-02T03:04:05 GMT

	/**
	 * Stands in for the application thread: its queue collects what the client sends to
	 * THREAD_ID_APPLI, and next polls that queue; the anonymous subclass adds nothing.
	 */
	private final AbstractThread user = new AbstractThread("user", ThreadCode.THREAD_ID_APPLI) {
	};
	/**
	 * Chosen per test in startClient; connect requests and each Peer both use it.
	 */
	private int port;

	@Before
	public void startClient() throws Exception {
		// Port 0 asks the system for a free loopback port, and the socket is closed at once, so
		// the client's first connect, made before any Peer exists, finds nothing listening.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// Manager and user are registered together, so requests addressed to THREAD_ID_OC reach
		// the client and its notifications have a user thread to land in.
		ThreadManager.getInstance().systemInit(Arrays.asList(new Manager("OC", ThreadCode.THREAD_ID_OC), user));
	}

	@After
	public void stopClient() {
		// Ends the threads that systemInit started, so the next test's systemInit does not meet
		// them.
		ThreadManager.getInstance().systemTerminate();
		// Resets the watchdog that the first test turns on, so later tests run with it at 0.
		Config.orbiedge_watchdog = 0;
	}

	@Test
	public void sessionOpenFailureKeepAliveTimeoutAndWatchdog() throws Exception {
		Config.orbiedge_watchdog = 1; // the watchdog then ends the session 1 ms + 3 s after the time-out
		// No Peer is listening yet, so the first connect attempt fails and OPEN_FAILED is the
		// first notification.
		request(connect(ConnectRequestCode.CONNECT));
		assertEquals(ConnectNotifCode.OPEN_FAILED, next(ConnectNotification.class).getCode());
		try (Peer peer = new Peer(port)) {
			// the client retries every 5 s and finds the engine up
			open(peer, 7);
			// The first frame the client sends on the open session is the keep-alive, tagged with
			// the ssid 7 that open replied with.
			Element keepAlive = peer.next();
			assertEquals("session_keepalive", keepAlive.getAttribute("name"));
			assertEquals("7", keepAlive.getAttribute("ssid"));
			// left unanswered: time-out 9 s after it was sent, then the watchdog closes the session
			assertEquals(ConnectNotifCode.TIMEOUT, next(ConnectNotification.class).getCode());
			ConnectNotifCode code;
			do { // the request is checked again when the watchdog ends, so a second TIMEOUT may come first
				code = next(ConnectNotification.class).getCode();
			} while (code == ConnectNotifCode.TIMEOUT);
			// The session end reaches the user only after any repeated TIMEOUT.
			assertEquals(ConnectNotifCode.DISCONNECTED, code);
			// Null means the client closed the socket: Peer.next read end of stream before any
			// NUL.
			assertNull(peer.next());
		}
	}

	@Test
	public void ilisInfoNotificationsDatabaseConnectSessionCloseAndNextSession() throws Exception {
		try (Peer peer = new Peer(port)) {
			request(connect(ConnectRequestCode.CONNECT));
			open(peer, 3);
			// The class must exist on the client before ilis_info for class 100 is passed on; the
			// class 99 message below is dropped because no such class was created.
			ClassRequest create = new ClassRequest();
			create.setCode(ClassRequest.ClassRequestCode.CREATE);
			create.setClassId(OffAndroid.CLASS_ID);
			create.setDescription(OffAndroid.CLASS_XML);
			request(create);
			assertEquals(ClassNotifCode.CREATED, next(ClassNotification.class).getCode());

			// one record with sensors: a measurement (TYPE_N)
			peer.notify(3, "ilis_info", EDGE + "<ilis id=\"E1\" class=\"100\"><batt>80</batt><miss>2</miss>"
					+ "<fie ref=\"SERIAL\">AB12</fie><rec id=\"5\"><ts>2024-01-02T03:04:06</ts><sen ref=\"P\">1.5</sen>"
					+ "<sen ref=\"T\">21.5</sen><sen ref=\"S\">ok</sen></rec></ilis><rssi>-30</rssi>");
			// Battery, miss and fields come from the ilis element and rssi from its sibling; the
			// record's ts, one second after the edge ts, gives T0 + 1000.
			IlisNotification n = next(IlisNotification.class);
			assertEquals(MessageType.TYPE_N, n.getType());
			assertEquals("E1", n.getId());
			assertEquals(100, n.getClassID());
			assertEquals(80, n.getBattery());
			assertEquals(2, n.getMiss());
			assertEquals(-30, n.getRssi());
			assertEquals("AB12", n.getField("SERIAL").getValue());
			assertEquals(5, n.getRecord().getIndex());
			assertEquals(T0 + 1000, n.getRecord().getTimestamp().getTime());
			assertEquals(1.5f, n.getRecord().getSensors().getSensor("P").getValue());
			assertEquals(21.5f, n.getRecord().getSensors().getSensor("T").getValue());
			assertEquals("ok", n.getRecord().getSensors().getSensor("S").getValue());

			// no record: a status message (TYPE_I), timed by the edge event
			peer.notify(3, "ilis_info", EDGE + "<ilis id=\"E1\" class=\"100\"><status>3</status>"
					+ "<fie ref=\"SERIAL\">CD34</fie></ilis>");
			n = next(IlisNotification.class);
			assertEquals(MessageType.TYPE_I, n.getType());
			assertEquals(3, n.getStatus());
			assertEquals("CD34", n.getField("SERIAL").getValue());
			assertEquals(T0, n.getTimestamp());

			// a class the client does not know: dropped; then several records in one notification
			peer.notify(3, "ilis_info", EDGE + "<ilis id=\"E2\" class=\"99\"><status>1</status></ilis>");
			peer.notify(3, "ilis_info", EDGE + "<ilis id=\"E1\" class=\"100\">"
					+ "<rec id=\"6\"><ts>2024-01-02T03:04:07</ts><sen ref=\"P\">2</sen><sen ref=\"T\">22</sen></rec>"
					+ "<rec id=\"7\"><ts>2024-01-02T03:04:08</ts><sen ref=\"P\">3</sen><sen ref=\"T\">23</sen></rec></ilis>");
			// The class 99 message yields nothing, so the next message taken is the single
			// IlisRecordsNotification that carries both records.
			IlisRecordsNotification records = next(IlisRecordsNotification.class);
			assertEquals("E1", records.getId());
			assertEquals(2, records.getRecords().size());
			for (int i = 0; i < 2; i++) {
				assertEquals(6 + i, records.getRecords().get(i).getIndex());
				// Record i has its ts 2 + i seconds after the edge ts: i = 0 gives T0 + 2000, i =
				// 1 gives T0 + 3000.
				assertEquals(T0 + 2000 + i * 1000, records.getRecords().get(i).getTimestamp().getTime());
				assertEquals(2f + i, records.getRecords().get(i).getSensors().getSensor("P").getValue());
				assertEquals(22f + i, records.getRecords().get(i).getSensors().getSensor("T").getValue());
			}

			// records with no ts and no timestamp sensor are timed by the edge event
			peer.notify(3, "ilis_info", EDGE + "<ilis id=\"E1\" class=\"100\">"
					+ "<rec id=\"8\"><sen ref=\"P\">4</sen></rec><rec id=\"9\"><sen ref=\"P\">5</sen></rec></ilis>");
			for (IlisRecord record : next(IlisRecordsNotification.class).getRecords()) {
				assertEquals(T0, record.getTimestamp().getTime());
			}

			// database_connect, then session_close
			request(logStart("db.local"));
			assertEquals(LogNotifCode.STARTING, next(LogNotification.class).getCode());
			Element db = peer.next();
			assertEquals("database_connect", db.getAttribute("name"));
			Element dbElement = (Element) db.getElementsByTagName("db").item(0);
			assertEquals("db.local", dbElement.getAttribute("hostname"));
			// edgename comes from the LogRequest, and the db host from its hostname.
			assertEquals("edge-1", dbElement.getAttribute("edgename"));
			// A zero rc with an empty body answers the request, echoing the session id 3.
			peer.reply(db, 3, "");
			// the engine's answer reaches the user: started, or (another host) not started
			assertEquals(LogNotifCode.STARTED, next(LogNotification.class).getCode());
			request(logStart("db.remote"));
			assertEquals(LogNotifCode.STARTING, next(LogNotification.class).getCode());
			// Answered by hand with no body, matched to the request only by its rqid; this test
			// expects the non-zero rc to turn into NOT_STARTED.
			peer.send("<oeresp ssid=\"3\" rqid=\"" + peer.next().getAttribute("rqid") + "\" rc=\"20\"/>");
			assertEquals(LogNotifCode.NOT_STARTED, next(LogNotification.class).getCode());

			// DISCONNECT sends session_close on the open session; the socket is closed only after
			// the engine answers.
			request(connect(ConnectRequestCode.DISCONNECT));
			Element close = peer.next();
			assertEquals("session_close", close.getAttribute("name"));
			peer.reply(close, 3, "");
			// the close answer reaches the user, and the client hangs up
			assertEquals(ConnectNotifCode.DISCONNECTED, next(ConnectNotification.class).getCode());
			assertNull(peer.next());

			// a later session on the same client: its unanswered keep-alive still times out
			request(connect(ConnectRequestCode.CONNECT));
			// open accepts a new connection on the same Peer server because the client dials
			// again; ssid 4 marks the new session.
			open(peer, 4);
			assertEquals("session_keepalive", peer.next().getAttribute("name"));
			assertEquals(ConnectNotifCode.TIMEOUT, next(ConnectNotification.class).getCode());
		}
	}

	@Test
	public void stopOfAnUnknownExecutionAndUnansweredSessionConnectKeepTheClientRunning() throws Exception {
		ProcessRequest create = new ProcessRequest();
		create.setCode(ProcessRequestCode.CREATE_PROC);
		create.setType(0);
		create.setEquipmentId(1);
		create.setTemplateDefinition("<pro flt=\"bot\" cfg=\"125\"></pro>");
		request(create);
		// The process id in the notification is the only link to the created process; the stop
		// request below reuses it.
		ProcessNotification created = next(ProcessNotification.class);
		assertEquals(ProcessNotifCode.CREATED, created.getCode());
		ProcessRequest stop = new ProcessRequest();
		stop.setCode(ProcessRequestCode.STOP_PROC);
		stop.setProcessId(created.getProcessId());
		request(stop); // execution id 0: no execution of that process
		assertEquals(ProcessNotifCode.NOT_STARTED, next(ProcessNotification.class).getCode());

		try (Peer peer = new Peer(port)) {
			request(connect(ConnectRequestCode.CONNECT));
			// accept and next are chained: the first frame on the new connection must be
			// session_connect, and the test never answers it.
			assertEquals("session_connect", peer.accept().next().getAttribute("name"));
			// left unanswered: it times out while the session is still being opened
			assertEquals(ConnectNotifCode.IN_PROGRESS, next(ConnectNotification.class).getCode());
			// This TIMEOUT is for session_connect itself, unlike the keep-alive TIMEOUTs in the
			// other tests.
			assertEquals(ConnectNotifCode.TIMEOUT, next(ConnectNotification.class).getCode());
		}
	}

	/** Answers the session_connect of the peer's next connection with session ssid. */
	private void open(Peer peer, int ssid) throws Exception {
		// Accepts the client's next connection, so the client must dial only after the Peer is
		// bound.
		Element connect = peer.accept().next();
		assertEquals("session_connect", connect.getAttribute("name"));
		// The reply echoes the client id from the request's client element; the server element is
		// the same for every session opened here.
		String clientId = ((Element) connect.getElementsByTagName("client").item(0)).getAttribute("id");
		peer.reply(connect, ssid, "<client ref=\"" + clientId + "\"/><server wdog=\"0\" capabilities1=\"00\" capabilities2=\"02\"/>");
		// Each accepted reply gives two notifications in this order: IN_PROGRESS, then CONNECTED
		// with the ssid the reply carried.
		assertEquals(ConnectNotifCode.IN_PROGRESS, next(ConnectNotification.class).getCode());
		ConnectNotification connected = next(ConnectNotification.class);
		assertEquals(ConnectNotifCode.CONNECTED, connected.getCode());
		assertEquals(ssid, connected.getSsid());
	}

	/**
	 * CONNECT and DISCONNECT both go through this builder, so each carries the test's port.
	 */
	private ConnectRequest connect(ConnectRequestCode code) {
		ConnectRequest request = new ConnectRequest();
		request.setCode(code);
		request.setAddress("127.0.0.1");
		request.setPort(port);
		return request;
	}

	/**
	 * The edgename is fixed here and checked again in the database_connect frame the client sends.
	 */
	private LogRequest logStart(String hostname) {
		LogRequest request = new LogRequest();
		request.setCode(LogRequest.LogRequestCode.START);
		request.setHostname(hostname);
		request.setEdgename("edge-1");
		return request;
	}

	/**
	 * Sender and recipient are set here, so every request in these tests goes from the user
	 * thread's id to the Manager's.
	 */
	private void request(MessageRequest request) throws Exception {
		request.setSender(ThreadCode.THREAD_ID_APPLI);
		request.setRecipient(ThreadCode.THREAD_ID_OC);
		ThreadManager.getInstance().sendMessage(request);
	}

	/** The next message the client hands to its user, which must be of the given type. */
	private <T extends Message> T next(Class<T> type) {
		// If poll gives nothing within 15 s, the null fails isInstance as a wrong type would, and
		// the message shows what came instead.
		Message message = user.poll(15, TimeUnit.SECONDS);
		assertTrue("expected " + type.getSimpleName() + ", got " + message, type.isInstance(message));
		return type.cast(message);
	}

	/** The engine's side of the connection, played by the test. */
	private static final class Peer implements Closeable {
		/**
		 * Bound in the constructor on the test port with a backlog of 1, so the client can connect
		 * only once a Peer exists.
		 */
		private final ServerSocket server;
		/**
		 * Replaced on each accept; in is always read from the latest socket.
		 */
		private Socket socket;
		private InputStream in;

		Peer(int port) throws IOException {
			server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		}

		Peer accept() throws IOException {
			// Allows 15 s for the client to dial, which covers its 5 s retry in the first test.
			server.setSoTimeout(15000);
			socket = server.accept();
			// The 20 s read time-out is longer than the 9 s keep-alive time-out plus the
			// watchdog's 3 s, so next can wait for the client to close.
			socket.setSoTimeout(20000);
			in = socket.getInputStream();
			return this;
		}

		/** The next request (one NUL-ended XML frame), or null when the client closed the connection. */
		Element next() throws Exception {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			// Reads byte by byte up to the NUL that ends a frame; -1 in the middle of a frame
			// means the client closed, so the partial frame is dropped and null is returned.
			for (int b = in.read(); b != 0; b = in.read()) {
				if (b < 0) {
					return null;
				}
				frame.write(b);
			}
			// The bytes are decoded as UTF-8 only once the frame is whole, so a multi-byte
			// character is never split.
			return XMLUtil.elementFromString(frame.toString("UTF-8"));
		}

		void reply(Element request, int ssid, String body) throws IOException {
			// rc is always 0 here; a failing answer is written with send by hand, and rqid ties
			// the response to its request.
			send("<oeresp ssid=\"" + ssid + "\" rqid=\"" + request.getAttribute("rqid") + "\" rc=\"0\">" + body + "</oeresp>");
		}

		void notify(int ssid, String name, String body) throws IOException {
			// Notifications are unsolicited, so they carry the session id and a name but no rqid.
			send("<oenotif ssid=\"" + ssid + "\" name=\"" + name + "\">" + body + "</oenotif>");
		}

		/**
		 * Frames each message as UTF-8 bytes followed by one NUL, the same framing next expects
		 * from the client; accept must have run first, or socket is null.
		 */
		private void send(String xml) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			out.write(0);
			out.flush();
		}

		@Override
		public void close() throws IOException {
			// socket is still null when no connection was accepted, for example when a test fails
			// before accept.
			if (socket != null) {
				socket.close();
			}
			server.close();
		}
	}
}
