/*
 * API stand-in: a small working replacement for the NorvaDor backend that the app calls at
 * ApiConfig.API_BASE_URL (the real server cannot be had here). A plain JDK HTTP server on
 * 127.0.0.1 serving exactly the routes the app's code calls, under the base path /api/v1. It
 * checks the bearer tokens and installation credentials it holds, keeps calls, chats, messages,
 * installations and the remote config as state seeded from a JSON document, answers from that
 * state, and logs every request it receives (method, path, body).
 *
 * Seed document (every part optional):
 * {"tokens": ["<bearer token>"],
 *  "installations": [{"installation_id": "...", "application_id": "...", "push_credential": "..."}],
 *  "calls": {"<call id>": "ringing"},
 *  "chats": {"<chat id>": {"type": "direct", "messages": {"<message id>": {"title": "...", "body": "..."}}}},
 *  "remote_config": {...}}
 *
 * Run alone: java -cp target/classes:<org.json> apiserver.ApiStandIn seed.json [port]
 * Point the app at it with the setting APP_API_BASE_URL=http://127.0.0.1:<port>/api/v1.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStandIn {
    public static final String BASE_PATH = "/api/v1";
    private static final Pattern CALL_ROUTE = Pattern.compile("^/calls/([^/]+)/(accept|end)$");
    private static final Pattern CHAT_ROUTE =
            Pattern.compile("^(/push/installations)?/chats/([^/]+)/(messages|read)$");

    /** One request as the stand-in received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String authorization;
        public final String body;
        public final int status;

        Request(String method, String path, String query, String authorization, String body, int status) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
            this.status = status;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private Consumer<Request> listener;
    private JSONObject state;

    private ApiStandIn(HttpServer server, JSONObject seed) {
        this.server = server;
        reset(seed);
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: any free port) with the given seed state. */
    public static ApiStandIn start(int port, JSONObject seed) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiStandIn standIn = new ApiStandIn(server, seed);
        server.createContext(BASE_PATH, standIn::handle);
        server.start();
        return standIn;
    }

    public static void main(String[] args) throws Exception {
        JSONObject seed = args.length > 0
                ? new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8))
                : new JSONObject();
        ApiStandIn standIn = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, seed);
        standIn.onRequest(request -> System.out.println(request));
        System.out.println("APP_API_BASE_URL=" + standIn.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** Replaces the whole state with a copy of the seed and forgets the logged requests. */
    public synchronized void reset(JSONObject seed) {
        try {
            state = new JSONObject(seed == null ? "{}" : seed.toString());
            for (String key : new String[] {"calls", "chats", "remote_config"}) {
                if (state.optJSONObject(key) == null) state.put(key, new JSONObject());
            }
            for (String key : new String[] {"tokens", "installations"}) {
                if (state.optJSONArray(key) == null) state.put(key, new JSONArray());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        requests.clear();
    }

    /** The current state (calls, chats and their messages, installations, remote config). */
    public synchronized JSONObject state() {
        return state;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void onRequest(Consumer<Request> listener) {
        this.listener = listener;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        String query = exchange.getRequestURI().getRawQuery();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int status;
        String answer;
        Consumer<Request> notify;
        Request request;
        synchronized (this) {
            Object[] reply;
            try {
                reply = route(method, path, query, bearer(authorization), body);
            } catch (JSONException e) {
                reply = error(400, "Invalid JSON");
            }
            status = (Integer) reply[0];
            answer = reply[1].toString();
            request = new Request(method, path, query, authorization, body, status);
            requests.add(request);
            notify = listener;
        }
        if (notify != null) notify.accept(request);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(String method, String path, String query, String bearer, String body)
            throws JSONException {
        if ("GET".equals(method) && "/app/remote-config".equals(path)) {
            return new Object[] {200, state.getJSONObject("remote_config")};
        }
        if ("GET".equals(method) && "/notifications/message-preview".equals(path)) {
            if (!knownToken(bearer)) return error(401, "Unauthorized");
            Map<String, String> params = parseQuery(query);
            return preview(params.get("chat_id"), params.get("message_id"), params.get("chat_type"),
                    params.get("max_chars"));
        }
        if (!"POST".equals(method)) {
            return error(405, "Method not allowed");
        }
        JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        Matcher call = CALL_ROUTE.matcher(path);
        if (call.matches()) {
            return callAction(call.group(1), call.group(2), bearer, json);
        }
        Matcher chat = CHAT_ROUTE.matcher(path);
        if (chat.matches()) {
            boolean device = chat.group(1) != null;
            if (device ? installation(json) == null : !knownToken(bearer)) {
                return error(401, "Unauthorized");
            }
            return chatAction(chat.group(2), chat.group(3), json);
        }
        if (path.startsWith("/push/installations/")) {
            JSONObject installation = installation(json);
            if (installation == null) return error(401, "Unauthorized");
            switch (path.substring("/push/installations/".length())) {
                case "message-preview":
                    return preview(json.optString("chat_id", null), json.optString("message_id", null),
                            json.optString("chat_type", null), json.optString("max_chars", null));
                case "token":
                    String token = json.optString("fcm_token", "");
                    if (token.isEmpty()) return error(422, "fcm_token required");
                    installation.put("fcm_token", token);
                    copyLocale(json, installation);
                    return new Object[] {202, new JSONObject().put("success", true)};
                case "locale":
                    copyLocale(json, installation);
                    return new Object[] {202, new JSONObject().put("success", true)};
                case "revoke":
                    installation.put("revoked", true).remove("fcm_token");
                    return new Object[] {202, new JSONObject().put("success", true)};
                default:
                    return error(404, "Not found");
            }
        }
        return error(404, "Not found");
    }

    private Object[] callAction(String callId, String action, String bearer, JSONObject json)
            throws JSONException {
        if (!knownToken(bearer)) return error(401, "Unauthorized");
        JSONObject calls = state.getJSONObject("calls");
        if (!calls.has(callId)) return error(404, "Call not found");
        String current = calls.getString(callId);
        if ("accept".equals(action)) {
            if (!"ringing".equals(current)) return error(409, "Call is " + current);
            calls.put(callId, "accepted");
        } else {
            if (current.startsWith("ended")) return error(409, "Call is " + current);
            String reason = json.optString("reason", "");
            if (reason.isEmpty()) return error(422, "reason required");
            calls.put(callId, "ended:" + reason);
        }
        return new Object[] {200, new JSONObject().put("success", true)
                .put("data", new JSONObject().put("id", callId).put("status", calls.getString(callId)))};
    }

    private Object[] chatAction(String chatId, String action, JSONObject json) throws JSONException {
        JSONObject chat = state.getJSONObject("chats").optJSONObject(chatId);
        if (chat == null) return error(404, "Chat not found");
        JSONObject messages = chat.optJSONObject("messages");
        if (messages == null) {
            messages = new JSONObject();
            chat.put("messages", messages);
        }
        if ("read".equals(action)) {
            JSONArray ids = json.optJSONArray("messageIds");
            if (ids == null || ids.length() == 0) return error(422, "messageIds required");
            int marked = 0;
            for (int i = 0; i < ids.length(); i++) {
                JSONObject message = messages.optJSONObject(ids.optString(i));
                if (message != null) {
                    message.put("read", true);
                    marked++;
                }
            }
            return new Object[] {200, new JSONObject().put("success", true).put("marked", marked)};
        }
        String content = json.optString("content", "").trim();
        if (content.isEmpty()) return error(422, "content required");
        String clientId = json.optString("client_msg_id", "");
        for (java.util.Iterator<String> it = messages.keys(); it.hasNext(); ) {
            String id = it.next();
            if (!clientId.isEmpty() && clientId.equals(messages.getJSONObject(id).optString("client_msg_id"))) {
                return new Object[] {200, new JSONObject().put("success", true)
                        .put("data", new JSONObject().put("id", id))};
            }
        }
        String id = UUID.randomUUID().toString();
        messages.put(id, new JSONObject().put("body", content).put("client_msg_id", clientId).put("outgoing", true));
        return new Object[] {201, new JSONObject().put("success", true).put("data", new JSONObject().put("id", id))};
    }

    private Object[] preview(String chatId, String messageId, String chatType, String maxChars)
            throws JSONException {
        JSONObject chat = chatId == null ? null : state.getJSONObject("chats").optJSONObject(chatId);
        JSONObject messages = chat == null ? null : chat.optJSONObject("messages");
        JSONObject message = messages == null || messageId == null ? null : messages.optJSONObject(messageId);
        if (message == null || !chat.optString("type", "").equals(chatType)) {
            return error(404, "Message preview unavailable");
        }
        String body = message.optString("body", "");
        int limit = maxChars == null ? Integer.MAX_VALUE : Integer.parseInt(maxChars);
        if (body.codePointCount(0, body.length()) > limit) {
            body = body.substring(0, body.offsetByCodePoints(0, limit));
        }
        return new Object[] {200, new JSONObject().put("success", true).put("data", new JSONObject()
                .put("chat_id", chatId).put("message_id", messageId).put("chat_type", chatType)
                .put("title", message.optString("title", "")).put("body", body))};
    }

    /** The stored, unrevoked installation whose id, application and credential the body carries, or null. */
    private JSONObject installation(JSONObject json) throws JSONException {
        if (!"android".equals(json.optString("platform"))) return null;
        JSONArray installations = state.getJSONArray("installations");
        for (int i = 0; i < installations.length(); i++) {
            JSONObject installation = installations.getJSONObject(i);
            if (!installation.optBoolean("revoked")
                    && installation.optString("installation_id").equals(json.optString("installation_id", null))
                    && installation.optString("application_id").equals(json.optString("application_id", null))
                    && installation.optString("push_credential").equals(json.optString("push_credential", null))) {
                return installation;
            }
        }
        return null;
    }

    private static void copyLocale(JSONObject from, JSONObject installation) throws JSONException {
        // An older locale revision never replaces a newer one.
        if (from.has("notification_locale")
                && from.optLong("notification_locale_revision", 0) >= installation.optLong("notification_locale_revision", 0)) {
            installation.put("notification_locale", from.get("notification_locale"))
                    .put("notification_locale_revision", from.optLong("notification_locale_revision", 0));
        }
    }

    private boolean knownToken(String bearer) {
        JSONArray tokens = state.optJSONArray("tokens");
        for (int i = 0; bearer != null && i < tokens.length(); i++) {
            if (bearer.equals(tokens.optString(i))) return true;
        }
        return false;
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Object[] error(int status, String message) {
        return new Object[] {status, "{\"success\":false,\"message\":" + JSONObject.quote(message) + "}"};
    }
}
