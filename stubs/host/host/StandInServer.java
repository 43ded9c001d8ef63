/*
 * Stand-in for the game's servers (status, update, file list, web API, auth page, web pages),
 * which cannot be had here: one local HTTP server on 127.0.0.1 serving from a data folder.
 * Blobs are served by the MD5 of the files in <data>/blobs; check-game-session answers 401
 * for a username/token pair that <data>/sessions.json lacks; installation statistics are recorded.
 */
package host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    private final File data;
    private final HttpServer server;
    private final Map<String, File> blobs = new HashMap<>();
    // a file name mapped to other text, or to null for a file the server lacks (404; blobs only to null)
    public final Map<String, String> overrides = Collections.synchronizedMap(new HashMap<>());
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> statistics = new CopyOnWriteArrayList<>();

    public StandInServer(File data) throws Exception {
        this.data = data;
        File[] files = new File(data, "blobs").listFiles();
        for (File file : files == null ? new File[0] : files) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            blobs.put(hex.toString(), file);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Points the launcher's hosts and the engine stand-in at this server
    public void configure() {
        System.setProperty("launcher.statusApiHost", url() + "/");
        System.setProperty("launcher.mobileApiHost", url());
        System.setProperty("launcher.updateHost", url());
        System.setProperty("launcher.updateHostFileList", url());
        System.setProperty("launcher.testServerHost", url() + "/test");
        System.setProperty("launcher.authUrl", url() + "/");
        System.setProperty("engine.webviewBaseUrl", url());
        String route = "127.0.0.1:" + server.getAddress().getPort();
        for (String name : new String[]{"br", "us", "eu"}) {
            System.setProperty("wnt." + name, route);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // the launcher joins its hosts with "/", so a request path may begin with "//"
        String path = URLDecoder.decode(exchange.getRequestURI().toString().split("\\?")[0], "UTF-8").replaceAll("/+", "/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String name = path.substring(1);
        if (name.matches("(.*/)?(maintenance_android|game_settings)/[^/]*")) {
            name = name.substring(0, name.lastIndexOf('/')) + ".json";
        }
        if (name.isEmpty()) {
            name = "index.html";
        }
        if (name.endsWith("auth/check-game-session")) {
            @SuppressWarnings("unchecked")
            Map<String, String> sessions = new Gson().fromJson(read("sessions.json"), Map.class);
            String token = sessions.get(String.valueOf(form.get("username")));
            boolean valid = token != null && token.equals(form.get("accessToken"));
            send(exchange, valid ? 200 : 401, valid ? "{\"valid\":true}" : "{\"valid\":false}");
        } else if (name.startsWith("statistics/")) {
            statistics.add(form);
            send(exchange, 200, "{\"saved\":true}");
        } else if (name.matches("(.*/)?blobs/[0-9a-f]{2}/[0-9a-f]{32}\\.jpg")) {
            File blob = overrides.containsKey(name) ? null : blobs.get(name.substring(name.length() - 36, name.length() - 4));
            send(exchange, blob == null ? 404 : 200, blob == null ? new byte[0] : Files.readAllBytes(blob.toPath()));
        } else {
            String text = read(name);
            send(exchange, text == null ? 404 : 200, text == null ? "not found" : text);
        }
    }

    private String read(String name) throws IOException {
        if (overrides.containsKey(name)) {
            return overrides.get(name);
        }
        File file = new File(data, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
