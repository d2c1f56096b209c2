/*
 * An abstract class with no members, so it offers nothing to call.
 */
package yo.radar.view;

public abstract class RadarViewUtils {
}
