/*
 * Exposes the fixed range 0 to 24 through static getters; the abstract class has only static
 * members.
 */
package yo.nativeland.shared.effects.beaconLight;

public abstract class BeaconLightConfig {
    private static final float minValue = 0.0f;
    private static final float maxValue = 24.0f;

    public static final float getMinValue() {
        return minValue;
    }

    public static final float getMaxValue() {
        return maxValue;
    }
}
