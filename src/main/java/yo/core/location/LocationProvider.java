/*
 * Abstract location source: subclasses tell whether they are enabled and receive location data to
 * notify, with a flag to notify always.
 */
package yo.core.location;

import rs.core.location.LocationData;

public abstract class LocationProvider {
    public abstract void notifyLocation(LocationData locationInfo, boolean alwaysNotify);
    public abstract boolean isEnabled();

    public LocationProvider() {
    }
}
