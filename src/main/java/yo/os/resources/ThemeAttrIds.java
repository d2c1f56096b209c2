package yo.os.resources;

/**
 * Two theme attribute ids kept as mutable literal numbers.
 */
public abstract class ThemeAttrIds {
  public static int attr1 = 2130772001;
  public static int attr2 = 2130772002;
}
