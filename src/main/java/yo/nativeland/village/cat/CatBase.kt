package yo.nativeland.village.cat

import kotlin.math.absoluteValue
import kotlin.math.exp
import kotlin.random.Random
import rs.core.service.CrashReporter
import yo.nativeland.village.animal.AnimalWalker

abstract class CatBase(id: String) : AnimalWalker(id) {
    private var targetWorldZ = 0f
    private var fadeTimeLeft = 0f

    init {
        cmdTransition.speedFactor = 2f
    }

    /**
     * The script's stage, 1 or 2: CatOnTree climbs the tree at 1 and catches a bird at 2, and each
     * finished climb flips it.
     */
    var level = 1

    /** Whether the cat's walks may pause and turn by themselves (as GoCommand.allowPause); the test scene allows it. */
    var allowPause = false

    /** Whether the animation on the track is one of the cat's pose transitions (ChangePoseCommand). */
    fun isTransitionAnim(trackIndex: Int): Boolean =
        arenaActor.animationTracks[trackIndex]?.animationName?.startsWith("pose_change/") == true

    /** Plays an animation that carries the cat itself (to the bucket and back at the fisher). */
    fun addMovingAnimation(name: String) = addPlayAnimation(name)

    override fun doFinish() {
        super.doFinish()
        spineObject.onPostUpdate.removeAll()
    }

    override fun doStart() {
        super.doStart()
        // Each start picks an animation speed in [0.9, 1.1).
        arenaActor.setDefaultScale(Random.nextFloat() * 0.2f + 0.9f)
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        val dtSec = dt*0.001f
        // A worldX beyond ±3000 is only reported, never corrected.
        if (actor.worldX.absoluteValue > 3000f) {
            CrashReporter.setFloat("cat.worldX", actor.worldX)
            CrashReporter.recordMessage("Cat.x more than expected")
        }
		if (fadeTimeLeft > 0f) {
			fadeTimeLeft -= dtSec
			// Exponential approach to targetWorldZ: each tick keeps exp(-2·dt) of the gap. After
			// 0.5 s about 37% of the gap remains.
			val k = exp(-dtSec*2f)
			actor.worldZ = targetWorldZ + (actor.worldZ - targetWorldZ) * k
		}
    }

    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") return 0.10f
        else if (cur == "run/0" && next == "run/turn") return 0.10f
        else if (cur.startsWith("idle/") && next == "walk/start") return 0.30f
        else if (cur == "walk/stop" && next.startsWith("idle/")) return 0.4f
        else if (cur == "walk/0" && next.startsWith("idle/")) return 0.25f
        else if (cur.startsWith("idle/") && next == "walk/0") return 0.25f
        else if (cur == "scene/grandma_pet/end") return 0f
        else if (cur == "grandpa/fisher/fishing_busted") return 0f
        return super.getMixDuration(cur, next)
    }

    companion object
    val cat get(): Cat = actor as Cat
}
