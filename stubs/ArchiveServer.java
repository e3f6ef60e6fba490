// Stand-in for the Bing image archive (www.bing.com/HPImageArchive.aspx and its pictures), which
// can't be reached here. Serves stubs/archive: N.jpg is the picture of N days ago, line N+1 of
// captions.txt its caption. Listens on 127.0.0.1:80. Run from the project's root: java stubs/ArchiveServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveServer {
    static final Path ARCHIVE = Paths.get("stubs", "archive");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", ArchiveServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String> captions = Files.readAllLines(ARCHIVE.resolve("captions.txt"), StandardCharsets.UTF_8);
        byte[] body = null;
        String type = "image/jpeg";
        // This stub always answers with JSON and ignores every query parameter except idx and n,
        // unlike Bing, which returns XML unless format=js is given. It also has no upper limit on
        // n, while Bing returns at most eight images per request.
        if (path.equals("/HPImageArchive.aspx")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            int idx = Integer.parseInt(query.getOrDefault("idx", "0"));
            int n = Integer.parseInt(query.getOrDefault("n", "1"));
            StringBuilder json = new StringBuilder("{\"images\":[");
            for (int i = idx; i < Math.min(idx + n, captions.size()); i++) {
                if (i > idx) json.append(',');
                json.append("{\"url\":\"http://www.bing.com/archive/").append(i).append(".jpg\",\"copyright\":\"")
                        .append(captions.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
            }
            body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else if (path.matches("/archive/\\d+\\.jpg") && Files.exists(ARCHIVE.resolve(path.substring(9)))) {
            body = Files.readAllBytes(ARCHIVE.resolve(path.substring(9)));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
