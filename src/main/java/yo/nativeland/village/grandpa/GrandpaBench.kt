/*
 * Drives one grandpa bench activity, picking its behaviour by the `variant` number: 0 sits idling
 * or sleeping, 1 plays guitar, 2 plays balalayka and 3 reads a book. `onEnterHook` queues the
 * sitting and start animations, subscribes to arena events and announces the bench. `onThinkStep`
 * then keeps refilling the command queue until the time limit, after which it queues the walk home
 * and finish. The inner command classes play one track-0 animation each, and `ActionCommand` also
 * starts and stops the looping instrument sound, which `doTick` pans each tick and `doDispose`
 * stops.
 */
package yo.nativeland.village.grandpa

import kotlin.random.Random
import rs.core.random.requireRandomElement
import rs.core.util.NameUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import rs.lib.mp.sound.Sound
import yo.lib.mp.gl.landscape.arena.ArenaScript.ApproachData
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.EventDispatcher.Event
import yo.lib.mp.gl.landscape.arena.EventDispatcher.Listener
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.ElderVillager
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.dog.DogHumanInteraction
import yo.nativeland.village.human.HumanActor

/**
 * Also registers itself as an event listener, and `onEvent` routes every received event to
 * `onArenaEvent`.
 */
class GrandpaBench(private val variant: Int) : GrandpaBase2("grandpa_bench"), Listener {
    /**
     * Set once elapsed time passes the variant's limit and never cleared, so from then on each
     * think step queues the leave sequence and `canStartIdle` returns false.
     */
    private var timeUp = false
    /**
     * Holds the looping guitar or balalaika sound; the null check in `ActionCommand.setup` keeps
     * repeated loop animations from starting a second copy.
     */
    private var sound: Sound? = null
    /**
     * Starts true so `BookFearCommand.update2` dispatches nothing until that command's setup
     * clears it.
     */
    private var bookFallen = true

    private val person by lazy {
        GrandpaPerson()
    }

    override fun getController(): ArenaTarget = person

    /**
     * When flag 1 is unset, the sit command and the variant's start animation are queued; variant
     * 0 has no start animation and only sits.
     */
    override fun onEnterHook() {
        cmdTransition.setEnabled(false)
        avoidedActors.add(villageArena.grandpa)
        arenaActor.flipState = 1
        if (!hasFlag(1)) {
            addCommand(SitCommand())
            when(variant)     {
                1 -> {
                    addCommand(ActionCommand("guitar/guitar_start"))
                }
                2 -> {
                    addCommand(ActionCommand("balalayika/balalayka_start"))
                }
                3 -> {
                    addCommand(ActionCommand("reading/book_start"))
                }
            }
        }
        eventDispatcher.addListener("appear", this)
        eventDispatcher.addListener("disappear", this)
        eventDispatcher.addListener("dog_bark", this)
        eventDispatcher.addListener("beware_road", this)
        eventDispatcher.addListener("interaction_request", this)
        // Grandma coming within 100 units triggers `onApproach`, which wakes a sleeping grandpa.
        val aProjectile = ApproachData("grandma", dist = 100f)
        addApproach(aProjectile)
        // Persistent so listeners that register later still see the bench is taken; `doDispose`
        // removes it.
        eventDispatcher.dispatch(Event("grandpa_bench", this, isPersistent = true))
    }

    override fun doTick(deltaTime: Long) {
        super.doTick(deltaTime)
        // Applies pan and volume again each tick so the instrument loop follows the actor's
        // position.
        sound?.let {
            arenaActor.sound.applyPanAndVolume(it, 2f)
        }
    }

    /**
     * The sound is stopped before the base dispose, and both persistent events are removed so no
     * stale "music_play" or "grandpa_bench" remains after the activity ends.
     */
    override fun doDispose() {
        sound?.stop()
        super.doDispose()
        eventDispatcher.removePersistent("music_play")
        eventDispatcher.removePersistent("grandpa_bench")
        eventDispatcher.removeListenerEverywhere(this)
    }

    /**
     * True during the sleep-start action or any queued `SleepCommand`, but false during the
     * sleep-finish action.
     */
    private fun isSleeping(): Boolean {
        val current = commandQueue.current
        return current is ActionCommand && current.actionName == "bench/bench_sleep_start"
            || current is SleepCommand
    }

    /**
     * Any event type other than the five registered ones is ignored.
     */
    fun onArenaEvent(event: Event) {
        when (event.type) {
            "appear" -> {
                val source = checkNotNull(event.source)
                if (source.actor.name == "tractor") {
                    human.setHeadVariation(HumanActor.HeadVariation.TARGET, source.actor)
                }
            }
            "disappear" -> {
                val source = checkNotNull(event.source)
                if (source.actor.name == "tractor") {
                    // Only resets the head when it is still aimed at this tractor, so a head
                    // target set by something else is kept.
                    if (human.headTarget == source.actor) {
                        human.setHeadVariation(HumanActor.HeadVariation.RANDOM)
                    }
                }
            }
            "dog_bark", "beware_road" -> {
                // `checkNotNull` throws if the bark or road warning arrives without a source
                // actor.
                wakeUpBy(checkNotNull(event.source?.actor))
            }
            "interaction_request" -> {
                val source = checkNotNull(event.source)
                if (source.actor == villageArena.grandpa) {
                    // Answers 1 only when the grandpa has no activity of his own and this bench
                    // grandpa is asleep, otherwise 0.
                    eventDispatcher.dispatch(Event("interaction_response", this, if (!villageArena.grandpa.hasActivity() && isSleeping()) 1 else 0))
                } else if (source.actor == villageArena.dog) {
                    // A dog request whose source is not a `DogHumanInteraction`, or that targets
                    // another elder, gets no response at all.
                    val dogEvent = source as? DogHumanInteraction ?: return
                    if (dogEvent.human == ElderVillager.GRANDPA) {
                        // Answers 1 only for variant 0 before the time limit, while the human has
                        // no activity.
                        eventDispatcher.dispatch(Event("interaction_response", this, if (canStartIdle()) 1 else 0))
                    }
                    return
                }
                return
            }
        }
    }

    override fun onApproach(data: ApproachData) {
        val actor = checkNotNull(data.cachedActor)
        if (actor.name == "grandma") {
            wakeUpBy(actor)
        }
    }

    private fun wakeUpBy(actor: Actor) {
        // Reads the name on track 0, so it matches both the sleep-start action and any
        // `SleepCommand` loop.
        if (arenaActor.trackNames[0] in listOf("bench/bench_sleep_start", "bench/bench_sleep")) {
            // Turns the head toward whoever caused the wake-up, with 8000 passed as the last
            // argument.
            human.setHeadVariation(HumanActor.HeadVariation.TARGET, actor, 8000)
            // Ends the current sleep command early so the queued wake-up animations play next.
            commandQueue.current.finish2()
            addCommand(ActionCommand("bench/bench_sleep_finish"))
            addCommand(ActionCommand(benchIdleAnims[0]))
            addCommand(ActionCommand(benchIdleAnims[0]))
            addCommand(ActionCommand(benchIdleAnims[0]))
        }
    }

    private fun canStartIdle() = variant == 0 && !timeUp && !human.hasActivity()

    override fun onThinkStep() {
        // Variant 2 leaves after 30 seconds and every other variant after 180. For example, at 45
        // seconds only the balalaika grandpa has `timeUp` set.
        val t60 = if (variant == 2) 30f else 180f
        if (elapsedSeconds > t60) {
            timeUp = true
        }
        if (timeUp) {
            when(variant)     {
                0 -> {
                    addCommand(ActionCommand("bench/bench_sleep_finish"))
                }
                1 -> {
                    addCommand(ActionCommand("guitar/guitar_finish"))
                }
                2 -> {
                    addCommand(ActionCommand("balalayika/balalayka_finish"))
                }
                3 -> {
                    addCommand(ActionCommand("reading/book_finish"))
                }
            }
            addCommand(GetUpCommand())
            addCommand(RouteToNodeCommand(2))
            addCommand(WaitDoorCommand())
            // Once the grandpa gets up he routes to node 2, waits for the door and goes home, and
            // `FinishCommand` ends the activity.
            addCommand(human.createHomeInCommand())
            addCommand(FinishCommand())
            return
        }
        if (variant != 0) {
            when (variant) {
                1 -> {
                    val anim = if (Random.nextFloat() < 0.5) "guitar/guitar" else "guitar/guitar2"
                    // `nextInt(2, 5)` gives 2 to 4 and the inclusive range adds one, so 3 to 5
                    // loops are queued. One guitar animation is chosen per think step and repeated
                    // for all of them.
                    for (i in 0..random.nextInt(2, 5)) {
                        addCommand(ActionCommand(anim))
                    }
                }
                2 -> for (i in 0..random.nextInt(2, 5)) {
                    addCommand(ActionCommand("balalayika/balalayka"))
                }
                3 -> {
                    // `n2` is 7 to 9, giving 8 to 10 rounds of idle plus leafing.
                    val n2 = random.nextInt(7, 10)
                    for (i in 0..n2) {
                        addCommand(ActionCommand("reading/book_idle"))
                        addCommand(BookLeafThroughCommand())
                        // Out of 16 outcomes, 0 adds a fear reaction, 1 or 2 a surprise, 3 or 4 an
                        // extra leaf-through, and 5 to 15 add nothing.
                        when (random.nextInt(16)) {
                            0 -> addCommand(BookFearCommand())
                            in 1..2 -> addCommand(BookSurpriseCommand())
                            in 3..4 -> addCommand(ActionCommand("reading/leaf_through"))
                        }
                    }
                }
            }
            return
        }
        // Sleep has a 0.2 chance. Otherwise 0.8 of the rest picks a random bench idle, giving 0.64
        // overall, and the remaining 0.16 eats an apple.
        if (Random.nextFloat() < 0.2f) {
            playSleepSequence()
        } else {
            val anim = if (Random.nextFloat() < 0.8f) benchIdleAnims.requireRandomElement() else "bench/bench_idle_apple"
            addCommand(ActionCommand(anim))
        }
    }

    private fun playSleepSequence() {
        addCommand(ActionCommand("bench/bench_sleep_start"))
        // `nextInt(8, 12)` gives 8 to 11, so 9 to 12 sleep loops sit between the start and finish
        // actions.
        for (i in 0..random.nextInt(8, 12)) {
            addCommand(SleepCommand())
        }
        addCommand(ActionCommand("bench/bench_sleep_finish"))
    }

    /**
     * When the sit animation starts the rotation is "rotation/0", and when it ends there is none.
     */
    override fun getRotationAnim(walkAnim: String, start: Boolean): String? {
        if (walkAnim == "bench/bench_sit") {
            return if (start) "rotation/0" else null
        }
        return super.getRotationAnim(walkAnim, start)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Repeating the sit animation blends over 0.1, while the apple idle is cut to without
        // blending.
        if (cur == next && cur == "bench/bench_sit") {
            return 0.1f
        }
        return if (next == "bench/bench_idle_apple") {
            0.0f
        } else super.getMixDuration(cur, next)
    }

    override fun onEvent(e: Any) {
        // Any non-`Event` object makes this cast throw `ClassCastException`.
        onArenaEvent(e as Event)
    }

    inner class SitCommand : Command() {
        override val name3: String get() {
            return "sit"
        }

        override fun update2(delta: Float) {
            // Waits for track 0 to finish while `avoidOverlaps` keeps running, and the other bench
            // commands do the same.
            waitForTrack(0, delta)
            avoidOverlaps(delta)
        }

        override fun setup() {
            animationTracks.playAnimation(0, "bench/bench_sit", false)
        }
    }

    inner class ActionCommand(val actionName: String) : Command() {
        private val label = "action($actionName)"

        override val name3: String get() {
            return label
        }

        override fun update2(delta: Float) {
            waitForTrack(0, delta)
            avoidOverlaps(delta)
        }

        override fun setup() {
            // The start animations mark music as playing with a persistent event, which is cleared
            // by the finish animations or by `doDispose`.
            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
                eventDispatcher.dispatch(Event("music_play", this@GrandpaBench, isPersistent = true))
            }
            if (sound == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                sound = arenaActor.sound.playVillageSound("village_guitar_loop.ogg", true, 2.0f)
            } else if ((sound == null) && (actionName == "balalayika/balalayka")) {
                sound = arenaActor.sound.playVillageSound("balalaika.ogg", true, 2.0f)
            } else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                eventDispatcher.removePersistent("music_play")
                sound?.stop()
            }
            // A mix of 0 makes each action cut in without blending from the previous track
            // animation.
            animationTracks.playTrackAnimation(0, AnimationData(actionName, isLoop = false, mix = 0f))
        }
    }

    inner class GetUpCommand : Command() {
        override val name3: String get() {
            return "getup"
        }

        override fun update2(delta: Float) {
            waitForTrack(0, delta)
            avoidOverlaps(delta)
        }

        override fun setup() {
            // Plays the sit animation in reverse, so standing up mirrors sitting down.
            animationTracks.playTrackAnimation(0, AnimationData("bench/bench_sit", reverse = true, isLoop = false, queue = false))
        }
    }

    /**
     * Binds the activity to node 34, at an offset whose x comes from the bench controller for this
     * actor and whose y is 65, with priority 1.
     */
    private inner class GrandpaPerson : BaseVillageActivity() {
        override fun createScript(): Script {
            // Returns the enclosing `GrandpaBench` itself, so this person and the bench script act
            // as one.
            return this@GrandpaBench
        }

        init {
            nodeId = 34
            setOffset(Point2(this@GrandpaBench.villageArena.benchController.getActorOffset(this@GrandpaBench.actor), 65f))
            priority = 1
        }
    }

    inner class BookFearCommand : Command() {
        override val name3: String get() {
            return "bookFear"
        }

        override fun update2(delta: Float) {
            // Track 0 may be null, in which case the fall event is skipped while `waitForTrack`
            // still runs.
            val track = arenaActor.animationTracks[0]
            if (!bookFallen && track != null) {
                // track time of frame 121 at 30 fps
                if (track.trackTime >= 121 / 30f) {
                    // Set before dispatching so "book_fall" fires once per fear reaction, however
                    // many updates pass the frame.
                    bookFallen = true
                    eventDispatcher.dispatch(Event("book_fall", this@GrandpaBench))
                }
            }
            waitForTrack(0, delta)
        }

        override fun setup() {
            bookFallen = false
            animationTracks.playAnimation(0, "reading/reaction_fear", false)
        }
    }

    inner class BookLeafThroughCommand : Command() {
        override val name3: String get() {
            return "bookLeafThrough"
        }

        override fun update2(delta: Float) {
            waitForTrack(0, delta)
        }

        override fun setup() {
            // The pick always yields "leaf_through1", since the array has only one element.
            val texthumans = arrayOf("leaf_through1").requireRandomElement()
            // The page sound is delayed by 1200 so it lands inside the leaf-through animation
            // rather than at its start.
            arenaActor.sound.playVillageSoundDelayed(1200L, texthumans + ".ogg")
            animationTracks.playAnimation(0, "reading/leaf_through", false)
        }
    }

    inner class BookSurpriseCommand : Command() {
        override val name3: String get() {
            return "bookSurprise"
        }

        override fun update2(delta: Float) {
            waitForTrack(0, delta)
        }

        override fun setup() {
            // One of two voice clips is chosen at random and played from the "ru/" folder.
            val text = arrayOf("nu_i_nu", "yo_mayo").requireRandomElement()
            arenaActor.sound.playVillageSound("ru/$text.ogg", false, 3.0f)
            animationTracks.playAnimation(0, "reading/reaction_surprise", false)
        }
    }

    inner class SleepCommand : PlayAnimationCommand("bench/bench_sleep") {
        private val animName = "bench/bench_sleep"

        override val name3: String get() {
            return animName
        }

        override fun setup() {
            // The snore plays at the start of every sleep loop, before the base class starts the
            // animation.
            arenaActor.sound.playVillageSound("snore.ogg")
            super.setup()
        }
    }

    override fun canMove(): Boolean {
        // The grandpa stays put while there is precipitation.
        return !weatherModel.hasPrecipitation()
    }

    companion object {
        /**
         * At least three names are produced, since `benchAnims` reads indexes 0 to 2.
         */
        private val benchIdleAnims: Array<String> = NameUtil.indexedNames("bench/idle_", 3, 1)
        val sleepReactionAnims = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4"
        )

        private val benchAnims = arrayOf(
            "bench/bench_sit",
            benchIdleAnims[0],
            benchIdleAnims[1],
            benchIdleAnims[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise"
        )
        /**
         * Sleep, reading and sleep-reaction animations are listed here so `isDirectAnimation`
         * reports them as not direct.
         */
        private val quietAnims = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought",
            *sleepReactionAnims
        )
    }

    override fun isDirectAnimation(baseAnim: String): Boolean {
        if (quietAnims.contains(baseAnim)) {
            return false
        }
        return super.isDirectAnimation(baseAnim)
    }


}
