/*
 * Couples the UFO (side A) and its partner (side B) in one interaction that starts both together.
 * Flags shared by the two sides order it: the UFO's script plays "start" and sets startFinished,
 * the partner's runActivity reacts and sets released, and the UFO's next batch plays "end", sets
 * endFinished, flies off and finishes the activity. AbductionActivity uses track 3 and
 * ReleaseActivity track 4, and AnimationCommand fades the partner's tint in during "start" and out
 * during other animations.
 */
package yo.nativeland.village.ufo

import rs.lib.mp.animator.EaseInCubic
import rs.lib.mp.math.Vec3
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.command.SimpleAnimationCommand
import yo.nativeland.village.interactions.TwoActorInteraction

abstract class UfoActivity(
    protected val ufo: Ufo,
    protected val partner: ArenaActor,
    val activityId: String
) : TwoActorInteraction(ufo, partner, Fight.StartMode.BOTH) {
    inner class AnimationCommand(private val animName: String, track: Int) : SimpleAnimationCommand(ufo.getAnimationName(track, animName)) {
        override fun update2(delta: Float) {
            val e = checkNotNull(entry)
            // alpha is the fraction of the current loop; trackTime 1.5 of duration 2 gives 0.75,
            // and a complete entry gives 1, so "end" leaves the tint at 0.
            var alpha = when {
                e.isComplete -> 1f
                else -> e.trackTime / e.trackDuration % 1.0f
            }
            partner.tintAmount = if (animName == "start") alpha else 1f - alpha
            super.update2(delta)
        }

    }

    /**
     * These flags are set only from queued callbacks, after the animation they follow has played.
     */
    protected var released = false
    protected var startFinished = false
    protected var endFinished = false
    /**
     * Direction track passed to getAnimationName, 3 or 4.
     */
    var trackIndex = 3

    /** The partner's step, each time its arena script has run out of commands. */
    protected abstract fun runActivity(s: ArenaScript)

    /** Side A is the UFO: its arena script gets the start, loop and end animations. */
    override fun thinkingA(a: ArenaScript) = prepareScript(a)

    override fun thinkingB(a: ArenaScript) = runActivity(a)

    /**
     * NaN clears the partner's tint.
     */
    override fun doFinish() = clearTint()

    protected fun clearTint() {
        partner.tintAmount = Float.NaN
    }

    protected fun prepareScript(s: ArenaScript) {
        // Only the UFO's script is a UfoArena, so this side must get it.
        require(s is UfoArena)

        // start
        if (!startFinished) {
            s.addCommand(AnimationCommand("start", trackIndex))
            // Since this callback follows "start", batches before it has played keep queuing
            // "start".
            s.enqueueCallback { startFinished = true }
        }

        // opt end
        if (released) {
            // This is queued after the end animation, so endFinished turns true once "end" has
            // played.
            s.addCommand(AnimationCommand("end", trackIndex))
            s.enqueueCallback { endFinished = true }
            s.addPlayAnimation("fly/start")
            // Queued as a callback so the rising UfoRandomTextCommand is added only after
            // "fly/start" has played.
            s.enqueueCallback { _ ->
                val f = UfoRandomTextCommand(2.5f)
                f.direction = Vec3(0f, -1f, 0f)
                f.easing = EaseInCubic()
                f.duration = 5000f
                s.addCommand(f)
            }
            s.enqueueCallback{
                val a = s.arenaActor
                a.finishActivityIfSet()
                s.extractAI()
            }
        } else {
            // Until released, the UFO loops the direction's "default" animation.
            s.addPlayAnimation(ufo.getAnimationName(trackIndex, "default"))
        }
    }

    open class AbductionActivity(ufo: Ufo, partner: ArenaActor) : UfoActivity(ufo, partner, "ufoAbduction") {
        private var firstFrame = true
        init {
            trackIndex = 3
        }
        override fun runActivity(s: ArenaScript) {
            require(s is AbductionArena)
            // The first call only runs the end hook and returns.
            if (firstFrame) {
                firstFrame = false
                s.runEndHook()
                return
            }

            // Once "start" has played, the partner runs the start hook, plays endAnimation2 or
            // waits 4000 ms, plays startAnimation2 if set, and only then sets released.
            if(startFinished && !released) {
                s.runStartHook()
                val endAnimation = s.endAnimation2
                if (endAnimation != null) {
                    s.addPlayAnimation(endAnimation)
                } else {
                    s.addDelay(4000)
                }
                s.startAnimation2?.let {
                    s.addPlayAnimation(it)
                }
                s.enqueueCallback { released = true }
            }
            // endFinished is set by the UFO's side after "end" plays.
            if(endFinished) {
                val a = s.arenaActor
                a.finishActivityIfSet()
                s.extractAI()
            }
        }
    }

    class ReleaseActivity (ufo: Ufo, partner: ArenaActor) : UfoActivity(ufo, partner, "ufoRelease") {
        init {
            trackIndex = 4
        }
        override fun runActivity(s: ArenaScript) {
            require(s is ReleaseArena)
            // The partner is held at the UFO's ground position on every step.
            partner.worldX = ufo.worldX
            partner.worldZ = ufo.worldZ
            partner.worldY = 0f

            if (startFinished) {
                // Once "start" has played, the partner is shown, plays animRelease, and the
                // activity finishes in the same callback that sets released.
                s.enqueueCallback { partner.isVisible = true }
                s.addPlayAnimation(s.animRelease)
                s.enqueueCallback {
                    released = true
                    val a = s.arenaActor
                    a.finishActivityIfSet()
                    s.extractAI()
                }
            }
        }
    }
}
