/*
 * Builds two lookup tables keyed by precipitation intensity name, "light", "regular", "unknown"
 * and "heavy", when the class loads. One table maps each name to an IntensityParams pair of level
 * and factor, and the other maps each name to a Float threshold. Both maps are public, static and
 * mutable, and "unknown" is set to the same values as "regular" in both.
 */
package yo.core.weather;

import java.util.HashMap;

public final class PrecipitationTables {
    public static final PrecipitationTables INSTANCE = new PrecipitationTables();
    public static final HashMap intensities;
    public static final HashMap thresholds;

    private PrecipitationTables() {
    }

    static {
        intensities = new HashMap();
        thresholds = new HashMap();

        INSTANCE.intensities.put("light", new IntensityParams(0.07f, 0.8f));

        IntensityParams regular = new IntensityParams(0.3f, 0.7f);
        INSTANCE.intensities.put("regular", regular);
        // "unknown" shares the very same IntensityParams object as "regular", so changing one
        // entry's fields also changes the other.
        INSTANCE.intensities.put("unknown", regular);
        INSTANCE.intensities.put("heavy", new IntensityParams(1.0f, 0.6f));

        INSTANCE.thresholds.put("light", 0.1f);
        INSTANCE.thresholds.put("regular", 0.5f);
        INSTANCE.thresholds.put("unknown", 0.5f);
        INSTANCE.thresholds.put("heavy", 1.0f);
    }

    /**
     * Pairs a level with a factor; across the table, the factor falls as the level rises.
     */
    public static final class IntensityParams {
        public float level;
        public float factor;

        public IntensityParams(float level, float factor) {
            this.level = level;
            this.factor = factor;
        }
    }
}
