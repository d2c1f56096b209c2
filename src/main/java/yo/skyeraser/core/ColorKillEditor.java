package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.Deque;

import yo.skyeraser.core.utils.BitmapHelper;

/**
 * The yellow selection of the sky: a tap on the photo selects the pixels of the tapped colour
 * (colour killer mode 1: all over the photo; mode 2: only those joined to the tapped pixel), and
 * each further tap adds to it. The mask is sized like the photo; it is null while no selection
 * is open. getMask() is the selection with the session's strokes marked on it; resetMask()
 * brings it back to the bare selection.
 */
public class ColorKillEditor {

    public interface Listener {
        void onMaskReset();

        void onMaskApplied();

        void onSaveRequested();
    }

    /** Largest difference of a colour channel that still counts as the tapped colour. */
    private static final int COLOR_TOLERANCE = 24;

    private final DrawingView host;
    private Listener listener;
    private Bitmap mask;
    /** The bare selection as a PNG; the states before each tap, for undo (null = none). */
    private byte[] selection;
    private final Deque<byte[]> history = new ArrayDeque<>();
    private boolean tapPending;

    public ColorKillEditor(DrawingView host) {
        this.host = host;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public DrawingView getHost() {
        return host;
    }

    public Bitmap getMask() {
        return mask;
    }

    public boolean isActive() {
        return mask != null;
    }

    /** A new photo: no selection. */
    public void init() {
        reset();
    }

    /** A tap (down and up without a gesture between) selects at the point. */
    public void handleSelectTouch(MotionEvent e, float x, float y) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            tapPending = true;
            return;
        }
        if (action != MotionEvent.ACTION_UP || !tapPending) {
            return;
        }
        tapPending = false;
        Bitmap photo = host.getPhoto();
        final int px = (int) x, py = (int) y;
        if (px < 0 || py < 0 || px >= photo.getWidth() || py >= photo.getHeight()) {
            return;
        }
        if (listener != null) {
            listener.onSaveRequested();
            listener.onMaskReset();
        }
        host.post(() -> select(px, py));
    }

    private void select(int px, int py) {
        Bitmap photo = host.getPhoto();
        if (photo == null || photo.isRecycled()) {
            return;
        }
        int w = photo.getWidth(), h = photo.getHeight();
        int[] pixels = new int[w * h];
        photo.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] selected = new int[w * h];
        if (selection != null) {
            Bitmap old = BitmapHelper.decode(selection);
            old.getPixels(selected, 0, w, 0, 0, w, h);
            BitmapHelper.recycle(old);
        }
        int target = pixels[px + py * w];
        int color = host.getMaskColor();
        if (host.getColorKillerMode() == 1) {
            for (int i = 0; i < pixels.length; i++) {
                if (isNear(pixels[i], target)) {
                    selected[i] = color;
                }
            }
        } else {
            boolean[] seen = new boolean[w * h];
            int[] stack = new int[w * h];
            int top = 0;
            stack[top++] = px + py * w;
            seen[px + py * w] = true;
            while (top > 0) {
                int i = stack[--top];
                selected[i] = color;
                int x = i % w, y = i / w;
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && isNear(pixels[n], target)) {
                        seen[n] = true;
                        stack[top++] = n;
                    }
                }
            }
        }
        history.push(selection == null ? new byte[0] : selection);
        if (mask == null || mask.isRecycled()) {
            mask = BitmapHelper.allocate(w, h);
        }
        mask.setPixels(selected, 0, w, 0, 0, w, h);
        selection = BitmapHelper.compressToPng(mask);
        if (listener != null) {
            listener.onMaskApplied();
        }
    }

    private static boolean isNear(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) <= COLOR_TOLERANCE
                && Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) <= COLOR_TOLERANCE
                && Math.abs((a & 0xff) - (b & 0xff)) <= COLOR_TOLERANCE;
    }

    /** The mask back to the bare selection (the strokes' marks gone). */
    public void resetMask() {
        if (mask == null || selection == null) {
            return;
        }
        Bitmap bare = BitmapHelper.decode(selection);
        int w = bare.getWidth(), h = bare.getHeight();
        int[] pixels = new int[w * h];
        bare.getPixels(pixels, 0, w, 0, 0, w, h);
        mask.setPixels(pixels, 0, w, 0, 0, w, h);
        BitmapHelper.recycle(bare);
    }

    /** Undo of the last tap: the selection before it, none after the first. */
    public void undo() {
        if (history.isEmpty()) {
            return;
        }
        byte[] previous = history.pop();
        if (previous.length == 0) {
            closeSelection();
            return;
        }
        selection = previous;
        resetMask();
    }

    /** The selection went into the result mask: the session ends. */
    public void commit() {
        closeSelection();
    }

    /** A pan or zoom began: the tap is off. */
    public void cancel() {
        tapPending = false;
    }

    public void reset() {
        closeSelection();
    }

    public void release() {
        closeSelection();
    }

    private void closeSelection() {
        BitmapHelper.recycle(mask);
        mask = null;
        selection = null;
        history.clear();
        tapPending = false;
    }
}
