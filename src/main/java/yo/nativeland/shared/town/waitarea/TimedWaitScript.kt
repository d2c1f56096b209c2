/*
 * Man script that finishes itself once the ticked time passes its duration, which defaults to
 * 10000.
 */
package yo.nativeland.shared.town.waitarea

import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManScript

/**
 * Waits for the set duration, in milliseconds
 */
class TimedWaitScript(man: BaseMan) : ManScript(man) {
    private var duration: Long = 10000

    /**
     * -1 marks that no wait is in progress, so ticks before doStart or after finishing do nothing.
     */
    private var remainingTime: Long = -1

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    override fun doStart() {
        remainingTime = duration
    }

    override fun doTick(deltaTime: Long) {
        if (remainingTime == -1L) {
            return
        }
        remainingTime -= deltaTime

        // Finishes only when strictly below zero: duration 100 with ticks of 60 and 40 reaches 0
        // and needs one more tick.
        if (remainingTime < 0) {
            remainingTime = -1
            this.finish()
        }
    }
}
