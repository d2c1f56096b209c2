package rs.lib.mp.ui

import rs.lib.mp.pixi.TouchEvent

/**
 * The pointer's speed along one axis (x, or y in mode 1), in pixels per millisecond, over the
 * moves of the last [WINDOW_MS] of a drag.
 */
class VelocityTracker {
    private var mode = 0
    private val times = ArrayList<Long>()
    private val positions = ArrayList<Float>()

    fun setMode(value: Int) {
        mode = value
    }

    private fun position(e: TouchEvent): Float = if (mode == 1) e.pointerY else e.pointerX

    fun begin(e: TouchEvent) {
        clear()
        addMovement(e)
    }

    fun addMovement(e: TouchEvent) {
        times.add(e.timestamp)
        positions.add(position(e))
        while (times.size > 2 && e.timestamp - times[0] > WINDOW_MS) {
            times.removeAt(0)
            positions.removeAt(0)
        }
    }

    fun clear() {
        times.clear()
        positions.clear()
    }

    /** 0 with fewer than two moves or no time between them. */
    fun getVelocity(): Float {
        if (times.size < 2) return 0f
        val dt = times.last() - times.first()
        if (dt <= 0L) return 0f
        return (positions.last() - positions.first()) / dt
    }

    companion object {
        const val WINDOW_MS = 100L
    }
}
