// Local stand-in for the app's servers (not the real service): the sky-mask server.
//   POST /q_sky_mask?cid=..[&queued=1]   multipart: file (JPEG/PNG), k_blur, s_blur
//        -> image/png mask at once, or (queued=1) a JSON status to wait on;
//           headers X-Task-ID, X-File-ID (and X-Task-Processing-Time with a mask)
//   GET  /q_sky_mask/{taskId}/{fileId}   -> the mask when ready, else a JSON status
//   any  /q_sky_mask/{taskId}/{fileId}/done?cid=..   -> forgets the task
// The mask is computed from the photo's own pixels by a plain rule (no model): blue or bright
// grey pixels that connect to the top edge are sky (255), everything else is ground (0).
package stubs.server;

import stubs.server.StubServer.BadRequest;
import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SkyMaskService implements StubServer.Service {
    private static final Pattern TASK = Pattern.compile("^/q_sky_mask/(\\d+)/([^/]+)(/done)?$");
    private static final long KEEP_MS = 3_600_000L;

    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);

    private static final class Task {
        long id;
        String fileId;
        byte[] png;
        long created;
        long readyAt;
        long processingMs;
    }

    @Override
    public Reply handle(Req r) {
        if (r.path.equals("/q_sky_mask")) {
            r.requireMethod("POST");
            return upload(r);
        }
        Matcher m = TASK.matcher(r.path);
        if (!m.matches()) return null;
        Task t = tasks.get(Long.parseLong(m.group(1)));
        if (t == null || !t.fileId.equals(m.group(2))) {
            return Reply.json(404, Json.obj("status", "failed", "errorCode", "taskNotFound"));
        }
        if (m.group(3) != null) {
            tasks.remove(t.id);
            return Reply.json(Json.obj("success", true));
        }
        r.requireMethod("GET");
        long left = t.readyAt - System.currentTimeMillis();
        if (left > 0) return status(t, "processing", left);
        return new Reply(200, "image/png", t.png).header("X-Task-Processing-Time", Long.toString(t.processingMs));
    }

    private Reply upload(Req r) {
        if (r.param("cid") == null || r.param("cid").isEmpty()) throw new BadRequest(400, "badRequest", "cid parameter missing");
        long now = System.currentTimeMillis();
        tasks.values().removeIf(t -> now - t.created > KEEP_MS);
        Map<String, byte[]> parts = multipart(r);
        byte[] photo = parts.get("file");
        if (photo == null) return Reply.json(Json.obj("status", "failed", "errorCode", "fileMissing"));
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(photo));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) return Reply.json(Json.obj("status", "failed", "errorCode", "badImage"));
        int kBlur = intPart(parts, "k_blur"), sBlur = intPart(parts, "s_blur");

        Task t = new Task();
        t.id = nextId.getAndIncrement();
        t.fileId = StubServer.randomHex(12);
        t.created = now;
        t.png = StubServer.encode(mask(img, kBlur, sBlur), "png");
        t.processingMs = Math.max(1, System.currentTimeMillis() - now);
        boolean queued = "1".equals(r.param("queued"));
        // a queued task becomes ready after a delay that grows with the photo's size
        t.readyAt = queued ? now + 1000 + (long) img.getWidth() * img.getHeight() / 2000 : now;
        tasks.put(t.id, t);
        if (queued) return status(t, "queued", t.readyAt - now);
        return new Reply(200, "image/png", t.png)
                .header("X-Task-ID", Long.toString(t.id))
                .header("X-File-ID", t.fileId)
                .header("X-Task-Processing-Time", Long.toString(t.processingMs));
    }

    private Reply status(Task t, String status, long waitMs) {
        int position = 0;
        for (Task o : tasks.values()) if (o.readyAt > System.currentTimeMillis() && o.id <= t.id) position++;
        return Reply.json(Json.obj("status", status, "taskId", t.id, "fileId", t.fileId,
                        "processingTime", waitMs, "queuePosition", position))
                .header("X-Task-ID", Long.toString(t.id))
                .header("X-File-ID", t.fileId);
    }

    private static int intPart(Map<String, byte[]> parts, String name) {
        byte[] v = parts.get(name);
        if (v == null) return 1;
        try {
            return Math.max(0, Math.min(8, Integer.parseInt(new String(v, StandardCharsets.UTF_8).trim())));
        } catch (NumberFormatException e) {
            throw new BadRequest(400, "badRequest", name + " is not a number");
        }
    }

    // ------------------------------------------------------------------ the mask rule

    /**
     * Sky score per pixel (blue-ness times brightness, or bright low-saturation grey for
     * clouds/overcast), smoothed by s_blur, thresholded, kept only where connected to the top
     * edge, then edge-softened by k_blur. Returns an 8-bit grey image, 255 = sky.
     */
    static BufferedImage mask(BufferedImage img, int kBlur, int sBlur) {
        int w = img.getWidth(), h = img.getHeight();
        int scale = Math.max(1, Math.max(w, h) / 512);
        float[] score = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                double lum = 0.299 * r + 0.587 * g + 0.114 * b;
                int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                double sat = max == 0 ? 0 : (max - min) / (double) max;
                double blue = clamp01((b - r) / 60.0) * clamp01((b - g + 40) / 60.0) * clamp01((lum - 60) / 80.0);
                double grey = clamp01((lum - 160) / 50.0) * clamp01((0.25 - sat) / 0.15);
                score[y * w + x] = (float) Math.max(blue, grey);
            }
        }
        if (sBlur > 0) boxBlur(score, w, h, sBlur * scale);

        // flood fill from the top row through sky-like pixels
        boolean[] sky = new boolean[w * h];
        int[] stack = new int[w * h];
        int top = 0;
        for (int x = 0; x < w; x++) {
            if (score[x] >= 0.5f) {
                sky[x] = true;
                stack[top++] = x;
            }
        }
        while (top > 0) {
            int i = stack[--top];
            int x = i % w, y = i / w;
            int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int n : next) {
                if (n >= 0 && !sky[n] && score[n] >= 0.5f) {
                    sky[n] = true;
                    stack[top++] = n;
                }
            }
        }
        float[] out = new float[w * h];
        for (int i = 0; i < out.length; i++) out[i] = sky[i] ? 1f : 0f;
        if (kBlur > 0) boxBlur(out, w, h, kBlur * scale);

        BufferedImage m = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] px = ((java.awt.image.DataBufferByte) m.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < out.length; i++) px[i] = (byte) Math.round(out[i] * 255);
        return m;
    }

    /** Separable box blur of the given radius, in place (prefix sums, so any radius is cheap). */
    private static void boxBlur(float[] a, int w, int h, int radius) {
        float[] tmp = new float[a.length];
        double[] pre = new double[Math.max(w, h) + 1];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) pre[x + 1] = pre[x] + a[y * w + x];
            for (int x = 0; x < w; x++) {
                int lo = Math.max(0, x - radius), hi = Math.min(w, x + radius + 1);
                tmp[y * w + x] = (float) ((pre[hi] - pre[lo]) / (hi - lo));
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) pre[y + 1] = pre[y] + tmp[y * w + x];
            for (int y = 0; y < h; y++) {
                int lo = Math.max(0, y - radius), hi = Math.min(h, y + radius + 1);
                a[y * w + x] = (float) ((pre[hi] - pre[lo]) / (hi - lo));
            }
        }
    }

    private static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    // ------------------------------------------------------------------ multipart/form-data

    private static Map<String, byte[]> multipart(Req r) {
        String ct = r.contentType();
        int bi = ct.indexOf("boundary=");
        if (!ct.toLowerCase().startsWith("multipart/form-data") || bi < 0) {
            throw new BadRequest(400, "badRequest", "multipart/form-data expected");
        }
        String boundary = ct.substring(bi + 9).replaceAll(";.*$", "").replace("\"", "").trim();
        byte[] body = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        List<Integer> marks = new ArrayList<>();
        for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) marks.add(i);
        for (int k = 0; k + 1 < marks.size(); k++) {
            int start = marks.get(k) + delim.length;
            int end = marks.get(k + 1);
            if (start + 2 <= end && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) continue;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            int dataStart = headerEnd + 4;
            int dataEnd = end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n' ? end - 2 : end;
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            parts.put(name.group(1), data);
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
