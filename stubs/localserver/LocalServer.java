// Stands in for every server the app talks to (the Elbedor hub with its STORY, POI, IMAGE and PARTNERURLS services, the online search service, GetYourGuide, Viator, and the map/wiki download host): one HTTP server on loopback.
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The local stand-in server. URL layout (all below http://localhost:&lt;port&gt;):
 * <ul>
 * <li>{@code /api/2/…} the hub, {@code /story/…}, {@code /poi/…}, {@code /image/…}, {@code /partnerurls/…} its services (see {@link Hub});</li>
 * <li>{@code /mtk/resources/…} the online search, {@code /gyg/tours…} GetYourGuide, {@code /viator/search/products} Viator (see {@link Search});</li>
 * <li>{@code /maps/…}, {@code /wiki/…} downloads: the files of the files dir (built from data/**&#47;*.sql), plus the generated
 * {@code /maps/<lang>/<id>.idx} and {@code /wiki/wikipedia_<id>_<lang>.zip}; {@code /tappable_layers.json};</li>
 * <li>{@code /share/…} shared lists and pages, {@code /admin/…} the mail outbox, events and token expiry for tests.</li>
 * </ul>
 * In-process: {@link #start()} / {@link #start(int, File, File)}, {@link #stop()}. Alone: {@code java localserver.LocalServer [port [data dir [files dir]]]}.
 */
public final class LocalServer {
    /** The port the app's settings point at (com.elbedor.android.BuildConfig.LOCAL_SERVER_PORT, without its Android classes). */
    public static final int DEFAULT_PORT = Integer.getInteger("localserver.port", 8765);
    public static final String DEFAULT_DATA_DIR = "stubs/localserver/data";
    public static final String DEFAULT_FILES_DIR = "target/localserver";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static LocalServer running;

    final Data data;
    final Hub hub;
    final Search search;
    private final File filesDir;
    private final Map<String, byte[]> generated = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private final long startedAt = System.currentTimeMillis();

    private LocalServer(int port, File dataDir, File filesDir) throws IOException {
        this.data = new Data(dataDir);
        this.filesDir = filesDir;
        this.hub = new Hub(data);
        this.search = new Search(data);
        for (JsonObject map : data.list("maps")) {
            int id = map.get("id").getAsInt();
            for (String lang : Data.LANGS) {
                generated.put("maps/" + lang + "/" + id + ".idx", IndexFiles.places(data, map, lang));
                generated.put("wiki/wikipedia_" + id + "_" + lang + ".zip", data.wikiZip(map, lang));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "localserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the default port with the default data and files dirs (system properties localserver.data / localserver.files override them). */
    public static LocalServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    public static LocalServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("localserver.data", DEFAULT_DATA_DIR)), new File(System.getProperty("localserver.files", DEFAULT_FILES_DIR)));
    }

    /**
     * Starts the server unless it runs already. If the port is taken by a stand-in server of another class loader (as a
     * Robolectric sandbox has), that one serves and null is returned.
     */
    public static synchronized LocalServer start(int port, File dataDir, File filesDir) throws IOException {
        if (running == null) {
            try {
                running = new LocalServer(port, dataDir, filesDir);
            } catch (BindException e) {
                if (isServing(port)) return null;
                throw e;
            }
            log("listening on http://localhost:" + port + " (data " + dataDir + ", files " + filesDir + ")");
        }
        return running;
    }

    private static boolean isServing(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/admin/ping").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200 && "localserver".equals(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** @return the running server (of this class loader), or null */
    public static synchronized LocalServer get() {
        return running;
    }

    private volatile java.util.concurrent.CountDownLatch downloadsHeld;

    /** For tests: while held, GETs of map and wiki files wait (at most 30 s) to be answered, as a slow download would. */
    public synchronized void holdDownloads(boolean hold) {
        if (hold && downloadsHeld == null) {
            downloadsHeld = new java.util.concurrent.CountDownLatch(1);
        } else if (!hold && downloadsHeld != null) {
            downloadsHeld.countDown();
            downloadsHeld = null;
        }
    }

    private void awaitDownloads() {
        java.util.concurrent.CountDownLatch held = downloadsHeld;
        try {
            if (held != null) held.await(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** @return the hub's state (accounts, mail outbox, events) for tests */
    public Hub getHub() {
        return hub;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR), new File(args.length > 2 ? args[2] : DEFAULT_FILES_DIR));
        Thread.currentThread().join();
    }

    static void log(String msg) {
        System.out.println("[localserver] " + msg);
    }

    // --- requests and answers

    /** An HTTP error; its body is the hub's error list {"errors":[{status, code, title}]}. */
    static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(int status, String code, String title) {
            super(title);
            this.status = status;
            this.code = code;
        }
    }

    static final class Req {
        final String method;
        final List<String> path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final String rawQuery;
        final String base;
        final byte[] body;
        private final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) path.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    params.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
            body = read(ex.getRequestBody());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            List<String> l = params.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        long longParam(String name, long dflt) {
            try {
                return param(name) != null ? Long.parseLong(param(name)) : dflt;
            } catch (NumberFormatException e) {
                throw new HttpError(400, "400", "bad " + name);
            }
        }

        /** the UI language of the app's request (Elbedor-Interface-Language) */
        String lang() {
            String l = header("Elbedor-Interface-Language");
            return l != null && Arrays.asList(Data.LANGS).contains(l) ? l : "en";
        }

        JsonObject json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            try {
                return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new HttpError(400, "400", "body is not a JSON object");
            }
        }

        /** the path from segment i on */
        String rest(int i) {
            return String.join("/", path.subList(Math.min(i, path.size()), path.size()));
        }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        long lastModified;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(JsonElement e) {
            return new Resp(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(int status, String type, String text) {
            return new Resp(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        Req req = null;
        try {
            req = new Req(ex);
            resp = route(req);
        } catch (HttpError e) {
            JsonObject err = new JsonObject();
            err.addProperty("status", Integer.toString(e.status));
            err.addProperty("code", e.code);
            err.addProperty("title", e.getMessage());
            JsonObject o = new JsonObject();
            o.add("errors", GSON.toJsonTree(Collections.singletonList(err)));
            resp = new Resp(e.status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log("failed: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            e.printStackTrace(System.out);
            resp = Resp.text(500, "text/plain", String.valueOf(e));
        }
        byte[] body = resp.body;
        if (resp.type.startsWith("application/json") && req != null) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", req.base).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(resp.lastModified > 0 ? resp.lastModified : startedAt), ZoneOffset.UTC)));
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(resp.status, -1);
        } else {
            ex.sendResponseHeaders(resp.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private Resp route(Req r) throws IOException {
        String first = r.path.isEmpty() ? "" : r.path.get(0);
        switch (first) {
            case "api":
                if (r.path.size() > 1 && "2".equals(r.path.get(1))) return hub.api(r, r.rest(2));
                break;
            case "story":
                return hub.story(r, r.rest(1));
            case "poi":
                return hub.poi(r, r.rest(1));
            case "image":
                return image(r);
            case "partnerurls":
                return hub.partnerUrls(r, r.rest(1));
            case "share":
                return hub.share(r, r.rest(1));
            case "mtk":
                return search.mtk(r, r.rest(1));
            case "gyg":
                return search.gyg(r, r.rest(1));
            case "viator":
                return search.viator(r, r.rest(1));
            case "maps":
            case "wiki":
                if ("GET".equals(r.method)) awaitDownloads();
                return file(r.rest(0));
            case "tappable_layers.json":
                return file(r.rest(0));
            case "admin":
                return admin(r, r.rest(1));
            default:
        }
        throw new HttpError(404, "404", "no such resource: /" + r.rest(0));
    }

    /** a download: generated (indexes, wiki zips) or from the files dir, or the data dir for JSON files */
    private Resp file(String path) throws IOException {
        byte[] bytes = generated.get(path);
        long modified = startedAt;
        if (bytes == null) {
            File base = path.endsWith(".json") ? data.dir : filesDir;
            File f = new File(base, path);
            if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator) || !f.isFile()) {
                throw new HttpError(404, "404", "no such file: " + path);
            }
            bytes = Files.readAllBytes(f.toPath());
            modified = f.lastModified();
        }
        Resp resp = new Resp(200, path.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream", bytes);
        resp.lastModified = modified;
        return resp;
    }

    private static final Pattern SIZE = Pattern.compile("(\\d{1,4})x(\\d{1,4})");

    /** IMAGE service: the popular images of a POI, else the bytes of any image URL (a PNG of the size in the URL, coloured by the image) */
    private Resp image(Req r) {
        String path = r.rest(1);
        if (path.matches("poi/\\d+/image/popular")) return hub.popularImages(r, Long.parseLong(r.path.get(2)));
        int w = 160, h = 120;
        StringBuilder key = new StringBuilder();
        for (String segment : r.path) {
            Matcher m = SIZE.matcher(segment);
            if (m.matches()) {
                w = Math.max(1, Math.min(1024, Integer.parseInt(m.group(1))));
                h = Math.max(1, Math.min(1024, Integer.parseInt(m.group(2))));
            } else {
                key.append('/').append(segment);
            }
        }
        return new Resp(200, "image/png", png(w, h, key.toString().hashCode() & 0x7F7F7F | 0x404040));
    }

    /** a w x h PNG of one colour */
    static byte[] png(int w, int h, int rgb) {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        Deflater deflater = new Deflater();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int y = 0; y < h; y++) {
            deflater.setInput(row);
            while (!deflater.needsInput()) idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.finish();
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    /** for tests and people: GET ping, GET mail[?to=], GET events, POST expire (all access tokens stale) */
    private Resp admin(Req r, String path) {
        switch (r.method + " " + path) {
            case "GET ping":
                return Resp.text(200, "text/plain", "localserver");
            case "GET mail":
                return Resp.json(hub.mails(r.param("to")));
            case "GET events":
                return Resp.json(hub.events());
            case "POST expire":
                hub.expireAccessTokens();
                return Resp.json(new JsonObject());
            default:
                throw new HttpError(404, "404", "no such admin resource");
        }
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
