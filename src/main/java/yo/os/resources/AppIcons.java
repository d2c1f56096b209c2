/*
 * Drawable ids for the app icon and its transparent counterpart.
 */
package yo.os.resources;

import yo.app.R;

public abstract class AppIcons {
    public static int appIcon = R.drawable.ic_yowindow;
    public static int weatherIcon = R.drawable.ic_yowindow_transparent;
}
