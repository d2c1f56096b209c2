/*
 * Produces a PNG image of the configured size in which every pixel is fully transparent, and
 * serves it as an in-memory input stream. Each openStream call renders and encodes the image
 * again, so every caller gets its own stream. Any failure inside makes openStream return null
 * rather than throw.
 */
package yo.lib.util.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.core.service.CrashReporter;

public final class TransparentPngStream extends StreamSource {
    private final int width;
    private final int height;

    public TransparentPngStream(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public InputStream openStream() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            if (bitmap == null)
                throw new Error("Failed to allocate buffer");
            // Colour value 0 has alpha 0, so every pixel becomes fully transparent.
            bitmap.eraseColor(0);
            bitmap.setHasAlpha(true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the output.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            if (!ok) {
                IllegalStateException error = new IllegalStateException("Failed to compress mask bitmap");
                CrashReporter.Companion.recordException(error);
                // The handler below catches this IOException, so callers still get null; the cause
                // is kept only in the crash report.
                throw new IOException("Failed to compress mask bitmap");
            }
            bitmap.recycle();
            byte[] data = stream.toByteArray();
            stream.close();
            return new ByteArrayInputStream(data);
        } catch (Exception ex) {
            return null;
        }
    }
}
