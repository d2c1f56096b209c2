package yo.skyeraser.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import yo.skyeraser.drawable.MagnifyGlassDrawable;

/**
 * What the editor draws over the photo while a finger is down: the pen's outline under the
 * finger and a magnifying glass of the spot in the top corner away from the finger. Drawn in
 * photo coordinates (inside the drawing matrix).
 */
public class PaintManager {
    /** The pen outline's width on screen, px. */
    private static final float OUTLINE_WIDTH = 2;

    private final DrawingView host;
    private final MagnifyGlassDrawable glass = new MagnifyGlassDrawable();
    private final Paint outlinePaint = new Paint();
    private boolean touching;
    private float x, y;

    public PaintManager(DrawingView host) {
        this.host = host;
        glass.setShowCrosshair(true);
        glass.setRingWidth((int) OUTLINE_WIDTH);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0xffffffff);
    }

    public void onPhotoSet() {
        glass.setSourceBitmap(host.getDrawCache());
        glass.setOffset(host.getPaddingX(), host.getPaddingY());
        touching = false;
    }

    public void setRotation(int rotation) {
        glass.setRotation(rotation);
    }

    /** scale: screen pixels per photo pixel; the outline stays thin and the glass shows twice that. */
    public void setStrokeWidth(float scale) {
        outlinePaint.setStrokeWidth(OUTLINE_WIDTH / scale);
        glass.setScale(2 * scale);
    }

    public void updateTouch(MotionEvent e, float photoX, float photoY) {
        int action = e.getActionMasked();
        touching = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        x = photoX;
        y = photoY;
        glass.setPosition(photoX, photoY);
        glass.setAlignRight(e.getX() < host.getWidth() / 2f);
    }

    public void drawOverlay(Canvas canvas) {
        if (!touching) {
            return;
        }
        if (host.isPenBrush()) {
            canvas.drawCircle(x, y, host.getPenStrokeWidth() / 2, outlinePaint);
        }
        glass.setMatrix(host.getInvertedDrawMatrix());
        glass.draw(canvas);
    }

    public void reset() {
        touching = false;
    }

    public void release() {
        glass.recycle();
    }
}
