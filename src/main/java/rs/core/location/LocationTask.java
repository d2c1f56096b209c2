package rs.core.location;

import rs.core.task.Task;

/**
 * Holds the LocationData result; null until setLocation is called.
 */
public abstract class LocationTask extends Task {
   private LocationData location;

   public final LocationData getLocation() {
      return this.location;
   }

   public final void setLocation(LocationData location) {
      this.location = location;
   }
}
