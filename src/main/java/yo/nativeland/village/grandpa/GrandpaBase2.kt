package yo.nativeland.village.grandpa

import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandpa.tools.GrandpaMood
import yo.nativeland.village.human.ScriptHuman
import yo.nativeland.village.pig.Pig

/**
 * Base for grandpa scripts. Inertia is turned off for all of them.
 */
abstract class GrandpaBase2(id: String): ScriptHuman(id) {

    companion object GrandpaBaseCompanion{
        val headParts: Array<String> = arrayOf(
        "head_3_2",
        "head_face",
        "head_face_back",
        "head_profil",
        "man_0006_ear",
        "man_0006_face",
        "man_0007_hare",
        "man_0008_head_shadow",
        "man_0009_head_back"
        )
    }

    private val villageGrandma: Grandma get() = villageArena.grandma
    protected val villagePig: Pig get() = villageArena.pig
    protected val moodTool: GrandpaMood get() = grandpa.digTools

    init {
        inertia.interpolationMode = SkeletonActor.InertiaMode.NO_INERTIA
    }

    /**
     * Throws ClassCastException if the actor is not a GrandpaActor.
     */
    val grandpa: GrandpaActor get() = actor as GrandpaActor

    /**
     * Makes him visible, stretches once on track 0 and waits for that track to end.
     */
    inner class StretchCommand : Command() {
        private val commandName = "stretch"
        override val name3: String
            get() = commandName

        override fun update2(dt: Float) {
            waitForTrack(0, dt)
        }

        override fun setup() {
            actor.isVisible = true
            animationTracks.playAnimation(0, "stretch", false)
        }

        override fun finish2() {
            super.finish2()
            // Runs after the base finish, so the stand pose is restored once the stretch is over.
            grandpa.resetStand()
        }
    }


    protected fun addUmbrella() {
        villageArena.parts.createSkeletonWithAtlas("grandpa", "umbrella", "animation", 1f)
    }

    override fun onEnter() {
        super.onEnter()

        // empty load listeners for the pig and the grandma
        villagePig.addLoadListener { }

        villageGrandma.addLoadListener { }
    }

    override fun doFinish() {
        super.doFinish()
        // The pig is hidden whenever any grandpa script finishes.
        villagePig.isVisible = false
    }

    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "umbrella/end_left") {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun isDirectAnimation(baseAnim: String): Boolean {
        // When R matches "home", the animation is never direct.
        if (baseAnim.R("home")) return false
        return super.isDirectAnimation(baseAnim)
    }
}
