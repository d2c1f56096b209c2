/*
 * Runs grandpa's woodcutting. onEnterHook queues the whole visit at once: a start animation, 8 to
 * 14 random chops with optional idles and sweat breaks, the finish, firewood collection, a turn,
 * and the way home ending in ExitCommand. Because of this, onThinkStep has nothing to add.
 * ChopProgress records how far the loop has got and steers the idle and sweat chances.
 * getController hands out a lazily built WoodcutterScript bound to node 35 that runs this script,
 * and every animation played through animationTracks also sets a colour transform on the human's
 * colour slots.
 */
package yo.nativeland.village.grandpa

import rs.lib.mp.color.createColorTransform
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.SpineAnimationController
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.commands.ExitCommand
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.WaitDoorCommand
import yo.nativeland.village.human.ScriptHuman
import kotlin.math.sqrt
import kotlin.random.Random
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.nativeland.village.human.RotateHumanCommand
import rs.core.AngleUtil

class GrandpaWoodcutter : GrandpaBase2("grandpa_woodcutter"), EventDispatcher.Listener {
    private val scriptLazy = lazy { WoodcutterScript() }

    /** How far the queued chops have got: [ratio] in 0..1, and the third (0, 1, 2) it falls in. */
    private class ChopProgress {
        var ratio = 0f
        /**
         * Example: ratio 0.5 gives 1.5, so phase 1; ratio 0.9 gives 2.7, so phase 2; the clamp
         * keeps ratio 1 at phase 2.
         */
        val phase: Int get() = minOf((ratio * 3).toInt(), 2)
    }

    /**
     * Written only while onEnterHook builds the queue; no command reads it later.
     */
    private val loadedEvent = ChopProgress()

    override fun getController(): ArenaTarget {
        return scriptLazy.value
    }

    override fun onThinkStep() {
    }


    fun onSpineEvent(event: EventDispatcher.Event) {

    }

    override fun doStart() {
        super.doStart()
        addFirewood()
    }


    override fun doDispose() {
        super.doDispose()
        eventDispatcher.removeListenerEverywhere(this)
        human.detachItem("firewood")
        human.pseudoZ = Float.NaN
    }

    override fun onEnterHook() {
        addCommand(PlayAnimationCommand("woodcutter/choop_wood_start"))
        // nextInt's upper bound is exclusive, so between 8 and 14 chops are queued.
        val times = Random.nextInt(8, 15)
        for (i in 0 until times) {
            // Choices 0 and 1 are misses and 2 to 4 are full chops, so three in five chops land.
            val choice = Random.nextInt(0, 5)
            loadedEvent.ratio = i / times.toFloat()
            when (choice) {
                0 -> {
                    addCommand(ChopWoodCommand("woodcutter/choop_wood_fail", "chop_fail.ogg"))

                }
                1 -> {
                    addCommand(ChopWoodCommand("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))

                }
                else -> {
                    addCommand(ChopWoodCommand("woodcutter/choop_wood", "chop.ogg"))
                    // && binds tighter than ||: the idle always follows in phase 1, a third of the
                    // time in phase 2, and never in phase 0.
                    if (loadedEvent.phase == 1 || loadedEvent.phase == 2 && random.nextFloat() < .33f)
                        addCommand(PlayAnimationCommand("woodcutter/choop_wood_idle"))
                }
            }
            // sweating
            val remaining = 1f - loadedEvent.ratio
            // Sweating gets rarer as progress grows: at ratio 0 the chance is 0.5, and at 0.75 it
            // is sqrt(0.25) * 0.5 = 0.25.
            val sweatChance = sqrt(remaining) * .5f
            val isSweating = random.nextFloat() < sweatChance

            if (isSweating) {
                addCommand(PlayAnimationCommand("woodcutter/choop_sweat"))
            }

        }
        addCommand(PlayAnimationCommand("woodcutter/choop_wood_finish"))
        addCommand(CollectFirewoodCommand())
        // Turns grandpa toward direction 2 after collecting and before routing to node 2.
        addCommand(RunScriptCommand(RotateHumanCommand(AngleUtil.directionToAngle(2).toInt())))
        addCommand(RouteToNodeCommand(2))
        addCommand(MoveActorCommand(2))
        addCommand(WaitDoorCommand())
        addCommand(human.createHomeInCommand())
        addCommand(ExitCommand())
    }

    private fun addFirewood() {
        val bubble = ArenaActor(villageArena)
        bubble.isVisible = false
        bubble.name = "firewood"
        bubble.skeletonName = "grandpa"
        bubble.atlasFolder = "grandpa"
        bubble.setAtlasPages(arrayOf(
                "firewood.skel"
        ))
        bubble.setBoundsAnimation("animation")
        bubble.scale = 1f
        // Added to the view only if the view is still alive when the async load completes.
        bubble.loadAsync {
            if (!arenaView.isDisposed) arenaView.container.addChild(bubble)
        }
    }


    override fun getRotationAnim(walkAnim: String, isStanding: Boolean): String? {
        // Finishing and collecting face forward regardless of isStanding; other animations use the
        // base rule.
        return when (walkAnim) {
            ("woodcutter/choop_wood_finish"), ("woodcutter/choop_wood_collect") -> "rotation/0"
            else -> {
                super.getRotationAnim(walkAnim, isStanding)
            }
        }
    }

    override fun onEvent(o: Any) {
        onSpineEvent(o as EventDispatcher.Event)
    }

    inner class CollectFirewoodCommand : Command() {
        override val name3: String = "collect"
        override fun setup() {
            animationTracks.playAnimation(0, "woodcutter/choop_wood_collect", false)
            val skeletonController = nav.getNode(35).position
            val y = skeletonController.v[1]
            // Depth is put just past node 35's Y while collecting; doDispose() resets it to NaN.
            human.pseudoZ = y + 1
        }

        override fun update2(dt: Float) {
            // The block passed to waitForTrack attaches the loaded firewood as grandpa's carry
            // item.
            waitForTrack(0, dt) {
                this@GrandpaWoodcutter.human.addCarryItem(
                        1,
                        3,
                        "firewood",
                        null,
                        0f,
                        1f,
                        Point2(0f),
                        Point2(-10f, -91f),
                        .5f
                )
            }
        }
    }

    /**
     * setup is overridden to play the animation itself and attach a sound listener; soundName is
     * chop_fail.ogg for misses and chop.ogg for full chops.
     */
    inner class ChopWoodCommand(private val animName: String, private val soundName: String) : PlayAnimationCommand(animName) {
        override fun setup() {
            val entry = animationTracks.playAnimation(0, animName, false)
            // the chop sound is played on the animation's "snd" event
            entry?.setListener { _, type, _, eventName ->
                if (type == 5 && eventName == "snd") {
                    arenaActor.sound.playSound(soundName)
                }
            }
        }
    }


    private inner class WoodcutterScript : BaseVillageActivity() {
        init {
            // Created lazily on the first getController() call, so these node and playback settings
            // apply from then on.
            nodeId = 35
            speed = -1f
            repeat = 1
            loop = true
        }

        override fun createScript(): Script {
            // Returns grandpa himself, so the activity drives this script.
            return this@GrandpaWoodcutter
        }
    }

    /**
     * Every animation played through the script goes through ColorTintTrack.
     */
    override val animationTracks: ColorTintTrack
        get() = trackSlots

    private val trackSlots = ColorTintTrack(this)

    inner class ColorTintTrack(script: ArenaScript) : SpineAnimationController(script) {
        override fun playTrackAnimation(trackNum: Int, data: AnimationData): SpineTrackEntry? {
            val track = super.playTrackAnimation(trackNum, data)
            // flip is 1 only when the played animation is the actor's activity path for "0", and
            // -1 for every other animation.
            val flipped = data.name == this@GrandpaWoodcutter.arenaActor.getActivityPath("0")
            val flip = if (flipped) 1f else -1f
            // The transform is applied to each colour slot even when the base call returns no
            // track.
            human.colorSlotNames.forEach {
                spineObject.setSlotColorTransform(it, createColorTransform(flip, 0f))
            }
            return track
        }
    }

    companion object
}
