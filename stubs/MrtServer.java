/*
 * Stand-in for the MRT server that MrtTransferThreadManager reports transfer progress to (the real
 * one is outside code that can't be had here). Run: java stubs/MrtServer.java PORT
 * Listens on 127.0.0.1:PORT. POST any path: a DownloadStatus report (_action, _jsonData, _fileList);
 * it keeps, per transferId, the total bytes reported and the files reported completed, prints the
 * report with that total, and answers "transferCancel" for a cancelled transfer, else an empty 200.
 * GET /cancel?transferId=ID cancels a transfer.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MrtServer {
    static final Map<String, Long> totals = new HashMap<>();
    static final Map<String, Set<String>> completedFiles = new HashMap<>();
    static final Set<String> cancelled = new LinkedHashSet<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", MrtServer::handle);
        server.start();
        System.out.println("MRT stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String answer = "";
        if (exchange.getRequestURI().getPath().equals("/cancel")) {
            String transferId = form(exchange.getRequestURI().getRawQuery()).get("transferId");
            cancelled.add(transferId);
            System.out.println("cancel " + transferId);
            answer = "cancelled " + transferId;
        } else if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> report = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String json = report.getOrDefault("_jsonData", "");
            String transferId = find(json, "\"transferId\":\"([^\"]*)\"");
            long bytes = Long.parseLong(find(json, "\"transferSize\":(-?\\d+)"));
            long total = totals.merge(transferId, bytes, Long::sum);
            Set<String> files = completedFiles.computeIfAbsent(transferId, id -> new LinkedHashSet<>());
            Matcher fileIds = Pattern.compile("\"FileId\":\"([^\"]*)\"").matcher(report.getOrDefault("_fileList", ""));
            while (fileIds.find()) files.add(fileIds.group(1));
            System.out.println(report.get("_action") + " " + transferId + ": +" + bytes + " bytes, total " + total
                    + ", completed files " + files);
            if (cancelled.contains(transferId)) answer = "transferCancel";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "0";
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
