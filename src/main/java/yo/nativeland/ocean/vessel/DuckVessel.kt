/*
 * Makes a vessel drift with the wind. The wind's sign sets its heading, and its strength raises
 * the speed. When it is placed offscreen in calm-free air, it enters from the edge the wind blows
 * from. The heading is refreshed when the vessel is staged and on each context delta.
 */
package yo.nativeland.ocean.vessel

import rs.core.event.DeltaEvent
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.parts.water.real.WaterLayer
import yo.nativeland.ocean.OceanLifePart
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.PlacementMode
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.VesselInfo
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class DuckVessel(life: OceanLifePart, symbolName:String, info: VesselInfo): VesselActor(life, symbolName, info) {
    init {
        phase = 3

        soundName = "yolib/duck-08"

        // The factor is clamped to 1..1.6. For example, 28 segments give 2, which clamps to 1.6,
        // so f2 = 2.56 and bob ≈ 0.0195.
        val f = min(max(info.segments.toFloat() / 14, 1f), 1.6f)
        val f2 = f * f
        bobAmplitude = 0.05f / f2
        rollAmplitude = 0.6f / f2
        waveFrequency = 0.003f / f
        waveFrequency *= (1f + (Random.nextFloat() - 0.5f) * 0.1f)
    }

    private fun updateDirectionFromWind() {
        val windSpeed = context.windSpeed
        val absSpeed = abs(windSpeed)
        // In near-calm air the current direction and vx are left as they were.
        if (absSpeed > 1e-6f) {
            direction = if (windSpeed < 0) 1 else 2
            // Wind of 5 multiplies the speed by 1 + 25 × 0.02 = 1.5, and the sign follows the
            // direction.
            vx = abs(speed) * (1f + absSpeed * absSpeed * 0.02f) * directionSign
        }
    }

    override fun placeByMode(mode: PlacementMode) {
        val windSpeed = context.windSpeed
        val absSpeed = abs(windSpeed)

        if ((mode == PlacementMode.OFFSCREEN_INSTANT || mode == PlacementMode.OFFSCREEN_DELAYED)
            && absSpeed > 1e-6f
        ) {
            direction = if (windSpeed < 0) 1 else 2
            // Direction 2 starts at the left screen edge with worldX pulled back half a width, and
            // direction 1 starts at the right edge. All other modes, and calm wind, fall through
            // to the base placement.
            if (direction == 2) {
                screenX = 0f
                worldX = worldX - width / 2
            } else {
                screenX = landscapeView.width
                worldX = worldX + width / 2
            }
            return
        }

        super.placeByMode(mode)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateDirectionFromWind()
    }

    override fun onContextDelta(delta: DeltaEvent) {
        updateDirectionFromWind()
    }

    companion object {
        fun scaleByWind(context: LandscapeContext, f: Float): Float {
            val windSpeed = context.windSpeed
            // Stronger wind shrinks the result, e.g. a normalized wind of 0.5 gives f / 2.5.
            return f / (WaterLayer.normalize(abs(windSpeed)) * 3f + 1f)
        }
    }
}
