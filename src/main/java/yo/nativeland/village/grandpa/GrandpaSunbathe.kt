/*
 * Runs a grandpa sunbathing at a random spot: the arena controller is a lazily built placement
 * that picks one of three nav anchors and an offset, and entry plays the start animation with a
 * random flip. For up to 120 elapsed seconds each think step queues weighted idle or turning
 * animations, chosen by whether the first track is a stomach pose. After that it queues the end
 * animation once, turning back first if needed. Sunbathe animations play at a fixed 0.75 speed,
 * and the activity needs dry, sunny, non-overcast weather of at least 16 degrees.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.core.random.WeightedRandom
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.BaseVillageActivity

class GrandpaSunbathe : GrandpaBase2("grandpa_sunbathe"), EventDispatcher.Listener {
    private var sunbatheDone = false
    /**
     * Returned by getAnimationSpeed as the playback speed for every name in speedAnims.
     */
    private val walkSpeed = 0.75f

    override val speed: Float
        get() = super.speed * 2

    override fun onAiRefresh() {
        arenaActor.setStand()
    }

    override fun onEnterHook() {
        arenaActor.flipState = if (kotlin.random.Random.nextBoolean()) 1 else 2
        addCommand(SimpleAnimationCommand("sunbathe/start"))
    }

    private inner class RandomPlacement : BaseVillageActivity() {
        override fun createScript(): Script = this@GrandpaSunbathe

        init {
            direction = if (kotlin.random.Random.nextBoolean()) 1 else 2
            // Fraction along the chosen segment, in [0.4, 0.6); for example 0.5 places him halfway
            // from the anchor node to the next node.
            val across = 0.4f + kotlin.random.Random.nextFloat() * 0.2f
            var offset: Point2
            when (Random.nextInt(3)) {
                0 -> {
                    nodeId = 0
                    offset =
                        (nav.getNode(52).position - nav.getNode(nodeId).position) * across
                }

                1 -> {
                    nodeId = 52
                    offset =
                        (nav.getNode(50).position - nav.getNode(nodeId).position) * across
                }

                else -> {
                    nodeId = 46
                    // No second node here, so the offset is a fixed 150 along X scaled by across,
                    // giving 60 up to below 90.
                    offset = Point2(150f, 0f) * across
                }
            }
            setOffset(offset)
        }
    }

    private val speedAnims = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2",
    )

    override fun getAnimationSpeed(layout: Int, name: String): Float {
        // Linear scan; any name not listed falls back to the parent speed.
        for (it in speedAnims) {
            if (it == name) return walkSpeed
        }
        return super.getAnimationSpeed(layout, name)
    }

    override fun isDirectAnimation(baseAnim: String): Boolean {
        // These stomach and turning poses are never treated as direct animations; all others defer
        // to the parent.
        if (baseAnim in listOf(
                "sunbathe/idle_stomach",
                "sunbathe/rotation",
                "sunbathe/rotation2",
            )
        ) return false
        return super.isDirectAnimation(baseAnim)
    }

    /**
     * Built on first access, so the random spot is chosen once and kept for the life of this
     * script.
     */
    private val sunbather by lazy { RandomPlacement() }
    override fun getController(): ArenaTarget = sunbather

    fun handleEvent(event: EventDispatcher.Event) {}
    override fun onEvent(e: Any) = handleEvent(e as EventDispatcher.Event)

    override fun doDispose() {
        super.doDispose()
        eventDispatcher.removeListenerEverywhere(this)
    }

    override fun onThinkStep() {
        val name = arenaActor.trackNames[0]
        // First track name decides the pose; rotation counts as on the stomach because the choices
        // below then come only from the stomach set.
        val iAmOnTheStomach = name in listOf("sunbathe/idle_stomach", "sunbathe/rotation")
        // For the first 120 seconds, unless already ended, one animation is queued per think step.
        if (!sunbatheDone && elapsedSeconds <= 120) {
            if (iAmOnTheStomach) {
                // On the stomach: weight 3 to keep lying, weight 1 to turn back with rotation2.
                val anim = WeightedRandom(
                    Pair(3f, 0),
                    Pair(1f, 1)
                ).next()
                if (anim == 0) {
                    addCommand(PlayAnimationCommand("sunbathe/idle_stomach"))

                } else {
                    addCommand(PlayAnimationCommand("sunbathe/rotation2"))
                }
            } else {
                val anim = WeightedRandom(
                    Pair(2f, "sunbathe/idle"),
                    Pair(2f, "sunbathe/idle2"),
                    Pair(1f, "sunbathe/rotation")
                ).next() as String
                addCommand(PlayAnimationCommand(anim))
            }
        }
        else if (!sunbatheDone) {
            // Set first so this end sequence is queued only once; later think steps fall through
            // and queue nothing.
            sunbatheDone = true
            if (iAmOnTheStomach) {
                addCommand(PlayAnimationCommand("sunbathe/rotation2"))
            }
            addCommand(PlayAnimationCommand("sunbathe/end"))
            // Processes the queue immediately instead of waiting for the next step.
            commandQueue.processQueue()
        }
    }

    override fun getRotationAnim(walkAnim: String, fast: Boolean): String? {
        // Ending uses rotation/0 only when fast, and no rotation otherwise; other walks defer to
        // the parent.
        if (walkAnim == "sunbathe/end") {
            if (fast) return "rotation/0"
            else return null
        }
        return super.getRotationAnim(walkAnim, fast)
    }

    override fun canMove(): Boolean {
        // All four must hold: no precipitation, temperature of at least 16, sun elevation above 15
        // and no overcast clouds.
        return !weatherModel.hasPrecipitation() && weatherModel.temperature.value >= 16 &&
                landscapeContext.context.weatherMoment.sunMoonState.sunPosition.elevation > 15.0 &&
                !weatherModel.sky.clouds.isOvercast()
    }

    companion object
}
