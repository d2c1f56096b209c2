/*
 * A shooting star: a 150-unit quad, half-opaque white at one end fading to clear at the other,
 * that the constructor adds to and registers with its StarBox. After start, a 33 ms timer moves it
 * along a random path until it passes the end, and then removeStar takes it down.
 */
package yo.lib.mp.gl.landscape.sky.star

import kotlin.math.abs
import kotlin.math.tan
import kotlin.random.Random
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.time.RsTimer
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.geom.LineSegment
import rs.lib.mp.pixi.Quad

class Star(private val box: StarBox) : Quad() {
    private var progress = 0f
    private val timer = RsTimer(33)
    private val length = 150f
    private val path: LineSegment = randomPath()
    private val speedFactor = 2000f
    // Moves the star along its path and removes it once the end is passed
    private val tickListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            // progress = elapsed seconds × 2000 / path length, so a 1000-unit path is half done
            // after 0.25 s.
            val elapsed = timer.tickCount * timer.delay / 1000f
            progress = elapsed * speedFactor/path.getLength()
            x = path.start.toArray()[0] + path.getDeltaX() * progress
            y = path.start.toArray()[1] + path.getDeltaY() * progress

            if(progress > 1) {
                removeStar()
            }
        }
    }

    init {
        setVertex(0, -0.4f, -length/2)
        setVertex(1, 0.4f, -length/2)
        setVertex(2, -0.5f, length/2)
        setVertex(3, 0.5f, length/2)

        val c = ColorUtils.rgbToArgb(0xffffff, 0.5f)
        val transparent = ColorUtils.rgbToArgb(0xffffff, 0f)

        setVertexColorArgb(0, c)
        setVertexColorArgb(1, c)
        setVertexColorArgb(2, transparent)
        setVertexColorArgb(3, transparent)

        // The quad's long axis is its local y, so the path angle is offset by 90 degrees and
        // converted to radians.
        rotation = ((path.getAngle() + 90)/180*Math.PI).toFloat()

        box.addChild(this)
        box.registerStar(this)
    }

    /**
     * Starts at a random x on the top edge and heads for the farther side at 20 to 70 degrees,
     * mirrored to 180 minus that angle when starting in the right half; if the side lies below the
     * height, the end is clipped to the bottom edge. E.g. width 1000, height 500, x1 200, 45
     * degrees: dy 800 exceeds 500, so the end is (700, 500).
     */
    private fun randomPath(): LineSegment {
        val angle = RandomUtils.getFloat(FloatRange(20f, 70f))
        var x1 = Random.nextFloat() * box.width
        var x2 = box.width
        var angle2 = angle
        if(x1 > box.width/2) {
            angle2 += (90-angle2)*2
            x2 = 0f
        }
        val tan = tan(angle2 * Math.PI / 180f).toFloat()
        var y1 = 0f

        var y2 = box.height
        val dy = (x2-x1)*tan
        if(tan == 0f || abs(dy) < box.height) {
            y2 = y1 + dy
        } else {
            x2 = (y2 - y1) * (1 / tan) + x1
        }

        return LineSegment(x1, y1, x2, y2)
    }

    fun removeStar() {
        timer.stop ()
        timer.tickEvent.remove(tickListener)
        box.removeChild(this)
        box.unregisterStar(this)
    }

    fun start() {
        tickListener.onEvent(timer)
        timer.tickEvent.add(tickListener)
        timer.start()
    }
}
