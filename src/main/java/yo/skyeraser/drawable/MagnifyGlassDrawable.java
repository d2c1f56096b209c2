/*
 * Draws a circular magnified view of a source bitmap. renderMagnifier paints a white disc into a
 * reusable square buffer, draws the rotated and scaled source through it with SRC_IN so only the
 * disc keeps image pixels, then outlines the rim. draw places that buffer in a top corner of the
 * target canvas under the caller's matrix and can add a crosshair. The setters only store state
 * that the next draw reads; after recycle the buffer is gone and draw paints nothing.
 */
package yo.skyeraser.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import rs.lib.DeviceProfile;

import yo.skyeraser.mp.util.Logger;

public class MagnifyGlassDrawable extends Drawable {
    private Bitmap sourceBitmap;
    private int rotation;
    private float scale;
    private Matrix matrix;
    private boolean showCrosshair;
    private float centerX;
    private float centerY;
    private final Paint ringPaint;
    private final Paint crosshairPaint;
    private final Paint maskPaint;

    private Bitmap buffer;
    private final Paint fillPaint;
    private final int size;
    private final float radius;
    private boolean alignRight;
    private int topMargin;
    private final Canvas bufferCanvas;
    private float offsetX;
    private float offsetY;

    public MagnifyGlassDrawable() {
        // The buffer side is a fifth of the device's larger screen dimension, so 1920 gives 384 px
        // and a radius of 192. The halving is integer division, so an odd size such as 385 also
        // gives a radius of 192.
        size = DeviceProfile.getMaxDimension() / 5;
        radius = size / 2;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(1);
        ringPaint.setColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.FILL);
        crosshairPaint = new Paint();
        crosshairPaint.setAntiAlias(false);
        crosshairPaint.setColor(0xFF000000);
        crosshairPaint.setStyle(Paint.Style.STROKE);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        // SRC_IN keeps source pixels only where the buffer already has alpha, which is why the
        // disc has to be drawn before the bitmap.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private Bitmap renderMagnifier(Bitmap bitmap) {
        if (buffer == null) return null;
        // Clearing to transparent on every render leaves the corners outside the disc empty, which
        // is why getOpacity reports TRANSLUCENT.
        buffer.eraseColor(0x00000000);
        bufferCanvas.drawCircle(radius, radius, radius, ringPaint);

        Matrix localMatrix = new Matrix();
        // Rotation is applied first and scaling second, both about the buffer centre, so the
        // magnified point stays in the middle.
        localMatrix.setRotate(rotation, radius, radius);
        localMatrix.postScale(scale, scale, radius, radius);

        float dx = centerX - offsetX;
        float dy = centerY - offsetY;
        bufferCanvas.save();
        bufferCanvas.concat(localMatrix);
        // Shifting by radius minus the position puts source point (dx, dy) at the buffer centre.
        // For example, position (500, 300) with offset (100, 0) and radius 192 draws the bitmap at
        // (-208, -108).
        bufferCanvas.drawBitmap(bitmap, -(dx - radius), -(dy - radius), maskPaint);
        bufferCanvas.restore();
        // The rim is a stroke in crosshairPaint, whose width comes from setRingWidth. It is drawn
        // after restore, so it is neither rotated nor scaled.
        bufferCanvas.drawCircle(radius, radius, radius, crosshairPaint);
        return buffer;
    }

    private void drawMagnifier(Canvas canvas, float destX, float destY, Bitmap bitmap) {
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(bitmap, destX, destY, null);
        if (showCrosshair) {
            // Each crosshair arm reaches a tenth of the buffer size from the centre, which is 38.4
            // px for a 384 px buffer.
            float cx = destX + bitmap.getWidth() / 2.0F;
            float cy = destY + bitmap.getHeight() / 2.0F;
            float dx = size / 10.0F;
            canvas.drawLine(cx, cy - dx, cx, cy + dx, crosshairPaint);
            canvas.drawLine(cx - dx, cy, cx + dx, cy, crosshairPaint);
        }
        canvas.restore();
    }

    public void setPosition(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void recycle() {
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap magnifyGlassBitmap = renderMagnifier(sourceBitmap);
        if (magnifyGlassBitmap == null) return;
        int screenWidth = canvas.getWidth();
        // Right alignment measures from the canvas's right edge: a 1080 px canvas, a 384 px buffer
        // and a zero margin put x at 696.
        int x = !alignRight ? topMargin : screenWidth - topMargin - magnifyGlassBitmap.getWidth();
        int y = topMargin;
        drawMagnifier(canvas, x, y, magnifyGlassBitmap);
    }

    public void setShowCrosshair(boolean show) {
        showCrosshair = show;
    }

    public void setRingWidth(int width) {
        crosshairPaint.setStrokeWidth(width);
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public void setOffset(int x, int y) {
        // renderMagnifier subtracts this offset from the position to get coordinates in the source
        // bitmap.
        offsetX = x;
        offsetY = y;
    }

    public void setRotation(int degrees) {
        rotation = degrees;
    }

    public void setAlignRight(boolean value) {
        alignRight = value;
    }

    public void setScale(float scale) {
        Logger.log("MagnifyGlassDrawable", "setScale: scale=%f", scale);

        this.scale = scale;
    }
}
