/*
 * Stand-in for the CPMS web server, which can't be had here: answers the two addresses the app
 * itself fetches, on loopback. See README.md, "Stand-ins".
 *
 *   java stubs/CpmsServer.java PORT [VERSION [URL]]
 *
 * GET /health/          {"service": "cpms", "status": "ok"}
 * GET /app/latest.json  {"available": true, "version": VERSION, "url": URL}, or available false
 *                       when no VERSION was given; URL defaults to this server's /app/.
 * Any other address answers a plain page naming the path, so the WebView has something to show.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class CpmsServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String version = args.length > 1 ? args[1] : null;
        String base = "http://localhost:" + port;
        String url = args.length > 2 ? args[2] : base + "/app/";
        String latest = version == null ? "{\"available\": false}"
                : "{\"available\": true, \"version\": \"" + version + "\", \"url\": \"" + url + "\"}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/health/")) {
                send(exchange, "application/json", "{\"service\": \"cpms\", \"status\": \"ok\"}");
            } else if (path.equals("/app/latest.json")) {
                send(exchange, "application/json", latest);
            } else {
                send(exchange, "text/html; charset=utf-8", "<html><body><h1>CPMS</h1><p>" + path + "</p></body></html>");
            }
        });
        server.start();
        System.out.println("CPMS stand-in on " + base + (version == null ? ", no update offered" : ", offering " + version));
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
