/*
 * Stand-in for the wake server (WakeService.API), which can't be reached here. Run it with
 * `java stubs/WakeServer.java PORT`; it listens on 127.0.0.1 and keeps its queue in memory.
 *   POST ?act=call  form fields to (the callee's token), from, name, kind: queues a call request
 *                   with the next id and the current time.
 *   GET  ?act=poll&since=ID  with "Authorization: Bearer TOKEN": {"ok":true,"list":[...]} with
 *                   the requests queued for that token whose id comes after since (all when empty).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WakeServer {
    /** Queued requests: callee token and the request's fields. */
    private static final List<Map<String, String>> queue = new ArrayList<>();
    private static long lastId = 0;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WakeServer::serve);
        server.start();
        System.out.println("wake server stand-in on http://127.0.0.1:" + port + "/");
    }

    private static synchronized void serve(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if ("call".equals(q.get("act")) && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> r = new HashMap<>();
            r.put("to", f.getOrDefault("to", ""));
            r.put("id", String.valueOf(++lastId));
            r.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
            r.put("from", f.getOrDefault("from", "0"));
            r.put("name", f.getOrDefault("name", ""));
            r.put("kind", f.getOrDefault("kind", "video"));
            queue.add(r);
            reply(ex, 200, "{\"ok\":true,\"id\":\"" + r.get("id") + "\"}");
        } else if ("poll".equals(q.get("act"))) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (token.isEmpty()) { reply(ex, 401, "{\"ok\":false,\"msg\":\"token required\"}"); return; }
            String since = q.getOrDefault("since", "");
            long after = since.isEmpty() ? 0 : Long.parseLong(since);
            StringBuilder list = new StringBuilder();
            for (Map<String, String> r : queue) {
                if (!r.get("to").equals(token) || Long.parseLong(r.get("id")) <= after) continue;
                if (list.length() > 0) list.append(',');
                list.append("{\"id\":").append(quote(r.get("id")))
                        .append(",\"ts\":").append(r.get("ts"))
                        .append(",\"from\":").append(quote(r.get("from")))
                        .append(",\"name\":").append(quote(r.get("name")))
                        .append(",\"kind\":").append(quote(r.get("kind"))).append('}');
            }
            reply(ex, 200, "{\"ok\":true,\"list\":[" + list + "]}");
        } else {
            reply(ex, 404, "{\"ok\":false,\"msg\":\"unknown act\"}");
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
