/*
 * Recomputes smoke emission settings from the absolute wind speed and, for size, the intensity,
 * each time `updateSettings` runs. The resulting fields (`sizeScale`, `emitDelay`, `baseLifetime`,
 * `lifeRate`, `scaleRange`, `spawnChance`, `spreadFactor`) are the ones `SmokePuff` copies or
 * reads when a puff starts or refreshes. The sign of the wind speed is dropped, so wind from
 * either side gives the same settings.
 */
package yo.lib.mp.gl.landscape.parts.smoke

import rs.core.FloatRange
import rs.core.MathUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointResolver
import kotlin.math.abs

class SmokeParticle(subTextures: Array<PointResolver>, container: DisplayObjectContainer? = null) : Smoke(subTextures, container) {

    @Suppress("NAME_SHADOWING")
    override fun updateSettings() {
        val windSpeed = abs(this.currentWindSpeed)
        // Intensity interpolated between -20 and 30 gives a factor from 0.7 down to 0.1 that
        // scales `sizeScale`.
        val intensityProc = MathUtil.interpolate(getIntensity(), -20f, 30f, 0.7f, 0.1f)
        this.sizeScale = MathUtil.interpolate(windSpeed, 1f, 20f, 1f, 0f) * intensityProc

        this.emitDelay = MathUtil.interpolate(windSpeed, 5f, 15f, 3000f, 200f).toLong()
        this.baseLifetime = MathUtil.interpolate(windSpeed, 5f, 15f, 3000f, 200f).toLong()
        this.lifeRate = MathUtil.interpolate(windSpeed, 5f, 15f, 0.05f, 0.4f)

        run {
            val center = MathUtil.interpolate(windSpeed, 1f, 15f, 0.1f, 0.15f)
            // The spread is 25% of the centre, e.g. a centre of 0.1 gives a range of 0.025 and a
            // scale range of 0.075 to 0.125.
            val range = center / 100f * 25
            this.scaleRange = FloatRange(center - range, center + range)
        }

        this.spawnChance = MathUtil.interpolate(windSpeed, 0f, 15f, 0.04f, 0.10f)

        this.spreadFactor = MathUtil.interpolate(windSpeed, 1f, 15f, 0.9f, 4f)

        val interval = MathUtil.interpolate(windSpeed, 1f, 12f, 800f, 1f)
        this.emitInterval = FloatRange(interval, interval)
    }

}
