/*
 * A text view for navigation entries. Its selected state drives a FocusAnimator set to grow with a
 * 0.3 fade amount, starting from the unselected state.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationNavigationTextView extends TextView {
    private final FocusAnimator fader = new FocusAnimator(this, 1.4f, 120);
    private boolean selected;

    public LocationNavigationTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.fader.grow = true;
        this.fader.fadeAmount = 0.3f;
        this.fader.setFocused(false, true);
    }

    /**
     * The pivot is the left edge at half the measured height, so scaling grows rightward from the
     * start of the text. It is only reset when the bounds change.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            this.setPivotX(0.0f);
            this.setPivotY((float)(this.getMeasuredHeight() / 2));
        }
    }

    /**
     * Replaces the view's selected handling without calling super, so only the animator shows
     * selection. A call with the current value is ignored.
     */
    public void setSelected(boolean selected) {
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        this.fader.setFocused(selected, false);
    }
}
