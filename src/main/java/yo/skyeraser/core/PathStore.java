package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The marker strokes of the editor, in photo coordinates. Pen type 1 (red) erases: its paint
 * fills the mask; pen type 2 (blue) recovers: its paint clears the mask. Strokes drawn while a
 * colour-kill selection is open are kept (takePath) until the session ends (endPath): they count
 * only inside the selection (composeMask) and mark it on the selection bitmap (drawTo).
 */
public class PathStore {

    public interface PathListener {
        void onPathUpdated();

        void onPathFinished();
    }

    /** A stroke with the paint it goes into the result mask with. */
    public static class PathRecord {
        public final Path path = new Path();
        public final Paint paint;
        final int penType;
        /** Screen pixels the finger moved along this stroke. */
        float screenLength;

        PathRecord(int penType, Paint paint) {
            this.penType = penType;
            this.paint = paint;
        }
    }

    private final DrawingView host;
    private PathListener listener;
    private int penType = 1;
    private PathRecord current;
    private boolean drawing;
    private float lastX, lastY, lastScreenX, lastScreenY;
    private final List<PathRecord> kept = new ArrayList<>();
    private final Paint dstInPaint = new Paint();

    public PathStore(DrawingView host) {
        this.host = host;
        dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    public void setPenType(int penType) {
        this.penType = penType;
    }

    public int getMode() {
        return penType;
    }

    /**
     * DOWN starts a stroke, MOVE extends it, UP ends it (the listener hears each); CANCEL drops
     * it. False when the event continues no stroke.
     */
    public boolean addPoint(MotionEvent e, float x, float y) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new PathRecord(penType, createPaint(penType, host.getPenStrokeWidth()));
                current.path.moveTo(x, y);
                drawing = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawing) {
                    return false;
                }
                current.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                current.screenLength += (float) Math.hypot(e.getX() - lastScreenX, e.getY() - lastScreenY);
                break;
            case MotionEvent.ACTION_UP:
                if (!drawing) {
                    return false;
                }
                current.path.lineTo(x, y);
                current.screenLength += (float) Math.hypot(e.getX() - lastScreenX, e.getY() - lastScreenY);
                drawing = false;
                if (listener != null) {
                    listener.onPathFinished();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return false;
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        lastScreenX = e.getX();
        lastScreenY = e.getY();
        if (listener != null) {
            listener.onPathUpdated();
        }
        return true;
    }

    private Paint createPaint(int type, float width) {
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width);
        if (type == 2) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setColor(host.getMaskColor() | 0xff000000);
        }
        return paint;
    }

    public boolean isDrawingPath() {
        return drawing;
    }

    /** A stroke is being drawn, or is finished and not yet ended. */
    public boolean hasActivePath() {
        return current != null;
    }

    /** The finished stroke; it is kept with the session's strokes. */
    public PathRecord takePath() {
        PathRecord record = current;
        current = null;
        if (record != null) {
            kept.add(record);
        }
        return record;
    }

    /** Drops the last kept stroke (one that erased nothing). */
    public void discardPath() {
        if (!kept.isEmpty()) {
            kept.remove(kept.size() - 1);
        }
    }

    /** Undo of a session stroke: the last kept stroke goes. */
    public void clearSelection() {
        discardPath();
    }

    /** Ends the stroke and the session's strokes. */
    public void endPath() {
        current = null;
        drawing = false;
        kept.clear();
    }

    /** Drops the stroke in progress (a pan or zoom began). */
    public void reset() {
        current = null;
        drawing = false;
    }

    public void clear() {
        endPath();
    }

    /** The stroke in progress with its own paint. */
    public void redrawTo(Canvas canvas) {
        if (current != null) {
            canvas.drawPath(current.path, current.paint);
        }
    }

    /** The stroke in progress, kept only inside the selection mask. */
    public void applyMask(Canvas canvas, Bitmap mask) {
        if (current == null) {
            return;
        }
        canvas.drawPath(current.path, current.paint);
        canvas.drawBitmap(mask, 0, 0, dstInPaint);
    }

    /**
     * Marks the kept strokes on a selection bitmap: red paints over selected pixels only,
     * blue brings them back to the mask colour. The bitmap's alpha stays.
     */
    public void drawTo(Canvas canvas) {
        for (PathRecord record : kept) {
            Paint paint = new Paint(record.paint);
            paint.setColor(record.penType == 2 ? host.getMaskColor() | 0xff000000 : 0xffff0000);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawPath(record.path, paint);
        }
    }

    public void drawPaths(Canvas canvas) {
        drawTo(canvas);
    }

    /**
     * Adds what the kept strokes erase inside the selection mask to the canvas: the strokes in
     * order (blue clears red) on the scratch bitmap, cut to the mask, drawn over the canvas.
     */
    public void composeMask(Canvas canvas, Bitmap scratch, Bitmap mask) {
        scratch.eraseColor(0);
        Canvas scratchCanvas = new Canvas(scratch);
        for (PathRecord record : kept) {
            scratchCanvas.drawPath(record.path, record.paint);
        }
        scratchCanvas.drawBitmap(mask, 0, 0, dstInPaint);
        canvas.drawBitmap(scratch, 0, 0, null);
    }

    /** Screen pixels of the session's red strokes. */
    public int getRedPathLength() {
        float length = 0;
        for (PathRecord record : kept) {
            if (record.penType == 1) {
                length += record.screenLength;
            }
        }
        return (int) length;
    }
}
