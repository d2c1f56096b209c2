/*
 * Five string resource ids for general settings and five for UI settings, picked by dpi id 0 to 4
 * in DpiSettingsProvider; the fields are static but not final, so they are read at each call and
 * any reassignment takes effect on the next lookup.
 */
package yo.lib.gl;

public abstract class DpiResourceIds {
    public static int dpi0StringId = 2131951632;
    public static int dpi1StringId = 2131951638;
    public static int dpi2StringId = 2131951624;
    public static int dpi3StringId = 2131951657;
    public static int dpi4StringId = 2131951659;

    public static int uiDpi0StringId = 2131951633;
    public static int uiDpi1StringId = 2131951639;
    public static int uiDpi2StringId = 2131951625;
    public static int uiDpi3StringId = 2131951658;
    public static int uiDpi4StringId = 2131951660;
}
