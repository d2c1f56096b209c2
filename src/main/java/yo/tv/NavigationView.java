/*
 * A relative layout that carries a public reference to the navigation fragment, which its child
 * LocationMenuView reads.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NavigationView extends RelativeLayout {
    public NavigationFragment navigationFragment;

    public NavigationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
