/*
 * A relative layout that holds the location menu's four buttons, found by id once inflation
 * finishes. It links its child buttons to the navigation fragment stored on its NavigationView
 * parent.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import yo.app.R;

public class LocationMenuView extends RelativeLayout {
    public LocationMenuButton downButton;
    public LocationMenuButton deleteButton;
    public LocationMenuButton deleteBetaButton;
    public LocationMenuButton upButton;

    public LocationMenuView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Casts the parent, so this view must sit directly inside a NavigationView. It returns
     * whatever that parent's public field holds at call time.
     */
    public NavigationFragment getNavigationFragment() {
        return ((NavigationView)this.getParent()).navigationFragment;
    }

    /**
     * The button fields stay null until this runs. findViewById returns null for an id that is
     * absent from the inflated layout.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.deleteBetaButton = this.findViewById(R.id.delete_beta_button);
        this.upButton = this.findViewById(R.id.up_button);
        this.downButton = this.findViewById(R.id.down_button);
        this.deleteButton = this.findViewById(R.id.delete_button);
    }
}
