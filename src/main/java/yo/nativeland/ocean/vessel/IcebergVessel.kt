/*
 * Animates a wind-driven ship that meets an iceberg actor, breaks and sinks. Init looks up the
 * body and light sprites in the front and back containers and throws if any is missing. The
 * controller's doStart saves the back half's initial positions and prepares a paused crash sound.
 * doTick moves the ship until it reaches the iceberg, then starts both actors and unpauses the
 * sound. After that, each tick runs the sinking animation until it calls finish.
 */
package yo.nativeland.ocean.vessel

import rs.core.App
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.sound.Sound
import rs.lib.mp.sound.SoundFactory
import yo.nativeland.ocean.OceanLandscape
import yo.nativeland.ocean.OceanLifePart
import yo.nativeland.ocean.vessel.VesselActor.VesselCompanion.VesselInfo
import kotlin.math.cos
import kotlin.math.sin

class IcebergVessel(life: OceanLifePart, symbolName:String, info: VesselInfo): WindVessel(life, symbolName, info) {
    /**
     * Index 0 holds the front sprite and index 1 the back one; only index 1 is moved during the
     * break.
     */
    private val bodySprites: Array<TextureBitmap>
    private var lightSprites: Array<TextureBitmap>
    /**
     * Must be assigned before the controller ticks, because doTick reads it on every frame until
     * contact.
     */
    lateinit var iceberg: VesselActor

    init {
        val children = (content as DisplayObjectContainer)
        val front = (children.getChildByNameOrNull("front") ?: throw IllegalStateException("Required value was null.")) as DisplayObjectContainer
        val back = (children.getChildByNameOrNull("back") ?: throw IllegalStateException("Required value was null.")) as DisplayObjectContainer
        bodySprites = Array(2) {
            ((if (it == 0) front else back).getChildByNameOrNull("body") ?: throw IllegalStateException("Required value was null.")
                    ) as TextureBitmap }
        lightSprites = Array(2) {
            ((if (it == 0) front else back).getChildByNameOrNull("light") ?: throw IllegalStateException("Required value was null.")
                    ) as TextureBitmap }

        // The widened width also feeds the 0.54-width contact test in doTick.
        width *= 1.9f
    }

    class IcebergVesselController(private val vessel: IcebergVessel): VesselController(vessel) {
        private lateinit var backInitPos: Point2
        private lateinit var backLightsInitPos: Point2

        private var sound2: Sound? = null

        override fun doTick(time: Long) {
            val now = App.timeMillis
            val scale2 = actor.height / actor.scale
            updatePosition(time, now, scale2)
            if (!vessel.isStarted) {
                // The test fires when the gap along the heading is under 0.54 width, or when the
                // iceberg is already behind. For example, with sign +1, a gap of 100 and a width
                // of 200, 100 < 108 triggers it.
                if ((vessel.iceberg.worldX - actor.worldX) * actor.directionSign < actor.width * 0.54f) {
                    vessel.start(1)
                    vessel.iceberg.start(1)
                    val iceberg = vessel.iceberg
                    // Both vx and speed are reversed and cut to 30%, so the iceberg is pushed back
                    // slowly.
                    iceberg.vx *= -0.3f
                    iceberg.speed = iceberg.speed * -0.3f
                    sound2?.isPaused = false
                }
            } else {
                animatePhase(now, scale2)
            }
        }

        // Sinking animation; follows the crash sound position while it plays
        override fun animatePhase(time: Long, scale: Float) {
            val s = sound2
            val p: Float
            // While the sound plays, progress follows its position. Otherwise it is the
            // milliseconds since startTime converted to seconds.
            p = if (s != null && s.isPlaying) {
                (sound2?.position ?: throw IllegalStateException("Required value was null.")) * 1.01f + 0.1f
            } else {
                (time - vessel.startTime) * 0.001f
            }
            val halfScale = 0.5f * scale
            // currentLife reaches 1 at p = 20; once it is past 1.1, that is p > 22, the controller
            // finishes.
            val currentLife = p / 20
            if (currentLife > 1.1f) {
                finish()
                return
            }
            // Each lerp maps currentLife 0..1 onto a sub-range of its curve; 0.017453292 converts
            // degrees to radians and 57.29578 converts back.
            val sx = MathUtil.lerp(0.1139f, 0.62862f, currentLife)
            val liftCurve = MathUtil.curve(Point2(0.26f, 0.01f), Point2(0.49f, 0.28f), sx)
            val lift = 0.33f * liftCurve
            // In radians: up to 7° from the lift curve, plus 60° scaled by a lerp between about
            // 0.5 and 0.94.
            val bodyRotation = liftCurve * 7.0f * 0.017453292f + MathUtil.lerp(0.502896f, 0.937054f, currentLife) * 60.0f * 0.017453292f
            val sinkProgress = MathUtil.lerp(0.67467886f, 0.8902013f, currentLife)
            val sinkCurve = MathUtil.curve(Point2(0.82f, -0.05f), Point2(0.6f, 1.45f), sinkProgress)
            val backOffsetY = -lift * sinkCurve
            val rotation = -bodyRotation * sinkCurve
            val lightsProgress = MathUtil.lerp(0.6840494f, 0.84334856f, currentLife)
            // The sine product flickers within -1..1; the bias rises from about 0.37 to 0.69, so
            // lights show less as the wreck sinks, and only when the sky is dark.
            val showLights = sin(337.0f * currentLife) * cos(310.0f * currentLife) * sin(270.0f * currentLife) +
                    (lightsProgress * 2.0f - 1.0f) < 0.0f && vessel.context.sky.isDark
            vessel.lightSprites[0].isVisible = showLights
            vessel.lightSprites[1].isVisible = showLights
            // Below 0.843 the value holds at 0.843, so the back half already carries about 32° of
            // break rotation, rising to 45° at 1.
            val breakProgress = MathUtil.clamp(currentLife, 0.84334856f, 1.0f)
            val breakSquared = breakProgress * breakProgress
            val breakRotation = breakSquared * 45.0f * 0.017453292f
            val rotation2 = rotation + breakRotation
            vessel.vx = vessel.speed * MathUtil.lerp(0.11498297f, 0f, currentLife)
            // Combines the back half's lift offset with a drop that grows with breakProgress,
            // rotated against the break angle.
            val translate = Point2(0.0f, backOffsetY * halfScale).plus(Point2(0.0f, (breakSquared * breakProgress + breakProgress * 0.2f) * 2.0f * halfScale).rotated(-(breakRotation * 57.29578f)))
            val rotationDeg = 57.29578f * rotation2
            // Positions are rebuilt from the saved initial points on every frame, so nothing
            // accumulates; this needs doStart to have run first.
            val backPos = backInitPos.plus(translate).rotated(rotationDeg)
            vessel.bodySprites[1].x = backPos.data[0]
            vessel.bodySprites[1].y = backPos.data[1]
            vessel.bodySprites[1].rotation = rotation2
            val backLightsPos = backLightsInitPos.plus(translate).rotated(rotationDeg)
            vessel.lightSprites[1].x = backLightsPos.data[0]
            vessel.lightSprites[1].y = backLightsPos.data[1]
            vessel.lightSprites[1].rotation = rotation2
            // baseY is the controller's resting height; lift raises the hull above it.
            vessel.content.y = baseY + lift * halfScale
            vessel.content.rotation = bodyRotation
        }

        override fun doFinish() {
            super.doFinish()
            // Clearing the sound makes any later animatePhase fall back to elapsed time.
            sound2?.stop()
            sound2 = null
        }

        override fun doStart() {
            super.doStart()
            backInitPos = Point2(vessel.bodySprites[1].x, vessel.bodySprites[1].y)
            backLightsInitPos = Point2(vessel.lightSprites[1].x, vessel.lightSprites[1].y)
            // With no resource file there is no sound, and the sinking animation runs on elapsed
            // time only.
            val soundName = (vessel.getLandscape() as OceanLandscape).resourceFile?.path
            if (soundName != null) {
                // Vessels deeper than worldZ 760 play the sound at 0.2 volume rather than 0.5.
                val f = if (vessel.worldZ > 760.0f) 0.2f else 0.5f
                val soundManager = (vessel.landscapeView.context
                    ?: throw IllegalStateException("Required value was null.")).soundManager ?: throw IllegalStateException("Required value was null.")
                val sound = SoundFactory.create(soundManager, soundName).apply {
                    looping = false
                    volume = f
                    // Held from its start until the ship meets the iceberg, where doTick unpauses it.
                    isPaused = true
                    play()
                }
                sound2 = sound
            }
        }
    }

    override fun createController(): VesselController {
        return IcebergVesselController(this)
    }

    /**
     * Tints both halves for the vessel's depth and shows their lights only when the sky is dark.
     */
    override fun updateLightAndTint() {
        for (i in 0..1) {
            context.findColorTransform(bodySprites[i].requestColorTransform(), worldZ)
            bodySprites[i].applyColorTransform()
            lightSprites[i].isVisible = (context.sky.isDark)
        }
    }

}
