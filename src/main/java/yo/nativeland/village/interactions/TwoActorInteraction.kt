package yo.nativeland.village.interactions

import kotlin.random.Random
import rs.core.AngleUtil
import rs.lib.mp.geom.NavGraph
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.Fight.StartMode
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageArena
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.VillageLandscape
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.animal.GoTargetAnimal
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.dog.Dog
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.map.VillageMap

abstract class TwoActorInteraction(
    actorA: SkeletonActor,
    actorB: SkeletonActor,
    startNow: StartMode = StartMode.BOTH
) : Fight(actorA, actorB, startNow) {
    val landscape: VillageLandscape

    protected var counter: Int
        private set

    val villageModel: VillageArena
        get() = landscape.villageArena

    private val grandmaFirst = actorA is Grandma

    /** The debug scenes' parts: grandpa is always side A, grandma side A only without grandpa, an animal side B. */
    inner class GrandpaPart : Part(true)
    inner class GrandmaPart : Part(grandmaFirst)
    inner class DogPart : Part(false)
    inner class CatPart : Part(false)

    /** Runs at the start of each round (every second count), unless a subclass takes [onStep] itself. */
    protected open fun onStep() {
        advance()
    }

    /** Moves the interaction's own state on to the next round. */
    protected open fun advance() {
    }

    /**
     * Integer division maps counter -1 and 0 to step 0, and e.g. counter 5 to step 2.
     */
    protected val step: Int
        get() = counter / 2

    val map: VillageMap
        get() = villageModel.villageMap

    val bounds: NavGraph
        get() = villageModel.getWalkPath()

    init {
        val actor = actorA.getLandscape()
        // This throws ClassCastException unless actorA's landscape is a VillageLandscape.
        landscape = actor as VillageLandscape
        // Starting at -1 makes the first updateCounter(counter + 1) yield 0, which fires onStep
        // for step 0.
        counter = -1
    }

    /** The turns taken by both sides; setting it runs [updateCounter]. */
    protected var turnCount: Int
        get() = counter
        set(value) = updateCounter(value)

    /** The round of play, as [step]. */
    protected val round: Int
        get() = step

    protected fun updateCounter(value: Int) {
        counter = value
        var i = counter
        // Past 1000 increments (step 500) the interaction is treated as runaway.
        if (i > 1000) throw IllegalStateException("counter=" + counter)
        if (i % 2 == 0) onStep()
    }
}

/**
 * Grandpa (side A) and the dog (side B) in rounds on the shared counter: round 0 grandpa whistles
 * and the dog walks to its spot [distance] out on grandpa's [side]; each later round rolls its
 * choices in [chooseActions]. Built as it stands, it is the bench feeding: one [mode] per round
 * for the rounds of its [PlayPlan]. The animation folders name the partner ("dog/..." are
 * grandpa's, "grandpa/..." the dog's).
 */
open class FeedDogActivity(
    name: String,
    val grandpa: GrandpaActor,
    villager2: Dog
) : TwoActorInteraction(grandpa, villager2) {
    constructor(grandpa: GrandpaActor, dog: Dog) : this("feed_dog", grandpa, dog)

    /** The activity both actors take while this runs. */
    val activity: String = name

    val dog: Dog = villager2

    val context: VillageArena
        get() = villageModel

    /** How far from grandpa's x the dog's spot lies. */
    var distance = 120f

    /** Grandpa's x, z and facing, taken in [prepare]; the dog's spot lies on that side. */
    var baseX = 0f
        private set
    var side = 0
        private set
    var placeZ = 0f
        private set

    /** Set when a round closes the game: the sides finish after that round. */
    var isReady = false

    /** A round in which the dog earned its treat; a rewarded dog counts as fed at the end. */
    var rewarded = false

    var mode = Mode.PET

    private var playPlan = PlayPlan.createDefault()

    /** Grandpa's animation (in his "dog" folder) and the dog's own for one round. */
    enum class Mode(val grandpaAnimation: String, val dogAnimation: String) {
        PET("dog/stick_play/pet_1", "human/pet/pet_1"),
        BARK("dog/stick_play/laugh", "idle/barks"),
    }

    /** How many rounds after round 0 the feeding lasts. */
    class PlayPlan(val rounds: Int) {
        companion object {
            fun createDefault() = PlayPlan(3)
        }
    }

    /** The dog's x: [distance] out from grandpa on his side. */
    val dogOffsetX: Float
        get() = baseX + AngleUtil.directionSign(side) * distance

    /** The way grandpa faces, towards the dog. */
    val facing: Int
        get() = side

    /** The dog's spot, facing grandpa. */
    inner class DogSpot : ArenaTarget(dogOffsetX, placeZ) {
        init {
            direction = AngleUtil.reverseDirection(side)
            level = grandpa.level
        }
    }

    fun setPlayPlan(plan: PlayPlan) {
        playPlan = plan
    }

    /** Takes grandpa's place before the walk to the game. */
    fun prepare() {
        baseX = grandpa.worldX
        placeZ = grandpa.worldZ
        side = grandpa.direction
        doInit()
    }

    protected open fun doInit() {
    }

    fun pickRandomMode(): Mode = Mode.entries[Random.nextInt(Mode.entries.size)]

    override fun onPrepare() {
        mode = pickRandomMode()
    }

    override fun onStep() {
        if (step > 0) chooseActions()
    }

    /** A round's rolls, run at the start of each round from round 1. */
    protected open fun chooseActions() {
        mode = pickRandomMode()
    }

    fun isLastRound(): Boolean = isReady || step >= playPlan.rounds

    override fun doFinish() {
        if (rewarded) dog.setFed(true)
    }

    /** The whistle plays only while bit 0 of the script's flagMask is clear. */
    fun playWhistleIfIdle(s: ArenaScript) {
        if ((s.flagMask and 1) == 0) s.addPlayAnimation("dog/whistle")
    }

    fun prepareVillager1(s: ArenaScript) = playWhistleIfIdle(s)

    /** The dog stands and walks to its spot. */
    fun playDogWalkAway(s: ArenaScript) {
        require(s is AnimalWalker)
        s.playPose(AnimalPose.STAND)
        s.addCommand(SetModeCommand("walk"))
        s.addScript(GoTargetAnimal(DogSpot()))
    }

    fun prepareVillager2(s: ArenaScript) = playDogWalkAway(s)

    /** Grandpa's part of the round's [mode]. */
    fun playDogScript(s: ArenaScript) {
        s.addCommand(BarrierCommand())
        s.addPlayAnimation(mode.grandpaAnimation)
    }

    /** The dog's part of the round's [mode]. */
    fun playGrandpaScript(s: ArenaScript) {
        s.addCommand(BarrierCommand())
        s.addPlayAnimation(mode.dogAnimation)
    }

    /** After all that is queued, the actor drops the activity and leaves the interaction. */
    fun finishActivity(s: ArenaScript) {
        s.addCommand(BarrierCommand())
        s.enqueueCallback {
            s.arenaActor.resetActivity()
            s.extractAI()
        }
    }

    override fun thinkingA(a: ArenaScript) {
        if (counter % 2 == 0) return
        updateCounter(counter + 1)
        if (step == 0) {
            prepareVillager1(a)
            return
        }
        playDogScript(a)
        if (isLastRound()) finishActivity(a)
    }

    override fun thinkingB(a: ArenaScript) {
        if (counter % 2 != 0) return
        updateCounter(counter + 1)
        if (step == 0) {
            prepareVillager2(a)
            return
        }
        playGrandpaScript(a)
        if (isLastRound()) {
            rewarded = true
            finishActivity(a)
        }
    }
}
