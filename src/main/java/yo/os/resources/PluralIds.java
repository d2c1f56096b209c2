package yo.os.resources;

/**
 * One plurals resource id, held as a mutable literal number.
 */
public abstract class PluralIds {
  public static int plural1 = 2131951637;
}
