/*
 * Runs a summer or autumn mowing scene. On entry the human spawns, sometimes makes a short
 * turn-back detour, gets the mower as a carry item and walks to a random point offset from node 2.
 * Each think step then queues more mowing; while track 0 plays mow/mow, the x distance from
 * rowStart decides when to turn and begin a new row. An animation filter set on entry moves the
 * actor only during part of each mow cycle. After three minutes the mower is carried again and the
 * human routes to node 2 and home.
 */
package yo.nativeland.village.grandpa

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.sqrt
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.random.RandomUtils
import rs.core.util.NameUtil
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.DelayCommand
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.StopMoveCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.ScriptHuman
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.nativeland.village.human.RotateHumanCommand

class MowingScene : GrandpaBase2("grandpa_mow"), EventDispatcher.Listener {
    private var mowDone: Boolean = false
    private var mowerShown = false
    private var targetPoint = Point2(0f, 0f)
    private var rowStart = Point2(0f, 0f)

    /**
     * This is the "forgot something" variant. GrandpaActor appears, stops, turns and goes back through
     * the door, then there is a 1 s pause before the regular mowing commands that onStart queues
     * next.
     */
    private fun addMowingCommands() {
        spawnAtEntrance()

        // A stretch is queued only when the mood tool reports one due and the human carries
        // nothing.
        if (moodTool.checkStretchDue() && !human.hasCarryItem)
            addCommand(
                StretchCommand()
            )
        addCommand(StopMoveCommand())
        addCommand(
            PlayAnimationCommand(
                "mini_scene/forgot_something"
            )
        )
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(1).toInt())))
        addCommand(WaitDoorCommand())
        addCommand(human.createHomeInCommand())
        addCommand(DelayCommand(1000))
    }


    /**
     * Installed as the animation filter. Progress is the fraction of the current track-0 cycle,
     * wrapped by % 1f for looping. For example, trackTime 2.5 of a 4 s track gives 0.625, which is
     * inside the window, so speed is walkSpeed * 0.2; trackTime 5 gives 0.25, so speed is 0. Other
     * names return NaN, and the speed argument is unused.
     */
    private fun getMowSpeed(animName: String, speed: Float): Float {
        val trackEntry = checkNotNull(spineObject.getState().getCurrent(0))
        val progress = (trackEntry.trackTime / trackEntry.trackDuration) % 1f
        when(animName) {
            "mow/mow" -> {
                // the actor only moves forward during the swing part of the mowing cycle
                return if (progress in 0.59574467f..0.85106385f) {
                    arenaActor.walkSpeed * 0.2f
                } else {
                    0f
                }
            }
        }
        return Float.NaN;
    }

    private fun setMowerShown(value: Boolean) {
        mowerShown = value

        if (value) {
            val rotation = Point2(-30f, 90f).rotate(-162f)

            human.addCarryItem(1, 1, "mower", null, 0f, -1f, rotation, Point2(0f), 0f, 162f)
        } else {
            human.removeCarryItem("mower")
        }
    }

    override fun onThinkStep() {
        // Counts as mowing only while track 0 plays mow/mow; otherwise a fresh start sequence is
        // queued below.
        val isMowing  = setOf("mow/mow").contains(arenaActor.trackNames[0])
        if (mowDone || elapsedSeconds > 60f * 3) {
            addCommand(PlayAnimationCommand("mow/mow_finish2"))
            addCommand(ShowMowerCommand(true))
            addCommand(
                RouteToNodeCommand(
                    2
                )
            )
            addCommand(WaitDoorCommand())
            addCommand(human.createHomeInCommand())
            addCommand(FinishCommand())
            return
        }

        // Lower brightness gives a higher chance: brightness 0.75 gives sqrt(0.25) = 0.5, and
        // brightness 1 gives 0. Sweating never happens in debug builds.
        val sweatProbability = sqrt(1f - arenaContext.brightness)
        val haveSweat =
            (random.nextFloat() < sweatProbability && !CoreConfig.DEBUG)
        if (isMowing) {
            val x = actor.worldX
            val travelDistance = x - rowStart.data[0]
            // Past 125 units of x travel from the row start, the human turns, starts a new row
            // where it stands and mows 150 more. Positive travel picks direction 1 and negative
            // travel picks direction 2.
            if (travelDistance > 0 && travelDistance.absoluteValue > 125) {
                if (haveSweat) {
                    addCommand(PlayAnimationCommand("mow/mow_sweat"))
                }
                addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(1).toInt())))
                addCommand(BeginLineCommand())
                addCommand(MowCommand(150))
            } else if (travelDistance < 0 && travelDistance.absoluteValue > 125) {
                if (haveSweat) {
                    addCommand(PlayAnimationCommand("mow/mow_sweat"))
                }
                addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(2).toInt())))
                addCommand(BeginLineCommand())
                addCommand(MowCommand(150))
            } else {
                // Within a row the 150 stretch is split into two 75s so the sweat animation can
                // sit between them.
                if (haveSweat) {
                    addCommand(MowCommand(75))
                    addCommand(PlayAnimationCommand("mow/mow_sweat"))
                    addCommand(MowCommand(75))
                } else {
                    addCommand(MowCommand(150))
                }
            }

        } else {
            // Not mowing yet: the mower carry item is removed before mow/mow_start2, and then the
            // first row begins.
            addCommand(ShowMowerCommand(false))
            addCommand(PlayAnimationCommand("mow/mow_start2"))
            addCommand(BeginLineCommand())
            if (haveSweat) {
                addCommand(MowCommand(75))
                addCommand(PlayAnimationCommand("mow/mow_sweat"))
                addCommand(MowCommand(75))
            } else {
                addCommand(MowCommand(150))
            }
        }
    }

    override fun doStart() {
        super.doStart()

        // The mower skeleton is placed at the arena edge in the creation callback.
        villageArena.parts.createSkeleton("grandpa", "mower", "animation", 1f) { (it as ArenaActor).placeAtEdge() }
    }

    override fun onEvent(event: Any) {
    }

    override fun doDispose() {
        super.doDispose()

        // The scene is removed as a listener from every dispatcher, and the mower carry item is
        // dropped so it does not outlive the scene.
        eventDispatcher.removeListenerEverywhere(this)

        setMowerShown(false)
    }

    override fun onEnterHook() {
        direction2 = 1
        arenaActor.setAnimationFilter({ trackName: String, speed: Float -> getMowSpeed(trackName, speed) })

        // r lies in [0.4, 0.6). place is start.sub(end) scaled by r; for example, nodes 0 and 2 at
        // (100, 0) and (0, 0) with r 0.5 give (50, 0), used as an offset from node 2.
        val r = 0.4f + (random.nextFloat() * 0.2f)
        val start = nav.getNode(0).position
        val end = nav.getNode(2).position
        val d = start.sub(end)
        val place = d.mul(r)

        // Flag 1 sets the actor at node 2 with that offset and queues nothing, so the first think
        // step starts mowing there.
        if (hasFlag(1)) {
            spawn(2, place)
            direction2 = 1
            return
        }

        // One entry in five, never in debug, begins with the turn-back detour before the usual
        // walk in.
        if (random.nextInt(5) == 0 && !CoreConfig.DEBUG) {
            addMowingCommands()
        }
        addCommand(ShowMowerCommand(true))
        spawnAtEntrance()
        addCommand(MoveActorCommand(2).also { it.offset = Point2(place) })
    }

    /**
     * A motion pause turns with mow/rotation during walking or mowing, and with rotation/0 during
     * the detour and finish animations.
     */
    override fun getRotationAnim(walkAnim: String, motionPause: Boolean): String? {
        return  when (walkAnim) {
            "walk/0", "mow/mow", "mow/mow_sweat" ->
                if (motionPause) "mow/rotation" else null
            "mini_scene/forgot_something", "mow/mow_finish2" ->
                if (motionPause) "rotation/0" else null
            else -> super.getRotationAnim(walkAnim, motionPause)
        }
    }

    /**
     * Leaving mow/mow_finish2 blends over 0.1. Entering mow/mow_start2 has no blend, unless the
     * previous animation is mow/mow_finish2, because that check comes first.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (setOf("mow/mow_finish2").contains(cur)) {
            return 0.1f
        }

        if (setOf("mow/mow_start2").contains(next)) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun canMove(): Boolean {
        return !weatherModel.hasPrecipitation() && (momentKey == "summer" || momentKey == "autumn");
    }

    inner class BeginLineCommand : Command() {
        override var name3: String = "beginLine"

        override fun setup() {
            // Records the row start; onThinkStep measures x travel from it to decide when to turn.
            rowStart = positionRelativeToOrigin
            finish2()
        }
    }

    inner class MowCommand(private val distance: Int) : Command() {
        override var name3: String = "mows($distance)"

        override fun update2(deltaMillis: Float) {
            val localDeltaMillis = deltaMillis
            // Animation progress, signed by facing direction, drives the transition. A fixed
            // duration of 6 replaces the transition's own duration until progress is above zero.
            val xDirection = AngleUtil.toDirectionSign(direction2)
            val progress = arenaActor.getAnimationProgress()
            val transitionDuration = if(progress > 0) cmdTransition.duration else 6f
            cmdTransition.update(Point2(progress * xDirection, 0f), transitionDuration, localDeltaMillis)

            // Measured in x from the point saved in setup. The command ends after that many units
            // of travel, or early when mowing is done or after 180 s.
            val currentDistance = abs(actor.worldX - targetPoint.data[0])
            if (mowDone || elapsedSeconds > 60f * 3f || currentDistance >= distance) {
                finish2()
            }
        }

        override fun setup() {
            targetPoint = positionRelativeToOrigin
            val trackEntry = animationTracks.playTrackAnimation(
                0, AnimationData(
                    "mow/mow", isLoop = true, mix = 0f
                )
            )
            arenaActor.sound.playVillageSound("${RandomUtils.randomElement(mowAnimNames)}.ogg", volume = 1f)
            checkNotNull(trackEntry).setListener { state, type, entry, event ->
                when (type) {
                    // Each listener event of type 3 plays another random mow sound, on top of the
                    // one played at setup.
                    3 -> {
                        arenaActor.sound.playVillageSound("${RandomUtils.randomElement(mowAnimNames)}.ogg", volume = 1f)
                    }
                }
            }
        }
    }

    inner class ShowMowerCommand(private val value: Boolean) : Command() {
        override var name3: String = "showMower"

        override fun setup() {
            setMowerShown(value)
            finish2()
        }
    }

    companion object {
        private val mowAnimNames = NameUtil.createNumberedNames("mow_", 5, 1)
    }
}
