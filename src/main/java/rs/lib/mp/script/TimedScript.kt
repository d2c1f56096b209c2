package rs.lib.mp.script

import rs.core.time.RsTimer

/**
 * A screen script paced by its own timer rather than by an owner's ticks: [onShow] starts the
 * timer, and each tick reaches [onTick] once the script is [ready] (its content loaded). [cancel]
 * stops the ticks; a later [onShow] starts them again.
 */
open class TimedScript {
    var ready = false
    val ticker = RsTimer(TICK_MS)

    init {
        ticker.tickEvent.add {
            if (ready) onTick(it)
        }
    }

    open fun onShow() {
        if (!ticker.isRunning) ticker.start()
    }

    open fun onTick(event: RsTimer) {}

    fun cancel() {
        ticker.stop()
    }

    companion object {
        /** About one frame at 60 fps. */
        const val TICK_MS = 16L
    }
}
