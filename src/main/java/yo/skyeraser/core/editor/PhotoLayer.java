/*
 * Moves and scales a photo on the editor canvas by editing a transformation matrix taken from the
 * editor. Each touch event goes first to a pinch detector, whose listener builds scale-plus-pan
 * matrices and falls back to the editor's limitScale and limitTranslation when the result is not
 * allowed. When no pinch is running, events go to a TouchHandler holding the same matrix. Changes
 * are pushed back with applyMatrix, and a rejected result on release is animated into the clip
 * rect.
 */
package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import yo.skyeraser.mp.util.Logger;
import yo.skyeraser.utils.BitmapUtils;
import yo.skyeraser.utils.RotateGestureDetector;
import yo.skyeraser.utils.TouchHandler;

public class PhotoLayer implements Editor.EditorListener, TouchHandler.TouchHandlerListener {
    private final Bitmap bitmap;
    private final Editor editor;
    private final Matrix matrix;
    private final TouchHandler touchHandler;
    private final ScaleListener scaleListener;
    private PanListener panListener;
    private final ScaleGestureDetector scaleDetector;
    private final RotateGestureDetector rotateDetector;
    private PhotoLayerCallback callback;
    /**
     * Set by onScaleEnd; onTouch clears it, restarts the touch handler from the next event and
     * consumes that event.
     */
    private boolean resetPending;

    public interface PhotoLayerCallback {
        void onTransformStart();
        void onTransformEnd();
    }

    /**
     * The listener and the TouchHandler share one matrix object; the final applyMatrix pushes the
     * starting matrix to the editor before any touch.
     */
    public PhotoLayer(Context context, Editor editor, Bitmap bitmap) {
        this.editor = editor;
        this.bitmap = bitmap;

        matrix = editor.getMatrix();

        this.editor.setListener(this);

        scaleListener = new ScaleListener();
        panListener = new PanListener();
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        rotateDetector = new RotateGestureDetector(context, panListener);
        touchHandler = new TouchHandler(matrix, editor);
        touchHandler.setListener(this);

        editor.applyMatrix(matrix);
    }

    /**
     * Editor change notifications reach the callback as the start of a transform.
     */
    @Override
    public void onChanged() {
        if (callback != null) {
            callback.onTransformStart();
        }
    }

    /**
     * Applies the current matrix; on ACTION_UP, when the editor did not accept it,
     * animates the photo to the clip rect.
     */
    private void handleTouch(final MotionEvent event) {
        // Invalidation comes before applyMatrix, so a redraw is requested even when the matrix is
        // rejected.
        editor.invalidate();

        final boolean isTransformed = editor.applyMatrix(matrix);

        if (event.getAction() == MotionEvent.ACTION_UP && !isTransformed) {
            animateToRect(editor.getClipRect());
        }
    }

    /**
     * Moves the photo from its current on-screen rect toward the clip rect over 300 ms, easing in
     * and out.
     */
    private class RectAnimation extends Animation {
        private final RectF startRect = new RectF();
        private final RectF endRect = new RectF();
        private final RectF centerRect = new RectF();
        private final RectF tempRect = new RectF();

        private RectAnimation(RectF start, RectF end, RectF center) {
            startRect.set(start);
            endRect.set(end);
            centerRect.set(center);

            setDuration(300);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // tempRect is filled by BitmapUtils.interpolate from the eased time, the photo's
            // current screen rect and the clip rect.
            BitmapUtils.interpolate(tempRect, interpolatedTime, endRect, centerRect);

            // Fitting the whole bitmap into tempRect with CENTER keeps its aspect ratio throughout
            // the animation.
            matrix.setRectToRect(startRect, tempRect, Matrix.ScaleToFit.CENTER);
            editor.applyMatrix(matrix);
            editor.invalidate();
        }
    }

    /**
     * Does nothing for a null clip rect. endRect receives the bitmap bounds mapped by the current
     * matrix, which is where the photo is drawn now, and serves as the animation's starting screen
     * rect.
     */
    public void animateToRect(RectF clipRect) {
        if (clipRect == null) return;

        RectF endRect = new RectF();
        RectF startRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(endRect, startRect);

        editor.startAnimation(new RectAnimation(startRect, endRect, clipRect));
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, null);
    }

    public boolean onTouch(final MotionEvent event) {
        // The scale detector sees every event first, so it keeps tracking pointers while the touch
        // handler is active.
        final boolean matrixChanged = scaleDetector.onTouchEvent(event);
        // The first event after a scale gesture restarts the touch handler
        if (resetPending) {
            touchHandler.restart(event);
            resetPending = false;
            return true;
        }
        // While a pinch runs, an active touch handler is cancelled so that only the scale path
        // moves the photo.
        if (!scaleDetector.isInProgress()) {
            if (touchHandler.onTouchEvent(event)) {
                handleTouch(event);
            }
        } else if (touchHandler.isInProgress()) {
            touchHandler.cancel();
        }
        // Scale changes also go through handleTouch, so the matrix reaches the editor and a
        // rejected result on ACTION_UP is animated back.
        if (matrixChanged) {
            handleTouch(event);
            return true;
        }
        return false;
    }

    public void setCallback(PhotoLayerCallback callback) {
        this.callback = callback;
    }

    /**
     * lastFocusX and lastFocusY hold the previous pinch focus, so moving the fingers during a
     * pinch also pans the photo.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float lastFocusX = 0;
        private float lastFocusY = 0;
        private Matrix scaleMatrix = new Matrix();
        private Matrix tempMatrix = new Matrix();

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (callback != null) {
                callback.onTransformStart();
            }
            float scaleFactor = detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            // A point p maps to focus + factor * (p - focus) + delta; with factor 2, focus 100,100
            // and delta 5,0, the point 110,100 ends at 125,100.
            scaleMatrix.reset();
            scaleMatrix.postTranslate(-focusX, -focusY);
            scaleMatrix.postScale(scaleFactor, scaleFactor);

            float deltaX = focusX - lastFocusX;
            float deltaY = focusY - lastFocusY;
            scaleMatrix.postTranslate(focusX + deltaX, focusY + deltaY);

            tempMatrix.set(matrix);
            tempMatrix.postConcat(scaleMatrix);

            // The candidate is tested on a copy, so the live matrix changes only when the editor
            // allows the result.
            if (editor.isMatrixAllowed(tempMatrix)) {
                matrix.postConcat(scaleMatrix);
            }
            else {
                // Fallback: scale about the focus without the pan, let the editor clamp the scale,
                // then add the pan back and check the translation.
                scaleMatrix.reset();
                scaleMatrix.postTranslate(-focusX, -focusY);
                scaleMatrix.postScale(scaleFactor, scaleFactor);
                scaleMatrix.postTranslate(focusX, focusY);

                Matrix overlayMatrix = editor.limitScale(scaleMatrix);
                if (overlayMatrix != null) {
                    overlayMatrix.postTranslate(deltaX, deltaY);
                    // Returning here skips the lastFocus update, so the next delta is measured
                    // from the older focus.
                    if (editor.limitTranslation(overlayMatrix) == null) return true;
                    matrix.postConcat(overlayMatrix);
                }
            }

            lastFocusX = focusX;
            lastFocusY = focusY;

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Logger.debug("PhotoLayer::ScaleListener", "onScaleBegin: detector=%s", detector);

            // Seeding the last focus with the starting focus makes the first delta zero.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            Logger.debug("PhotoLayer::ScaleListener", "onScaleEnd:");

            if (callback != null) {
                callback.onTransformEnd();
            }

            resetPending = true;
        }
    }

    private class PanListener extends RotateGestureDetector.RotateGestureListener {
        private float lastX = 0;
        private float lastY = 0;
        private Matrix deltaMatrix = new Matrix();
        private Matrix tempMatrix = new Matrix();

    }
}
