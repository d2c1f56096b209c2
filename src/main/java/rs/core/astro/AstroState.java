/*
 * A mutable holder of settings: enabled starts true, threshold starts at 0.5, and both points
 * start at (0, 0).
 */
package rs.core.astro;

public final class AstroState {
   public double elevation;
   public boolean enabled;
   public GeoPoint position = new GeoPoint(0.0, 0.0);
   public GeoPoint target = new GeoPoint(0.0, 0.0);
   public double threshold = 0.5;

   public AstroState() {
      this.enabled = true;
   }
}
