/*
 * STAND-IN, not project code: the vendor's cloud that the app's HTTP tasks
 * (com.pridavex.bumblebeemobile.services) and LoginActivity's sign-in talk to, which cannot be
 * reached here. One local HTTP server plays all of its hosts:
 *   - the OAuth server: the sign-in page (/oauth/authorize2f, implicit grant, redirect with
 *     access_token/expires_in/state or error) and the token endpoint (/oauth/token, password grant);
 *   - the platform API: the signed-in user (/api/v1/users/me), the device look-up by serial number
 *     (/api/v1/devices?serialNumber=), the device photo and location uploads
 *     (/api/v1/devices/{id}/photo, /api/v1/devices/{id}/location);
 *   - the ingest endpoint (/jsonMessage) that takes the devices' records.
 * It answers from what it was given (clients, users, devices), the tokens it issued and what was
 * uploaded to it; nothing is a fixed answer. Point the app at it with the system property
 * bumblebee.http.base (AbstractOkHttpService.BASE_URL_PROPERTY) set to getBaseUrl().
 *
 * Seeding and read-back: the Java methods below (addClient, addUser, addDevice, getPhoto,
 * getLocation, getMessages, getValues).
 */
package com.pridavex.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one HTTP server on the loopback address, with a cached thread pool, and sends every request
 * through handle, which calls route and turns any exception from it into a 500 answer with the
 * exception text as body. Route answers the two OAuth paths without credentials; every other path
 * first needs an "Authorization: Bearer" token that signIn or issueToken issued and that has not
 * passed its expiry, or it gets 401 invalid_token. Clients, users, tokens, devices and ingested
 * messages live in maps and a list shared by the pool's threads, guarded by the instance lock of
 * the synchronized methods. The seeding methods fill them, the handlers read and change them, and
 * the read-back methods give copies. Only start builds an instance, so tokens always last
 * DEFAULT_TOKEN_LIFETIME seconds.
 */
public class VendorCloudServer {

    private static final Logger logger = LoggerFactory.getLogger(VendorCloudServer.class);

    public static final int DEFAULT_TOKEN_LIFETIME = 3600;

    private static final class User {
        final String id = UUID.randomUUID().toString();
        final String login;
        final String password;
        final String name;

        User(String login, String password, String name) {
            this.login = login;
            this.password = password;
            this.name = name;
        }
    }

    private static final class Token {
        final User user;
        final long expiresAtMillis;

        Token(User user, long expiresAtMillis) {
            this.user = user;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    private static final class Device {
        final String id = UUID.randomUUID().toString();
        final String serialNumber;
        final String epc;
        String photoId;
        byte[] photo;
        JSONObject location;

        Device(String serialNumber, String epc) {
            this.serialNumber = serialNumber;
            this.epc = epc;
        }
    }

    /** An answer: status, content type, body, and for redirects the Location. */
    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(int status, Object json) {
            return new Answer(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer error(int status, String error) throws Exception {
            return json(status, new JSONObject().put("error", error));
        }

        static Answer redirect(String location) {
            Answer answer = new Answer(302, "text/plain; charset=utf-8", new byte[0]);
            answer.location = location;
            return answer;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final int tokenLifetime;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> clients = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();

    private VendorCloudServer(int port, int tokenLifetime) throws IOException {
        this.tokenLifetime = tokenLifetime;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool();
        this.server.setExecutor(executor);
        this.server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static VendorCloudServer start(int port) throws IOException {
        VendorCloudServer cloud = new VendorCloudServer(port, DEFAULT_TOKEN_LIFETIME);
        cloud.server.start();
        logger.info("Vendor cloud stand-in listening on {}", cloud.getBaseUrl());
        return cloud;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The value for bumblebee.http.base, e.g. http://127.0.0.1:40123 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ------------------------------------------------------------------------------------------ //
    // Seeding

    /** Registers an OAuth client and the redirect URI its sign-ins go back to. */
    public synchronized void addClient(String clientId, String redirectUri) {
        clients.put(clientId, redirectUri);
    }

    /** Adds a user account; gives the user's id. */
    public synchronized String addUser(String login, String password, String name) {
        User user = new User(login, password, name);
        users.put(login, user);
        return user.id;
    }

    /** Adds a device known by the serial number it advertises and its EPC; gives the device's id. */
    public synchronized String addDevice(String serialNumber, String epc) {
        Device device = new Device(serialNumber, epc);
        devices.put(device.id, device);
        return device.id;
    }

    // ------------------------------------------------------------------------------------------ //
    // Read-back

    /** The photo last uploaded for the device, or null. */
    public synchronized byte[] getPhoto(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null || device.photo == null ? null : device.photo.clone();
    }

    /** The location last uploaded for the device ({"latitude","longitude","received"}), or null. */
    public synchronized JSONObject getLocation(String deviceId) throws Exception {
        Device device = devices.get(deviceId);
        return device == null || device.location == null ? null : new JSONObject(device.location.toString());
    }

    /** Every message the ingest endpoint took: {"gatewayEPC","version","body"} in arrival order. */
    public synchronized List<JSONObject> getMessages() throws Exception {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject message : messages) {
            copy.add(new JSONObject(message.toString()));
        }
        return copy;
    }

    /** The values ingested for one device EPC, merged by timestamp over all messages. */
    public synchronized JSONObject getValues(String epc) throws Exception {
        JSONObject values = new JSONObject();
        for (JSONObject message : messages) {
            JSONArray data = message.getJSONObject("body").getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject entry = data.getJSONObject(i);
                if (epc.equals(entry.getString("epc"))) {
                    JSONObject entryValues = entry.getJSONObject("values");
                    Iterator<String> keys = entryValues.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        values.put(key, entryValues.get(key));
                    }
                }
            }
        }
        return values;
    }

    // ------------------------------------------------------------------------------------------ //
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(exchange);
        } catch (Exception e) {
            logger.error("Stand-in failed on {}", exchange.getRequestURI(), e);
            answer = new Answer(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        logger.debug("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI().getPath(), answer.status);
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        if (answer.location != null) {
            exchange.getResponseHeaders().set("Location", answer.location);
        }
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
        exchange.close();
    }

    private Answer route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] parts = path.split("/");

        if (path.equals("/oauth/authorize2f") && method.equals("GET")) {
            return signInPage(exchange.getRequestURI().getRawQuery(), query);
        } else if (path.equals("/oauth/authorize2f") && method.equals("POST")) {
            return signIn(query, decodeForm(new String(body, StandardCharsets.UTF_8)));
        } else if (path.equals("/oauth/token") && method.equals("POST")) {
            return issueToken(decodeForm(new String(body, StandardCharsets.UTF_8)));
        }

        User user = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            return Answer.error(401, "invalid_token");
        }
        if (path.equals("/api/v1/users/me") && method.equals("GET")) {
            return Answer.json(200, new JSONObject().put("id", user.id).put("name", user.name).put("login", user.login));
        } else if (path.equals("/api/v1/devices") && method.equals("GET")) {
            return findDevice(query.get("serialNumber"));
        } else if (parts.length == 6 && path.startsWith("/api/v1/devices/") && parts[5].equals("photo") && method.equals("POST")) {
            return storePhoto(parts[4], exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } else if (parts.length == 6 && path.startsWith("/api/v1/devices/") && parts[5].equals("location") && method.equals("POST")) {
            return storeLocation(parts[4], new String(body, StandardCharsets.UTF_8));
        } else if (path.equals("/jsonMessage") && method.equals("POST")) {
            return ingest(query, new String(body, StandardCharsets.UTF_8));
        }
        return Answer.error(404, "not_found");
    }

    // -- OAuth

    private synchronized Answer signInPage(String rawQuery, Map<String, String> query) throws Exception {
        String redirectUri = redirectUri(query);
        if (redirectUri == null) {
            return Answer.error(400, "invalid_client");
        }
        String html = "<html><body><form method=\"post\" action=\"/oauth/authorize2f?" + escape(rawQuery) + "\">"
                + "<input name=\"login\" type=\"text\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
        return new Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Answer signIn(Map<String, String> query, Map<String, String> form) throws Exception {
        String redirectUri = redirectUri(query);
        if (redirectUri == null) {
            return Answer.error(400, "invalid_client");
        }
        String state = query.get("state") == null ? "" : "&state=" + encode(query.get("state"));
        if (!"token".equals(query.get("response_type"))) {
            return Answer.redirect(redirectUri + "#error=unsupported_response_type" + state);
        }
        User user = users.get(form.get("login"));
        if (user == null || !user.password.equals(form.get("password"))) {
            return Answer.redirect(redirectUri + "#error=access_denied" + state);
        }
        String token = newToken(user);
        return Answer.redirect(redirectUri + "#access_token=" + token + "&token_type=bearer&expires_in=" + tokenLifetime + state);
    }

    /** The registered redirect URI of the query's client, or null when the client or the URI given is not registered. */
    private String redirectUri(Map<String, String> query) {
        String registered = clients.get(query.get("client_id"));
        if (registered == null || (query.get("redirect_uri") != null && !registered.equals(query.get("redirect_uri")))) {
            return null;
        }
        return registered;
    }

    private synchronized Answer issueToken(Map<String, String> form) throws Exception {
        if (!clients.containsKey(form.get("client_id"))) {
            return Answer.error(401, "invalid_client");
        }
        if (!"password".equals(form.get("grant_type"))) {
            return Answer.error(400, "unsupported_grant_type");
        }
        User user = users.get(form.get("username"));
        if (user == null || !user.password.equals(form.get("password"))) {
            return Answer.error(400, "invalid_grant");
        }
        String token = newToken(user);
        return Answer.json(200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", tokenLifetime));
    }

    private String newToken(User user) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), new Token(user, System.currentTimeMillis() + tokenLifetime * 1000L));
        return token.toString();
    }

    private synchronized User authorize(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = tokens.get(authorization.substring("Bearer ".length()).trim());
        if (token == null || token.expiresAtMillis < System.currentTimeMillis()) {
            return null;
        }
        return token.user;
    }

    // -- Platform API

    private synchronized Answer findDevice(String serialNumber) throws Exception {
        for (Device device : devices.values()) {
            if (device.serialNumber.equals(serialNumber)) {
                return Answer.json(200, deviceJSON(device));
            }
        }
        return Answer.error(404, "device_not_found");
    }

    private synchronized Answer storePhoto(String deviceId, String contentType, byte[] body) throws Exception {
        Device device = devices.get(deviceId);
        if (device == null) {
            return Answer.error(404, "device_not_found");
        }
        if (contentType == null || !contentType.startsWith("image/")) {
            return Answer.error(415, "unsupported_media_type");
        }
        if (body.length == 0) {
            return Answer.error(400, "empty_photo");
        }
        device.photo = body;
        device.photoId = UUID.randomUUID().toString();
        return Answer.json(201, new JSONObject().put("id", device.photoId).put("size", body.length));
    }

    private synchronized Answer storeLocation(String deviceId, String body) throws Exception {
        Device device = devices.get(deviceId);
        if (device == null) {
            return Answer.error(404, "device_not_found");
        }
        JSONObject json = new JSONObject(body);
        if (!json.has("latitude") || !json.has("longitude")) {
            return Answer.error(400, "missing_coordinates");
        }
        double latitude = json.getDouble("latitude");
        double longitude = json.getDouble("longitude");
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return Answer.error(400, "invalid_coordinates");
        }
        device.location = new JSONObject().put("latitude", latitude).put("longitude", longitude).put("received", System.currentTimeMillis());
        return Answer.json(200, new JSONObject().put("id", device.id).put("latitude", latitude).put("longitude", longitude));
    }

    // -- Ingest

    private synchronized Answer ingest(Map<String, String> query, String body) throws Exception {
        JSONObject json = new JSONObject(body);
        if (!json.has("header") || !json.has("data")) {
            return Answer.error(400, "missing_header_or_data");
        }
        JSONArray data = json.getJSONArray("data");
        int count = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = data.getJSONObject(i);
            String epc = entry.optString("epc", null);
            boolean known = false;
            for (Device device : devices.values()) {
                known |= device.epc.equals(epc);
            }
            if (!known) {
                return Answer.error(404, "unknown_epc");
            }
            count += entry.getJSONObject("values").length();
        }
        messages.add(new JSONObject().put("gatewayEPC", query.get("gatewayEPC")).put("version", query.get("version")).put("body", json));
        return Answer.json(200, new JSONObject().put("id", json.getJSONObject("header").opt("id")).put("stored", count));
    }

    // ------------------------------------------------------------------------------------------ //
    // Helpers

    private static JSONObject deviceJSON(Device device) throws Exception {
        return new JSONObject().put("id", device.id).put("serialNumber", device.serialNumber).put("epc", device.epc);
    }

    private static Map<String, String> decodeForm(String raw) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            map.put(key, value);
        }
        return map;
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
