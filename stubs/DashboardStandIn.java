/*
 * Stand-in for the wind dashboard server, which is outside code and can't be had here. It answers
 * the two calls that DashboardSyncManager makes:
 *   POST /api/tracker-sessions  keeps the uploaded session JSON as <sessions-dir>/<id>.json
 *   GET  /api/settings          serves the settings JSON file that its operator keeps
 * Run with the JDK alone (no build):
 *   java stubs/DashboardStandIn.java [port=8787] [settings=stubs/dashboard-settings.json] [sessions-dir=target/dashboard-sessions]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DashboardStandIn {
    /** A session object opens with its string id, before its jumps (which carry numeric ids). */
    private static final Pattern SESSION_ID = Pattern.compile("^\\s*\\{\\s*\"id\"\\s*:\\s*\"([A-Za-z0-9_.-]+)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path settings = Path.of(args.length > 1 ? args[1] : "stubs/dashboard-settings.json");
        Path sessions = Files.createDirectories(Path.of(args.length > 2 ? args[2] : "target/dashboard-sessions"));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/tracker-sessions", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) { answer(exchange, 405, "{\"error\":\"POST only\"}"); return; }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher id = SESSION_ID.matcher(body);
            if (!id.find()) { answer(exchange, 400, "{\"error\":\"session without id\"}"); return; }
            Files.writeString(sessions.resolve(id.group(1) + ".json"), body);
            System.out.println("session " + id.group(1) + " stored (" + body.length() + " bytes)");
            answer(exchange, 201, "{\"id\":\"" + id.group(1) + "\"}");
        });
        server.createContext("/api/settings", exchange -> {
            if (!exchange.getRequestMethod().equals("GET")) { answer(exchange, 405, "{\"error\":\"GET only\"}"); return; }
            if (!Files.exists(settings)) { answer(exchange, 404, "{\"error\":\"no settings file\"}"); return; }
            answer(exchange, 200, Files.readString(settings));
        });
        server.start();
        System.out.println("dashboard stand-in on http://localhost:" + port + ", settings " + settings + ", sessions in " + sessions);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
