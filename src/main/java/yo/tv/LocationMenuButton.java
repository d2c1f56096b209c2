/*
 * An image button in the location menu that dims when it is unfocused, fades out fully when
 * hidden, and drives its FocusAnimator as focus changes. Focus changes and setHidden both lead to
 * updateAlpha, which picks the alpha target and the animator state. A left move from any button
 * except the delete button goes to the navigation fragment's selected item view, reached through
 * the parent LocationMenuView.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
    /**
     * The constructor puts the animator in its unfocused state before the first alpha update runs.
     */
    private final FocusAnimator fader = new FocusAnimator(this, 1.2f, 120);
    private boolean hidden = false;

    public LocationMenuButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.fader.setFocused(false, true);
        this.updateAlpha();
    }

    private LocationMenuView getMenuView() {
        return (LocationMenuView)this.getParent();
    }

    /**
     * Hidden wins over focus. A hidden button animates to alpha 0 and leaves the animator alone.
     * Otherwise the alpha is 0.3 when unfocused or 1.0 when focused, and the animator is set to
     * match.
     */
    private void updateAlpha() {
        if (this.hidden) {
            this.animate().alpha(0.0f);
        } else {
            if (!this.isFocused()) {
                this.animate().alpha(0.3f);
                this.fader.setFocused(false, false);
                return;
            }
            this.animate().alpha(1.0f);
            this.fader.setFocused(true, false);
        }
    }

    /**
     * Only the left direction is rerouted. The route casts the parent to LocationMenuView, and
     * that view casts its own parent to NavigationView.
     */
    public View focusSearch(int direction) {
        // 17 is View.FOCUS_LEFT
        if (direction == 17 && this.getId() != R.id.delete_button) {
            return this.getMenuView().getNavigationFragment().getSelectedItemView();
        }
        return super.focusSearch(direction);
    }

    protected void onFocusChanged(boolean gainFocus, int direction, Rect rect) {
        super.onFocusChanged(gainFocus, direction, rect);
        this.updateAlpha();
    }

    /**
     * A call with the current value returns early, so no new animation is started.
     */
    public void setHidden(boolean hidden) {
        if (this.hidden == hidden) {
            return;
        }
        this.hidden = hidden;
        this.updateAlpha();
    }
}
