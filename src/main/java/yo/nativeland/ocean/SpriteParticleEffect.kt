/*
 * Builds the same splash particle system synchronously in the constructor on the given renderer.
 * Base speed and emission stay 1, so the scale factors become absolute values. The system is not
 * marked ready here, so start must be called before it simulates.
 */
package yo.nativeland.ocean

import rs.lib.mp.gl.core.ParticleSystem
import rs.lib.mp.pixi.StageRenderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class SpriteParticleEffect(renderer: StageRenderer, sprite: LandscapeActor) : ParticleEffectActor(sprite) {

    private var speedScale = 1f
    private var emissionScale = 1f
    private var baseSpeed = 1f
    private var baseEmission = 1f

    init {
        particles = ParticleSystem(renderer)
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
        particles.setSpawnWidth(1.25f)
        particles.setAlpha(0.3f)
        particles.blendMode = 2
    }

    fun setEmissionScale(f: Float) {
        emissionScale = f
        // With base 1, a factor of 4 gives intensity 4.
        particles.setIntensity(baseEmission * f)
    }

    fun setSpeedScale(y: Float) {
        speedScale = y
        // For example, setSpeedScale(50) sets the speed to 50.
        particles.setSpeed(baseSpeed * y)
    }
}
