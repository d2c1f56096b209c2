package yo.skyeraser.utils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Matrix helpers of the sky eraser: how a photo of a given size (and rotation) is placed into a
 * target rect, and the rect steps of its animations.
 */
public abstract class BitmapUtils {

    /**
     * The photo (width x height), turned by rotation degrees (multiples of 90) about its origin and
     * shifted back into positive coordinates, scaled to fit the rect whole and centred in it.
     */
    public static void setupMatrix(int width, int height, Rect rect, Matrix matrix, float rotation) {
        boolean swapped = ((int) rotation / 90) % 2 != 0;
        float rotatedWidth = swapped ? height : width;
        float rotatedHeight = swapped ? width : height;
        matrix.reset();
        matrix.postRotate(rotation);
        // Brings the rotated photo's bounds back to the origin.
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        float scale = Math.min(rect.width() / rotatedWidth, rect.height() / rotatedHeight);
        matrix.postScale(scale, scale);
        matrix.postTranslate(rect.left + (rect.width() - rotatedWidth * scale) / 2f,
                rect.top + (rect.height() - rotatedHeight * scale) / 2f);
    }

    /**
     * A landscape (wide) photo: its width fills the rect, centred vertically.
     */
    public static void fitLandscape(int width, int height, Rect rect, Matrix matrix) {
        float scale = rect.width() / (float) width;
        matrix.setScale(scale, scale);
        matrix.postTranslate(rect.left, rect.top + (rect.height() - height * scale) / 2f);
    }

    /**
     * A portrait (tall) photo: its height fills the rect, centred horizontally.
     */
    public static void fitPortrait(int width, int height, Rect rect, Matrix matrix) {
        float scale = rect.height() / (float) height;
        matrix.setScale(scale, scale);
        matrix.postTranslate(rect.left + (rect.width() - width * scale) / 2f, rect.top);
    }

    /**
     * out = from + (to - from) * t, side by side.
     */
    public static void interpolate(RectF out, float t, RectF from, RectF to) {
        out.set(from.left + (to.left - from.left) * t,
                from.top + (to.top - from.top) * t,
                from.right + (to.right - from.right) * t,
                from.bottom + (to.bottom - from.bottom) * t);
    }
}
