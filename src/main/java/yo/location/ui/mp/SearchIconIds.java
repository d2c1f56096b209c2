/*
 * Drawable ids for location search views, mostly fixed literals; SearchIcons picks three of them
 * by location type.
 */
package yo.location.ui.mp;

import yo.app.R;

public abstract class SearchIconIds {
    public static int dragHandleIcon = 2131231037;
    public static int drawable7f08013e = 2131231038;
    public static int drawable7f080165 = 2131231077;
    public static int favoriteIcon = 2131231083;
    public static int geoLocationIcon = 2131231136;
    public static int drawable7f0801a1 = 2131231137;
    /** The app's small status-bar icon (the wallpaper's permission notice). */
    public static int smallIcon = R.drawable.ic_yowindow_transparent;
}
