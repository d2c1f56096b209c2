/*
 * Base for the dog's scripts, adding dog-specific blend times, easing of worldZ during a tick and
 * nested commands for petting, head control and howling to AnimalWalker. Subclasses usually add
 * commands in onEnterHook and then call commandQueue.processQueue. The nested commands are inner
 * classes, so they read this script's actor, animation tracks and transition and can only be
 * created from a DogBase instance.
 */
package yo.nativeland.village.dog

import kotlin.math.exp
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.nativeland.village.animal.AnimalWalker

abstract class DogBase(id: String = "dog") : AnimalWalker(id) {
    private var fadeTime = 0f
    private var baseZ = 0f
    private var offset = Point2(0f)

    init {
        // Doubles the speed factor of the walk transition for every dog script.
        cmdTransition.speedFactor = 2f
    }

    override fun doTick(l: Long) {
        super.doTick(l)
        // Converts the tick from milliseconds to seconds and caps it, so a 16 ms tick gives 0.016
        // and a 500 ms stall gives only 0.1.
        val dt = minOf(l * 0.001f, 0.1f)
        if (fadeTime > 0) {
            // At dt 0.1 the gap to baseZ shrinks to exp(-0.3), about 74% of its size, on each tick
            // while fadeTime stays positive.
            fadeTime -= dt
            // Ease worldZ back towards baseZ while the fade lasts
            actor.worldZ = baseZ + (actor.worldZ - baseZ) * exp(-dt * 3)
        }
    }

    override fun isTransitionAllowed(from: ArenaLevel.LevelId, to: ArenaLevel.LevelId): Boolean {
        // Dog scripts refuse every level change, whatever the from and to levels.
        return false
    }

    /**
     * Rules are checked top to bottom and the first match wins: idle/seat to jump/default gives
     * 0.5 because it is tested before the general idle/ to jump/default rule of 0.3. Leaving any
     * entrance_script animation blends in 0 seconds, and pairs that match no rule fall back to
     * AnimalWalker.
     */
    @Suppress("KotlinConstantConditions")
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) return 0f
        if (cur == "walk/stay" && next.startsWith("walk/turn")) return 0.3f
        if (cur == "walk/default" && next.startsWith("walk/turn")) return 0.05f
        if (cur == "run/default" && next == "run/turn") return 0.1f
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") return 0f
        if (cur == "run/start" && next == "run/default") return 0.2f
        if (cur == "run/default" && next == "run/end") return 0.25f
        if (cur == "run/end" && next == "walk/stay") return 0.25f
        if (cur == "run/default" && next == "walk/default") return 0.25f
        if (cur == "walk/default" && next.startsWith("walk/stay")) return 0.3f
        if (cur == "walk/stay" && next.startsWith("walk/default")) return 0.6f
        if (cur == "idle/tracks/head_stick_up" && next == "walk/default") return 0.1f
        if (cur == "jump/default_head_stick" && next == "idle/tracks/head_stick") return 0.2f
        // Matches on next alone, so any current animation except entrance_script ones blends into
        // jump/default_head_stick over 0.3 seconds.
        if (next == "jump/default_head_stick") return 0.3f
        if (cur == "idle/seat" && next == "jump/default") return 0.5f
        if (cur.startsWith("idle/") && next == "jump/default") return 0.3f
        if (cur.startsWith("idle/") && next == "run/start") return 0.3f
        if (cur.startsWith("idle/") && next == "walk/default") return 0.7f
        if (cur == "jump/default" && next == "run/end") return 0.2f
        if (next.startsWith("walk/tracks/")) return 0.35f
        if (next.startsWith("idle/tracks/head_stick")) return 0.0f
        if (next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_")) return 0.5f
        return super.getMixDuration(cur, next)
    }


    /**
     * Plays the named animation once on track 0 and, on each update, waits on that track.
     */
    inner class PetAnimCommand(private val animationName: String) : Command() {
        override val name3: String = "action"
        override fun update2(dt: Float) {
            waitForTrack(0, dt)
        }

        override fun setup() {
            // Only the two petting-while-lying animations clear all tracks first; other names play
            // over the existing track state.
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") animationTracks.reset()
            actor.isVisible = true
            animationTracks.playAnimation(0, animationName, false)
        }
    }

    inner class AllowHeadCommand(private val allowed: Boolean) : Command() {
        override val name3 = "allowHead($allowed)"

        /**
         * Finishes inside setup, so the queue moves on without this command taking any update
         * time.
         */
        override fun setup() {
            dog.setAllowHead(allowed)
            finish()
        }
    }

    /**
     * Uses an as cast, so a script whose actor is not a Dog throws ClassCastException here.
     */
    val dog: Dog
        get() = this.actor as Dog

    inner class HowlCommand : Command() {
        override val name3 = "howl"

        override fun update2(dt: Float) {
            waitForTrack(0, dt)
        }

        override fun setup() {
            actor.isVisible = true
            // Zeroes all three velocity components so the dog stands still while it howls.
            val v = cmdTransition.velocity
            v.data[0] = 0f
            v.data[1] = 0f
            v.data[2] = 0f
            // The sound starts 600 ms after the animation, and the dog_bark event names the
            // enclosing script, not this command, as its source.
            arenaActor.sound.playSoundDelayed(600L, "village/dog_howl_1")
            animationTracks.playAnimation(0, "sit/howls_1", false, true)
            eventDispatcher.dispatch(EventDispatcher.Event(type = "dog_bark", source = this@DogBase))
        }
    }


    companion object {
    }
}
