/*
 * Scripted walk that moves a man in z towards a target z while sliding x linearly from its start x
 * to a target x. doStart picks the facing and walk armature and listens for its animation loops.
 * doTick advances z each frame, and both ticks and loop ends clamp at the target, which finishes
 * the action. doFinish detaches the listener again.
 */
package yo.nativeland.shared.town.man

import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.dragonBones.Armature

class WalkAction(man: BaseMan) : ManScript(man) {
    private lateinit var armature: Armature
    /**
     * NaN marks values not yet set; targetZ must be set before the walk is clamped, while targetX
     * may stay NaN.
     */
    private var startZ = Float.NaN
    private var targetZ = Float.NaN
    private var startX = Float.NaN
    private var targetX = Float.NaN
    /**
     * When true, loop ends no longer clamp or finish the walk, but ticks still do.
     */
    var stopped = false
    private val loopListener = LoopCompleteListener(man, this)

    class LoopCompleteListener(private val man: BaseMan, private val walk: WalkAction) :
        ObjectEventListener<Event> {
        override fun onEvent(e: Event) {
            this.handleLoopComplete(e)
        }

        fun handleLoopComplete(value: Event) {
            // Runs the man's control point on every completed walk loop, then clamps only while
            // the walk is still running.
            man.controlPoint()
            if (!walk.isRunning) return
            walk.finishWalk()
            if (!walk.isRunning) return
        }
    }

    private fun clampToTargetZ() {
        if (targetZ.isNaN()) {
            severe("targetZ is Float.NaN")
            return
        }
        // direction 4 is "Front", walking towards smaller z
        if (man.direction == 4) {
            if (man.worldZ < targetZ) {
                man.worldZ = targetZ
                finish()
            }
        } else {
            // Direction 3 walks towards larger z, so passing the target from below snaps back to
            // it and finishes.
            if (man.worldZ > targetZ) {
                man.worldZ = targetZ
                finish()
            }
        }
    }

    private fun finishWalk() {
        if (stopped) return
        clampToTargetZ()
    }

    fun setTargetX(value: Float) {
        targetX = value
    }

    fun setTargetZ(value: Float) {
        targetZ = value
    }

    override fun doFinish() {
        if (!this::armature.isInitialized) return
        // Removes the listener from the armature that doStart attached it to.
        armature.removeListener("loopComplete", loopListener)
    }

    override fun doPlay(play: Boolean) {
        man.bodyAccess.enabled = play
    }

    override fun doStart() {
        // 3 - "Back", 4 - "Front"
        man.direction = if (targetZ > man.worldZ) 3 else 4
        val dirId = if (man.direction == 3) "Back" else "Front"

        man.previousMan = null
        man.bodyAccess.setTrackName("walk")
        armature = checkNotNull(man.bodyAccess.selectArmature(dirId))

        startX = man.worldX

        // Without a target x, the walk goes straight along z.
        if (targetX.isNaN()) {
            targetX = startX
        }

        startZ = man.worldZ

        man.bodyAccess.play()
        man.bodyAccess.enabled = this.play
        armature.addListener("loopComplete", loopListener)
    }

    override fun doTick(deltaTime: Long) {
        // Movement pauses while the actor is pressed and set to hold on press.
        if (!actor.toHoldOnPress || !actor.isPressed) {
            man.worldZ += man.vz * deltaTime
            clampToTargetZ()
            // The fraction of z travelled, e.g. startZ 10, targetZ 20 and worldZ 15 give 0.5,
            // which with startX 0 and targetX 4 sets x to 2.
            val d = (man.worldZ - startZ) / (targetZ - startZ)
            man.worldX = startX + (targetX - startX) * d
        }
    }
}
