/*
 * Moves a man between the street and a cafe chair in two timed stages. In mode 3, doStart claims
 * the chair and walks him to it. When the walk ends, walkListener plays a profile step and arms a
 * 500 ms timer, and doTick then calls startWalk, which snaps him onto the chair. Finishing then
 * lets doFinish hand him to CafeSitScript. In mode 4 he starts at the chair, pauses 500 ms, then
 * walks out to the street's z2, and walkListener frees the chair.
 */
package yo.nativeland.shared.town.cafe

import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManScript
import yo.nativeland.shared.town.man.WalkAction
import yo.nativeland.shared.town.street.RandomStreet

class CafeEntranceScript(man: BaseMan, private val location: CafeChairLocation, private val mode: Int) : ManScript(man) {

    private var state = 0
    private lateinit var walkScript: Script
    /**
     * Milliseconds left before startWalk runs; -1 means no countdown is active.
     */
    private var timer: Long = -1

    /**
     * Reached only when the 500 ms pause ends, so in mode 3 the man has already arrived and is
     * placed directly, while in mode 4 he is just starting to leave.
     */
    private fun startWalk() {
        if (mode == 3) {
            man.screenX = location.screenX
            man.setScreenY(location.screenY)
            finish()
            return
        }

        man.direction = 4
        state = 1
        val script = WalkAction(man)
        // Assigned before the listener is attached because walkListener reads walkScript to
        // unsubscribe and to check cancellation.
        walkScript = script
        script.stopped = true
        script.setTargetX(location.x)
        script.setTargetZ((location.road as RandomStreet).z2)
        script.onFinishSignal.add(walkListener)
        runSubScript(script)
    }

    private val walkListener: ObjectEventListener<Script> = object : ObjectEventListener<Script> {
        override fun onEvent(value: Script) {
            // Unsubscribing first makes the listener fire once per walk; a cancelled walk leaves
            // the chair and timer untouched.
            walkScript.onFinishSignal.remove(this)
            if (walkScript.isCancelled) {
                return
            }

            if (mode == 3) {
                state = 2
                timer = 500
                man.body.selectArmature("Profile")
                val animation = checkNotNull(man.body.activeArmature).animation
                man.body.update()
                animation.playOnce("walk")
                man.direction = location.direction
                return
            }

            // In mode 4 the chair should still be active from the arrival; a mismatch is only
            // logged and the chair is released anyway.
            if (!location.isActive) {
                severe("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy")
            }

            location.isActive = false
            man.setWalking(false)
            man.isInteractive = true
            this@CafeEntranceScript.finish()
        }
    }

    // Mode 3 walks the man in to the chair, mode 4 leaves the chair for the street
    override fun doStart() {
        val location = this.location
        if (mode == 4) {
            // Use predefined position
            man.worldX = location.x
            man.worldY = 0f
            man.worldZ = location.z
            man.body.selectArmature("Profile")
            val animation = checkNotNull(man.body.activeArmature).animation
            animation.playOnce("default")
            state = 2
            timer = 500
            return
        } else if (mode == 3) {
            if (location.isActive) {
                severe("ManCafeEntranceScript.doStart(), the chair is busy")
            }

            // The chair is claimed before walking; an already busy chair is logged, not refused.
            location.isActive = true
            man.setWalking(true)
            man.slot = location
            man.direction = mode
            val script = WalkAction(man)
            script.stopped = true
            script.setTargetX(location.x)
            script.setTargetZ(location.z)
            state = 1
            walkScript = script
            script.onFinishSignal.add(walkListener)
            runSubScript(script)
            return
        }

        // Any other mode starts no walk and no timer, so nothing here ever finishes the script.
        severe("Unexpected man direction")
    }

    override fun doTick(milliseconds: Long) {
        if (timer != -1L) {
            timer -= milliseconds
            // Fires only once the count drops below zero: with 16 ms ticks, 500 becomes 4 after 31
            // ticks and -12 on the 32nd.
            if (timer < 0) {
                timer = -1
                startWalk()
            }
        }
    }

    override fun doFinish() {
        // Only a completed mode 3 arrival chains into sitting; cancellation and mode 4 end here.
        if (!isCancelled) {
            if (mode == 3) {
                val sitScript = CafeSitScript(man, location)
                man.runScript(sitScript)
            }
        }
    }

    companion object
}
