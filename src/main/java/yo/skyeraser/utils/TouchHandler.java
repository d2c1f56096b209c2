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

    /** Starts a new drag from the event's finger that stays down, as a down would. */
    public void restart(MotionEvent event) {
        seed(event);
        moved = false;
        inProgress = event.getActionMasked() != MotionEvent.ACTION_UP
                && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
    }

    /** Follows the first finger that stays down (a lifting finger is skipped). */
    private void seed(MotionEvent event) {
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0
                && event.getPointerCount() > 1 ? 1 : 0;
        lastX = event.getX(index);
        lastY = event.getY(index);
    }

    /** True when the event changed the matrix or ended a drag. */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                restart(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress) return false;
                float x = event.getX(0);
                float y = event.getY(0);
                // More than one finger pans nothing here; the step is only tracked.
                if (event.getPointerCount() > 1) {
                    lastX = x;
                    lastY = y;
                    return false;
                }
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
            case MotionEvent.ACTION_POINTER_UP:
                seed(event);
                return false;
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
