package yo.os.resources;

import yo.app.R;

/**
 * Literal resource ids followed by two color ids from R.color; icon_tint holds the same
 * R.color.icon_tint as ColorIds.icon_tint.
 */
public abstract class TextIds {
  /**
   * Literal numbers are not checked against the resource table at compile time.
   */
  public static int text1 = 2131099737;
  public static int text2 = 2131099750;
  public static int text3 = 2131100901;
  public static int text4 = 2131100902;
  public static int text5 = 2131100912;
  public static int text6 = 2131100918;
  public static int text7 = 2131100947;
  public static int text8 = 2131100996;
  public static int text9 = 2131100998;
  public static int text10 = 2131101001;
  public static int text11 = 2131101013;
    public static int icon_tint = R.color.icon_tint;
    public static int progressTint = R.color.radar_progress_tint;
}
