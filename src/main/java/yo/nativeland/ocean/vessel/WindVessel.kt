/*
 * Configures a vessel that the wind pushes. An offset under 100 gives phase 3, with a reflection
 * and wave motion scaled by segment count; otherwise it gets phase 4 and no reflection. On each
 * context delta vx becomes speed plus wind × 1.08; for example, a wind of 2 adds 2.16.
 */
package yo.nativeland.ocean.vessel

import rs.core.event.DeltaEvent
import yo.nativeland.ocean.OceanLifePart
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.VesselInfo
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

open class WindVessel(life: OceanLifePart, symbolName:String, info: VesselInfo): VesselActor(life, symbolName, info) {
    init {
        if (info.offset < 100) {
            phase = 3
            isReflectionEnabled = true
            // Segment factor clamped to 1..1.6, as for ducks.
            val f = min(max(info.segments.toFloat() / 14, 1f), 1.6f)
            val f2 = f * f
            bobAmplitude = 0.2f / f2
            rollAmplitude = 0.7f / f2
            waveFrequency = 0.003f / f
            waveFrequency *= (1f + (Random.nextFloat() - 0.5f) * 0.1f)
        } else {
            phase = 4
            isReflectionEnabled = false
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (info.offset < 100) {
        }
    }

    override fun onContextDelta(delta: DeltaEvent) {
        val windFactor = context.windSpeed * 3.6f
        vx = speed + windFactor * 1.5000001f * 0.2f
    }
}
