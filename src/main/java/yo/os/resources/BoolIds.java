/*
 * Boolean resource ids for screen size, layout direction and custom map style.
 */
package yo.os.resources;

import yo.app.R;

public abstract class BoolIds {
    public static int isLargeScreen = R.bool.large_screen;
    public static int isRtl = R.bool.is_rtl;
    public static int useCustomMapStyle = R.bool.use_custom_map_style;
    /**
     * The same resource as useCustomMapStyle.
     */
    public static int mapStyleEnabled = R.bool.use_custom_map_style;
}
