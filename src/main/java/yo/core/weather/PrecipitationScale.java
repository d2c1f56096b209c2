/*
 * Maps a precipitation amount to an integer level through a single stateless singleton.
 */
package yo.core.weather;

public final class PrecipitationScale {
    public static final PrecipitationScale INSTANCE = new PrecipitationScale();

    private PrecipitationScale() {
    }

    /**
     * Scales the amount by 15, adds 0.9 and truncates, so 0.2 gives 3.9 and then 3, and 0.05 gives
     * 1.65 and then 1; anything below 0.05 returns -1 instead.
     */
    public final int levelFor(float precipitation) {
        int result = (int) ((15 * precipitation) + 0.9);
        if (precipitation < 0.05) {
            result = -1;
        }
        return result;
    }
}
