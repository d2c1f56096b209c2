/*
 * A frame layout that passes focus decisions to two optional listeners. The focus-search listener
 * may choose the next focus target, and a null answer falls back to normal search. The child-focus
 * listener, when set, takes over the descendant focus request completely and hears about each
 * child focus change after the framework records it.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TvRootFragmentLayout extends FrameLayout {
    private ChildFocusListener childFocusListener;
    private FocusSearchListener focusSearchListener;

    public TvRootFragmentLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * The listener goes first. The default search runs only when no listener is set or the
     * listener returns null.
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

    /**
     * With a listener set, the default descendant search is skipped, and the listener's answer is
     * returned as is.
     */
    protected boolean onRequestFocusInDescendants(int direction, Rect rect) {
        ChildFocusListener childFocusListener = this.childFocusListener;
        if (childFocusListener != null) {
            return childFocusListener.requestFocusInChild(direction, rect);
        }
        return super.onRequestFocusInDescendants(direction, rect);
    }

    /**
     * super runs first, so the framework has recorded the newly focused child before the listener
     * reacts.
     */
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        ChildFocusListener childFocusListener = this.childFocusListener;
        if (childFocusListener != null) {
            childFocusListener.onChildFocusChanged(child, focused);
        }
    }

    public void setOnChildFocusListener(ChildFocusListener childFocusListener) {
        this.childFocusListener = childFocusListener;
    }

    public void setOnFocusSearchListener(FocusSearchListener focusSearchListener) {
        this.focusSearchListener = focusSearchListener;
    }

    /**
     * requestFocusInChild returns whether focus was placed, and onChildFocusChanged runs after
     * each child focus change.
     */
    public static interface ChildFocusListener {
        public void onChildFocusChanged(View child, View focused);

        public boolean requestFocusInChild(int direction, Rect rect);
    }

    /**
     * Return null to keep the default search; any view returned becomes the target.
     */
    public static interface FocusSearchListener {
        public View findFocusTarget(View view, int direction);
    }

}
