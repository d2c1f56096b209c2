package yo.skyeraser.core.editor;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.Animation;

import rs.lib.mp.pixi.PixiSize;

/**
 * The crop editor's canvas as its layers see it: the matrix that places the photo, the rules that
 * say which matrices are allowed, and the frame (border, bottom inset, clip rect) around the photo.
 * invalidate and startAnimation are those of the view that shows the editor.
 */
public interface Editor {

    /** Told when the editor changes the photo's placement. */
    interface EditorListener {
        void onChanged();
    }

    void setListener(EditorListener listener);

    /** The matrix that places the photo on the canvas, shared with the layers. */
    Matrix getMatrix();

    /** Takes the matrix over; false when the editor does not accept it as it is. */
    boolean applyMatrix(Matrix matrix);

    /** Whether the photo may be placed through the matrix. */
    boolean isMatrixAllowed(Matrix matrix);

    /** The scale step cut to the allowed zoom; null when no scale is allowed. */
    Matrix limitScale(Matrix matrix);

    /** The step cut to the allowed shift; null when no shift is allowed. */
    Matrix limitTranslation(Matrix matrix);

    /** The rect the photo must cover; null when there is none. */
    RectF getClipRect();

    PixiSize getCanvasSize();

    int getBorderSize();

    int getBottomInset();

    void invalidate();

    void startAnimation(Animation animation);
}
