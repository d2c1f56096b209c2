/*
 * A linear layout that lets an optional listener choose the next focus target before the normal
 * focus search runs.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigationContentLayout
extends LinearLayout {
    /**
     * Null until setOnFocusSearchListener is called. While it is null, focusSearch behaves like
     * the stock layout.
     */
    private FocusSearchListener focusSearchListener;

    public NavigationContentLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The field is read once into a local. If there is no listener, or the listener returns null,
     * the default search in the given direction decides.
     */
    public View focusSearch(View view, int direction) {
        FocusSearchListener focusSearchListener = this.focusSearchListener;
        if (focusSearchListener != null) {
            View target = focusSearchListener.findFocusTarget(view, direction);
            if (target != null) {
                return target;
            }
        }
        return super.focusSearch(view, direction);
    }

    protected boolean onRequestFocusInDescendants(int direction, Rect rect) {
        return super.onRequestFocusInDescendants(direction, rect);
    }

    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    public void setOnChildFocusListener(ChildFocusListener childFocusListener) {
    }

    /**
     * Replaces any earlier listener. Passing null restores the default search.
     */
    public void setOnFocusSearchListener(FocusSearchListener focusSearchListener) {
        this.focusSearchListener = focusSearchListener;
    }

    public static interface ChildFocusListener {
    }

    /**
     * Return a view to force it as the focus target, or null to let the layout search normally.
     */
    public static interface FocusSearchListener {
        public View findFocusTarget(View view, int direction);
    }

}
