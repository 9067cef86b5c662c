/*
 * Stand-in for the Dalrevik backend, a server that can't be had here: it logs users in and takes their
 * tracking events, as the app needs, and keeps everything in memory.
 *   POST /api/login/   form fields username, password: 200 {"token": ...} for a known pair, else 400.
 *   POST /api/events/  JSON {"name", "timestamp"} with "Authorization: JWT <token>": 201 for a token it
 *                      issued (and a line printed), else 401.
 * Run: java stubs/backend/BackendServer.java [port] [email:password ...]   (port 8000 by default)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>(); // token -> user
    private final HttpServer server;

    public BackendServer(int port, Map<String, String> passwords) throws IOException {
        this.passwords.putAll(passwords);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/login/", this::login);
        server.createContext("/api/events/", this::event);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A new token for a known pair, else null. */
    public String login(String username, String password) {
        if (username == null || password == null || !password.equals(passwords.get(username))) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        users.put(token, username);
        return token;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String token = "POST".equals(exchange.getRequestMethod()) ? login(form.get("username"), form.get("password")) : null;
        if (token == null) {
            answer(exchange, 400, "{\"non_field_errors\": [\"Unable to log in with provided credentials.\"]}");
        } else {
            answer(exchange, 200, "{\"token\": \"" + token + "\"}");
        }
    }

    private void event(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization != null && authorization.startsWith("JWT ") ? users.get(authorization.substring(4)) : null;
        String body = body(exchange);
        if (user == null || !"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 401, "{\"detail\": \"Authentication credentials were not provided or are not valid.\"}");
            return;
        }
        String name = field(body, "name");
        String timestamp = field(body, "timestamp");
        System.out.println("event " + user + " " + name + " " + timestamp);
        answer(exchange, 201, "{\"user\": \"" + user + "\", \"name\": \"" + name + "\", \"timestamp\": \"" + timestamp + "\"}");
    }

    /** The string value of a field of a flat JSON object, still escaped as JSON. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Map<String, String> passwords = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            passwords.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        new BackendServer(port, passwords);
        System.out.println("Backend stand-in on http://localhost:" + port + "/, users " + passwords.keySet());
    }
}
