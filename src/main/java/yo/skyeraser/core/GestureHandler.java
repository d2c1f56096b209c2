package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Two-finger pan and pinch zoom of the editor. Zoom steps go to postConcatListener, pan steps to
 * postConcatAltListener, each as a matrix to compose onto the drawing matrix. getScale() is the
 * drawing matrix's scale: the fit scale (setBaseScale) times the zoom, never under setMinScale.
 */
public class GestureHandler {

    public interface MatrixListener {
        void onMatrix(Matrix m);
    }

    public MatrixListener postConcatListener;
    public MatrixListener postConcatAltListener;

    private final ScaleGestureDetector scaleDetector;
    private float baseScale = 1, minScale = 0, scale = 1;
    private boolean active;
    private float focusX, focusY;

    public GestureHandler(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(minScale, scale * detector.getScaleFactor());
                float factor = newScale / scale;
                scale = newScale;
                Matrix m = new Matrix();
                m.setScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                if (postConcatListener != null) {
                    postConcatListener.onMatrix(m);
                }
                return true;
            }
        });
    }

    public void setBaseScale(float baseScale) {
        this.baseScale = baseScale;
        this.scale = baseScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public float getScale() {
        return scale;
    }

    public void reset() {
        scale = baseScale;
        active = false;
    }

    /**
     * True from the moment a second finger touches until the last one lifts: those events pan
     * and zoom and draw nothing.
     */
    public boolean isGestureActive(MotionEvent e) {
        scaleDetector.onTouchEvent(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            active = false;
        }
        if (e.getPointerCount() > 1) {
            float x = 0, y = 0;
            int skip = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
            int count = 0;
            for (int i = 0; i < e.getPointerCount(); i++) {
                if (i != skip) {
                    x += e.getX(i);
                    y += e.getY(i);
                    count++;
                }
            }
            x /= count;
            y /= count;
            if (active && action == MotionEvent.ACTION_MOVE && postConcatAltListener != null) {
                Matrix m = new Matrix();
                m.setTranslate(x - focusX, y - focusY);
                postConcatAltListener.onMatrix(m);
            }
            focusX = x;
            focusY = y;
            active = true;
        }
        boolean result = active;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            active = false;
        }
        return result;
    }
}
