/*
 * A location reading with coordinates, accuracy and provider; all values start at 0 or null, and
 * the reading starts as not valid.
 */
package rs.core.location;

public final class LocationFix {
   private boolean isValid;
   private String provider;
   private double latitude;
   private double longitude;
   private float accuracy;

   public final float getAccuracy() {
      return this.accuracy;
   }

   public final boolean isValid() {
      return this.isValid;
   }

   public final double getLatitude() {
      return this.latitude;
   }

   public final double getLongitude() {
      return this.longitude;
   }

   public final String getProvider() {
      return this.provider;
   }

   public final void setAccuracy(float accuracy) {
      this.accuracy = accuracy;
      // Setting accuracy is the only step that marks the fix valid; setting latitude or longitude
      // alone leaves isValid false.
      this.isValid = true;
   }

   public final void setLatitude(double latitude) {
      this.latitude = latitude;
   }

   public final void setLongitude(double longitude) {
      this.longitude = longitude;
   }
}
