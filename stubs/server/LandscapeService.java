// Local stand-in for the app's servers (not the real service): the landscape server
// (/api/showcase, /api/landscape_info, /api/like, /api/dislike, the /l/<id> page and a landscape's files under
// /l/<id>/) and the appdata server (files by path, with expiry headers). Landscape info comes
// from data/landscapes.json (the built-in landscapes' likes too, by their ids) plus the votes and downloads clients made; a landscape's photo,
// thumbnail, mask and package are computed from its info. Appdata files are served from
// data/appdata/ when present; missing image textures are computed from their path.
package stubs.server;

import stubs.server.StubServer.BadRequest;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class LandscapeService implements StubServer.Service {
    private static final Pattern PAGE = Pattern.compile("^/l/([^/]+)/?$");
    private static final Pattern FILE = Pattern.compile("^/l/([^/]+)/([^/]+)$");
    private static final long WEEK_MS = 7L * 24 * 3600 * 1000;

    private final Map<String, Map<String, Object>> landscapes = new LinkedHashMap<>();
    private final Map<String, Object> showcase;
    private final Map<String, Map<String, Object>> builtIns = new LinkedHashMap<>();
    private final Map<String, Set<String>> likers = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> dislikers = new ConcurrentHashMap<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final Path appdataDir;
    private final long started = System.currentTimeMillis();

    LandscapeService(Path dataDir) throws IOException {
        Object data = StubServer.readJsonFile(dataDir.resolve("landscapes.json"));
        showcase = Json.map(data, "showcase");
        for (Object o : Json.list(data, "builtIns")) {
            @SuppressWarnings("unchecked") Map<String, Object> l = (Map<String, Object>) o;
            builtIns.put(Json.str(l, "id"), l);
        }
        for (Object o : Json.list(data, "landscapes")) {
            @SuppressWarnings("unchecked") Map<String, Object> l = (Map<String, Object>) o;
            landscapes.put(Json.str(l, "id"), l);
        }
        appdataDir = dataDir.resolve("appdata").toAbsolutePath().normalize();
    }

    @Override
    public Reply handle(Req r) {
        switch (r.path) {
            case "/api/showcase":
                r.requireMethod("GET");
                return Reply.json(showcase());
            case "/api/landscape_info":
                r.requireMethod("GET", "POST");
                return Reply.json(info(landscape(r.param("lid")), null));
            case "/api/like":
            case "/api/dislike":
                r.requireMethod("GET", "POST");
                return vote(r, r.path.endsWith("/like"));
            default:
                break;
        }
        Matcher m = PAGE.matcher(r.path);
        if (m.matches()) {
            r.requireMethod("GET");
            return page(landscapeOr404(m.group(1)));
        }
        m = FILE.matcher(r.path);
        if (m.matches()) {
            r.requireMethod("GET");
            return file(landscapeOr404(m.group(1)), m.group(2));
        }
        return null;
    }

    // ------------------------------------------------------------------ info and votes

    private Map<String, Object> landscape(String lid) {
        if (lid == null || lid.isEmpty()) throw new BadRequest(400, "badRequest", "lid parameter missing");
        // lid may be the short id ("634") or the landscape URL (".../l/634")
        String id = lid.replaceAll("[?#].*$", "").replaceAll("/+$", "");
        id = id.substring(id.lastIndexOf('/') + 1);
        return builtIns.containsKey(id) ? builtIns.get(id) : landscapeOr404(id);
    }

    private Map<String, Object> landscapeOr404(String id) {
        Map<String, Object> l = landscapes.get(id);
        if (l == null) throw new BadRequest(404, "landscapeNotFound", "Unknown landscape: " + id);
        return l;
    }

    private Map<String, Object> info(Map<String, Object> l, String cid) {
        String id = Json.str(l, "id");
        Map<String, Object> o = Json.obj(
                "id", id,
                "name", Json.str(l, "name"),
                "author", Json.str(l, "author"),
                "version", (long) Json.num(l, "version", 1),
                "isPremium", Json.bool(l, "isPremium"),
                "geonameId", Json.str(l, "geonameId"),
                "likesCount", (long) Json.num(l, "likes", 0) + likers.getOrDefault(id, Set.of()).size(),
                "dislikesCount", (long) dislikers.getOrDefault(id, Set.of()).size(),
                "downloadsCount", (long) Json.num(l, "downloads", 0) + downloads.getOrDefault(id, 0),
                "url", "/l/" + id);
        if (cid != null) {
            o.put("liked", likers.getOrDefault(id, Set.of()).contains(cid));
            o.put("disliked", dislikers.getOrDefault(id, Set.of()).contains(cid));
        }
        return o;
    }

    /** The showcase's groups as the data lists them, each landscape by its info (numeric id, name, version, premium, downloads). */
    private Map<String, Object> showcase() {
        List<Object> groups = new java.util.ArrayList<>();
        for (Object g : Json.list(showcase, "groups")) {
            List<Object> items = new java.util.ArrayList<>();
            for (Object id : Json.list(g, "landscapes")) {
                Map<String, Object> info = info(landscapeOr404(String.valueOf(id)), null);
                items.add(Json.obj("id", Long.parseLong(String.valueOf(id)), "name", info.get("name"), "version", info.get("version"),
                        "isPremium", info.get("isPremium"), "downloads", info.get("downloadsCount"), "views", List.of()));
            }
            groups.add(Json.obj("id", (long) Json.num(g, "id", 0), "name", Json.str(g, "name"), "isPremium", Json.bool(g, "isPremium"), "landscapes", items));
        }
        return Json.obj("versionTimestamp", Json.str(showcase, "versionTimestamp"), "totalGroupCount", (long) groups.size(), "groups", groups);
    }

    /** One vote per client id: a like takes back that client's dislike and the other way round. */
    private Reply vote(Req r, boolean like) {
        Map<String, Object> l = landscape(r.param("lid"));
        String cid = r.param("cid");
        if (cid == null || cid.isEmpty()) throw new BadRequest(400, "badRequest", "cid parameter missing");
        String id = Json.str(l, "id");
        Set<String> add = (like ? likers : dislikers).computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        Set<String> remove = (like ? dislikers : likers).computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        remove.remove(cid);
        add.add(cid);
        return Reply.json(info(l, cid));
    }

    // ------------------------------------------------------------------ page and files

    private Reply page(Map<String, Object> l) {
        Map<String, Object> info = info(l, null);
        String id = Json.str(l, "id");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(Json.str(l, "name")) + "</title></head><body>"
                + "<h1>" + esc(Json.str(l, "name")) + "</h1><p>by " + esc(Json.str(l, "author")) + "</p>"
                + "<p><img src=\"/l/" + id + "/thumbnail.jpg\" alt=\"\"></p>"
                + "<p>" + info.get("likesCount") + " likes, " + info.get("downloadsCount") + " downloads</p>"
                + "<p><a href=\"/l/" + id + "/landscape.yla\">Landscape file</a></p>"
                + "<p>Local stand-in server, not the real service.</p></body></html>";
        return Reply.text(200, "text/html; charset=utf-8", html);
    }

    private Reply file(Map<String, Object> l, String name) {
        String id = Json.str(l, "id");
        if (name.equals("landscape.ywlj")) return Reply.json(manifest(l));
        if (name.endsWith("photo.jpg")) {
            downloads.merge(id, 1, Integer::sum);
            return image(StubServer.encode(photo(l, 1024, 768), "jpg"), "image/jpeg");
        }
        if (name.contains("thumb") && name.endsWith(".jpg")) return image(StubServer.encode(photo(l, 256, 192), "jpg"), "image/jpeg");
        if (name.endsWith("mask.png")) return image(StubServer.encode(SkyMaskService.mask(photo(l, 1024, 768), 1, 1), "png"), "image/png");
        if (name.equals("landscape.yla")) {
            downloads.merge(id, 1, Integer::sum);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                BufferedImage photo = photo(l, 1024, 768);
                put(zip, "landscape.ywlj", Json.write(manifest(l)).getBytes(StandardCharsets.UTF_8));
                put(zip, "photo.jpg", StubServer.encode(photo, "jpg"));
                put(zip, "mask.png", StubServer.encode(SkyMaskService.mask(photo, 1, 1), "png"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, "application/yowindow", bytes.toByteArray())
                    .header("Content-Disposition", "attachment; filename=\"landscape.yla\"");
        }
        throw new BadRequest(404, "fileNotFound", "No file " + name + " in landscape " + id);
    }

    private static Map<String, Object> manifest(Map<String, Object> l) {
        return Json.obj("id", Json.str(l, "id"), "name", Json.str(l, "name"), "author", Json.str(l, "author"),
                "version", (long) Json.num(l, "version", 1), "type", "photo", "photo", "photo.jpg", "mask", "mask.png",
                "geonameId", Json.str(l, "geonameId"));
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static Reply image(byte[] data, String type) {
        return new Reply(200, type, data).header("Cache-Control", "max-age=86400");
    }

    /**
     * A landscape's photo by a plain rule: a sky gradient with soft clouds above a skyline of
     * blocks (heights from the id) over the ground, all in the landscape's own colors.
     */
    static BufferedImage photo(Map<String, Object> l, int w, int h) {
        String id = Json.str(l, "id");
        List<Object> sky = Json.list(l, "sky"), ground = Json.list(l, "ground");
        int[] sc = {num(sky, 0, 90), num(sky, 1, 140), num(sky, 2, 220)};
        int[] gc = {num(ground, 0, 70), num(ground, 1, 90), num(ground, 2, 60)};
        double horizon = Json.num(l, "horizon", 0.6), skyline = Json.num(l, "skyline", 0.2);
        int blocks = 8 + (int) (StubServer.hash01(id, "blocks") * 16);
        long seed = id.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            int block = x * blocks / w;
            double top = horizon - skyline * StubServer.hash01(id, block);
            for (int y = 0; y < h; y++) {
                double fy = y / (double) h;
                int r, g, b;
                if (fy < top) {
                    double lift = Math.min(1, fy / Math.max(0.01, horizon)) * 0.35;
                    double cloud = Math.max(0, StubServer.noise(x / 90.0, y / 45.0, seed) - 0.62) * 2.2;
                    r = mix(sc[0] + (255 - sc[0]) * lift, 245, cloud);
                    g = mix(sc[1] + (255 - sc[1]) * lift, 245, cloud);
                    b = mix(sc[2] + (255 - sc[2]) * lift, 250, cloud);
                } else {
                    double shade = fy < horizon ? 0.55 : 0.8 + 0.2 * StubServer.noise(x / 12.0, y / 12.0, seed + 1);
                    r = (int) (gc[0] * shade);
                    g = (int) (gc[1] * shade);
                    b = (int) (gc[2] * shade);
                }
                img.setRGB(x, y, clamp(r) << 16 | clamp(g) << 8 | clamp(b));
            }
        }
        return img;
    }

    private static int num(List<Object> l, int i, int def) {
        return i < l.size() && l.get(i) instanceof Number ? ((Number) l.get(i)).intValue() : def;
    }

    private static int mix(double a, double b, double f) {
        f = Math.min(1, f);
        return (int) (a + (b - a) * f);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ appdata

    /** The appdata server: any other GET path, with an optional leading /appdata. */
    StubServer.Service appdata() {
        return r -> {
            if (!"GET".equals(r.method) && !"HEAD".equals(r.method)) return null;
            String rel = r.path.startsWith("/appdata/") ? r.path.substring("/appdata".length()) : r.path;
            rel = rel.replaceFirst("^/+", "");
            if (rel.isEmpty()) return null;
            Path file = appdataDir.resolve(rel).normalize();
            if (!file.startsWith(appdataDir)) throw new BadRequest(400, "badRequest", "Bad path");
            String lower = rel.toLowerCase(Locale.ROOT);
            byte[] data;
            long modified;
            if (Files.isRegularFile(file)) {
                data = Files.readAllBytes(file);
                modified = Files.getLastModifiedTime(file).toMillis();
            } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
                data = StubServer.encode(texture(rel), lower.endsWith(".png") ? "png" : "jpg");
                modified = started;
            } else {
                throw new BadRequest(404, "fileNotFound", "No appdata file " + rel);
            }
            long now = System.currentTimeMillis();
            return new Reply(200, contentType(lower), data)
                    .header("Cache-Control", "max-age=" + WEEK_MS / 1000)
                    .header("Expires", http(now + WEEK_MS))
                    .header("Last-Modified", http(modified));
        };
    }

    /** A 256x256 tileable noise texture, tinted by the file's name (ice, foam, others grey). */
    private static BufferedImage texture(String rel) {
        int size = 256;
        long seed = rel.hashCode();
        String lower = rel.toLowerCase(Locale.ROOT);
        int[] tint = lower.contains("ice") ? new int[]{200, 230, 255} : lower.contains("foam") ? new int[]{255, 255, 255} : new int[]{200, 200, 200};
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double v = 0, amp = 0.5, freq = 8;
                for (int o = 0; o < 4; o++) {
                    // wrap the lattice so the texture tiles
                    double period = freq;
                    double fx = x / (double) size * period, fy = y / (double) size * period;
                    v += amp * tileNoise(fx, fy, (long) period, seed + o);
                    amp /= 2;
                    freq *= 2;
                }
                int r = (int) (tint[0] * v), g = (int) (tint[1] * v), b = (int) (tint[2] * v);
                img.setRGB(x, y, clamp(r) << 16 | clamp(g) << 8 | clamp(b));
            }
        }
        return img;
    }

    private static double tileNoise(double x, double y, long period, long seed) {
        // value noise whose lattice repeats every `period` cells
        long x0 = (long) Math.floor(x), y0 = (long) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        double sx = fx * fx * (3 - 2 * fx), sy = fy * fy * (3 - 2 * fy);
        double a = StubServer.noise(Math.floorMod(x0, period), Math.floorMod(y0, period), seed);
        double b = StubServer.noise(Math.floorMod(x0 + 1, period), Math.floorMod(y0, period), seed);
        double c = StubServer.noise(Math.floorMod(x0, period), Math.floorMod(y0 + 1, period), seed);
        double d = StubServer.noise(Math.floorMod(x0 + 1, period), Math.floorMod(y0 + 1, period), seed);
        double top = a + (b - a) * sx, bottom = c + (d - c) * sx;
        return top + (bottom - top) * sy;
    }

    private static String contentType(String lower) {
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".json") || lower.endsWith(".ywlj")) return "application/json";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static String http(long ms) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC));
    }
}
