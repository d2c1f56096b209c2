/*
 * Builds a vessel actor with its own wave motion and, once it is on stage, attaches a particle
 * effect to it. The init block derives a size factor from the segment count: the bob and roll
 * amplitudes fall with its square, the wave frequency falls with the factor itself, and the
 * frequency gets a random jitter of up to 5% either way.
 */
package yo.nativeland.ocean.vessel

import yo.nativeland.ocean.OceanLifePart
import yo.nativeland.ocean.VesselParticleEffect
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.VesselInfo
import kotlin.math.max
import kotlin.random.Random

class ChildAttachedVessel(life: OceanLifePart, symbolName:String, info: VesselInfo): VesselActor(life, symbolName, info) {

    init {
        phase = 2

        soundName = "yolib/duck-08"

        // Counts under 10 segments clamp the factor to 1; 20 segments give f = 2, so bob 0.075,
        // roll 0.1625 and frequency 0.0025.
        val f = max(info.segments / 10f, 1f)
        val f2 = f * f
        bobAmplitude = 0.3f / f2
        rollAmplitude = 0.65f / f2
        waveFrequency = 0.005f / f
        waveFrequency *= (1f + (Random.nextFloat() - 0.5f) * 0.1f)
    }

    private fun attachChildPart(d: ChildAttachedVessel) {
        val particle = VesselParticleEffect(d)
        d.addChild(particle)
        d.tracker = particle
        particle.particles.setAngle(-80f, 10f)
        particle.setSpeedScale(d.info.segments / 15f)
        // 15 segments give speedScale 1 and a rate of height / 240.
        particle.particles.setIntensity(d.info.height / (particle.getSpeedScale() * 240f))
        // Puts the effect 45% of the unscaled width to the left of the origin.
        particle.x = -d.width / d.scale * 0.45f
        particle.y = 0f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val d = this
        // Attaching runs on the GL thread (the particles need it) rather than inline here.
        context.renderer.postToGlThread { attachChildPart(d) }
    }

}
