/*
 * Stand-in for the project's web services (links API, news feed, CDN), which can't be had here.
 * Serves the files of a folder over HTTP on this machine: GET and HEAD, byte ranges (206) for resumed
 * downloads. In .json files "{{base}}" is replaced by this server's own address, so the links it hands
 * out point back at it.
 * Run: java stubs/servers/CdnServer.java [port=8080] [folder=stubs/cdn]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CdnServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/cdn").toAbsolutePath().normalize();
        String base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> serve(ex, root, base));
        server.start();
        System.out.println("CDN stand-in on " + base + "/ serving " + root);
    }

    private static void serve(HttpExchange ex, Path root, String base) throws IOException {
        try (ex) {
            Path file = root.resolve(URI.create(ex.getRequestURI().getRawPath()).getPath().substring(1)).normalize();
            boolean head = "HEAD".equals(ex.getRequestMethod());
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (Files.isRegularFile(file) ? "" : " -> 404"));
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            if (file.toString().endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{{base}}", base).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            int from = 0, to = body.length - 1, code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m != null && m.matches() && Integer.parseInt(m.group(1)) < body.length) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            int length = to - from + 1;
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, length == 0 ? -1 : length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, length);
            }
        }
    }
}
