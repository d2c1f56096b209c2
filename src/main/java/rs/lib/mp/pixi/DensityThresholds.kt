package rs.lib.mp.pixi

/**
 * The density scale of each bucket 0..5 (as DpiFolders gives it): DensityBucket picks the first
 * bucket whose scale, times its factor, is above the screen's shorter side.
 */
object DensityThresholds {
    val thresholds = floatArrayOf(0.75f, 1f, 1.5f, 2f, 3f, 4f)
}
