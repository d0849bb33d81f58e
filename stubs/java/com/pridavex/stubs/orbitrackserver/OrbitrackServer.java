// STAND-IN, not project code: the vendor's Orbitrack server that HttpConnectionModule uploads to (see the class comment).
package com.pridavex.stubs.orbitrackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the vendor's Orbitrack server, the upload URL that HttpConnectionModule posts its
 * data messages to (POST url?gatewayEPC=EPC&version=1.0, body a data_message with a header and the
 * gateway's data). It listens on loopback only, stores every data message it receives, and answers
 * each one with the processes queued in it for that gateway, which it then forgets:
 * &lt;answer&gt;&lt;status&gt;stored N&lt;/status&gt;&lt;processes&gt;...&lt;/processes&gt;&lt;/answer&gt;
 * where N is the number of messages stored from that gateway. A body that is not a data_message
 * with a header gets status 400 and is not stored.
 */
public class OrbitrackServer {

	private final HttpServer server;
	private final List<Received> received = new ArrayList<>();
	private final Map<String, List<String>> queued = new HashMap<>();

	/** One stored upload: the query parameters and the parsed body. */
	public static class Received {
		public final Map<String, String> query;
		public final Document message;

		Received(Map<String, String> query, Document message) {
			this.query = query;
			this.message = message;
		}
	}

	/** Starts on 127.0.0.1 with a free port; the upload URL is {@link #url()}. */
	public OrbitrackServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	/** Queues a process (an otpro, oepro, otprostop or oeprostop element) for the gateway's next upload. */
	public synchronized void queue(String gatewayEpc, String process) {
		queued.computeIfAbsent(gatewayEpc, k -> new ArrayList<>()).add(process);
	}

	public synchronized List<Received> received() {
		return new ArrayList<>(received);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		Document message = parse(body);
		int status;
		String answer;
		if (message == null || !"data_message".equals(message.getDocumentElement().getTagName())
				|| message.getElementsByTagName("header").getLength() == 0) {
			status = 400;
			answer = "<answer><status>rejected</status></answer>";
		} else {
			status = 200;
			answer = store(query, message);
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String store(Map<String, String> query, Document message) {
		received.add(new Received(query, message));
		String gateway = query.get("gatewayEPC");
		int count = 0;
		for (Received r : received) {
			if (java.util.Objects.equals(r.query.get("gatewayEPC"), gateway)) {
				count++;
			}
		}
		StringBuilder answer = new StringBuilder("<answer><status>stored ").append(count).append("</status><processes>");
		List<String> processes = queued.remove(gateway);
		if (processes != null) {
			for (String process : processes) {
				answer.append(process);
			}
		}
		return answer.append("</processes></answer>").toString();
	}

	private static Document parse(byte[] body) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** Returns the text of the first element with this tag in the stored message, or null. */
	public static String text(Received r, String tag) {
		Element e = (Element) r.message.getElementsByTagName(tag).item(0);
		return e == null ? null : e.getTextContent();
	}
}
