/*
 * Mutable id holders: two one-element arrays, and two ints left at zero.
 */
package yo.os.resources;

public abstract class ArrayIds {
  public static int[] array1 = {2130970136};
  public static int[] array2 = {2130970136};
  public static int array3;
  public static int array4;
}
