/*
 * Scripts the grandpa wandering the village for a limited time. On entry he is either placed at
 * once on a random node of his route, or he walks out of the house and stretches if the mood tool
 * says a stretch is due and his hands are empty. Each think step routes him through the route's
 * nodes and queues a few mini scenes, with a chance of sweating before and after them when he is
 * hot. After 90 seconds he walks to node 2 and goes home instead. His warmth level slows the mini
 * scene playback on every tick.
 */
package yo.nativeland.village.grandpa

import rs.core.random.UniqueRandom
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.HomeOutCommand

class GrandpaWander2: GrandpaBase2("grandpa_wander"), EventDispatcher.Listener {
    companion object

    /**
     * Set in onEnterHook; any earlier read throws UninitializedPropertyAccessException.
     */
    private lateinit var points: Array<Int>

    private val uniqueRandom = UniqueRandom(2)

    private var animationSpeed = 1f

    private val miniScenes = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat",
    )

    override fun onEvent(event: Any) {
    }

    override fun doStart() {
        super.doStart()
    }

    override fun doDispose() {
        super.doDispose()
        eventDispatcher.removeListenerEverywhere(this)
    }

    override fun onEnterHook() {
        arenaActor.setDefaultScale(0.65f)
        // A coin flip picks one of two node routes, and both the flagged placement and onThinkStep
        // read from it.
        points = if (random.nextBoolean()) arrayOf(
            8,
            9,
            34,
            2,
            3,
            18
        ) else arrayOf(1, 23, 0, 5)
        if (hasFlag(1)) {
            setPositionToNode(points.random())
        } else {
            addCommand(WaitDoorCommand())
            addCommand(HomeOutCommand())
            //don't stretch if we have something in our hands
            if (moodTool.checkStretchDue() && !human.hasCarryItem) {
                addCommand(StretchCommand())
            }
        }
        super.onEnterHook()
    }

    override fun onThinkStep() {
        // Past 90 seconds the route home replaces further wandering, and the early return stops
        // any mini scenes from being queued.
        if (elapsedSeconds > 90) {
            addCommand(RouteToNodeCommand(2))
            addCommand(WaitDoorCommand())
            addCommand(human.createHomeInCommand())
            addCommand(FinishCommand());
            return
        }
        addCommand(RouteToNodeCommand(points))
        // Each sweat check passes only on a draw above 0.7 while he is hot, so at most two sweats
        // bracket the mini scenes.
        if (moodTool.isHot() && random.nextFloat() > 0.7f) {
            addCommand(PlayAnimationCommand("mini_scene/sweat"))
        }
        // plays several mini scenes, the last one (sweat) is never picked here
        val a: Int = random.nextInt(2, 5)
        for (r in 0 until a) {
            val index: Int = uniqueRandom.nextBelow(7)
            val scene = miniScenes[index]
            addCommand(PlayAnimationCommand(scene))
        }
        if (moodTool.isHot() && random.nextFloat() > 0.7f) {
            addCommand(PlayAnimationCommand("mini_scene/sweat"))
        }
    }

    override fun doTick(dt: Long) {
        // Speed falls as warmth rises: a warmth of 0 gives 0.7, and a warmth of 1 gives about 0.5.
        animationSpeed = .7f + -.19999999f * moodTool.retrieveWarmthLevel()
        super.doTick(dt)
    }

    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        return if (miniScenes.contains(name)) animationSpeed else super.getAnimationSpeed(trackIndex, name)
    }

    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        val id = "rotation/0"
        // The fixed rotation is used only for mini scene names when z is set; every other case
        // goes to the base.
        return if (miniScenes.contains(walkAnim) && z) id else super.getRotationAnim(walkAnim, z)
    }
}
