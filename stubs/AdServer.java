/*
 * A stand-in of the ad service, not the real one: it serves the ads of stubs/ads.json so that the
 * SDK can be tried and tested on this machine. Run: java stubs/AdServer.java [port] [ads file]
 *
 *   GET /ad?unit_id=U   the object under U in the ads file, each "{server}" in it replaced by this
 *                       server's base url; 404 for an unknown or missing unit
 *   GET /track/...      204
 *   GET /NAME           the file NAME under the www folder beside the ads file, else 404
 *
 * Each request is printed on a line of its own (method, path and query).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class AdServer {
    private final Map<String, String> units;
    private final Path www;
    private final String base;

    AdServer(Path adsFile, int port) throws IOException {
        units = parseUnits(new String(Files.readAllBytes(adsFile), StandardCharsets.UTF_8));
        www = adsFile.toAbsolutePath().resolveSibling("www").normalize();
        base = "http://localhost:" + port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AdServer adServer = new AdServer(Paths.get(args.length > 1 ? args[1] : "stubs/ads.json"), port);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", adServer::handle);
        server.start();
        System.out.println("ad server stand-in listening on " + adServer.base);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        System.out.println(exchange.getRequestMethod() + " " + uri);
        String path = uri.getPath();
        if (path.equals("/ad")) {
            String ad = units.get(queryParameter(uri.getRawQuery(), "unit_id"));
            if (ad == null) {
                send(exchange, 404, "text/plain", "unknown unit".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", ad.replace("{server}", base).getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.startsWith("/track/")) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            Path file = www.resolve(path.substring(1)).normalize();
            if (file.startsWith(www) && Files.isRegularFile(file)) {
                String type = URLConnection.guessContentTypeFromName(file.toString());
                send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryParameter(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    /**
     * Splits the ads file, one JSON object of units, into each unit's name and the text of its object.
     */
    private static Map<String, String> parseUnits(String json) {
        Map<String, String> units = new HashMap<>();
        int at = json.indexOf('{') + 1;
        while (true) {
            int nameStart = json.indexOf('"', at);
            if (nameStart < 0) {
                return units;
            }
            int nameEnd = json.indexOf('"', nameStart + 1);
            int start = json.indexOf('{', nameEnd);
            int end = closingBrace(json, start);
            units.put(json.substring(nameStart + 1, nameEnd), json.substring(start, end + 1));
            at = end + 1;
        }
    }

    private static int closingBrace(String json, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("the ads file has an unclosed object at " + start);
    }
}
