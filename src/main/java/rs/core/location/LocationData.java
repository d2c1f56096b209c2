/*
 * Wraps one android Location and reads each field straight from it, so every getter reflects later
 * changes to that object. copy() builds a new Location from it, so the copy no longer shares state
 * with the original.
 */
package rs.core.location;

import android.location.Location;

/**
 * A fix of the device's position, as the location service gave it.
 */
public final class LocationData {
    /**
     * A null here reaches the getters, which then throw NullPointerException.
     */
    private final Location location;

    public LocationData(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /**
     * Meters; zero when the fix has no altitude, as Location gives.
     */
    public double getAltitude() {
        return location.getAltitude();
    }

    /** Meters. */
    public float getAccuracy() {
        return location.getAccuracy();
    }

    /** GMT milliseconds of the fix. */
    public long getTime() {
        return location.getTime();
    }

    public String getProvider() {
        return location.getProvider();
    }

    public LocationData copy() {
        return new LocationData(new Location(location));
    }

    @Override
    public String toString() {
        return "LocationData(" + getLatitude() + ", " + getLongitude() + ", accuracy=" + getAccuracy() + ")";
    }
}
