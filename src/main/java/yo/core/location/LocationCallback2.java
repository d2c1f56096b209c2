/*
 * Abstract callback whose one method receives a location id and an error message.
 */
package yo.core.location;

public abstract class LocationCallback2 {
    public abstract void onLocationResult(String locationId, String errorMessage);

    public LocationCallback2() {
    }
}
