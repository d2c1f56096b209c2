/*
 * Drives one chicken through an arena command queue. behavior holds the nav node index the chicken
 * grazes around. Each think step may queue a crow for the rooster, then a move near or a route to
 * that node with a random offset, followed by pecks and idles. Threats all end in runAway, which
 * clears the queue and queues moves toward other nodes. These threats are a pointer release within
 * 40 units, an approaching cat (70) or dog (110), a "book_fall" event within 100 units, or the
 * expiry of the delay countdown. onEnterHook registers the touch, event and approach hooks, and
 * doFinish removes the touch and event listeners.
 */
package yo.nativeland.village.chicken

import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.CoreConfig
import rs.core.MathUtil
import rs.core.log
import rs.core.random.requireRandomElement
import rs.lib.mp.geom.findNearestNodeIndex
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaScript.ApproachData
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.village.VillageAmbience
import yo.nativeland.village.commands.IdleCommand
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.commands.StartMoveCommand

open class ScriptChicken() : ArenaScript("chicken"), EventDispatcher.Listener {
    /**
     * Remaining milliseconds before a forced runAway; zero or less means no countdown is armed.
     */
    private var delay = 0
    var behavior: Int = 25
        private set
    /**
     * Possible rest nodes: runAway from node 25 picks one of these, and onTurn at either one
     * returns behavior to 25.
     */
    private val restBehaviors = listOf(27, 28)

    val chicken get() = actor as Chicken

    init {
        cmdTransition.damping = 4f
    }

    /**
     * Gives a random point within radius 100, scaled by (1, 0.2) so the spread is flatter along y.
     * For example, (50, 60) becomes (50, 12). Node 5 forces y to 20 or more, which gives (50, 32).
     * Node 34 forces y to be non-positive, which gives (50, -12).
     */
    private fun computeOffset(behavior: Int): Point2 {
        val offset = Point2.randomInRadius(100f).multiply(Point2(1f, 0.2f))
        return when (behavior) {
            5 -> {
                offset.data[1] = Math.abs(offset.data[1])
                offset.data[1] += 20f
                offset
            }
            34 -> {
                offset.data[1] = -Math.abs(offset.data[1])
                offset
            }
            else -> offset
        }
    }

    private fun checkProximity(ev: Point2, distance: Float, offstageToo: Boolean) {
        if (!offstageToo && isRunning) return
        // Converts the pointer in place into the parent's local space so that it can be compared
        // with actor.x and actor.y.
        actor.parent?.globalToLocal(ev, ev)
        if (MathUtil.distance(ev.data[0], ev.data[1], actor.x, actor.y) < distance) {
            runAway()
        }
    }

    val isAtGrazeSpot: Boolean
        get() {
            val nearest = nav.findNearestNodeIndex(positionRelativeToOrigin)
            // True only when the chicken is not running and the nav node nearest to it is its
            // current behavior node.
            return (behavior == nearest) && isRunning == false
        }

    private fun scheduleBehavior(behavior: Int) {
        val offset = computeOffset(behavior)
        // Staying at the same node only shuffles the chicken to a new offset. A new node is
        // reached by routing, and only then is behavior updated.
        if (behavior == this.behavior) {
            MoveActorCommand(behavior, offset).apply {
                stopTracksOnExit = true
                this@ScriptChicken.addCommand(this)
            }
        } else {
            this.behavior = behavior
            RouteToNodeCommand(behavior, offset, true).apply {
                this@ScriptChicken.addCommand(this)
            }
        }
        if (random.nextBoolean()) {
            addCommand(PeckCommand(Random.nextInt(1000, 3000)))
        }
        // nextInt(1, 3) gives 1 or 2 idle-and-peck pairs after the optional short peck.
        for (i in 0 until random.nextInt(1, 3)) {
            addCommand(IdleCommand(Random.nextInt(3000, 6000)))
            addCommand(PeckCommand(Random.nextInt(5000, 9000)))
        }
    }

    private fun onStageMotion(e: TouchEvent?) {
        e as TouchEvent
        // The event is marked consumed before filtering, so even ignored pointer events are
        // claimed.
        e.consumed = true
        if (!e.isUp || e.isCancel || actor.parent == null) {
            return
        }
        val ev = Point2(e.pointerX, e.pointerY)
        checkProximity(ev, 40f, true)
    }

    private fun runAway() {
        if (debugLogging && CoreConfig.debug) log("===${actor.name}.runAway()")
        // Clearing the queue first makes the escape replace any pending grazing commands.
        commandQueue.clear()
        when (behavior) {
            5 -> {
                addCommand(MoveActorCommand(18))
                MoveActorCommand(28).apply { stopTracksOnExit = true }
                    .also { addCommand(it) }
            }
            34 -> {
                addCommand(MoveActorCommand(3))
                addCommand(MoveActorCommand(26))
                MoveActorCommand(28).apply { stopTracksOnExit = true }
                    .also { addCommand(it) }
            }
            25 -> {
                MoveActorCommand(restBehaviors.random(Random)).apply { stopTracksOnExit = true }
                    .also { addCommand(it) }
            }
            else -> {}
        }
    }

    override fun onThinkStep() {
        if (!spineObject.isLoaded) return
        // While tracking is enabled, the chicken only idles for 3 to 6 seconds per think step.
        if (isTrackingEnabled) {
            addCommand(IdleCommand(Random.nextInt(3000, 6000)))
            return
        }
        if (chicken.rooster) {
            addCommand(CrowCommand())
        }
        scheduleBehavior(behavior)
    }

    override fun onApproach(data: ApproachData) {
        // checkNotNull throws if the approach fires without a cached actor.
        when (checkNotNull(data.cachedActor).name) {
            "cat", "dog" -> runAway()
        }
    }

    fun graze(behavior: Int) {
        if (debugLogging && CoreConfig.debug) log("===${actor.name}.graze()")
        // Resetting the countdown lets setDelay arm a fresh one later.
        delay = 0
        startWalking()
        commandQueue.clear()
        scheduleBehavior(behavior)
    }

    override fun onTurn(behavior: Int) {
        if (behavior in restBehaviors) {
            startWalking()
            // Arriving at a rest node ends the escape, and the chicken's home becomes node 25
            // again.
            this.behavior = 25
            return
        } else when (behavior) {
            25, 34 -> startWalking()
        }
    }

    override fun setState(v: Command) {
        super.setState(v)
        if (arenaActor.activityType == "walk") {
            val home = nav.getNode(25).position
            val diff = positionRelativeToOrigin.subtract(home)
            // Walking speed triples when the chicken is more than 200 units from node 25. For
            // example, a difference of (150, 150) is about 212 units, so the speed triples.
            speedMultiplier = if (sqrt(diff.data[0] * diff.data[0] + diff.data[1] * diff.data[1]) > 200f) {
                arenaActor.walkSpeed * 3f
            } else {
                arenaActor.walkSpeed
            }
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Kotlin bound references to the same function on the same receiver compare equal, which
        // lets this remove the listener added in onEnterHook.
        landscapeView.landscape.requireStage().onMotion.remove(::onStageMotion)
        arenaView.sceneState.removeListenerEverywhere(this)
    }

    open fun onBookFall(event: EventDispatcher.Event) {
        if (event.type != "book_fall") return
        // A chicken that is already running ignores falling books.
        if (isRunning) return
        // check proximity
        val position = positionRelativeToOrigin
        val source: ArenaScript = checkNotNull(event.source)
        val dist = position.subtract(source.positionRelativeToOrigin)
        if (sqrt(dist.data[0] * dist.data[0] + dist.data[1] * dist.data[1]) < 100f) runAway()
    }

    /**
     * Switches to run mode for a single offset move to the node, then queues a return to walk
     * mode. behavior itself is left unchanged.
     */
    fun runTo(behavior: Int) {
        if (debugLogging && CoreConfig.debug) log("===${actor.name}.runTo()")
        val offset = computeOffset(behavior)
        commandQueue.clear()
        addCommand(SetModeCommand("run"))
        addCommand(StartMoveCommand())
        MoveActorCommand(behavior).apply {
            this.offset = offset
            stopTracksOnExit = true
            this@ScriptChicken.addCommand(this)
        }
        addCommand(SetModeCommand("walk"))
    }

    fun scatter(behavior: Int) {
        if (debugLogging && CoreConfig.debug) log("===${actor.name}.scatter($behavior)")
        val position = nav.getNode(behavior).position.add(computeOffset(behavior))
        // The nav position is relative to origin, so origin is added back to get world
        // coordinates.
        actor.worldX = position.data[0] + origin.data[0]
        actor.worldZ = position.data[1] + origin.data[1]
        this.behavior = behavior
    }

    fun setDelay(delay: Int) {
        // Only arms a countdown when none is pending, so the earlier delay wins. For example, with
        // 5000 ms left, setDelay(20000) is ignored.
        if (this.delay <= 0) this.delay = delay
    }

    override fun onEnterHook() {
        spineObject.skeleton.setSkin("")
        actor.isVisible = true
        speedMultiplier = arenaActor.walkSpeed
        actor.direction = if (random.nextBoolean()) 1 else 2
        // Thinking starts before the listeners are attached, so the first behavior is queued as
        // soon as the chicken enters.
        think()
        landscapeView.landscape.requireStage().onMotion.add(::onStageMotion)
        arenaView.sceneState.addListener("book_fall", this)
        addApproach(ApproachData("cat", null, 70f))
        addApproach(ApproachData("dog", null, 110f))
    }

    override fun doTick(l: Long) {
        super.doTick(l)
        if (delay > 0) {
            // The elapsed time is subtracted on each tick. For example, 300 ms left and a 500 ms
            // tick gives -200, which triggers runAway once, because the check then stays false.
            delay -= l.toInt()
            if (delay <= 0) runAway()
        }
    }

    override fun onEvent(o: Any) {
        onBookFall(o as EventDispatcher.Event)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Peck and idle use a fixed mix of 1 in both directions; other pairs use the base
        // durations.
        if (cur == "peck/default" && next == "idle/default") return 1f
        if (cur == "idle/default" && next == "peck/default") return 1f
        return super.getMixDuration(cur, next)
    }

    /**
     * Loops the peck animation until the given milliseconds have run out.
     */
    inner class PeckCommand(duration: Int) : Command() {
        private val animation: String = "peck"
        private var timeLeft = duration
        lateinit var track: SpineTrackEntry

        override val name3 get() = animation

        override fun update2(period: Float) {
            cmdTransition.update(Point2(0f), cmdTransition.duration, period)
            // Each update counts at most 50 ms. For example, a 0.2 s frame still removes only 50,
            // so slow frames stretch the pecking.
            timeLeft -= min(50, (period * 1000).toInt())
            if (timeLeft <= 0) {
                finish()
            }
        }

        override fun setup() {
            this@ScriptChicken.actor.isVisible = true
            val entry =
                animationTracks.playTrackAnimation(0, AnimationData("peck/default", true))
            // checkNotNull throws if the track did not start, and finish2 relies on track being
            // set.
            track = checkNotNull(entry)
        }

        override fun finish2() {
            track.stop()
            super.finish2()
        }
    }

    inner class CrowCommand : PlayAnimationCommand("idle/crou") {
        override fun setup() {
            super.setup()
            // Each crow plays a randomly chosen rooster sound at full volume along with the
            // animation.
            arenaActor.sound.playSound(requireRandomElement(VillageAmbience.roosterSounds), volume = 1f)
        }
    }
}
