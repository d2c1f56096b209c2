// Local stand-in for the app's servers (not the real service): the radar tile gateway.
//   POST <base>/authorize/token?user=..&password=..  -> {"access_token", "expires_in", ...}
//   GET  <base>/api/v1/image/tile/{z}/{x}/{y}/{time}/{id}  with "Authorization: Bearer <token>"
//        -> 256x256 PNG of precipitation
//   GET  <base>/api/v1/capabilities  with "Authorization: Bearer <token>"
//        -> {"images":[{"id", "times":{"available":[...], "current":n}, "extent":{"minZoom","maxZoom"}}]}
//        frames every 15 minutes from 3 hours before to 2 hours after the request time;
//        current is the last frame at or before it
// Accounts come from data/radar.json. A tile is computed from its z/x/y, time and layer id by a
// plain rule: drifting, slowly changing noise in geographic coordinates, coloured by intensity.
// No map data.
package stubs.server;

import stubs.server.StubServer.BadRequest;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RadarService implements StubServer.Service {
    private static final String[] LAYERS = {"foreca_eu_radar", "foreca_na_radar", "foreca_australia_radar",
            "foreca_eastern_asia_radar", "foreca_precip_forecast", "foreca_precip_forecast_15min"};
    private static final long FRAME_MS = 15 * 60_000L;
    private static final Pattern TILE = Pattern.compile("^(?:/.*)?/api/v1/image/tile/(\\d+)/(\\d+)/(\\d+)/([^/]+)/(-?\\d+)$");

    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final long lifetimeSec;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    RadarService(Path dataDir) throws IOException {
        Map<String, Object> data = StubServer.readJsonFile(dataDir.resolve("radar.json"));
        for (Object a : Json.list(data, "accounts")) accounts.put(Json.str(a, "user"), Json.str(a, "password"));
        lifetimeSec = (long) Json.num(data, "tokenLifetimeSec", 3600);
    }

    @Override
    public Reply handle(Req r) {
        if (r.path.endsWith("/authorize/token")) {
            r.requireMethod("POST");
            return authorize(r);
        }
        boolean capabilities = r.path.endsWith("/api/v1/capabilities");
        Matcher m = TILE.matcher(r.path);
        if (!capabilities && !m.matches()) return null;
        r.requireMethod("GET");
        String auth = r.headers.getFirst("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        Long expires = token == null ? null : tokens.get(token);
        if (expires == null || expires < System.currentTimeMillis()) {
            return Reply.json(401, Json.obj("error", "invalid_token", "error_description", token == null ? "Bearer token missing" : "Unknown or expired token"))
                    .header("WWW-Authenticate", "Bearer");
        }
        if (capabilities) return capabilities(System.currentTimeMillis());
        int z = Integer.parseInt(m.group(1));
        long x = Long.parseLong(m.group(2)), y = Long.parseLong(m.group(3));
        if (z > 22 || x >= (1L << z) || y >= (1L << z)) return Reply.text(400, "text/plain; charset=utf-8", "Invalid tile coordinates");
        Long time = StubServer.parseUtc(m.group(4));
        if (time == null) return Reply.text(400, "text/plain; charset=utf-8", "Invalid date format: " + m.group(4));
        return new Reply(200, "image/png", StubServer.encode(tile(z, x, y, time, Integer.parseInt(m.group(5))), "png"))
                .header("Cache-Control", "max-age=300");
    }

    private Reply authorize(Req r) {
        Map<String, String> f = r.form();
        String user = f.get("user"), password = f.get("password");
        if (user == null || password == null) {
            throw new BadRequest(400, "invalid_request", "user and password are required");
        }
        if (!password.equals(accounts.get(user))) {
            return Reply.json(401, Json.obj("error", "invalid_grant", "error_description", "Bad user or password"));
        }
        long now = System.currentTimeMillis();
        tokens.values().removeIf(e -> e < now);
        String token = StubServer.randomHex(24);
        tokens.put(token, now + lifetimeSec * 1000);
        // both spellings, since the app's AuthenticationData parser is not in the code
        return Reply.json(Json.obj("access_token", token, "token_type", "bearer", "expires_in", lifetimeSec,
                "accessToken", token, "expiresIn", lifetimeSec));
    }

    private static Reply capabilities(long now) {
        long current = now - now % FRAME_MS;
        java.util.List<Object> times = new java.util.ArrayList<>();
        for (long t = current - 12 * FRAME_MS; t <= current + 8 * FRAME_MS; t += FRAME_MS) times.add(StubServer.isoMillis(t));
        java.util.List<Object> images = new java.util.ArrayList<>();
        for (String id : LAYERS) {
            images.add(Json.obj("id", id, "times", Json.obj("available", times, "current", 12),
                    "extent", Json.obj("minZoom", 0, "maxZoom", 10)));
        }
        return Reply.json(Json.obj("images", images));
    }

    /** Precipitation field drifting east ~0.4 deg/hour and changing over ~6 hours. */
    static BufferedImage tile(int z, long x, long y, long timeMs, int layer) {
        int size = 256;
        double n = 1L << z;
        double hours = timeMs / 3_600_000.0;
        long epoch = (long) Math.floor(hours / 6);
        double blend = hours / 6 - epoch;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < size; py++) {
            double my = Math.PI - 2 * Math.PI * (y + (py + 0.5) / size) / n;
            double lat = Math.toDegrees(Math.atan(Math.sinh(my)));
            for (int px = 0; px < size; px++) {
                double lon = (x + (px + 0.5) / size) / n * 360.0 - 180.0 - 0.4 * hours;
                double v = (1 - blend) * field(lon, lat, layer * 7919L + epoch) + blend * field(lon, lat, layer * 7919L + epoch + 1);
                double i = (v - 0.6) / 0.35;
                if (i <= 0) continue;
                i = Math.min(1, i);
                int rgb = i < 0.25 ? 0x78B4FF : i < 0.5 ? 0x00C850 : i < 0.75 ? 0xF0DC00 : 0xE6281E;
                int alpha = (int) (120 + 135 * i);
                img.setRGB(px, py, alpha << 24 | rgb);
            }
        }
        return img;
    }

    private static double field(double lon, double lat, long seed) {
        double v = 0, amp = 0.55, f = 1 / 8.0;
        for (int o = 0; o < 5; o++) {
            v += amp * StubServer.noise(lon * f, lat * f, seed + o);
            amp *= 0.5;
            f *= 2.2;
        }
        return v / 1.05;
    }
}
