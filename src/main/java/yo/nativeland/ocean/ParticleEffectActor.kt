/*
 * Wraps a ParticleSystem as a GL display object. Callers feed time through setTime. Each render
 * takes the step from the previous time, steps the simulation with blending, scissor and stencil
 * turned off, restores scissor and stencil, then draws. Until the system is ready, the step is
 * zero. The particles are disposed when the object leaves the stage.
 */
package yo.nativeland.ocean

import android.opengl.GLES20
import rs.core.App
import rs.lib.mp.gl.core.ParticleSystem
import rs.lib.mp.pixi.GlDisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Draws a ParticleSystem tinted by the actor's colour transform (which holds the light at the actor's
 * world Z).
 * Subclasses must set particles.
 */
abstract class ParticleEffectActor(private var actor: LandscapeActor) : GlDisplayObject() {
    private var time = 0.0f
    private var startTime: Long
    private var previousTime = 0.0f
    lateinit var particles: ParticleSystem

    init {
        startTime = App.currentTime()
    }

    override fun doInit() {}

    override fun doRender(matrix: FloatArray) {
        // The step comes from setTime values. Time 2.5 after 2.0 gives 0.5, and if setTime is not
        // called between renders, the step is 0.
        val dt: Float = time - previousTime
        previousTime = time
        val activeDt: Float = (if (!this.particles.isReady()) 0.0f else dt)
        val stencilEnabled: Boolean = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
        val scissorEnabled: Boolean = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        this.particles.update(time, activeDt)
        particles.setTransform(matrix)
        particles.setColorTransform(actor.content.requestColorTransform())
        // Only the states that were on are turned back on before drawing, so render sees the
        // caller's scissor and stencil.
        if (stencilEnabled) GLES20.glEnable(GLES20.GL_STENCIL_TEST)
        if (scissorEnabled) GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        this.particles.render()
    }

    override fun doStageRemoved() {
        this.particles.dispose()
        super.doStageRemoved()
    }

    fun isRunning(): Boolean {
        return this.particles.isReady()
    }

    fun setTime(t: Float) {
        this.time = t
    }

    fun start() {
        // Marking the system ready starts non-zero steps in doRender.
        this.particles.markReady()
    }
}
