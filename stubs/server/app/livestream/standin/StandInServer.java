// Stand-in for the library's servers (services that cannot be had here).
package app.livestream.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the library's servers, on this machine: GSLB (primary and backup path),
 * heartbeat, log upload, stats report, cdn command and location report over HTTP, and a TCP sink
 * for the speed test. Answers are built from each request and the server's settings; every
 * request is recorded and printed.
 *
 * <p>Settings (system properties or "key=value" arguments): log.level (sent as logLevel),
 * speed.test, cdn.command, qos.level, rtmpservers (how many push servers GSLB lists, 0 to send
 * the app to the cdnserver entry), gslb.primary.down (the primary GSLB path answers 503).
 */
public class StandInServer {
    public static class Request {
        public String path;
        public Map<String, String> headers = new HashMap<>();
        public String body;
        public Map<String, String> fields = new HashMap<>();
        public String fileName;
        public byte[] file;
    }

    public final Map<String, String> settings = new HashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final AtomicLong sinkBytes = new AtomicLong();
    public final File uploadDir;
    public final String base;
    private final HttpServer http;
    private final ServerSocket sink;

    public StandInServer(String base) throws IOException {
        this.base = base;
        for (String key : new String[]{"log.level", "speed.test", "cdn.command", "qos.level", "rtmpservers", "gslb.primary.down"}) {
            if (System.getProperty(key) != null) {
                settings.put(key, System.getProperty(key));
            }
        }
        URI uri = URI.create(base);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 50);
        for (String path : new String[]{"/gslb", "/gslb-backup", "/heartbeat", "/log", "/stats", "/cdncmd", "/location"}) {
            http.createContext(path, this::handle);
        }
        uploadDir = Files.createTempDirectory("standin-uploads").toFile();
        sink = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        http.start();
        Thread sinkThread = new Thread(this::acceptSink, "StandInSink");
        sinkThread.setDaemon(true);
        sinkThread.start();
        System.out.println("[server] listening on " + base + ", speed test sink on port " + sinkPort());
    }

    public int sinkPort() {
        return sink.getLocalPort();
    }

    public List<Request> received(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        http.stop(0);
        try {
            sink.close();
        } catch (IOException ignored) {
        }
    }

    private boolean on(String key) {
        return Boolean.parseBoolean(settings.get(key));
    }

    private int number(String key, int otherwise) {
        String value = settings.get(key);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    private JSONObject sdkParasRet() throws Exception {
        return new JSONObject()
                .put("logLevel", number("log.level", 0))
                .put("speedTest", on("speed.test"))
                .put("qosLevel", number("qos.level", 2))
                .put("useSecureUrl", false)
                .put("cdnUrl", on("cdn.command") ? base + "/cdncmd" : "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.path = exchange.getRequestURI().getPath();
        for (String name : exchange.getRequestHeaders().keySet()) {
            request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        byte[] body = readAll(exchange.getRequestBody());
        request.body = new String(body, StandardCharsets.UTF_8);
        int code = 200;
        String answer = "{\"code\":200}";
        try {
            switch (request.path) {
                case "/gslb":
                case "/gslb-backup":
                    if (request.path.equals("/gslb") && on("gslb.primary.down")) {
                        code = 503;
                        break;
                    }
                    answer = gslb(new JSONObject(request.body).getString("pushUrl")).toString();
                    break;
                case "/heartbeat":
                    answer = new JSONObject().put("code", 200).put("sdkParasRet", sdkParasRet()).toString();
                    break;
                case "/log":
                    parseMultipart(request, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            code = 400;
            answer = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        requests.add(request);
        System.out.println("[server] " + exchange.getRequestMethod() + " " + request.path + " -> " + code + " "
                + (request.fileName != null ? request.fields + " file " + request.fileName : request.body));
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /** rtmpservers from the push URL asked about, each a priority above the one before. */
    private JSONObject gslb(String pushUrl) throws Exception {
        String separator = pushUrl.contains("?") ? "&" : "?";
        JSONArray servers = new JSONArray();
        for (int i = 0; i < number("rtmpservers", 1); i++) {
            servers.put(new JSONObject()
                    .put("url", i == 0 ? pushUrl : pushUrl + separator + "node=" + i)
                    .put("type", "CNC")
                    .put("priority", i + 1)
                    .put("region", "local"));
        }
        return new JSONObject()
                .put("rtmpservers", servers)
                .put("cdnserver", new JSONObject().put("url", pushUrl + separator + "cdn=backup").put("type", "netease"))
                .put("sdkParasRet", sdkParasRet())
                .put("time", System.currentTimeMillis());
    }

    private void parseMultipart(Request request, String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = between(head, "name=\"", "\"");
            if (head.contains("filename=\"")) {
                request.fileName = between(head, "filename=\"", "\"");
                request.file = content.getBytes(StandardCharsets.ISO_8859_1);
                Files.write(new File(uploadDir, request.fileName).toPath(), request.file);
            } else {
                request.fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String between(String text, String open, String close) {
        int start = text.indexOf(open) + open.length();
        return text.substring(start, text.indexOf(close, start));
    }

    private void acceptSink() {
        while (!sink.isClosed()) {
            try {
                final Socket socket = sink.accept();
                new Thread(() -> {
                    try (Socket s = socket) {
                        long read = readAll(s.getInputStream()).length;
                        sinkBytes.addAndGet(read);
                        System.out.println("[server] speed test sink read " + read + " bytes");
                        s.getOutputStream().write((read + "\n").getBytes(StandardCharsets.UTF_8));
                    } catch (IOException ignored) {
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server until killed: args are "key=value" settings, "server=URL" its address. */
    public static void main(String[] args) throws Exception {
        String base = System.getProperty("livestream.server", "http://127.0.0.1:8090");
        Map<String, String> given = new HashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            if (pair[0].equals("server")) {
                base = pair[1];
            } else {
                given.put(pair[0], pair[1]);
            }
        }
        new StandInServer(base).settings.putAll(given);
        Thread.currentThread().join();
    }
}
