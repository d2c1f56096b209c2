/*
 * Converts degrees to radians with the same formula as MathUtil.toRadians; 180 gives π.
 */
package rs.core.astro;

public final class AngleConverter {
   public static final AngleConverter instance = new AngleConverter();

   private AngleConverter() {
   }

   public final double toRadians(double degrees) {
      return degrees * 3.141592653589793 / 180.0;
   }
}
