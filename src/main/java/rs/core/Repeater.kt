package rs.core

import rs.core.time.RsTimer

/**
 * Runs the action again and again, waiting the intervals (in seconds) in turn; after the last one
 * it keeps waiting the last. start() sets it going if it is not (a running one keeps its place in
 * the intervals); reset() starts over from the first interval.
 */
class Repeater(private val action: () -> Unit) {
    private var intervals = intArrayOf(1)
    private var index = 0
    private val timer = RsTimer(1000L, 1)

    init {
        timer.tickEvent.add { onTick() }
    }

    fun setIntervals(value: IntArray) {
        intervals = value
    }

    fun reset() {
        index = 0
        schedule()
    }

    fun start() {
        if (!timer.isRunning) schedule()
    }

    fun stop() {
        timer.stop()
    }

    private fun schedule() {
        timer.stop()
        timer.delay = intervals[index.coerceAtMost(intervals.size - 1)] * 1000L
        timer.start()
    }

    private fun onTick() {
        index++
        schedule()
        action()
    }
}

/**
 * Runs the action once after a delay that doubles with each schedule() from 1 s up to 1 min;
 * cancel() stops it and starts the delays over. Does nothing while disabled.
 */
open class Retrier(private val action: () -> Unit) {
    var name: String? = null
    private var enabled = false
    private var delayMs = FIRST_DELAY_MS
    private val timer = RsTimer(FIRST_DELAY_MS, 1)

    init {
        timer.tickEvent.add { action() }
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value) cancel()
    }

    fun schedule() {
        if (!enabled) return
        timer.stop()
        timer.delay = delayMs
        delayMs = (delayMs * 2).coerceAtMost(MAX_DELAY_MS)
        timer.start()
    }

    open fun cancel() {
        timer.stop()
        delayMs = FIRST_DELAY_MS
    }

    companion object {
        private const val FIRST_DELAY_MS = 1000L
        private const val MAX_DELAY_MS = 60000L
    }
}

/**
 * Retries a load: each start() runs the action once after a delay, which doubles from one start()
 * to the next until cancel(), reset() or dispose(). isLoading is true from start() until then.
 */
class LoadingController(action: () -> Unit) : Retrier(action) {
    var tag: String? = null
    var isLoading = false
        private set

    init {
        setEnabled(true)
    }

    fun start() {
        isLoading = true
        schedule()
    }

    override fun cancel() {
        isLoading = false
        super.cancel()
    }

    fun reset() = cancel()

    fun dispose() = reset()
}
