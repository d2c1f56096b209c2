package yo.os.resources;

import yo.app.R;

/**
 * Static color and boolean resource ids, some from R and some as literal numbers; forceDarkAllowed
 * and darkTheme are R.bool ids, not colors.
 */
public abstract class ColorIds {
  public static int toolbar_background = R.color.toolbar_background;
  public static int icon_tint = R.color.icon_tint;
  public static int color1 = 2131034121;
  public static int color2 = 2131034124;
  public static int color3 = 2131034125;
  public static int forceDarkAllowed = R.bool.force_dark_allowed;
  public static int accent = R.color.radar_accent;
  public static int darkTheme = R.bool.dark_theme;
}
