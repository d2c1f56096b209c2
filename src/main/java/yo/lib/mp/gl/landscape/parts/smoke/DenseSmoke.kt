/*
 * Sets up a Smoke emitter for denser, shorter-lived puffs by replacing the base defaults once at
 * construction. Its updateSettings is empty, so refresh adds nothing to them.
 */
package yo.lib.mp.gl.landscape.parts.smoke

import rs.core.CoreConfig
import rs.core.FloatRange
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointResolver

class DenseSmoke(puffSubTextures: Array<PointResolver>, parentContainer: DisplayObjectContainer? = null): Smoke(puffSubTextures, parentContainer) {
    init {
        sizeScale = 0.8f
        emitInterval = FloatRange(30.0f, 54.0f)
        emitDelay = 200L
        baseLifetime = 200L
        lifeRate = 0.65f
        // 0.45 / 100 * 60 = 0.27, so the scale range below runs from 0.18 to 0.72.
        var scale: Float = (0.45f / 100) * 60
        scaleRange = FloatRange(0.45f - scale, 0.45f + scale)
        spawnChance = 0.9f
        offsetY = -120.0f
        spreadFactor = 12.0f
        windCoefficient = 2.0f
        loopEnabled = false
        ticker.setDelay((40.0f * CoreConfig.timeFactor).toLong())
    }

    override fun updateSettings() {
    }
}
