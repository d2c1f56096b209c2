// Local stand-in for the app's servers (not the real service): the weather and world server
// (/cgi-bin/wimo/server/index.pl: request=current|forecast|nowcasting|world|station_list),
// the location suggestion search (/cgi-bin/location_suggestion_search/index.pl/autocomplete)
// and the user weather report (POST /v2/weather). Weather is computed per request from the
// places' records in data/places.json, the request time and parameters, and recent reports.
package stubs.server;

import stubs.server.StubServer.BadRequest;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

import java.io.IOException;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class WeatherService implements StubServer.Service {
    private static final long HOUR = 3_600_000L;
    private static final Set<String> REPORT_IDS = Set.of("clear", "partlyCloudy", "overcast", "rain", "snow", "snowAndRain", "thunderstorm");

    private final Map<String, Map<String, Object>> places = new LinkedHashMap<>();
    private final Map<String, Object> providers;
    private final String defaultPlace;
    private final List<Object> landscapes;
    private final List<Report> reports = new ArrayList<>();

    private static final class Report {
        long id;
        String weather;
        double lat;
        double lon;
        long observed;
    }

    WeatherService(Path dataDir) throws IOException {
        Map<String, Object> data = StubServer.readJsonFile(dataDir.resolve("places.json"));
        for (Object o : Json.list(data, "places")) {
            @SuppressWarnings("unchecked") Map<String, Object> p = (Map<String, Object>) o;
            places.put(Json.str(p, "id"), p);
        }
        providers = Json.map(data, "providers");
        defaultPlace = Json.str(data, "defaultPlace");
        landscapes = Json.list(StubServer.readJsonFile(dataDir.resolve("landscapes.json")), "landscapes");
    }

    @Override
    public Reply handle(Req r) {
        switch (r.path) {
            case "/cgi-bin/wimo/server/index.pl":
                r.requireMethod("GET");
                return index(r);
            case "/cgi-bin/location_suggestion_search/index.pl/autocomplete":
                r.requireMethod("GET");
                return suggest(r);
            case "/v2/weather":
                r.requireMethod("POST");
                return report(r);
            default:
                return null;
        }
    }

    private Reply index(Req r) {
        String request = r.param("request");
        if (request == null) throw new BadRequest(400, "badRequest", "request parameter missing");
        switch (request) {
            case "current":
            case "forecast":
            case "nowcasting":
                return weather(r, request);
            case "world":
                return world(r);
            case "station_list":
                return stations(r);
            default:
                throw new BadRequest(400, "badRequest", "Unknown request: " + request);
        }
    }

    // ------------------------------------------------------------------ current / forecast

    private Reply weather(Req r, String kind) {
        long now = System.currentTimeMillis();
        String location = r.param("location");
        if (location == null || location.isEmpty()) throw new BadRequest(400, "badRequest", "location parameter missing");
        Map<String, Object> place = find(location);
        if (place == null) return weatherError(now, "locationNotFound", "Unknown location id: " + location);
        String provider = r.param("provider");
        if (provider == null || provider.isEmpty()) provider = defaultProvider(place, kind);
        if (Json.map(providers, provider) == null) return weatherError(now, "providerNotSupported", "Unknown provider: " + provider);
        String station = r.param("station");
        if (station != null && findStation(station) == null) return weatherError(now, "stationNotFound", "Unknown station: " + station);

        Map<String, Object> w = Json.obj("provider", Json.obj("id", provider));
        Map<String, Object> info = Json.map(providers, provider);
        w.put("link", Json.obj("text", Json.str(info, "name"), "shortText", Json.str(info, "short")));
        if ("current".equals(kind)) {
            if (station == null && "metar".equals(provider)) {
                Map<String, Object> st = nearestStation(place, "metar");
                if (st != null) station = Json.str(st, "id");
            }
            long observed = now - Math.floorMod(now, 30 * 60_000L);
            if (station != null) w.put("station", Json.obj("id", station));
            w.put("updateTime", Json.value(StubServer.isoTime(observed)));
            w.putAll(moment(place, now, provider, station, true, 1));
        } else {
            long step = "nowcasting".equals(kind) ? 15 * 60_000L : HOUR;
            long start = now - Math.floorMod(now, step);
            w.put("updateTime", Json.value(StubServer.isoTime(now - Math.floorMod(now, 10 * 60_000L))));
            List<Object> intervals = new ArrayList<>();
            long end = "nowcasting".equals(kind) ? start + 2 * HOUR : start + 10 * 24 * HOUR;
            long t = start;
            while (t < end) {
                // hourly for two days, then three-hourly steps aligned to UTC 0/3/6... hours
                long s = step;
                if (!"nowcasting".equals(kind) && t >= start + 48 * HOUR) s = 3 * HOUR - Math.floorMod(t, 3 * HOUR);
                Map<String, Object> interval = Json.obj("start", StubServer.isoTime(t));
                interval.putAll(moment(place, t + s / 2, provider, null, false, s / (double) HOUR));
                intervals.add(interval);
                t += s;
            }
            @SuppressWarnings("unchecked") Map<String, Object> last = (Map<String, Object>) intervals.get(intervals.size() - 1);
            last.put("finish", StubServer.isoTime(t));
            w.put("intervals", Json.obj("interval", intervals, "finish", StubServer.isoTime(t)));
        }
        Map<String, Object> root = Json.obj("weather", w, "serverTime", StubServer.isoTime(now));
        if ("current".equals(kind)) {
            // the place's digests, as its world node has them: a client whose copy differs reloads it
            Map<String, Object> n = node(place);
            root.put("location", Json.obj("digest", Json.obj("value", n.get("e_digest")),
                    "cityDigest", n.get("e_city_digest") == null ? null : Json.obj("value", n.get("e_city_digest"))));
        }
        return Reply.json(root).header("Cache-Control", "max-age=300");
    }

    /** The app reads a weather error from weather/error {id, message}; updateTime keeps the reply valid. */
    private static Reply weatherError(long now, String id, String message) {
        return Reply.json(Json.obj("weather", Json.obj(
                "updateTime", Json.value(StubServer.isoTime(now)),
                "error", Json.obj("id", id, "message", message)), "serverTime", StubServer.isoTime(now)));
    }

    private String defaultProvider(Map<String, Object> place, String kind) {
        if ("nowcasting".equals(kind)) return "foreca-nowcasting";
        Map<String, Object> c = climate(place);
        String own = Json.str(c, "current".equals(kind) ? "currentProvider" : "forecastProvider");
        if (own != null) return own;
        if ("current".equals(kind)) return "metar";
        return "United States".equals(Json.str(place, "country")) ? "nws" : "yrno";
    }

    /** Weather parts at time t; amountHours scales the precipitation amount of an interval. */
    private Map<String, Object> moment(Map<String, Object> place, long t, String provider, String station, boolean current, double amountHours) {
        Map<String, Object> c = climate(place);
        ZonedDateTime z = Instant.ofEpochMilli(t).atZone(zone(place));
        double hour = z.getHour() + z.getMinute() / 60.0;
        List<Object> days = Json.list(c, "days");
        long day = z.toLocalDate().toEpochDay();
        Object d0 = days.get((int) Math.floorMod(day, (long) days.size()));
        Object d1 = days.get((int) Math.floorMod(day + 1, (long) days.size()));
        double f = hour / 24.0;

        double temp = monthly(Json.list(c, "normals"), z)
                + lerp(Json.num(d0, "dt", 0), Json.num(d1, "dt", 0), f)
                + lerp(Json.num(d0, "range", 6), Json.num(d1, "range", 6), f) / 2 * Math.cos(2 * Math.PI * (hour - 15) / 24)
                + (StubServer.hash01(Json.str(place, "id"), t / HOUR) - 0.5) * 0.6
                + (StubServer.hash01(provider) - 0.5)
                + (station == null ? 0 : (StubServer.hash01(station) - 0.5) * 0.8);

        String clouds = Json.str(d0, "clouds");
        Map<String, Object> precip = Json.map(d0, "precip");
        boolean active = precip != null && hour >= Json.num(precip, "from", 0) && hour < Json.num(precip, "to", 24);
        String type = active ? Json.str(precip, "type") : "no";
        String intensity = active ? Json.str(precip, "intensity") : null;
        boolean thunder = active && Json.bool(precip, "thunder");
        double probability = active ? 0.9 : precip != null && hour < Json.num(precip, "from", 0) ? 0.4 : Json.map(d1, "precip") != null ? 0.2 : 0.05;

        if (current) {
            Report rep = recentReport(place, t);
            if (rep != null) {
                // a user report near the place within the last hour overrides the sky
                String id = rep.weather;
                thunder = "thunderstorm".equals(id);
                active = !id.equals("clear") && !id.equals("partlyCloudy") && !id.equals("overcast");
                clouds = active ? "overcast" : id;
                type = !active ? "no" : thunder ? "rain" : id;
                intensity = active ? "regular" : null;
                probability = active ? 1.0 : 0.05;
            }
        }
        if (active) {
            if (!"mostlyCloudy".equals(clouds)) clouds = "overcast";
            if ("rain".equals(type) && temp <= 0.5) type = "snow";
            else if ("rain".equals(type) && temp < 2.0) type = "snowAndRain";
        }
        double rate = intensity == null ? 0 : intensity.equals("heavy") ? 6.0 : intensity.equals("regular") ? 1.8 : 0.4;

        Map<String, Object> precipitation = Json.obj("type", type, "intensity", intensity,
                "probability", Json.obj("value", String.format(Locale.ROOT, "%.2f", probability)));
        if (active) precipitation.put("amount", Json.value(rate * amountHours));
        Map<String, Object> sky = Json.obj("clouds", Json.value(clouds), "precipitation", precipitation,
                "thunder", Json.value(thunder), "description", Json.value(describe(clouds, type, intensity, thunder)));

        double wind = lerp(Json.num(d0, "wind", 3), Json.num(d1, "wind", 3), f) * (0.85 + 0.3 * Math.sin(2 * Math.PI * (hour - 9) / 24));
        double dir = Math.floorMod((long) (Json.num(d0, "windDir", 0) + (StubServer.hash01(t / HOUR, "dir") - 0.5) * 30), 360L);
        double humidity = Math.max(15, Math.min(100, Json.num(d0, "humidity", 70) + 10 * Math.cos(2 * Math.PI * (hour - 5) / 24) + (active ? 8 : 0)));
        double pressure = lerp(Json.num(d0, "pressure", 1013), Json.num(d1, "pressure", 1013), f);
        int visibility = active ? (rate >= 6 ? 2000 : rate >= 1.8 ? 5000 : 8000) : "overcast".equals(clouds) ? 15000 : 25000;

        Map<String, Object> m = Json.obj(
                "temperature", Json.value(temp),
                "sky", sky,
                "wind", Json.obj("speed", Json.value(wind), "direction", Json.value((long) dir), "gust", Json.value(wind * 1.5 + 1)),
                "humidity", Json.value(Math.round(humidity) / 100.0),
                "pressure", Json.value(Math.round(pressure)),
                "visibility", Json.value(visibility),
                "ultraVioletIndex", Json.value(uvIndex(place, t, clouds)));
        if (!Json.list(c, "water").isEmpty()) m.put("water", Json.obj("temperature", Json.value(monthly(Json.list(c, "water"), z))));
        return m;
    }

    private static String describe(String clouds, String type, String intensity, boolean thunder) {
        if (thunder) return "Thunderstorm";
        if (!"no".equals(type)) {
            String what = type.equals("snowAndRain") ? "Rain and snow" : type.equals("snow") ? "Snow" : "Rain";
            return "heavy".equals(intensity) ? "Heavy " + what.toLowerCase(Locale.ROOT) : "light".equals(intensity) ? "Light " + what.toLowerCase(Locale.ROOT) : what;
        }
        switch (clouds) {
            case "clear": return "Clear";
            case "fair": return "Fair";
            case "partlyCloudy": return "Partly cloudy";
            case "mostlyCloudy": return "Mostly cloudy";
            default: return "Overcast";
        }
    }

    /** A rough UV index from the sun's elevation at the place and the cloud cover. */
    private static long uvIndex(Map<String, Object> place, long t, String clouds) {
        ZonedDateTime utc = Instant.ofEpochMilli(t).atZone(java.time.ZoneOffset.UTC);
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + utc.getDayOfYear()) / 365.0);
        double solarHour = utc.getHour() + utc.getMinute() / 60.0 + Json.num(place, "longitude", 0) / 15.0;
        double ha = Math.toRadians(15 * (solarHour - 12));
        double lat = Math.toRadians(Json.num(place, "latitude", 0));
        double sinElev = Math.sin(lat) * Math.sin(decl) + Math.cos(lat) * Math.cos(decl) * Math.cos(ha);
        if (sinElev <= 0) return 0;
        double cover = clouds.equals("clear") ? 1 : clouds.equals("fair") ? 0.9 : clouds.equals("partlyCloudy") ? 0.75 : clouds.equals("mostlyCloudy") ? 0.5 : 0.3;
        return Math.round(11 * Math.pow(sinElev, 1.5) * cover);
    }

    private Report recentReport(Map<String, Object> place, long t) {
        double lat = Json.num(place, "latitude", 0), lon = Json.num(place, "longitude", 0);
        synchronized (reports) {
            for (int i = reports.size() - 1; i >= 0; i--) {
                Report rep = reports.get(i);
                if (rep.observed > t + 600_000L || t - rep.observed > HOUR) continue;
                if (StubServer.distanceKm(lat, lon, rep.lat, rep.lon) <= 50) return rep;
            }
        }
        return null;
    }

    private static double monthly(List<Object> values, ZonedDateTime z) {
        int m = z.getMonthValue() - 1;
        double frac = (z.getDayOfMonth() - 15) / 30.0;
        double a = ((Number) values.get(m)).doubleValue();
        double b = ((Number) values.get(Math.floorMod(m + (frac >= 0 ? 1 : -1), 12))).doubleValue();
        return lerp(a, b, Math.abs(frac));
    }

    private static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    // ------------------------------------------------------------------ world / stations

    private Reply world(Req r) {
        String id = r.param("id");
        String lat = r.param("lat"), lon = r.param("lon");
        Map<String, Object> place;
        if (id != null) {
            place = find(id);
            if (place == null) return Reply.error(404, "locationNotFound", "Unknown location id: " + id);
        } else if (lat != null && lon != null) {
            double la = parseCoordinate(lat, 90), lo = parseCoordinate(lon, 180);
            place = places.values().stream().min(Comparator.comparingDouble(p ->
                    StubServer.distanceKm(la, lo, Json.num(p, "latitude", 0), Json.num(p, "longitude", 0)))).orElseThrow();
        } else {
            // no id and no coordinates: located by the caller's address; a local caller gets the default place
            place = places.get(defaultPlace);
        }
        return Reply.json(Json.obj("l", node(place))).header("Cache-Control", "max-age=3600");
    }

    private Map<String, Object> node(Map<String, Object> p) {
        Map<String, Object> c = climate(p);
        Map<String, Object> n = Json.obj(
                "id", Json.str(p, "id"),
                "name", Json.str(p, "name"),
                "path", Json.str(p, "path"),
                "latitude", String.format(Locale.ROOT, "%.2f", Json.num(p, "latitude", 0)),
                "longitude", String.format(Locale.ROOT, "%.2f", Json.num(p, "longitude", 0)),
                "elevation", Json.fmt(Json.num(p, "elevation", 0)),
                "p", Json.fmt(Json.num(p, "population", 0)),
                "country_name", Json.str(p, "country"),
                "feature_code", Json.str(p, "featureCode"),
                "season_map", Json.str(c, "seasonMap"),
                "e_time_zone", timeZoneOffset(p));
        Map<String, Object> st = nearestStation(p, "metar");
        if (st != null) {
            n.put("icao_id", Json.str(st, "id"));
            n.put("icao_name", Json.str(st, "name"));
            n.put("icao_distance", String.format(Locale.ROOT, "%.5f", distance(p, st)));
        }
        if (Json.str(p, "currentProvider") != null) n.put("currentProviderId", Json.str(p, "currentProvider"));
        if (Json.str(p, "forecastProvider") != null) n.put("forecastProviderId", Json.str(p, "forecastProvider"));
        List<Object> ls = new ArrayList<>();
        for (Object l : landscapes) {
            if (Json.str(p, "id").equals(Json.str(l, "geonameId"))) {
                ls.add(Json.obj("id", Json.str(l, "id"), "name", Json.str(l, "name"), "v", Json.fmt(Json.num(l, "version", 1)), "geoname_id", Json.str(p, "id")));
            }
        }
        if (!ls.isEmpty()) n.put("landscapes", Json.obj("l", ls));
        n.put("e_digest", digest(p, ls));
        String city = Json.str(p, "city");
        if (city != null && places.containsKey(city)) {
            n.put("city", city);
            n.put("e_city_digest", Json.str(node(places.get(city)), "e_digest"));
        }
        return n;
    }

    private String digest(Map<String, Object> p, List<Object> landscapeItems) {
        String offset = timeZoneOffset(p);
        return StubServer.md5(Json.str(p, "id") + "|" + Json.str(p, "name") + "|" + Json.str(p, "path") + "|"
                + Json.write(climate(p).get("seasonMap")) + "|" + Json.write(landscapeItems) + "|" + offset) + "_" + offset;
    }

    /** The current UTC offset in the "h:mm" / "-h:mm" form of e_time_zone. */
    private String timeZoneOffset(Map<String, Object> p) {
        int secs = zone(p).getRules().getOffset(Instant.now()).getTotalSeconds();
        int abs = Math.abs(secs);
        return (secs < 0 ? "-" : "") + (abs / 3600) + ":" + String.format(Locale.ROOT, "%02d", (abs % 3600) / 60);
    }

    private Reply stations(Req r) {
        String latText = r.param("lat"), lonText = r.param("lon");
        if (latText == null || lonText == null) throw new BadRequest(400, "badRequest", "lat and lon are required");
        double lat = parseCoordinate(latText, 90), lon = parseCoordinate(lonText, 180);
        List<Map<String, Object>> found = new ArrayList<>();
        Set<String> seen = new java.util.HashSet<>();
        for (Map<String, Object> p : places.values()) {
            for (Object s : Json.list(p, "stations")) {
                double d = StubServer.distanceKm(lat, lon, Json.num(s, "latitude", 0), Json.num(s, "longitude", 0));
                if (d > 200 || !seen.add(Json.str(s, "id"))) continue;
                String type = Json.str(s, "type");
                found.add(Json.obj("id", Json.str(s, "id"), "name", Json.str(s, "name"), "type", type,
                        "provider", type.equals("metar") ? "metar" : type,
                        "latitude", String.format(Locale.ROOT, "%.4f", Json.num(s, "latitude", 0)),
                        "longitude", String.format(Locale.ROOT, "%.4f", Json.num(s, "longitude", 0)),
                        "distance", String.format(Locale.ROOT, "%.1f", d)));
            }
        }
        found.sort(Comparator.comparingDouble(m -> Double.parseDouble((String) m.get("distance"))));
        return Reply.json(Json.obj("station", found));
    }

    // ------------------------------------------------------------------ suggestions

    private Reply suggest(Req r) {
        String term = r.param("term");
        if (term == null) throw new BadRequest(400, "badRequest", "term parameter missing");
        int max = intParam(r, "max_response_count", 20, 1, 100);
        int minLength = intParam(r, "min_term_length", 2, 1, 10);
        String t = fold(term);
        List<Object> out = new ArrayList<>();
        if (t.length() < minLength) return Reply.json(out);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> p : places.values()) {
            List<String> names = new ArrayList<>();
            names.add(Json.str(p, "name"));
            for (Object a : Json.list(p, "alt")) names.add(String.valueOf(a));
            for (String n : names) {
                String f = fold(n);
                if (f.startsWith(t) || f.contains(" " + t)) {
                    hits.add(p);
                    break;
                }
            }
        }
        hits.sort(Comparator.comparing((Map<String, Object> p) -> !fold(Json.str(p, "name")).startsWith(t))
                .thenComparing(p -> -Json.num(p, "population", 0)));
        for (Map<String, Object> p : hits.subList(0, Math.min(max, hits.size()))) {
            String name = Json.str(p, "name");
            String region = Json.str(p, "region");
            String value = name + (region != null && !region.equals(name) ? ", " + region : "") + ", " + Json.str(p, "country");
            out.add(Json.obj("geoname_id", Json.str(p, "id"), "name", name, "value", value,
                    "country_name", Json.str(p, "country"),
                    "latitude", String.format(Locale.ROOT, "%.2f", Json.num(p, "latitude", 0)),
                    "longitude", String.format(Locale.ROOT, "%.2f", Json.num(p, "longitude", 0))));
        }
        return Reply.json(out);
    }

    private static String fold(String s) {
        String n = Normalizer.normalize(s.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", "");
    }

    // ------------------------------------------------------------------ user weather report

    private Reply report(Req r) {
        Map<String, String> f = r.form();
        String weather = f.get("weather");
        if (weather == null || !REPORT_IDS.contains(weather)) throw new BadRequest(400, "badRequest", "weather must be one of " + REPORT_IDS);
        if (f.get("cid") == null || f.get("cid").isEmpty()) throw new BadRequest(400, "badRequest", "cid missing");
        Long observed = StubServer.parseUtc(f.get("utc_observed"));
        if (observed == null) throw new BadRequest(400, "badRequest", "utc_observed missing or not a UTC time");
        if (observed > System.currentTimeMillis() + 600_000L) throw new BadRequest(400, "badRequest", "utc_observed is in the future");
        Report rep = new Report();
        rep.weather = weather;
        rep.lat = parseCoordinate(f.get("lat"), 90);
        rep.lon = parseCoordinate(f.get("lon"), 180);
        rep.observed = observed;
        synchronized (reports) {
            rep.id = reports.isEmpty() ? 1 : reports.get(reports.size() - 1).id + 1;
            reports.add(rep);
            if (reports.size() > 1000) reports.remove(0);
        }
        return Reply.json(Json.obj("success", true, "id", rep.id));
    }

    // ------------------------------------------------------------------ lookups

    /** Accepts "2643743", "gn:2643743" and "gn 2643743". */
    private Map<String, Object> find(String id) {
        String s = id.trim();
        if (s.startsWith("gn:") || s.startsWith("gn ")) s = s.substring(3);
        return places.get(s);
    }

    /** A district takes its city's weather records. */
    private Map<String, Object> climate(Map<String, Object> p) {
        String city = Json.str(p, "city");
        return Json.list(p, "days").isEmpty() && city != null && places.containsKey(city) ? places.get(city) : p;
    }

    private ZoneId zone(Map<String, Object> p) {
        try {
            return ZoneId.of(Json.str(p, "timeZone"));
        } catch (DateTimeException | NullPointerException e) {
            return java.time.ZoneOffset.UTC;
        }
    }

    private Map<String, Object> nearestStation(Map<String, Object> p, String type) {
        Map<String, Object> best = null;
        double bestD = Double.MAX_VALUE;
        for (Object s : Json.list(climate(p), "stations")) {
            if (!type.equals(Json.str(s, "type"))) continue;
            @SuppressWarnings("unchecked") Map<String, Object> sm = (Map<String, Object>) s;
            double d = distance(p, sm);
            if (d < bestD) {
                bestD = d;
                best = sm;
            }
        }
        return best;
    }

    private Object findStation(String id) {
        String bare = id.startsWith("pws:") ? id.substring(4) : id;
        for (Map<String, Object> p : places.values()) {
            for (Object s : Json.list(p, "stations")) {
                String sid = Json.str(s, "id");
                if (sid.equals(id) || sid.equals(bare) || sid.equals("pws:" + bare)) return s;
            }
        }
        return null;
    }

    private static double distance(Map<String, Object> p, Map<String, Object> s) {
        return StubServer.distanceKm(Json.num(p, "latitude", 0), Json.num(p, "longitude", 0), Json.num(s, "latitude", 0), Json.num(s, "longitude", 0));
    }

    private static double parseCoordinate(String s, double limit) {
        try {
            double v = Double.parseDouble(s == null ? "" : s.trim());
            if (Math.abs(v) <= limit) return v;
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new BadRequest(400, "badRequest", "Bad coordinate: " + s);
    }

    private static int intParam(Req r, String name, int def, int min, int max) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) return def;
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            throw new BadRequest(400, "badRequest", "Bad " + name + ": " + v);
        }
    }
}
