/*
 * Drives a painting grandpa in one of two variants: variant 1 tries to pair with grandma for a
 * Mona Lisa scene, and variant 0 paints a summer tree alone. onEnterHook runs first. It settles
 * the variant through an interaction_request/interaction_response exchange on the event
 * dispatcher, then either spawns the actor at its painting spot or routes it there from home.
 * onThinkStep then queues the painting sequence and the walk back home. getAnimationName,
 * getAnimationSpeed and getMixDuration choose the clips, playback rate and blend times for those
 * commands.
 */
package yo.nativeland.village.grandpa

import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.log
import rs.core.util.StringArrayUtil
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.interactions.MonaLisaInteraction

class GrandpaArtist(private var variant: Int) : GrandpaBase2("grandpa_artist"),
    EventDispatcher.Listener {
    /**
     * Set by an ActionCommand that plays artist/monalisa/start; the next ActionCommand clears it
     * and turns direction2 around.
     */
    private var actionPending: Boolean = false
    private val active = true

    /**
     * Delay value from grandma's last interaction_response. A value of 1 starts a
     * MonaLisaInteraction; 0 after onEnterHook's request demotes variant 1 to 0 unless flag 2 is
     * set.
     */
    private var interactionResponse = 0

    /**
     * Plays one non-looping clip on track 0 with the actor held still, and completes when that
     * track ends.
     */
    inner class ActionCommand(private val actionId: String) : Command() {

        private val commandName = "action($actionId)"

        override val name3: String get() = commandName

        override fun setup() {
            val dv = cmdTransition.velocity
            dv.values[0] = 0f
            dv.values[1] = 0f
            dv.values[2] = 0f
            if (actionPending) {
                actionPending = false
                direction2 = AngleUtil.opposite(direction2)
            }
            actionPending = actionId == "artist/monalisa/start"
            animationTracks.playAnimation(0, actionId, false)
        }

        override fun update2(dt: Float) {
            waitForTrack(0, dt)
        }
    }

    private fun isWalkAnimation(animation: String) = animation == "artist/walk" ||
            animation == "artist/summer_tree/walk2" ||
            animation == "artist/monalisa/walk2" ||
            animation == "artist/diagonal_walk_45" ||
            animation == "artist/monalisa/diagonal_walk_from_45" ||
            animation == "artist/diagonal_walk_from_45"

    /**
     * Any unfinished interaction is finished and dropped before new commands are queued.
     */
    override fun onThinkStep() {
        if (aiInteraction != null && !aiInteraction!!.finished) {
            aiInteraction?.finish()
        }
        aiInteraction = null
        if (variant == 0) {
            addCommand(ActionCommand("artist/start"))
            // Six paint frames in order, each with a one-in-three chance of an idle frame before
            // it; for example, draws 0,2,1,0,1,2 insert idle frames only before paint frames 0 and
            // 3.
            for (i in 0..5) {
                if (random.nextInt(3) == 0) {
                    addCommand(ActionCommand(summerTreeIdleFrames[i]))
                }
                addCommand(ActionCommand(summerTreePaintFrames[i]))
            }
            addCommand(ActionCommand("artist/summer_tree/finish"))
        }
        // Every variant then moves, waits for the door and walks in with a variant-specific
        // home_in clip, with leaving disabled, before finishing.
        addCommand(MoveActorCommand(2))
        addCommand(WaitDoorCommand())
        val hi = GrandpaActor.HomeInBehavior(grandpa)
        hi.leaveAllowed = false
        hi.animPair = (if (variant == 1) Pair(
            "artist/monalisa/home_in",
            "artist/home_in"
        ) else Pair("artist/summer_tree/home_in", "artist/home_in"))
        addCommand(hi)
        addCommand(FinishCommand())
    }

    fun handleInteraction(e: EventDispatcher.Event) {
        if (CoreConfig.debug && debugLogging) log("===${actor.name}.onEvent(${e.type})")
        if (e.type == "interaction_response") {
            // The event must carry a source, and only a response from grandma's actor is used.
            val c = checkNotNull(e.source)
            if (c.actor == villageArena.grandma) {
                interactionResponse = e.delay
                if (interactionResponse == 1) {
                    aiInteraction = MonaLisaInteraction(this, c, Fight.StartMode.NONE)
                }
            }

        }
    }

    /**
     * Only the walk activity is overridden. An event below 20 picks a straight walk and 20 or more
     * a diagonal; at the end, artist/walk is used only when direction2 is 1, otherwise the
     * variant's walk2 clip.
     */
    override fun getAnimationName(event: Float, end: Boolean): String? = when (arenaActor.currentActivityType) {
        "walk" -> when {
            !end -> when {
                event < 20f -> "artist/walk"
                else -> when (variant) {
                    1 -> "artist/monalisa/diagonal_walk_from_45"
                    else -> "artist/diagonal_walk_from_45"
                }
            }
            else -> when {
                event < 20f -> when (direction2) {
                    1 -> "artist/walk"
                    else -> when (variant) {
                        1 -> "artist/monalisa/walk2"
                        else -> "artist/summer_tree/walk2"
                    }
                }
                else -> "artist/diagonal_walk_45"
            }
        }
        else -> super.getAnimationName(event, end)
    }

    /**
     * Walk clips matched by isWalkAnimation play at the actor's walkScale, so their pace follows
     * movement speed.
     */
    override fun getAnimationSpeed(trackIndex: Int, animationName: String): Float =
        when (isWalkAnimation(animationName)) {
            true -> arenaActor.walkScale
            else -> super.getAnimationSpeed(trackIndex, animationName)
        }

    override fun doDispose() {
        super.doDispose()
        // Removes the interaction_response listener that onEnterHook adds for variant 1.
        eventDispatcher.removeListenerEverywhere(this)
    }

    override fun onEvent(event: Any) {
        handleInteraction(event as EventDispatcher.Event)
    }

    override fun onEnterHook() {
        // Speed becomes 1.2 times walk speed, then is jittered by up to 10%.
        speedFactor = 1.2f
        setSpeedVariation(0.1f)
        if (variant == 1) {
            eventDispatcher.addListener("interaction_response", this)
            eventDispatcher.dispatch(EventDispatcher.Event("interaction_request", this, flagMask))
            // Without flag 2 and without a grandma response by this point, the actor paints the
            // summer tree instead.
            if (!hasFlag(2) && interactionResponse == 0) {
                variant = 0
            }
        }
        val kingLlionWalkPosition: Point2
        val kingLionNode: Int
        if (variant == 1) {
            kingLlionWalkPosition = Point2(-100f, -20f)
            kingLionNode = 7
        } else {
            kingLlionWalkPosition = Point2(0f, 0f)
            kingLionNode = 46
        }
        // With flag 1, the actor appears directly at its painting node facing direction 1;
        // otherwise it leaves home and routes there.
        if (hasFlag(1)) {
            direction2 = 1
            spawn(kingLionNode, kingLlionWalkPosition)
            return
        }

        exitHome(1)
        addCommand(RouteToNodeCommand(kingLionNode, kingLlionWalkPosition, true))
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
    }

    override fun getHomeAnim(d: Int): Pair<String, String> {
        // Any direction other than 1 throws IllegalArgumentException.
        require(d == 1)
        return Pair("artist/home_out", "artist/home_out")
    }

    /**
     * Zero means a hard cut. This applies to the first artist/start, leaving home, entering home,
     * the listed finish-to-walk changes, anything after monalisa start, and changes into or out of
     * monalisa finish; other pairs use the base blend.
     */
    override fun getMixDuration(cur: String, next: String) = when {
        cur == "" && next == "artist/start" -> 0f
        next == "artist/home_out" -> 0f
        (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") ||
                (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2") ||
                (cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45") ||
                (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") -> 0f
        cur == "artist/monalisa/start" -> 0f
        cur == "artist/monalisa/finish" || (next == "artist/monalisa/finish") -> 0f
        else -> super.getMixDuration(cur, next)
    }

    /** The painter's pace relative to grandpa's walk speed. */
    private var speedFactor: Float
        get() = speedMultiplier / arenaActor.walkSpeed
        set(value) {
            // Stored as an absolute multiplier: with walkSpeed 2 and value 1.2, speedMultiplier
            // becomes 2.4 and the getter reads 1.2 back.
            speedMultiplier = arenaActor.walkSpeed * value
        }

    /** The pace is drawn within ±[value] of itself, so two painting walks differ. */
    private fun setSpeedVariation(value: Float) {
        // With value 0.1, a draw of 0.75 gives a factor of 1.05, turning 2.4 into 2.52.
        speedMultiplier *= 1f + (random.nextFloat() * 2f - 1f) * value
    }

    /**
     * Movement stops while the landscape monitor is inactive or the arena is dark.
     */
    override fun canMove() = landscapeContext.context.monitor.isActive() && !arenaContext.isDark

    companion object {

        /**
         * onThinkStep indexes these arrays 0 through 5, so each needs at least six entries.
         */
        private val summerTreePaintFrames = StringArrayUtil.load(
            "artist/summer_tree/paint_",
            6, 1
        )
        private val summerTreeIdleFrames = StringArrayUtil.load(
            "artist/summer_tree/idle_",
            6, 1
        )

        private val monaLisaPaintFrames = StringArrayUtil.load(
            "artist/monalisa/paint_",
            6, 1
        )
        private val monaLisaIdleFrames = StringArrayUtil.load(
            "artist/monalisa/idle_",
            7, 1
        )

        /**
         * The public accessors expose only the Mona Lisa frame sets.
         */
        val idleFrames: Array<String> get() = monaLisaIdleFrames
        val paintFrames: Array<String> get() = monaLisaPaintFrames

    }

}
