/*
 * Creates a splash particle system for an ocean animal and lets callers scale its speed and
 * emission. The system is built on the GL thread, so particles stays unset until that posted block
 * runs, and setEmissionScale or setSpeedScale must not be called before then. Base speed is 250
 * for every animal.
 */
package yo.nativeland.ocean

import rs.lib.mp.gl.core.ParticleSystem
import rs.lib.mp.pixi.StageRenderer

/**
 * Base emission is inversely proportional to animal size: length 5 gives 2, length 20 gives 0.5.
 */
class AnimalParticleEffect(animal: OceanAnimal) : ParticleEffectActor(animal) {

    private var speedScale = 1f
    private var emissionScale = 1f
    private var baseSpeed = 1f
    private var baseEmission = 1f

    init {
        val y = animal.context.renderer
        baseSpeed = 250f
        baseEmission = 10f / animal.info.length
        // Construction is posted to the GL thread because the shaders and texture are loaded
        // there.
        y.postToGlThread { initParticles(this, y) }
    }

    private fun initParticles(o: AnimalParticleEffect, y: StageRenderer) {
        o.particles = ParticleSystem(y)
        o.particles.loadShader(
            ParticleSystem.Stage.UPDATE,
            "shaders/particles/update.glsl",
            emptySet()
        )
        o.particles.loadShader(
            ParticleSystem.Stage.RENDER,
            "shaders/particles/render.glsl",
            emptySet()
        )
        o.particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
        o.particles.setSize(16)
        o.particles.setSpeed(o.baseSpeed)
        o.particles.setIntensity(o.baseEmission)
        o.particles.setSpawnWidth(1.25f)
        o.particles.setAlpha(0.3f)
        o.particles.blendMode = 2
    }

    fun setEmissionScale(f: Float) {
        emissionScale = f
        // Intensity is base times factor: an animal of length 10 has base 1, so a factor of 3
        // gives intensity 3.
        particles.setIntensity(baseEmission * f)
    }

    fun setSpeedScale(y: Float) {
        speedScale = y
        // Speed is 250 times the factor, so 0.4 gives 100.
        particles.setSpeed(baseSpeed * y)
    }
}
