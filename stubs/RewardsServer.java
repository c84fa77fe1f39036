/*
 * Stand-in for the rewards service, which these machines cannot reach: a small HTTP server on a
 * loopback port. It answers the SDK's endpoints from its data file stubs/rewards.txt, serves the
 * icon, notification background and reward pages that its replies name, and prints each request
 * it gets. Alone: java stubs/RewardsServer.java [port], from the project's folder.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class RewardsServer {

    /** One request as the server got it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Headers headers;

        Received(String method, String path, Map<String, String> params, Headers headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }
    }

    private static final String LAYOUT_ID = "layout-1";

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> achievements = new LinkedHashMap<>();
    private final Map<String, Boolean> leaderboards = new LinkedHashMap<>();
    private final Map<String, String> promos = new LinkedHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final HttpServer http;
    private final String base;

    private RewardsServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "rewards.txt"))) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("achievement") || words[0].equals("leaderboard")) {
                boolean redeemed = words.length > 2 && words[2].equals("redeemed");
                (words[0].equals("achievement") ? achievements : leaderboards).put(words[1], redeemed);
            } else if (words[0].equals("promo")) {
                promos.put(words[1], words[2]);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static RewardsServer start(int port) throws IOException {
        return new RewardsServer(port);
    }

    public static void main(String[] args) throws IOException {
        RewardsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in rewards service at " + server.url());
    }

    /** The base address that the app's rewards.api.base setting takes. */
    public String url() {
        return base;
    }

    /** The server itself, so that a test can put its own handler on a path. */
    public HttpServer http() {
        return http;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        received.add(new Received(exchange.getRequestMethod(), path, params, exchange.getRequestHeaders()));
        System.out.println("stand-in: " + exchange.getRequestMethod() + " " + path + " " + params);

        if (path.equals("/icon.png")) {
            file(exchange, "icon.png");
        } else if (path.equals("/notification_bg.png")) {
            file(exchange, "kp_notification_bg_portrait.png");
        } else if (path.startsWith("/reward/")) {
            String page = "<html><body><h1>Your reward</h1><a href=\"kiip://destroyview\">Close</a></body></html>";
            send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/session/start")) {
            int n = counter.incrementAndGet();
            exchange.getResponseHeaders().add("Set-Cookie", "session=s" + n + "; Path=/");
            json(exchange, 200, "{\"success\":true,\"session_token\":\"token-" + n + "\",\"achievements\":"
                    + entries(achievements) + ",\"leaderboards\":" + entries(leaderboards)
                    + ",\"notification_id\":\"" + LAYOUT_ID + "\"}");
        } else if (path.equals("/achievement/unlock")) {
            String id = params.get("achievement_id");
            if (achievements.containsKey(id)) {
                reward(exchange, "Unlocked " + id, "A reward for " + id);
            } else {
                json(exchange, 400, "{\"error\":true,\"message\":" + quote("Unknown achievement: " + id) + "}");
            }
        } else if (path.equals("/leaderboard/score")) {
            String id = params.get("leaderboard_id");
            if (leaderboards.containsKey(id)) {
                reward(exchange, id + ": " + params.get("score"), "A reward for your score");
            } else {
                json(exchange, 400, "{\"error\":true,\"message\":" + quote("Unknown leaderboard: " + id) + "}");
            }
        } else if (path.equals("/promo/active")) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String> promo : promos.entrySet()) {
                list.append(list.length() > 0 ? "," : "").append("{\"id\":").append(quote(promo.getKey()))
                        .append(",\"url\":").append(quote(base + "/reward/" + promo.getKey()))
                        .append(",\"title\":").append(quote(promo.getValue()))
                        .append(",\"message\":").append(quote("Now on: " + promo.getValue()))
                        .append(",\"notification_url\":").append(quote(base + "/icon.png")).append("}");
            }
            json(exchange, 200, "{\"success\":true,\"promos\":[" + list + "]}");
        } else if (path.equals("/notification/layout")) {
            json(exchange, 200, "{\"success\":true,\"layout\":{\"id\":\"" + LAYOUT_ID + "\",\"notification_id\":\""
                    + LAYOUT_ID + "\",\"gravity\":\"left\",\"x_offset\":4,\"y_offset\":12,"
                    + "\"width\":300,\"height\":64,\"bg_image\":" + quote(base + "/notification_bg.png") + ","
                    + "\"icon\":{\"x\":8,\"y\":8,\"width\":48,\"height\":48},"
                    + "\"title\":" + text(64, 8, 16, "bold", "255,200,0,0") + ","
                    + "\"message\":" + text(64, 34, 12, "italic", "255,40,40,40") + "}}");
        } else if (path.equals("/session/end") || path.equals("/session/location")
                || path.equals("/session/info") || path.equals("/event/save")) {
            json(exchange, 200, "{\"success\":true}");
        } else {
            json(exchange, 404, "{\"error\":true,\"message\":\"Unknown path\"}");
        }
    }

    private void reward(HttpExchange exchange, String title, String message) throws IOException {
        String id = "reward-" + counter.incrementAndGet();
        System.out.println("stand-in: reward " + id + ": " + title);
        json(exchange, 200, "{\"success\":true,\"reward\":{\"id\":\"" + id + "\",\"title\":" + quote(title)
                + ",\"message\":" + quote(message) + ",\"url\":" + quote(base + "/reward/" + id)
                + ",\"notification_url\":" + quote(base + "/icon.png") + "}}");
    }

    private static String text(int x, int y, int size, String style, String argb) {
        String[] c = argb.split(",");
        return "{\"x\":" + x + ",\"y\":" + y + ",\"width\":230,\"height\":22,\"text\":{\"size\":" + size
                + ",\"style\":\"" + style + "\",\"color\":{\"a\":" + c[0] + ",\"r\":" + c[1] + ",\"g\":" + c[2]
                + ",\"b\":" + c[3] + "}},\"shadow\":{\"radius\":1,\"dx\":0,\"dy\":1,"
                + "\"color\":{\"a\":255,\"r\":255,\"g\":255,\"b\":255}}}";
    }

    private static String entries(Map<String, Boolean> entries) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : entries.entrySet()) {
            list.add("{\"id\":" + quote(entry.getKey()) + ",\"completed\":false,\"redeemed\":" + entry.getValue() + "}");
        }
        return "[" + String.join(",", list) + "]";
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : String.valueOf(text).toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void file(HttpExchange exchange, String name) throws IOException {
        send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("src", "main", "res", "drawable", name)));
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
