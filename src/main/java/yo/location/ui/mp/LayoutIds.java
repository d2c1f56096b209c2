/*
 * Holds layout and menu resource ids for the location properties screen: two are fixed literals
 * and three are copied from R.
 */
package yo.location.ui.mp;

import yo.app.R;

public abstract class LayoutIds {
    public static int layout7f100002 = 2131755010;
    public static int layout7f100003 = 2131755011;
    public static int locationPropertiesActivity = R.layout.empty_activity;
    public static int locationPropertiesMenu = R.menu.location_properties;
    public static int weatherPropertiesFragment = R.layout.weather_properties_fragment;
}
