/*
 * Drives a vessel that sinks with a sound, a splash and reflection tracking. The stage hooks
 * create and dispose the sound, and the splash particle effect is built on the GL thread. The
 * per-frame work is in SinkingVesselTicker. It lowers the hull and, once half of `maxSeconds` has
 * passed, calls `start`. From then on the sinking curve runs, keyed to the sound's playback
 * position when the sound is playing. When that curve passes three seconds the controller
 * finishes.
 */
package yo.nativeland.ocean.vessel

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import rs.core.App
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundFactory
import yo.nativeland.ocean.SpriteParticleEffect
import yo.nativeland.ocean.OceanLifePart
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.VesselInfo

class SinkingVessel(life: OceanLifePart, symbolName: String, info: VesselInfo) : WindVessel(life, symbolName, info) {
    private var sound: Sound? = null
    private lateinit var splash0: SpriteParticleEffect

    init {
        isReflectionEnabled = true
    }

    /**
     * Touch is disabled and the sound played only on the first call, while `isStarted` is false;
     * the superclass start runs every time.
     */
    override fun start(direction: Int) {
        if (!isStarted) {
            touchEnabled = false
            sound?.playing = true
        }
        super.start(direction)
    }


    override fun doAdded() {
        super.doAdded()
        // `splash0` is lateinit, so the ticker's reads of it throw until this posted call has run.
        context.renderer.postToGlThread { initSplash(this) }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // `checkNotNull` throws IllegalStateException if the landscape context or its sound
        // manager is null; the sound is rebuilt on each stage add and released in
        // `doStageRemoved`.
        sound = checkNotNull(checkNotNull(landscapeView.landscapeContext).soundManager).let { sm ->
            SoundFactory.create(sm, "sound/ocean/ys_sinking.ogg").apply {
                looping = false
                volume = 0.4f
                preload()
            }
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        sound?.dispose()
        sound = null
    }

    override fun createController(): VesselController = SinkingVesselTicker(this)

    class SinkingVesselTicker(private val vessel: SinkingVessel) : VesselController(vessel) {
        // Seconds accumulated from tick values, which are scaled by 0.001 as milliseconds.
        private var elapsedSeconds = 0f
        private var maxSeconds = 1f

        override fun doStart() {
            super.doStart()
            // Sets the start delay; for example, a normalized speed of 4 makes the vessel start
            // after 2 seconds of ticking.
            maxSeconds = vessel.normalizedScreenSpeed
        }

        override fun doTick(frameSeconds: Long) {
            elapsedSeconds += frameSeconds * 0.001f
            val apartScale = App.currentTimeMillis()
            val actorHeight = actor.height / actor.scale
            val splash = vessel.splash0
            splash.setTime(elapsedSeconds)
            updatePosition(frameSeconds, apartScale, actorHeight)
            val majorT = MathUtil.clamp(elapsedSeconds / 3f, 0f, 1f)
            // The hull is lowered by a full actor height at 0 s, a quarter of it at 1.5 s
            // ((1-0.5)^2), and nothing from 3 s on.
            actor.content.y += ((1f - majorT).pow(2)) * actorHeight
            if (vessel.isStarted) {
                animatePhase(apartScale, actorHeight)
            }
            else if (elapsedSeconds > 0.5f * maxSeconds) {
                vessel.start(1)
            }

            if (vessel.isReflectionEnabled) {
                val xy = Point2(actor.screenX, actor.getScreenY())
                // Screen coordinates are divided by the view size so the water part receives a
                // 0..1 position.
                xy.values[0] /= vessel.life.water.landscapeView.width
                xy.values[1] /= vessel.life.water.landscapeView.height
                waterPart.updatePoint(vessel.life.water, xy, reflectionHandle)
            }
        }

        override fun animatePhase(frameSeconds: Long, actorHeight: Float) {
            val vessel = vessel
            // Prefer the sound's playback position so the sinking stays in sync with the audio
            val elapsed = if (vessel.sound?.isPlaying == true) {
                checkNotNull(vessel.sound).currentTime()
            }
            else (frameSeconds - vessel.startTime) * 0.001f
            // `isRunning` keeps the splash from restarting on later frames after 0.8 s.
            if (elapsed > 0.8f) {
                if (!vessel.splash0.isRunning()) {
                    vessel.splash0.start()
                }
            }
            val durationSeconds = 1.5f
            val t = elapsed / durationSeconds
            // t above 2 means more than 3 seconds elapsed, which ends the controller.
            if (t > 2) {
                finish()
                return
            }
            val majorT = min(t, 1f)
            val minorT = sqrt(majorT)
            val factor = 5 * PI
            val velocity = factor * minorT / 2
            val acceleration = cos(velocity) * factor * minorT / 4 + sin(velocity)
            // Example: at 0.375 s, t is 0.25 and minorT is 0.5, so majorDy = sin(1.25π)·0.25·1.8 ≈
            // -0.32 actor heights, and rotation is nudged by about -2.1·0.25 ≈ -0.52.
            val majorDy = sin(PI.toFloat() * minorT * 2.5f) * majorT * 1.8f
            actor.content.y += majorDy * actorHeight
            actor.content.rotation += acceleration.toFloat() * 0.5f * minorT
            // Horizontal speed fades linearly to zero at t = 1, which is 1.5 seconds.
            actor.vx = vessel.speed * (1 - majorT)
        }
    }

    companion object {
        private fun initSplash(vessel: SinkingVessel) {
            vessel.splash0 = SpriteParticleEffect(vessel.context.renderer, vessel)
            vessel.splash0.apply {
                vessel.addChild(this)
                setSpeedScale(200f)
                setEmissionScale(1f)
                particles.setAngle(0f, 45f)
            }
        }
    }
}
