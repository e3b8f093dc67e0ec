// Stand-in ad server for tests and the example host; not the real ad service.
//
// Run: java stubs/AdServer.java [port] [dataFile]   (defaults: 0 = a free port, stubs/ads.json)
// Use: new AdServer(0, new File("stubs/ads.json")).start(), then point the SDK at baseUrl().
//
// POST bodies in both directions are framed like the SDK's PayloadCodec: header X-Codec holds a
// decimal flag byte (missing = 0), the body is Base64 (standard, unwrapped) of the JSON UTF-8
// bytes, GZIP-compressed first when bit 0 is set. Bits 5-7 mean encryption: answered with 400.
// An empty body counts as "{}". Answers use the request's flag and Content-Type text/plain.
//
// POST /client_id, /config, /ads?type=&count=, /report, /session; GET /wall, /img/<name>.png,
// /apk/<name>.apk; anything else is 404. /client_id answers 403 without an X-Platform-Id.
// received(path) and headers(path, name) are keyed by the path without its query; they hold every
// decoded POST (a 403 too, but not a 400 or a 503) and, under "/apk", the names of fetched APKs.
// While setDown(true), every POST answers 503 and is not recorded.
//
// Data file: a JSON object {"ads":[{...},{...}]}. The ad objects are cut out of the "ads" array
// by brace depth (no JSON parser), so any layout works; string values may contain ${base},
// replaced by baseUrl() when served. The "type" parameter of /ads is ignored.
package com.melrodor.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AdServer {

    private static final Set<String> POST_PATHS =
            Set.of("/client_id", "/config", "/ads", "/report", "/session");

    private static final String WALL = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
            <title>Offer wall</title></head>
            <body>
            <h1>Offer wall</h1>
            <p id="apps">No platform bridge</p>
            <ul id="offers"><li>Star Runner</li><li>Puzzle Garden</li><li>Ocean Quest</li></ul>
            <button onclick="if (window.NccPlatform) NccPlatform.refresh()">Refresh</button>
            <script>
            if (window.NccPlatform) {
                var apps = JSON.parse(NccPlatform.getDeviceApps() || "{}");
                var list = Array.isArray(apps) ? apps : (apps.items || []);
                document.getElementById("apps").textContent = "Apps on device: " + list.length;
            }
            </script>
            </body></html>
            """;

    /** 4096 bytes of a fixed pattern standing for an APK file. */
    private static final byte[] APK = new byte[4096];

    static {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) (i * 31 + 7);
        }
    }

    private record Request(String body, Map<String, String> headers) {
    }

    private final int port;
    private final File adsFile;
    private final Map<String, Integer> config = new LinkedHashMap<>();     // guarded by this
    private final Map<String, List<Request>> requests = new HashMap<>();   // guarded by this
    private final AtomicInteger adCursor = new AtomicInteger();
    private volatile boolean down;
    private volatile boolean adsAvailable = true;
    private volatile boolean verbose;
    private List<String> ads = List.of();
    private HttpServer server;
    private ExecutorService executor;

    public AdServer(int port, File adsFile) {
        this.port = port;
        this.adsFile = adsFile;
        config.put("ad_switch", 1);
        config.put("auto_open", 0);
        config.put("offer_wall_enabled", 1);
        config.put("popup_type", 0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File file = new File(args.length > 1 ? args[1] : "stubs/ads.json");
        AdServer server = new AdServer(port, file);
        server.verbose = true;
        server.start();
        System.out.println("AdServer listening on " + server.baseUrl());
    }

    public AdServer start() throws IOException {
        ads = splitAds(Files.readString(adsFile.toPath()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "AdServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public String baseUrl() {
        if (server == null) {
            throw new IllegalStateException("AdServer not started");
        }
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public synchronized List<String> received(String path) {
        return requests.getOrDefault(path, List.of()).stream().map(Request::body).toList();
    }

    /** Header {@code name} (case-insensitive) of each request on {@code path}; null where absent. */
    public synchronized List<String> headers(String path, String name) {
        return requests.getOrDefault(path, List.of()).stream()
                .map(request -> request.headers().get(name)).toList();
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public void setAdsAvailable(boolean on) {
        this.adsAvailable = on;
    }

    public synchronized void setConfig(String key, int value) {
        if (!config.containsKey(key)) {
            throw new IllegalArgumentException("unknown config key: " + key);
        }
        config.put(key, value);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            try {
                switch (exchange.getRequestMethod()) {
                    case "POST" -> post(exchange, path);
                    case "GET" -> get(exchange, path);
                    default -> send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
                }
            } catch (RuntimeException e) {   // a bad X-Codec, Base64 or GZIP body: 400
                int status = e instanceof IllegalArgumentException ? 400 : 500;
                send(exchange, status, "text/plain", String.valueOf(e.getMessage()).getBytes(UTF_8));
            }
        }
    }

    private void post(HttpExchange exchange, String path) throws IOException {
        if (!POST_PATHS.contains(path)) {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }
        if (down) {
            send(exchange, 503, "text/plain", "down".getBytes(UTF_8));
            return;
        }
        Headers headers = exchange.getRequestHeaders();
        int flag = parseFlag(headers.getFirst("X-Codec"));
        record(path, decode(flag, exchange.getRequestBody().readAllBytes()), headers);
        String platformId = headers.getFirst("X-Platform-Id");
        if (path.equals("/client_id") && (platformId == null || platformId.isEmpty())) {
            reply(exchange, 403, flag, "{}");
            return;
        }
        String answer = switch (path) {
            case "/client_id" -> """
                    {"client_id":"%s","server_config":%s,"server_options":"{}","server_time":%d,\
                    "server_extras":"{}","request_session":1,"user_id":"u-%s"}"""
                    .formatted(UUID.randomUUID(), configJson(), System.currentTimeMillis() / 1000,
                            UUID.randomUUID().toString().substring(0, 8));
            case "/config" -> configJson();
            case "/ads" -> adsJson(exchange.getRequestURI().getRawQuery());
            default -> "{}";
        };
        reply(exchange, 200, flag, answer);
    }

    private void get(HttpExchange exchange, String path) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1);
        String name = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        if (path.equals("/wall")) {
            send(exchange, 200, "text/html; charset=utf-8", WALL.getBytes(UTF_8));
        } else if (path.equals("/img/" + name + ".png") && name.matches("(pic|icon).*")) {
            send(exchange, 200, "image/png", png(name, name.startsWith("pic") ? 200 : 72));
        } else if (path.equals("/apk/" + name + ".apk") && !name.isEmpty()) {
            record("/apk", name, exchange.getRequestHeaders());
            send(exchange, 200, "application/vnd.android.package-archive", APK);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
        }
    }

    private synchronized void record(String path, String body, Headers headers) {
        Map<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.forEach((key, values) -> copy.put(key, values.isEmpty() ? "" : values.get(0)));
        requests.computeIfAbsent(path, key -> new ArrayList<>()).add(new Request(body, copy));
        if (verbose) {
            System.out.println(path + " " + body);
        }
    }

    private synchronized String configJson() {
        StringBuilder json = new StringBuilder("{");
        config.forEach((key, value) -> json.append('"').append(key).append("\":").append(value).append(','));
        return json.append("\"offer_wall_url\":\"").append(baseUrl()).append("/wall\"}").toString();
    }

    private String adsJson(String query) {
        int count = 1;
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.matches("count=\\d{1,9}")) {
                count = Integer.parseInt(param.substring(6));
            }
        }
        List<String> served = new ArrayList<>();
        if (adsAvailable && !ads.isEmpty()) {
            int n = Math.min(Math.max(count, 0), ads.size());
            int first = adCursor.getAndAdd(n);
            for (int i = 0; i < n; i++) {
                served.add(ads.get(Math.floorMod(first + i, ads.size())).replace("${base}", baseUrl()));
            }
        }
        return "{\"ads\":[" + String.join(",", served) + "]}";
    }

    /** The top-level objects of the "ads" array, as raw JSON text (a brace-depth scan, not a parser). */
    private static List<String> splitAds(String json) throws IOException {
        int key = json.indexOf("\"ads\"");
        int start = key < 0 ? -1 : json.indexOf('[', key);
        if (start < 0) {
            throw new IOException("no \"ads\" array in the data file");
        }
        List<String> found = new ArrayList<>();
        int depth = 0;
        int from = 0;
        boolean inString = false;
        for (int i = start + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                from = i;
            } else if (c == '}' && --depth == 0) {
                found.add(json.substring(from, i + 1));
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return found;
    }

    private static int parseFlag(String header) {
        int flag = header == null || header.isBlank() ? 0 : Integer.parseInt(header.trim());
        if (flag < -128 || flag > 255) {
            throw new IllegalArgumentException("X-Codec is not a byte: " + flag);
        }
        if ((flag & 0xE0) != 0) {
            throw new IllegalArgumentException("encrypted payloads are not supported (X-Codec " + flag + ")");
        }
        return flag;
    }

    private static String decode(int flag, byte[] body) {
        String text = new String(body, UTF_8).trim();
        if (text.isEmpty()) {
            return "{}";
        }
        byte[] data = Base64.getDecoder().decode(text);
        if ((flag & 1) != 0) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                data = in.readAllBytes();
            } catch (IOException e) {
                throw new IllegalArgumentException("bad GZIP payload: " + e.getMessage());
            }
        }
        return new String(data, UTF_8);
    }

    private static byte[] encode(int flag, String json) throws IOException {
        byte[] data = json.getBytes(UTF_8);
        if ((flag & 1) != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data);
            }
            data = out.toByteArray();
        }
        return Base64.getEncoder().encode(data);
    }

    private static byte[] png(String name, int size) throws IOException {
        int hash = name.hashCode() * 0x9E3779B9;
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, (hash ^ hash >>> 16) & 0xFFFFFF);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, int flag, String json) throws IOException {
        exchange.getResponseHeaders().set("X-Codec", String.valueOf(flag));
        send(exchange, status, "text/plain", encode(flag, json));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
