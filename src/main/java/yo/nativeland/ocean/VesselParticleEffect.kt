/*
 * Creates a wake particle system for a vessel with base speed 100, emission 1 and spawn width 1.2.
 * No alpha is set. It is marked ready at construction, so it simulates without start.
 */
package yo.nativeland.ocean

import rs.lib.mp.gl.core.ParticleSystem
import yo.nativeland.ocean.vessel.VesselActor

class VesselParticleEffect(private var vessel: VesselActor) : ParticleEffectActor(vessel) {
    private var baseSpeed = 1f
    private var speedScale = 1f
    private var baseEmission = 1f

    init {
        val y = vessel.context.renderer
        baseSpeed = 100f
        baseEmission = 1f
        particles = ParticleSystem(y)
        particles.loadShader(
            ParticleSystem.Stage.UPDATE,
            "shaders/particles/update.glsl", emptySet()
        )
        particles.loadShader(
            ParticleSystem.Stage.RENDER,
            "shaders/particles/render.glsl", emptySet()
        )
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
        particles.setSize(16)
        particles.setSpeed(baseSpeed)
        particles.setIntensity(baseEmission)
        particles.setSpawnWidth(1.2f)
        particles.blendMode = 2
        // Marking it ready here means doRender applies real steps from the first frame.
        particles.markReady()
    }

    fun getSpeedScale(): Float {
        // Returns the last factor set, which starts at 1.
        return speedScale
    }

    fun setSpeedScale(y: Float) {
        speedScale = y
        // A factor of 0.5 gives speed 50.
        particles.setSpeed(baseSpeed * y)
    }
}
