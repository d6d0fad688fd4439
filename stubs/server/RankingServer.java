package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's ranking server, which is not reachable here. It listens on 127.0.0.1 and
 * takes RankingTask's requests as the HTTP proxy that http.proxyHost and http.proxyPort name:
 * getid.jsp gives a new id, updateranking.jsp keeps each id's best score and answers the list,
 * changemobile.jsp keeps an id's mobile, and any other name is a file of the data folder.
 * Usage: RankingServer PORT [DATA_FOLDER], the folder being stubs/server by default.
 */
public final class RankingServer {
    private final Map<String, Integer> scores = new HashMap<>();
    private final Map<String, String> mobiles = new HashMap<>();
    private final File folder;
    private final HttpServer http;
    private int lastId;

    public RankingServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new RankingServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("ranking stand-in on 127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(exchange.getRequestBody());
        byte[] body;
        synchronized (this) {
            if (name.equals("getid.jsp")) {
                body = Integer.toString(++lastId).getBytes("UTF-8");
            } else if (name.equals("updateranking.jsp")) {
                String id = form.get("id");
                if (id != null && form.get("score") != null) {
                    scores.merge(id, Integer.parseInt(form.get("score").trim()), Math::max);
                }
                body = ranking(id).getBytes("UTF-8");
            } else if (name.equals("changemobile.jsp")) {
                if (form.get("id") != null && form.get("mobile") != null) {
                    mobiles.put(form.get("id"), form.get("mobile").trim());
                }
                body = "ok".getBytes("UTF-8");
            } else {
                File file = new File(folder, name);
                if (name.isEmpty() || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * At least ten "score|mobile:" entries, best first, padded with "0|N:", then the rank of id
     * (0 when it has no score).
     */
    private String ranking(String id) {
        List<String> ids = new ArrayList<>(scores.keySet());
        ids.sort((a, b) -> scores.get(b) - scores.get(a));
        StringBuilder reply = new StringBuilder();
        for (String each : ids) {
            reply.append(scores.get(each)).append('|').append(mobiles.getOrDefault(each, "N")).append(':');
        }
        for (int i = ids.size(); i < 10; i++) {
            reply.append("0|N:");
        }
        return reply.append(ids.indexOf(id) + 1).toString();
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
