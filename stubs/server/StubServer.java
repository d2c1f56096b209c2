// Local stand-in for the app's servers (not the real service). One small HTTP server on
// 127.0.0.1 that answers every host the app builds (<name>.<domain> subdomains, the radar
// gateway, the ML, UGC, comments, landscape and appdata hosts). Requests are routed by path;
// absolute-form request lines (the server used as an HTTP proxy) work the same way.
//
//   java -cp target/classes stubs.server.StubServer [port] [dataDir]
//   (default port 8080, default dataDir stubs/server/data relative to the working directory)
//
// In tests: StubServer s = StubServer.start(0); ... s.port() ... s.stop();
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Service> services = new ArrayList<>();
    private final boolean verbose;

    /** One service area; returns null when the path is not its own. */
    interface Service {
        Reply handle(Req r) throws Exception;
    }

    private StubServer(int port, Path dataDir, boolean verbose) throws IOException {
        this.verbose = verbose;
        Path dir = dataDir.toAbsolutePath().normalize();
        if (!Files.isDirectory(dir)) throw new IOException("data directory not found: " + dir);
        LandscapeService landscapes = new LandscapeService(dir);
        services.add(new WeatherService(dir));
        services.add(new CommentsService(dir));
        services.add(new SkyMaskService());
        services.add(new RadarService(dir));
        services.add(landscapes);
        services.add(landscapes.appdata()); // fallback for any other GET path
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = ephemeral) with data from stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server", "data"));
    }

    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir, false);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:8080" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "server", "data");
        StubServer s = new StubServer(port, data, true);
        System.out.println("Stub server (local stand-in, not the real service) on " + s.baseUrl() + ", data " + data.toAbsolutePath().normalize());
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = new Req(ex);
            reply = null;
            for (Service s : services) {
                reply = s.handle(req);
                if (reply != null) break;
            }
            if (reply == null) reply = Reply.error(404, "notFound", "No such endpoint: " + req.path);
        } catch (BadRequest e) {
            reply = Reply.error(e.status, e.id, e.getMessage());
        } catch (Exception e) {
            reply = Reply.error(500, "serverError", String.valueOf(e));
        }
        try {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> e : reply.headers.entrySet()) h.set(e.getKey(), e.getValue());
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
            if (!head && reply.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(reply.body);
                }
            }
        } finally {
            ex.close();
            if (verbose) System.out.println(ex.getRequestMethod() + " " + (req != null ? req.host + req.path : ex.getRequestURI()) + " -> " + reply.status);
        }
    }

    // ------------------------------------------------------------------ request / reply

    /** A request: method, host, normalized path (no duplicate slashes), query, headers, body. */
    static final class Req {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            String h = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            String p = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            path = p.replaceAll("/{2,}", "/");
            query = parseForm(uri.getRawQuery());
            headers = ex.getRequestHeaders();
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String param(String name) {
            return query.get(name);
        }

        boolean has(String name) {
            return query.containsKey(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body parsed as a JSON object (400 when it is not one). */
        Map<String, Object> jsonBody() {
            try {
                Object o = Json.parse(bodyText());
                if (o instanceof Map) {
                    @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
                    return m;
                }
            } catch (RuntimeException ignored) {
                // fall through
            }
            throw new BadRequest(400, "badRequest", "Body is not a JSON object");
        }

        /** Form fields of an application/x-www-form-urlencoded body, merged over the query. */
        Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>(query);
            m.putAll(parseForm(bodyText()));
            return m;
        }

        String contentType() {
            String ct = headers.getFirst("Content-Type");
            return ct == null ? "" : ct;
        }

        void requireMethod(String... allowed) {
            for (String a : allowed) if (a.equals(method) || ("GET".equals(a) && "HEAD".equals(method))) return;
            throw new BadRequest(405, "methodNotAllowed", method + " not allowed for " + path);
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(Object o) {
            return json(200, o);
        }

        static Reply json(int status, Object o) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String id, String message) {
            return json(status, Json.obj("error", Json.obj("id", id, "message", message)));
        }

        static Reply text(int status, String contentType, String text) {
            return new Reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by handlers to answer with an error status and a JSON error object. */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String id;

        BadRequest(int status, String id, String message) {
            super(message);
            this.status = status;
            this.id = id;
        }
    }

    // ------------------------------------------------------------------ shared helpers

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq));
            String v = eq < 0 ? "" : decode(part.substring(eq + 1));
            m.putIfAbsent(k, v);
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Map<String, Object> readJsonFile(Path file) throws IOException {
        Object o = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
        if (!(o instanceof Map)) throw new IOException("not a JSON object: " + file);
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
        return m;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha256(String s) {
        try {
            return hex(java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        try {
            return hex(java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deterministic hash in [0, 1) of the given parts. */
    static double hash01(Object... parts) {
        long h = 1125899906842597L;
        for (Object p : parts) {
            String s = String.valueOf(p);
            for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i);
            h = 31 * h + 0x9e37;
        }
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Smooth value noise in [0, 1] on a lattice, seeded; used for textures and radar fields. */
    static double noise(double x, double y, long seed) {
        long x0 = (long) Math.floor(x), y0 = (long) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        double sx = fx * fx * (3 - 2 * fx), sy = fy * fy * (3 - 2 * fy);
        double a = lattice(x0, y0, seed), b = lattice(x0 + 1, y0, seed);
        double c = lattice(x0, y0 + 1, seed), d = lattice(x0 + 1, y0 + 1, seed);
        return (a + (b - a) * sx) + ((c + (d - c) * sx) - (a + (b - a) * sx)) * sy;
    }

    private static double lattice(long x, long y, long seed) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ seed * 0x165667B19E3779F9L;
        h ^= (h >>> 31);
        h *= 0xbf58476d1ce4e5b9L;
        h ^= (h >>> 29);
        return (h >>> 11) * 0x1.0p-53;
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out)) throw new IllegalStateException("no writer for " + format);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final DateTimeFormatter ISO_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** "2024-05-01T12:00:00Z" */
    static String isoTime(long ms) {
        return ISO_SECONDS.format(Instant.ofEpochMilli(ms));
    }

    /** "2024-05-01T12:00:00.000Z" (the comments' creationDate format) */
    static String isoMillis(long ms) {
        return ISO_MILLIS.format(Instant.ofEpochMilli(ms));
    }

    /**
     * Parses a UTC time such as "2024-05-01T12:00:00Z", "2024-05-01T12:00Z", "2024-05-01 12:00:00",
     * with or without milliseconds and the trailing Z. Returns null when it does not parse.
     */
    static Long parseUtc(String s) {
        if (s == null) return null;
        String t = s.trim().replace(' ', 'T');
        if (t.endsWith("Z") || t.endsWith("z")) t = t.substring(0, t.length() - 1);
        if (t.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}")) t += ":00";
        try {
            return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
