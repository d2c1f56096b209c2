/*
 * Holds one public mutable flag, active, which starts as false.
 */
package yo.core.location.geo;

public final class GeoState {
    public boolean active = false;
}
