/*
 * Scripts a grandma milking a cow as an interaction between two actors. Grandma's wait script
 * places her, creates the bucket and sends her to the milking spot, while the cow's target script
 * brings it beside the same walk-path node. Once grandma's script sets this interaction as its
 * aiInteraction, thinkingA and thinkingB drive grandma and the cow. They share the stroke count,
 * the mode rolled by rollMilkingMode and the fill timer that advance turns into timeUp. When time
 * is up, both play a closing animation and end the activity, while raiseBucket and lowerBucket
 * keep the bucket in one place.
 */
package yo.nativeland.village.interactions

import yo.lib.mp.gl.landscape.arena.command.WaitScriptCommand
import rs.core.App
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.random.RandomUtils
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.GoHouseActor
import yo.nativeland.village.animal.TargetScriptAnimal
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.SetAnimationFrameCommand
import yo.nativeland.village.cow.Cow
import yo.nativeland.village.cow.CowBase
import yo.nativeland.village.cow.MooCommand
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandma.GrandmaBase
import yo.nativeland.village.human.GoToGrandpaCommand
import yo.nativeland.village.human.HumanActor
import yo.nativeland.village.map.VillageLevel
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.random.Random

class InteractionGrandmaCowMilk(private val grandma: Grandma, private val cow: Cow) : TwoActorInteraction(grandma, cow) {
    val activityId = "activity_milking"
    /**
     * Used here as the index of the walk-path node that both MilkingTarget and GrandmaMilker
     * position themselves around.
     */
    private val maxStrokes = 25
    /**
     * Assigned in WaitCowOnTargetScript.onEnterHook, so that script must run before the filling or
     * full-bucket callbacks read it, or the read throws.
     */
    private lateinit var bucket: SkeletonActor
    private var speedScale = 1.0f
    private var fillStartTime = 0L
    /**
     * Only the value before a roll; rollMilkingMode overwrites it.
     */
    private var fillDurationMs = 10000L
    /**
     * These two flags are the guards that stop raiseBucket and lowerBucket from calling each other
     * without end.
     */
    private var bucketUp = false
    private var bucketDown = false
    /**
     * Set by advance once the fill time passes and never cleared, so every later think step of
     * either actor takes its ending branch.
     */
    private var timeUp = false
    private var strokeCount = 0
    private var milkVariant = 0 // 0 = milk, 2 = milk2 (animation suffix)
    private var fastMode = false // true = fixed fill duration and milking speed growing with the strokes

    /**
     * Example: with milkVariant 2, "start" becomes "milk/start2"; with 0 it stays "milk/start".
     */
    fun milkAnimationName(name: String): String = "milk/" + name + if (milkVariant == 2) "2" else ""

    /** Picks the animation variant, the milking mode and the time the bucket takes to fill. */
    fun rollMilkingMode() {
        milkVariant = if (Random.nextBoolean()) 0 else 2
        fastMode = Random.nextFloat() < 0.5f
        // Dividing by the speed factor shortens the fill when game time runs faster, e.g. fast
        // mode with speedFactor 2 gives 10000 / 2 = 5000 ms; otherwise the seconds from
        // RandomUtils.interpolateLong(10, 30) are scaled the same way.
        fillDurationMs = ((if (fastMode) 10000L else RandomUtils.interpolateLong(10L, 30L) * 1000L) / CoreConfig.speedFactor()).roundToLong()
    }

    /** Milking speed in fast mode: grows with the stroke count, from 1 up to 8. */
    private fun computeIntensity(): Float = max(1f, min(1f, strokeCount / 25f) * 8f)

    override fun thinkingA(s: ArenaScript) {
        require(s is GrandmaBase)
        updateCounter(counter + 1)

        // The first step clears the carried bucket and plays the start animation, whose "on" event
        // sets the bucket down at her feet.
        if (step == 0) {
            grandma.setHeadVariation(HumanActor.HeadVariation.NONE)
            raiseBucket(up = false)
            val startCommand = SimpleAnimationCommand(milkAnimationName("start"))
            startCommand.onEvent = { eventName ->
                if (eventName == "on") {
                    lowerBucket(down = true)
                }
            }
            s.addCommand(startCommand)
            // Queued so the fill timer starts after the start animation; from then on advance sees
            // a nonzero fillStartTime.
            s.enqueueCallback {
                fillStartTime = App.nowMs()
                // Example: a 2 s filling track with a 10000 ms fill gets timeScale 2 * 1000 /
                // 10000 = 0.2, so the bucket looks full just as timeUp is set.
                val entry = bucket.spineObject.setAnimation(0, "filling", false)
                entry.setAnimationStart(0.0f)
                // The filling animation lasts exactly the fill duration
                entry.timeScale = entry.trackDuration * 1000f / fillDurationMs
            }
            return
        }
        // The "off" event of the end animation removes the set-down bucket before the scene is
        // closed.
        if (timeUp) {
            val endCommand = SimpleAnimationCommand(milkAnimationName("end"))
            endCommand.onEvent = { eventName ->
                if (eventName == "off") lowerBucket(down = false)
            }
            s.addCommand(endCommand)
            endMilkingScene(s)
            return
        }
        // Each stroke raises the count that computeIntensity reads in fast mode.
        strokeCount++
        s.addCommand(MilkingCommand())
    }

    override fun thinkingB(s: ArenaScript) {
        if (s !is CowBase) throw IllegalArgumentException("not ScriptCow, s=" + s)
        updateCounter(counter + 1)
        if (timeUp) {
            s.addCommand(MooCommand("idle/moo_2_big"))
            endMilkingScene(s)
            return
        }
        if (fastMode) {
            // Example: 7 strokes give min(1, 0.28) * 8 = 2.24, above 2, so from the seventh stroke
            // on the cow moos each step instead of waiting 100 ms.
            if (computeIntensity() > 2f) {
                s.addCommand(MooCommand("idle/moo_2_big"))
                return
            }
        }
        s.addDelay(100)
    }

    // If fill duration elapsed — request stop
    override fun advance() {
        // A fillStartTime of 0 means filling has not begun, so time cannot run out during the
        // start animation.
        if (fillStartTime != 0L && App.nowMs() - fillStartTime > fillDurationMs)
            timeUp = true
    }

    private inner class MilkingCommand : Command() {
        override val name3: String get() {
            return "milking"
        }

        override fun setup() {
            // The stroke plays at the fast-mode intensity, which grows with the count, or else at
            // speedScale.
            state2.animationTracks.playTrackAnimation(0, AnimationData(
                milkAnimationName("milk"), false,
                timeScale = if (fastMode) computeIntensity() else speedScale
            ))?.setListener { _, _, _, eventName ->
                if (eventName == "milk") {
                    // Picks one of milking_1.ogg to milking_3.ogg for each "milk" event and pans
                    // it to the actor.
                    val i = Random.nextInt(3) + 1
                    val sound = state2.arenaActor.sound.playVillageSound("milking_$i.ogg")
                    state2.arenaActor.sound.applyPanAndVolume(sound)
                }
            }
        }

        override fun update2(dt: Float) {
            // The command ends only when the track 0 animation has finished.
            waitForTrack(0, dt)
        }
    }

    /**
     * Putting the bucket in her hands first clears the set-down state, so the bucket is never
     * attached in both ways.
     */
    private fun raiseBucket(up: Boolean) {
        if (bucketUp == up) return
        bucketUp = up
        if (up) {
            lowerBucket(false)
            grandma.removeCarryItem("bucket")
            val slotId = "bucket"
            grandma.addCarryItem(grandma.direction, 2, slotId, null, 0.0f, 1.0f, Point2(0f, -30f))
        } else
            grandma.removeCarryItem("bucket")
    }

    /**
     * Setting the bucket down first clears the carried state and binds the bucket slot to its bone
     * before attaching it.
     */
    private fun lowerBucket(down: Boolean) {
        if (bucketDown == down) return
        bucketDown = down
        if (down) {
            raiseBucket(false)
            grandma.removeCarryItem("bucket")
            val slotId = "bucket"
            grandma.setSlotAndBone(slotId, "bucket")
            grandma.addCarryItem(2, 4, slotId, null, 0.0f, 1.0f, Point2(0f, 30f))
        } else
            grandma.removeCarryItem("bucket")
    }

    /**
     * Done as a queued callback rather than at once, so the script can first work through what it
     * already holds.
     */
    private fun endMilkingScene(script: ArenaScript) {
        script.enqueueCallback {
            script.arenaActor.finishActivityIfSet()
            script.extractAI() }
    }

    inner class MilkingTarget : TargetScriptAnimal(VillageLevel.LevelId.BACKYARD) {

        init {
            // The cow stands 80 units along x from the node at index maxStrokes, at that node's z.
            targetX = this@InteractionGrandmaCowMilk.villageModel.getWalkPath().getNode(this@InteractionGrandmaCowMilk.maxStrokes).position.values[0] + 80.0f
            targetZ = this@InteractionGrandmaCowMilk.villageModel.getWalkPath().getNode(this@InteractionGrandmaCowMilk.maxStrokes).position.values[1]
            direction = 2
            immediate = true
            setExclusive(true)
        }

        override fun createScript(): CowBase {
            return MooingCowScript()
        }

        private inner class MooingCowScript : CowBase() {
            override fun onThinkStep() {
                // If either side has dropped the activity, the cow walks on continuously; the
                // queue is processed at once so it starts in this step.
                if (!grandma.isActivityActive(activityId) || !arenaActor.isActivityActive(activityId)) {
                    val cmdGo = GoCommand()
                    cmdGo.setContinuous(true)
                    this.addCommand(cmdGo)
                    commandQueue.processQueue()
                } else {
                    // No mooing while grandma's current activity is the milking itself; otherwise
                    // one of two moos is chosen with equal odds.
                    if (grandma.activity == activityId) return
                    if (Random.nextFloat() < 0.5f) {
                        this.addCommand(MooCommand("idle/moo_2_big"))
                    } else {
                        this.addCommand(MooCommand("idle/moo_1"))
                    }
                }

            }

            override fun onEnterHook() {
                arenaActor.setAnimationFrame("walk/stay")
                arenaActor.reset()
            }
        }
    }

    inner class WaitCowOnTargetScript : GrandmaBase("ScriptGrandmaWaitCowOnTarget") {
        override fun onThinkStep() {
            // Ends as soon as either actor drops the activity.
            if (!cow.isActivityActive(activityId)|| ! grandma.isActivityActive(activityId)) {
                finish()
                return
            }
            // Polls every 100 ms until the cow has reached its spot and taken on the activity.
            if (cow.activity != activityId) {
                this.addDelay(100)
                return
            }
            grandma.direction = 2
            raiseBucket(true)
            // The milker target is built from the interaction grandma holds as handItem, and her
            // walk keeps her current animation filter.
            val grandmaMilker = (grandma.handItem as InteractionGrandmaCowMilk).GrandmaMilker()
            val cmdGoToGrandpa = GoToGrandpaCommand(grandmaMilker)
            cmdGoToGrandpa.setAnimationFilter(animationFilter())
            this.addScript(cmdGoToGrandpa)
        }

        /** The animation filter grandma moves by now, handed on to her walk to the milking spot. */
        private fun animationFilter() = grandma.getAnimationFilter()

        override fun onEnterHook() {
            // She starts hidden at bounds node 2, and the bucket is created here with its empty
            // frame, which the filling callback later relies on.
            grandma.worldPositionXZ = bounds.getNode(2).position
            grandma.setAnimationFrame("idle/0")
            grandma.isVisible = false
            grandma.getLandscapeInfo().setGmtTimestamp("cow_milking_timestamp")
            bucket = villageArena.parts.getOrCreateBucket {
                it.setAnimationFrame("empty")
            }
        }

        /**
         * Resetting grandma's activity on finish keeps her from staying bound to milking.
         */
        override fun doFinish() {
            super.doFinish()
            grandma.resetActivity()
        }
    }

    inner class GrandmaMilker : BaseVillageActivity() {
        init {
            // Aims grandma at the same node as the cow, offset 10 units on the other side.
            nodeId = this@InteractionGrandmaCowMilk.maxStrokes
            xOffset = -10f
            direction = 2
            immediate = true
            setExclusive(true)
        }

        override fun createScript(): Script {
            return GoGrandmaMilkingScript()
        }

        private inner class GoGrandmaMilkingScript : GrandmaBase("goGrandmaMilking") {

            override fun onThinkStep() {

                // If the activity ended, she takes up the full bucket, walks home and exits.
                if (!grandma.isActivityActive(activityId) || ! cow.isActivityActive(activityId)) {
                    enqueueCallback {
                        grandma.direction = AngleUtil.normalize(grandma.direction)
                        raiseBucket(true)
                        bucket.spineObject.setAnimation(0, "full", false)
                    }
                    val grandpa: ArenaTarget = GoHouseActor()
                    grandpa.immediate = true
                    this.addScript(GoToGrandpaCommand(grandpa))
                    this.addCommand(ExitCommand())
                    return
                }

                // While the cow is still walking to its spot, she idles and checks again every 100
                // ms.
                if (cow.goingActivity == activityId) {
                    this.addCommand(SetAnimationFrameCommand(grandma.idleAnimation))
                    this.addDelay(100)
                    return
                }

                // Only after the cow's script completes does this interaction become her AI, which
                // hands her steps to thinkingA.
                this.addCommand(WaitScriptCommand(cow.script))
                enqueueCallback {
                    aiInteraction = this@InteractionGrandmaCowMilk }
            }

            override fun onEnterHook() {
                grandma.reset()
                grandma.setAnimationFrame("idle/0")
            }

            /**
             * Both bucket states are cleared on finish, so no bucket stays attached to her.
             */
            override fun doFinish() {
                super.doFinish()
                raiseBucket(false)
                lowerBucket(false)
            }

            override fun isDirectAnimation(baseAnim: String): Boolean = false
        }
    }

    companion object
}

/** Back to the skeleton's setup pose with no animation on any track (as SpineAnimationController.reset). */
private fun SkeletonActor.reset() = clearAllTracks()
