package yo.os.resources;

/**
 * Two icon resource ids held as mutable literal numbers.
 */
public abstract class IconIds {
  public static int icon1 = 2130837507;
  public static int icon2 = 2130837508;
}
