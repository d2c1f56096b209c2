/*
 * A Task2 subtype that carries a LocationData result through its getter and setter.
 */
package rs.core.location;

import rs.core.task.Task2;

public abstract class LocationTask extends Task2 {
   private LocationData location;

   public final LocationData getLocation() {
      return this.location;
   }

   public final void setLocation(LocationData location) {
      this.location = location;
   }
}
