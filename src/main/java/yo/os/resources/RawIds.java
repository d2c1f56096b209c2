package yo.os.resources;

import yo.app.R;

/**
 * Literal raw resource ids, plus mapStyle from R.raw and mainMenu, which is an R.menu id rather
 * than a raw one.
 */
public abstract class RawIds {
  public static int raw1 = 2131755013;
  public static int raw2 = 2131755015;
  public static int raw3 = 2131755017;
  public static int raw4 = 2131755019;
  public static int raw5 = 2131755020;
  public static int mainMenu = R.menu.main;
  public static int mapStyle = R.raw.map_style;
}
