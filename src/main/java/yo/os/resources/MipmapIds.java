package yo.os.resources;

/**
 * One mipmap resource id, held as a mutable literal number.
 */
public abstract class MipmapIds {
  public static int mipmap1 = 2130970079;
}
