package yo.skyeraser.utils;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Two-finger turn: while two fingers are down, each move tells the listener how many degrees the
 * line between the first two fingers turned since the last event (counter-clockwise on screen is
 * negative, as the screen's y axis points down).
 */
public class RotateGestureDetector {

    /** Receives the turns; by default ignores them. */
    public static class RotateGestureListener {
        public void onRotate(float degrees) {
        }
    }

    private final RotateGestureListener listener;
    private boolean inProgress;
    private float lastAngle;

    /** The context is taken as the platform's gesture detectors take it; the turn needs none of it. */
    public RotateGestureDetector(Context context, RotateGestureListener listener) {
        this.listener = listener;
    }

    /** True while the event belongs to a turn. */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() < 2 || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() < 2)) {
            inProgress = false;
            return false;
        }
        float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        if (inProgress && action == MotionEvent.ACTION_MOVE) {
            float delta = angle - lastAngle;
            // The step across the -180/180 seam is the short way round.
            if (delta > 180) delta -= 360;
            if (delta < -180) delta += 360;
            listener.onRotate(delta);
        }
        lastAngle = angle;
        inProgress = true;
        return true;
    }
}
