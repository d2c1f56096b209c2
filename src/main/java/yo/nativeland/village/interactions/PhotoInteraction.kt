/*
 * Runs a photo session between grandpa and grandma on a shared counter, where each thinking
 * callback acts only on its own parity and then bumps the counter to pass the turn. Step 0 plays
 * the start animation. Each later step has grandpa shoot with a FlashToggleCommand while grandma
 * poses, sometimes after a shared pause. When step reaches shootLimit, both play their endings and
 * leave the AI. advance picks the animation names for each step, so the lateinit names must be set
 * by it before any step above 0 is thought. The inner activities bring each actor in and wait for
 * the partner.
 */
package yo.nativeland.village.interactions

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.random.RandomUtils
import rs.core.random.WeightedRandom
import rs.core.util.NameUtil
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.GoHouseActor
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBase
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaBase2
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.map.VillageLevel.LevelId

class PhotoInteraction(val grandpa: GrandpaActor, val grandma: Grandma) : TwoActorInteraction(grandpa, grandma) {
    val animFolder = "photo"
    /**
     * Chosen by randomizePlacement and read by both inner activities to set their direction.
     */
    var poseVariant = 2
        private set
    private var placement = LevelId.ABOVE_ROAD
    /**
     * Random.nextInt excludes the upper bound, so the session ends at a step between 10 and 19.
     */
    private val shootLimit = Random.nextInt(10, 20)
    private var paused = false
    private var fatality = false
    /**
     * Assigned only when advance decides to pause, and read only while paused is true.
     */
    private lateinit var animNamePause: String
    private lateinit var animNameShoot: String
    private lateinit var animNamePose: String

    fun randomizePlacement() {
        poseVariant = if (Random.nextBoolean()) 1 else 2
        // The weights are 0.5 for ABOVE_ROAD and 0.4 for TREE, and the result is cast back to
        // LevelId.
        placement = WeightedRandom(
            *arrayOf(
                0.5f to LevelId.ABOVE_ROAD,
                0.4f to LevelId.TREE,
            )
        ).next() as LevelId
        // Debug builds always get ABOVE_ROAD with variant 1, overriding the random picks above.
        if (CoreConfig.isDebug) {
            placement = LevelId.ABOVE_ROAD
            poseVariant = 1
        }
    }

    /**
     * Used as the node id of both activities: TREE gives 51, while ABOVE_ROAD and any other level
     * give 0.
     */
    private fun computeHeightOffset(): Int {
        return when (placement) {
            LevelId.ABOVE_ROAD -> 0
            LevelId.TREE -> 51
            else -> 0
        }
    }

    override fun onStart() {
        // NaN is the same value setFlash writes when the flash turns off, so both actors start in
        // the flash-off state.
        grandpa.tintAmount = Float.NaN
        grandma.tintAmount = Float.NaN
    }

    override fun thinkingA(s: ArenaScript) {
        require(s is GrandpaBase2)
        // Grandpa acts on odd turns, grandma on even ones
        if (counter % 2 == 0) return

        // Bumping the counter flips its parity, which hands the next turn to grandma's thinkingB.
        updateCounter(counter + 1)
        if (step == 0) {
            // Step 0 only plays the start animation, and no shot is taken yet.
            s.addCommand(BarrierCommand())
            s.addPlayAnimation("$animFolder/start")
            return
        }

        if (step >= shootLimit) {
            s.addCommand(BarrierCommand())
            // Deferred to a callback so that the end animations, finishing the activity and
            // leaving the AI all happen after the barrier, in that order.
            s.enqueueCallback {
                s.addPlayAnimation("$animFolder/end")
                s.addPlayAnimation(RandomUtils.requireRandomElement(sweatAnimNames))
                s.arenaActor.finishActivityIfSet()
                s.extractAI()
            }
            return
        }

        // A pause adds its own barrier, so both actors play the same pause animation before the
        // shot.
        if (paused) {
            s.addCommand(BarrierCommand())
            s.addPlayAnimation(animNamePause)
        }

        s.addCommand(BarrierCommand())
        // The shot runs as a FlashToggleCommand so that flash events inside the shoot animation
        // tint both actors.
        s.addCommand(FlashToggleCommand(animNameShoot))
    }

    override fun thinkingB(s: ArenaScript) {
        require(s is GrandmaBase)
        // Grandma acts only on even counter values, the mirror of thinkingA.
        if (counter % 2 != 0) return

        updateCounter(counter + 1)
        // On step 0 grandma only waits at the barrier while grandpa plays the start animation.
        if (step == 0) {
            s.addCommand(BarrierCommand())
            return
        }

        if (step >= shootLimit) {
            s.addCommand(BarrierCommand())
            // Grandma's ending is the three-part happy dance, queued directly. Finishing and
            // leaving the AI are deferred to a callback after it.
            s.addPlayAnimation("dance/happy/start")
            s.addPlayAnimation("dance/happy/default")
            s.addPlayAnimation("dance/happy/end")
            s.enqueueCallback {
                s.arenaActor.finishActivityIfSet()
                s.extractAI()
            }
            return
        }

        if (paused) {
            s.addCommand(BarrierCommand())
            s.addPlayAnimation(animNamePause)
        }

        s.addCommand(BarrierCommand())
        s.addPlayAnimation(animNamePose)
    }

    override fun advance() {
        // No pause happens on steps 0 and 1. From step 2 on, each step pauses with probability one
        // half.
        paused = step > 1 && Random.nextFloat() < 0.5f
        // The value -1 means no pause was chosen, so the index-3 check below cannot match.
        var poseId = -1
        if (paused) {
            poseId = Random.nextInt(pauseAnimNames.size)
            animNamePause = pauseAnimNames[poseId]
        }
        animNameShoot = RandomUtils.requireRandomElement(poseAnimNames)
        animNamePose = RandomUtils.requireRandomElement(poseAnimNames)
        // When the pause at index 3 was drawn, grandma's pose is narrowed to index 3 or 4 of
        // poseAnimNames, with even odds.
        if (poseId == 3) {
            animNamePose = poseAnimNames[if (Random.nextBoolean()) 3 else 4]
        }
        // At most one fatality happens per session: each advance has a 10% chance until it fires,
        // and then the shot and the pose both use the fatality animation.
        if (!fatality && Random.nextFloat() < 0.1f) {
            fatality = true
            animNameShoot = "$animFolder/fatality"
            animNamePose = "$animFolder/fatality"
        }
    }

    inner class GrandmaPhotoInteraction : BaseVillageActivity() {
        init {
            // Direction and the 200-unit x offset both derive from poseVariant, the same value
            // grandpa's activity uses as its direction.
            direction = AngleUtil.directionFor(poseVariant)
            nodeId = computeHeightOffset()
            xOffset = AngleUtil.angleFor(poseVariant) * 200f
            loop = true
        }

        override fun createScript(): Script {
            return object : GrandmaBase("grandma-photo") {
                override fun isDirectAnimation(baseAnim: String): Boolean {
                    return false
                }

                override fun onThinkStep() {
                    // While both actors hold the photo activity, grandma idles as long as grandpa
                    // is still going to it. Once he is there, her own step queues nothing.
                    if (human.isActivityActive(animFolder) && grandpa.isActivityActive(animFolder)) {
                        if (grandpa.goingActivity == animFolder) {
                            addPlayAnimation("idle/0")
                            return
                        }
                        return
                    }
                    // If either actor has lost the photo activity, grandma is sent to the house
                    // target at once and exits.
                    val target: ArenaTarget = GoHouseActor()
                    target.immediate = true
                    addScript(GoToGrandpaCommand(target))
                    addCommand(ExitCommand())
                }

                override fun onAiEnd() {
                    super.onAiEnd()
                    human.resetActivity()
                }
            }
        }
    }

    inner class GrandpaPhotoInteraction : BaseVillageActivity() {
        init {
            nodeId = computeHeightOffset()
            direction = poseVariant
            loop = true
        }

        override fun createScript(): Script {
            return object : GrandpaBase2("grandpa-photo") {
                override fun isDirectAnimation(baseAnim: String): Boolean {
                    return false
                }

                override fun onThinkStep() {
                    if (human.isActivityActive(animFolder) && grandma.isActivityActive(animFolder)) {
                        // Grandpa scratches his head while grandma is still on her way.
                        if (grandma.goingActivity == animFolder) {
                            addPlayAnimation("mini_scene/scratch_head")
                            return
                        }
                        // Only grandpa's script assigns the interaction, and only after grandma
                        // has arrived. The assignment is queued as a callback behind the commands
                        // already pending.
                        enqueueCallback { aiInteraction = this@PhotoInteraction }
                        return
                    }
                    val target: ArenaTarget = GoHouseActor()
                    target.immediate = true
                    addScript(GoToGrandpaCommand(target))
                    addCommand(ExitCommand())
                }

                override fun onAiEnd() {
                    super.onAiEnd()
                    human.resetActivity()
                }
            }
        }
    }

    /**
     * Plays an animation and reacts to its flash_on and flash_off events by tinting grandpa and
     * grandma together.
     */
    inner class FlashToggleCommand(private val animName: String) : PlayAnimationCommand(animName) {
        private var flashOn = false

        private fun onFlashEvent(name: String) {
            if (name == "flash_on") {
                setFlash(true)
            }
            if (name == "flash_off") {
                setFlash(false)
            }
        }

        private fun setFlash(x: Boolean) {
            // Repeated events of the same kind are ignored, so the tint is written only on a
            // change.
            if (flashOn == x) return
            flashOn = x
            grandpa.tintAmount = if (x) 1f else Float.NaN
            // Grandma copies grandpa's value, which keeps both tints equal: 1 while the flash is
            // on, NaN otherwise.
            grandma.tintAmount = grandpa.tintAmount
        }

        init {
            onEvent = { name -> onFlashEvent(name) }
        }
    }

    companion object {
        private val poseAnimNames = NameUtil.buildNames("photo/pose_", 6, 1)
        private val pauseAnimNames = NameUtil.buildNames("photo/pause_", 4, 1)
        /**
         * This array has a single element, so requireRandomElement always returns the sweat
         * animation.
         */
        private val sweatAnimNames = arrayOf("mini_scene/sweat")
    }
}
