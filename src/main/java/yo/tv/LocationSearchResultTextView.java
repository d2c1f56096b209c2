/*
 * A text view for search results. Its selected state drives a FocusAnimator set to grow with a 0.2
 * fade amount, starting from the unselected state.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationSearchResultTextView extends TextView {
    private final FocusAnimator fader = new FocusAnimator(this, 1.2f, 120);
    private boolean selected;

    public LocationSearchResultTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.fader.grow = true;
        this.fader.fadeAmount = 0.2f;
        this.fader.setFocused(false, true);
    }

    /**
     * The pivot is at the left edge and vertical centre, so scaling expands to the right. It is
     * recomputed only when the layout bounds change.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            this.setPivotX(0.0f);
            this.setPivotY((float)(this.getMeasuredHeight() / 2));
        }
    }

    /**
     * super.setSelected is never reached; selection is shown only through the animator. A repeat
     * call with the same value does nothing.
     */
    public void setSelected(boolean selected) {
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        this.fader.setFocused(selected, false);
    }
}
