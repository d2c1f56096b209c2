/*
 * Tracks the pointer as the kicking foot: each move records a timestamped sample, moves clip to
 * the pointer and recomputes velocity from the samples of the last 150 ms. Velocity is the summed
 * displacement over the summed time between consecutive samples, converted with the game scale; a
 * span under 20 ms gives zero velocity.
 */
package yo.lib.mp.gl.game.football

import rs.core.App
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TextureBitmap

class FootballSwipeTracker(private val game: FootballGame, clip: TextureBitmap) {
    val clip: TextureBitmap
    private val samples: ArrayList<TimedPoint>
    val velocity: Point2
    @JvmField
    var smoothedSpeed = 0f
    var lastX = 0f
        private set
    var lastY = 0f
        private set
    var enabled = true

    /**
     * Computes foot velocity from recent samples
     */
    private fun computeVelocity() {
        val maxTime = 150
        val minTime = 20

        // keep samples for just specific time
        val absTime = App.currentTime
        // Drops samples from the front, oldest first, until the first remaining one is under 150
        // ms old.
        while (samples.isNotEmpty()) {
            val timedPoint = samples[0]
            val time = absTime - timedPoint.time
            if (time < maxTime) break
            samples.removeAt(0)
        }
        var vx = 0f
        var vy = 0f
        if (samples.isNotEmpty()) {
            val n = samples.size
            var dx = 0f
            var dy = 0f
            var dt: Long = 0
            var previous: TimedPoint? = null
            for (i in 0 until n) {
                val timedPoint = samples[i]
                if (previous != null) {
                    val x = timedPoint.point.data[0] - previous.point.data[0]
                    val y = timedPoint.point.data[1] - previous.point.data[1]
                    dx += x
                    dy += y
                    dt += timedPoint.time - previous.time
                }
                previous = timedPoint
            }
            // A single sample gives dt 0, and two samples 10 ms apart give dt 10; both fall below
            // 20, so velocity is zeroed.
            if (dt < minTime) {
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                return
            }
            vx = dx / dt
            vy = dy / dt
        }
        // Converts pixels per ms into units per second at 200 px per unit times the game scale;
        // with scale 1, a speed of 1 px/ms becomes 5.
        val speedScale = 1000 / (game.scale * 200)
        velocity.data[0] = vx * speedScale
        velocity.data[1] = vy * speedScale
    }

    fun onPointerMove(x: Float, y: Float) {
        lastX = x
        lastY = y
        val time = App.currentTime
        val point = TimedPoint(time, Point2(x, y))
        samples.add(point)
        clip.x = x
        clip.y = y
        computeVelocity()
    }

    init {
        this.clip = clip
        velocity = Point2()
        samples = ArrayList<TimedPoint>()
    }
}
