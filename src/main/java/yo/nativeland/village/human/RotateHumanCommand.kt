/*
 * Turns a human from its current angle to targetAngle by queueing rotation animations, all in
 * multiples of 45 degrees. onEnterHook picks one of three plans. When both angles lie on the 0/180
 * axis, it plays a single 180-degree flip. When the skeleton's rotation flags are off and the turn
 * calls for it, it does a side step, a flip and a final step. Otherwise it chains 45-degree
 * segments the shorter way. Each segment is a RotateAnimation that finishes when its track
 * completes, and doFinish leaves the human standing at targetAngle.
 */
package yo.nativeland.village.human

import rs.core.AngleUtil
import rs.core.log
import rs.core.severe
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaDirections
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonDescriptor

class RotateHumanCommand(private val targetAngle: Int) : ArenaScript("rotate") {
    /**
     * Zero lets onEnterHook choose the shorter way; a nonzero value would force that sign for
     * every step.
     */
    private var rotationDirection = 0

    private val skeletonConfig: SkeletonDescriptor get() = arenaActor.requireActorProfile()

    private val rotationSet: SkeletonDescriptor.SkeletonFlags get() = skeletonConfig.flags?: throw IllegalStateException("Required value was null.")

    val human: HumanActor get() = actor as HumanActor

    /**
     * A callback queued after the 180 animation reverses the actor's direction to match what was
     * drawn.
     */
    private fun playRotationAnimation() {
        val animationName = skeletonConfig.name + "/rotation/180"
        this.addCommand(RotateAnimation(animationName, targetAngle))
        this.enqueueCallback { applyDirectionStep(it) }
    }

    private fun applyDirectionStep(it: Script) {
        actor.direction = AngleUtil.reverseDirection(actor.direction)
    }

    private fun rotateSegment(fromAngle: Int, toAngle: Int) {
        require(fromAngle >= 0)
        require(toAngle >= 0)
        require(fromAngle % 45 == 0)
        require(toAngle % 45 == 0)
        val name = buildAnimationName(fromAngle, toAngle)
        val animationName = name.first
        val reverse = name.second
        if (animationName == "0") severe("unexptected angle")
        val a = skeletonConfig.name + "/rotation/" + animationName
        val command = RotateAnimation(a, toAngle)
        command.reversed = reverse
        this.addCommand(command)
    }

    /**
     * Both angles are shifted into -180..179 and folded by normalizeAngle into -90..90. The larger
     * one names the clip, and reverse play covers the other way. Example: 45 to 90 gives 45 and
     * 90, so clip "90" plays forward, while 90 to 45 plays "90" reversed. 270 to 315 gives -90 and
     * -45, so "from_90" plays reversed. One positive and one negative angle raise an error.
     */
    private fun buildAnimationName(fromAngle: Int, toAngle: Int): Pair<String, Boolean> {
        val a = (fromAngle + 180) % 360 - 180
        val b = (toAngle + 180) % 360 - 180
        val na = normalizeAngle(a)
        val nb = normalizeAngle(b)
        if (na >= 0 && nb >= 0) {
            if (nb > na) {
                return Pair(nb.toString(), false)
            } else {
                return Pair(na.toString(), true)
            }
        } else if (na > 0 || nb > 0) {
            error("e")
        } else {
            if (nb < na) {
                return Pair("from_" + -nb, false)
            } else {
                return Pair("from_" + -na, true)
            }
        }
    }

    /**
     * Folds angles past ±90 back toward the axis: 135 becomes 45, -135 becomes -45 and -180
     * becomes 0.
     */
    private fun normalizeAngle(a: Int): Int {
        if (a < -90) {
            return Math.abs(a) - 180
        }
        return if (a > 90) {
            180 - Math.abs(a)
        } else a
    }

    /**
     * Uses targetAngle as given, not the 0..359 form computed in onEnterHook.
     */
    override fun doFinish() {
        super.doFinish()
        log("rotation.doFinish(), angle=$targetAngle")
        human.setStand(targetAngle)
    }

    override fun onEnterHook() {
        val currentAngle = human.currentAngle
        // Adding 360 maps negative inputs such as -45 to 315 before the checks.
        var fromAngle = (currentAngle + 360) % 360
        val toAngle = (targetAngle + 360) % 360
        require(fromAngle >= 0)
        require(toAngle >= 0)
        require(targetAngle % 45 == 0)
        require(currentAngle % 45 == 0)
        if (fromAngle == toAngle) {
            this.commandQueue.processQueue()
            return
        }
        log("CommandHumanRotate from $fromAngle to $toAngle")
        if (fromAngle % 180 == 0 && toAngle % 180 == 0) {
            this.playRotationAnimation()
            this.commandQueue.processQueue()
            return
        }
        if (!this.rotationSet.enabled) {

            if (ArenaDirections.normalizeAngle(fromAngle) != ArenaDirections.normalizeAngle(toAngle) || ArenaDirections.isVertical(
                    toAngle
                )
            ) {
                // Snaps to 0 or 180: 45, 90 and 315 go to 0, while 135 and 270 go to 180. Example,
                // 135 to 315: a segment to 180, then the flip to 0, then a segment from 0 to 315.
                val sideAngle = ((fromAngle + 45) % 360) / 180 * 180
                if (fromAngle != sideAngle) {
                    this.rotateSegment(fromAngle, sideAngle)
                }
                playRotationAnimation()
                val oppositeAngle = (sideAngle + 180) % 360
                // A last segment is added only when the target is diagonal, and the check requires
                // it to be one 45-degree step from the flipped side.
                if (oppositeAngle != toAngle && toAngle % 90 != 0) {
                    check(Math.abs(ArenaDirections.angleDistance(oppositeAngle, toAngle)) == 45)
                    rotateSegment(oppositeAngle, toAngle)
                }
                this.commandQueue.processQueue()
                return
            }
        }
        var direction: Int
        if (rotationDirection == 0) {
            direction =
                if ((fromAngle < toAngle && toAngle - fromAngle < 180) || (fromAngle > toAngle && fromAngle - toAngle > 180)) {
                    1
                }
                else {
                    -1
                }
        } else {
            direction = rotationDirection
        }
        var current = fromAngle
        // Ten 45-degree steps bound the loop. With the direction chosen here, a turn needs at most
        // four.
        for (i in 1..10) {
            val newAngle = (current + direction * 45 + 360) % 360
            rotateSegment(current, newAngle)
            if (newAngle == toAngle) break
            current = newAngle
        }
        this.commandQueue.processQueue()
    }

    inner class RotateAnimation(private val animName: String, private val angle: Int) : Command() {
        var reversed: Boolean = false

        override val name3: String get() {
            return "rotate"
        }

        override fun setup() {
            val track = state2.animationTracks.playTrackAnimation(0, AnimationData(animName, false, reverse = reversed))
            // Without a track the command finishes at once instead of waiting for a completion.
            if (track != null) {
                track.runOnComplete { finishAnimation(this) }
            } else {
                finish2()
            }
        }

        private fun finishAnimation(a: RotateAnimation) {
            a.finish2()
        }
    }
}
