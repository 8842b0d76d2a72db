package backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend and its IP look-up, which can't be had here. It answers from
 * the data files in its folder, on loopback:
 * POST /api with action app_data (app_data.json, or device_blocked for an id in
 * blocked_devices.txt), contact and connections (each submission appended to the record file);
 * /ip (the caller's address and its country from ip_countries.txt); /images/NAME (a PNG of the
 * folder). Run: java stubs/backend/backendstub/BackendStub.java [port] [folder] [record file]
 */
public class BackendStub {

    public static HttpServer start(int port, Path folder, Path recordFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", exchange -> api(exchange, folder, recordFile));
        server.createContext("/ip", exchange -> ipLookup(exchange, folder));
        server.createContext("/images/", exchange -> {
            Path image = folder.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            if (image.toString().endsWith(".png") && Files.isRegularFile(image)) {
                send(exchange, 200, "image/png", Files.readAllBytes(image));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18181, Path.of(args.length > 1 ? args[1] : "stubs/backend"),
                Path.of(args.length > 2 ? args[2] : "target/backend-submissions.log"));
        System.out.println("backend stand-in listening");
    }

    private static void api(HttpExchange exchange, Path folder, Path recordFile) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = param(form, "action");
        String answer;
        if ("app_data".equals(action)) {
            String deviceId = param(form, "device_id");
            if (Files.readAllLines(folder.resolve("blocked_devices.txt")).contains(deviceId)) {
                answer = "{\"status\":\"device_blocked\",\"message\":\"Device " + quote(deviceId) + " is blocked.\"}";
            } else {
                answer = "{\"status\":\"success\",\"result\":" + Files.readString(folder.resolve("app_data.json")) + "}";
            }
        } else if ("contact".equals(action) || "connections".equals(action)) {
            System.out.println("backend stand-in received: " + form);
            if (recordFile.getParent() != null) Files.createDirectories(recordFile.getParent());
            Files.writeString(recordFile, form + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer = "{\"status\":\"success\",\"message\":\"received\"}";
        } else {
            answer = "{\"status\":\"failed\",\"message\":\"unknown action " + quote(String.valueOf(action)) + "\"}";
        }
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void ipLookup(HttpExchange exchange, Path folder) throws IOException {
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        String country = "Unknown";
        for (String line : Files.readAllLines(folder.resolve("ip_countries.txt"))) {
            if (line.startsWith(ip + "=")) country = line.substring(ip.length() + 1);
        }
        String answer = "{\"ip\":\"" + quote(ip) + "\",\"country\":\"" + quote(country) + "\"}";
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String param(String form, String name) {
        for (String pair : form.split("&")) {
            List<String> parts = List.of(pair.split("=", 2));
            if (parts.size() == 2 && parts.get(0).equals(name)) return URLDecoder.decode(parts.get(1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
