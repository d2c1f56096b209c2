/*
 * Runs the feeding as a state machine shared by two scripts. onStep goes from INIT to START, then
 * zero to two FOOD_IDLE steps, FEED, zero to three IDLE steps and FINISH. thinkingA and thinkingB
 * each queue a BarrierCommand and then the stork or nest animation for the current state. A ticker
 * callback added in onStart and removed in doFinish plays random baby calls until feeding begins.
 */
package yo.nativeland.village.stork

import kotlin.random.Random
import rs.core.App
import rs.core.random.RandomUtils
import rs.core.time.TimeController
import rs.core.util.StringUtil
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.nativeland.village.interactions.TwoActorInteraction

/**
 * Feeding interaction between the father stork and the nest.
 * The babies call until the feeding starts.
 */
internal class StorkBaby(father: FatherStork, private val nest: ChicksStork) : TwoActorInteraction(father, nest) {
    enum class State {
        INIT,
        START,
        FOOD_IDLE,
        FEED,
        IDLE,
        FINISH
    }

    private var state = State.INIT
    /**
     * Indices into foodSounds and FatherStork.idleNames, drawn again on entering their state and
     * on each step in it.
     */
    private var foodIndex: Int = 0
    private var idleIndex: Int = 0
    /**
     * Remaining steps for FOOD_IDLE and IDLE, drawn once in INIT.
     */
    private var foodCount: Int = 0
    private var idleCount: Int = 0
    private lateinit var ticker: TimeController
    /**
     * Starts at 0, so the first tick in a calling state plays a call at once.
     */
    private var nextSoundTime = 0L
    /**
     * Set by the nest's "feed_start" event, which ends the calls during FEED.
     */
    private var feedStarted = false


    override fun onStart() {
        pickRandomIndex(State.START)
        ticker = nest.requireStage().renderer.ticker
        ticker.events.add(::tick)
    }

    override fun doFinish() {
        ticker.events.remove(::tick)
    }


    private fun pickRandomIndex(newState: State) {
        // Only FOOD_IDLE and IDLE use an index; other states leave both unchanged.
        if (newState == State.FOOD_IDLE) foodIndex = Random.nextInt(foodSounds.size)
        if (newState == State.IDLE) idleIndex = Random.nextInt(FatherStork.idleNames.size)
    }

    /**
     * Time of the next baby call, the random part depends on the state
     */
    private fun nextSoundDelay(): Long {
        val spread = when (state) {
            State.FOOD_IDLE -> 400
            State.FEED -> 250
            else -> 800
        }
        // In FOOD_IDLE the next call comes 100 to 500 ms from now, in FEED 100 to 350 ms, and
        // otherwise 100 to 900 ms.
        return App.currentTimeMs() + 100 + (spread * Random.nextFloat()).toLong()
    }

    private fun setState(newState: State) {
        // A repeated state is ignored, so FOOD_IDLE and IDLE steps draw their new index themselves
        // in onStep.
        if (state == newState) return

        state = newState
        pickRandomIndex(state)
    }

    private fun tick(time: Long) {
        if (App.currentTimeMs() > nextSoundTime)
            if (state == State.START
                    || state == State.FOOD_IDLE
                    || (state == State.FEED && !feedStarted)) {
                scriptA.arenaActor.sound.playVillageSound(RandomUtils.requireRandomElement(babySounds) + ".ogg", volume = 0.2f)
                nextSoundTime = nextSoundDelay()
            }
    }

    override fun thinkingA(script: ArenaScript) {
        require(script is StorkActor)
        updateCounter(counter + 1)
        script.addCommand(BarrierCommand())
        when (state) {
            StorkBaby.State.START -> {
                script.enqueueCallback {
                    // Snaps the stork to the fly-in spot when its queue reaches this point, before
                    // the nest animation.
                    script.actor.worldPosition = StorkArrival.flyInPosition.copy()
                    Unit
                }
                script.addCommand(script.NestAnimation(nest, "fly_in"))
                return
            }
            StorkBaby.State.FOOD_IDLE -> {
                script.addPlayAnimation(foodSounds[foodIndex])
                return
            }
            StorkBaby.State.FEED -> {
                script.addPlayAnimation("feed")
                return
            }
            StorkBaby.State.IDLE -> {
                script.addPlayAnimation(FatherStork.idleNames[idleIndex])
                return
            }
            StorkBaby.State.FINISH -> {
                script.addCommand(script.NestAnimation(nest, "fly_out"))
                script.extractAI()
                return
            }
            StorkBaby.State.INIT -> TODO()
        }
    }

    override fun thinkingB(script: ArenaScript) {
        require(script is StorkNestScript)
        updateCounter(counter + 1)
        script.addCommand(BarrierCommand())
        when (state) {
            StorkBaby.State.START -> {
                script.addPlayAnimation("fly_in")
                return
            }
            StorkBaby.State.FOOD_IDLE -> {
                script.addPlayAnimation(foodSounds[foodIndex])
                return
            }
            StorkBaby.State.FEED -> {
                val feed = PlayAnimationCommand("feed")
                // Only the nest's feed command listens for events, and its "feed_start" stops the
                // baby calls.
                feed.onEvent = { onFeedEvent(this, it) }
                script.addCommand(feed)
                return
            }
            StorkBaby.State.IDLE -> {
                script.addPlayAnimation(FatherStork.idleNames[idleIndex])
                return
            }
            StorkBaby.State.FINISH -> {
                script.addPlayAnimation("fly_out")
                script.extractAI()
                return
            }
            StorkBaby.State.INIT -> TODO()
        }
    }

    override fun onStep() {
        when (state) {
            StorkBaby.State.START -> {
                // With foodCount 0, the food idles are skipped and feeding starts directly.
                if (foodCount != 0)
                    setState(State.FOOD_IDLE)
                else
                    setState(State.FEED)
            }
            StorkBaby.State.FOOD_IDLE -> {
                foodIndex = Random.nextInt(foodSounds.size)
                // With foodCount 2 there are two FOOD_IDLE steps: the first goes from 2 to 1 and
                // stays, the second goes from 1 to 0 and moves to FEED.
                foodCount--
                if (foodCount == 0)
                    setState(State.FEED)
            }
            StorkBaby.State.FEED -> {
                if (idleCount != 0)
                    setState(State.IDLE)
                else
                    setState(State.FINISH)
            }
            StorkBaby.State.IDLE -> {
                idleIndex = Random.nextInt(FatherStork.idleNames.size)
                // Same countdown as for food, so idleCount 3 gives three IDLE steps before FINISH.
                idleCount--
                if (idleCount == 0)
                    setState(State.FINISH)
            }
            StorkBaby.State.INIT -> {
                // The upper bounds are exclusive, which gives 0 to 2 food idles and 0 to 3 idles.
                foodCount = Random.nextInt(0, 3)
                idleCount = Random.nextInt(0, 4)
                setState(State.START)
            }
            // Terminal state with no further transition.
            StorkBaby.State.FINISH -> {
            }
        }
    }

    companion object {
        /**
         * The sound names are built from these prefixes, and babySounds gets ".ogg" appended when
         * played.
         */
        private val babySounds = StringUtil.createIndexedNames("stork_baby_", 5, 1)
        private val foodSounds = StringUtil.createIndexedNames("food_idle_", 2, 1)
        private fun onFeedEvent(baby: StorkBaby, name: String) {
            if (name == "feed_start") {
                baby.feedStarted = true
            }
        }
    }
}
