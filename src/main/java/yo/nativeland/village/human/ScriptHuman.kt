package yo.nativeland.village.human

import rs.core.AngleUtil
import rs.core.DirectionUtil
import yo.lib.mp.gl.landscape.arena.command.Command
import kotlin.math.abs
import kotlin.math.min
import rs.core.random.RandomUtils
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaSound
import yo.lib.mp.gl.landscape.arena.SpineAnimationController
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.nativeland.village.VillageArena
import yo.nativeland.village.controllers.VillageActorOffsets

/**
 * A script a village human (grandpa, grandma) runs: one of their activities.
 */
abstract class ScriptHuman(id: String) : ArenaScript(id) {
    /**
     * The human running the script.
     */
    val human: HumanActor
        get() = actor as HumanActor

    /**
     * The village the human lives in.
     */
    val villageArena: VillageArena
        get() = arenaView as VillageArena

    /**
     * The track player the human's body, hand and head tracks go through.
     */
    val animator: SpineAnimationController
        get() = animationTracks

    /**
     * Whether the activity can run now; a random idle pick skips the humans that can't.
     */
    open fun canMove(): Boolean = true

    /**
     * The rotation to play before flipping away from [walkAnim], or null when the human just turns
     * round. [turn] tells which of the two rotations is asked for.
     */
    open fun getRotationAnim(walkAnim: String, turn: Boolean): String? = null

    /**
     * Whether [baseAnim] leaves the head free to follow its own animation (false freezes the head
     * tracks).
     */
    open fun isDirectAnimation(baseAnim: String): Boolean = true

    /**
     * The hand track that goes with the body animation [baseAnim]: the hand pose for what the human
     * carries, in the folder of the animation's last name part.
     */
    open fun getHandTrackName(baseAnim: String): String? =
        "tracks/hand/" + baseAnim.substringAfterLast('/') + "/" + human.getHandPose()

    /**
     * The hand track folder of [baseAnim] (its hand track name without the pose); a change of it
     * between two body animations restarts the head animation.
     */
    fun getHandTrackPrefix(baseAnim: String): String? = getHandTrackName(baseAnim)?.substringBeforeLast('/')

    /**
     * Whether the human's head follows its own random animations while the script runs (a script
     * that needs the head still, like digging, turns it off).
     */
    var headEnabled = true

    /**
     * Seconds the head animation [headAnim] waits before it plays: 1 to 6 s at random, as the
     * snowman scene turns the head.
     */
    open fun randomHeadDelay(headAnim: String): Float = RandomUtils.range(1f, 6f)

    /**
     * Plays [rotateAnim] once on the body track, then the human faces the other way, [nextAnim]
     * starts and [onDone] runs.
     */
    fun rotateThenPlay(rotateAnim: String, nextAnim: String, turn: Boolean, onDone: () -> Unit) {
        val entry = animator.playTrackAnimation(0, AnimationData(rotateAnim, false))
        val finish = {
            human.direction = DirectionUtil.flip(human.direction)
            animator.playTrackAnimation(0, AnimationData(nextAnim, true))
            onDone()
        }
        if (entry == null) finish() else entry.runOnComplete(finish)
    }

    /**
     * A human's walk timing (HumanActor.getScriptConfig): the walk-start threshold and the span of
     * the walk-end curve.
     */
    class Config(val walkStartThreshold: Float, val walkEndStart: Float, val walkEndEnd: Float)

    /**
     * The exit [index] out of the house: the human's body track and the door's animation. The
     * human picks by mood; a script with its own exit (a costume, a load) overrides it.
     */
    open fun getHomeAnim(index: Int): Pair<String, String> = human.chooseHomeOutAnimations(index)

    /**
     * Queues the human's walk out of the house by exit [index] (see [getHomeAnim]); the home-in
     * track the human already has stays.
     */
    fun addHomeOutCommand(index: Int) {
        val pair = getHomeAnim(index)
        human.homeNames = HomeNames(pair.first, human.homeNames?.homeIn ?: "home_in")
        addCommand(HomeOutCommand().also { it.doorAnimation = pair.second })
    }

    fun exitHome(index: Int) = addHomeOutCommand(index)

    /** The script starts with the human stepping out of the house by the first exit. */
    fun enterScene() = addHomeOutCommand(1)

    fun spawnAtEntrance() = addHomeOutCommand(1)

    /**
     * Actors [avoidOverlaps] leaves out: the human itself and what it sits on or beside on purpose
     * (the bench).
     */
    val avoidedActors = mutableListOf<SkeletonActor>()

    /**
     * Steps the human along x, at its walk speed for [dt] seconds, away from each other visible
     * villager in the arena nearer than the bench's seat spacing, so two seated humans don't overlap.
     */
    fun avoidOverlaps(dt: Float) {
        val seats = VillageActorOffsets.offsets.values
        val gap = seats.max() - seats.min()
        for (other in villageArena.getContainer().children) {
            if (other !is HumanActor || other === arenaActor || other in avoidedActors || !other.isVisible) continue
            val dx = arenaActor.worldX - other.worldX
            if (abs(dx) >= gap) continue
            val step = min(gap - abs(dx), arenaActor.walkSpeed * dt)
            arenaActor.worldX += if (dx < 0f) -step else step
        }
    }

    /**
     * A route step that turns the human to face [turnDirection] (1 left, 2 right): the gait's turn
     * animation plays once when it has one, then the human faces the new way.
     */
    inner class HumanStep(private val turnDirection: Int) : Command() {
        override val name3: String
            get() = "step(" + AngleUtil.directionToString(turnDirection) + ")"

        override fun setup() {
            if (direction2 == turnDirection) {
                finish2()
                return
            }
            val turn = arenaActor.getActivityPath("turn")
            if (!spineObject.state.hasAnimation(turn) || animator.playTrackAnimation(0, AnimationData(turn, false)) == null) {
                direction2 = turnDirection
                finish2()
            }
        }

        override fun update2(elapsed: Float) {
            val entry = arenaActor.animationTracks[0]
            if (entry == null || entry.isComplete) {
                direction2 = turnDirection
                finish2()
            }
        }
    }

    /** The walk's turn step toward [turnDirection] (see [HumanStep]). */
    fun StepSoundCommand(turnDirection: Int): Command = HumanStep(turnDirection)

    /** Plays the human's sounds (footsteps), panned to where the human stands. */
    val soundController: ArenaSound
        get() = arenaActor.sound

    /** Shows the human where it stands (the house door, where it waited hidden). */
    class SpawnCommand : Command() {
        override val name3: String
            get() = "spawn"

        override fun setup() {
            state2.arenaActor.prepareSpawn()
            state2.actor.isVisible = true
            finish2()
        }
    }
}
