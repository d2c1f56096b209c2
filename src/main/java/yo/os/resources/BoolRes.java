/*
 * Boolean resource id telling whether the navigation bar is dark.
 */
package yo.os.resources;

import yo.app.R;

public abstract class BoolRes {
    public static int darkNavigationBar = R.bool.dark_navigation_bar;
}
