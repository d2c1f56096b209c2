package yo.skyeraser.utils;

import android.graphics.Matrix;
import android.view.MotionEvent;

import yo.skyeraser.core.editor.Editor;

/**
 * Single-finger drag of the photo: each move shifts the given matrix by the finger's step, cut by
 * the editor's translation limit. A drag runs from the finger's down to its up (or cancel).
 */
public class TouchHandler {

    /** Told when a drag starts to move the photo. */
    public interface TouchHandlerListener {
        void onChanged();
    }

    private final Matrix matrix;
    private final Editor editor;
    private final Matrix step = new Matrix();
    private TouchHandlerListener listener;
    private boolean inProgress;
    private boolean moved;
    private float lastX;
    private float lastY;

    public TouchHandler(Matrix matrix, Editor editor) {
        this.matrix = matrix;
        this.editor = editor;
    }

    public void setListener(TouchHandlerListener listener) {
        this.listener = listener;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /** Ends the drag; the matrix keeps the steps already taken. */
    public void cancel() {
        inProgress = false;
    }

    /** Starts a new drag from the event's first finger, as a down would. */
    public void restart(MotionEvent event) {
        lastX = event.getX(0);
        lastY = event.getY(0);
        moved = false;
        inProgress = event.getActionMasked() != MotionEvent.ACTION_UP
                && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
    }

    /** True when the event changed the matrix or ended a drag. */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                restart(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress || event.getPointerCount() > 1) return false;
                float x = event.getX(0);
                float y = event.getY(0);
                step.setTranslate(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                Matrix limited = editor.limitTranslation(step);
                if (limited == null) return false;
                if (!moved && listener != null) {
                    listener.onChanged();
                }
                moved = true;
                matrix.postConcat(limited);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasInProgress = inProgress;
                inProgress = false;
                return wasInProgress;
            default:
                return false;
        }
    }
}
