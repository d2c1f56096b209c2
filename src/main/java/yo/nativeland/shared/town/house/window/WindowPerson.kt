/*
 * Plays one appearance of a figure in a window. Over 3000 ms it grows from 0.75 to the full scale,
 * drifts from startX to endX and fades in. It then waits a random 2 to 60 seconds, and over 1000
 * ms shrinks, drifts back and fades out before finishing. doStart picks the sound list, random x
 * positions and resets elapsed, and doTick derives every frame from elapsed alone.
 */
package yo.nativeland.shared.town.house.window

import kotlin.math.min
import rs.core.FloatRange
import rs.core.random.RandomUtils
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.script.Script

class WindowPerson(private val parent: DisplayObjectContainer) : Script() {
    var leftBound:Float = 0f
    var rightBound:Float = 100f
    var flipped = false
    var scale = 1f
    lateinit var movieClip: DisplayObject
    var personType = 0
    var baseY = 0f
    var startY = 0f

    private var minScale = 0.75f
    private var maxScale = 1f
    private var elapsed = 0f
    private var startX = 0f
    private var endX = 0f
    private var fadeInTime = 3000f
    private var fadeOutTime = 1000f
    private var randomDelay = 0f
    /**
     * Holds the man or woman sound names chosen in doStart and stays null before the first start;
     * the overlay reads it to pick a click sound.
     */
    var sprites: Array<String>? = null
        private set

    override fun doFinish() {
        if (!parent.isDisposed) {
            // A clip now under another parent is logged and left in place.
            if (movieClip.parent != parent) {
                severe("bad parent, mc.parent=" + movieClip.parent)
                return
            }
            parent.removeChild(movieClip)
        }
    }

    override fun doStart() {
        // Only type 1 gets man sounds; every other value, including 0, gets woman sounds.
        sprites = if (personType == 1) manSounds else womanSounds

        elapsed = 0f
        randomDelay = RandomUtils.randomFloatIn(waitRange)
        movieClip.scaleX = scale
        if (flipped) {
            movieClip.scaleX = -movieClip.scaleX
        }
        movieClip.scaleY = scale

        // Bounds are measured with the clip at full scale, before it is shrunk to minScale below.
        var left = leftBound + DisplayUtils.getWidth(movieClip) / 4
        var right = rightBound - DisplayUtils.getWidth(movieClip) / 4

        val s = scale * minScale
        movieClip.scaleX = if (flipped) -s else s
        movieClip.scaleY = s

        startX = RandomUtils.randomBetween(left, right)
        endX = RandomUtils.randomBetween(left, right)
        movieClip.x = startX
        movieClip.y = startY
        movieClip.alpha = 0f
        parent.addChild(movieClip)
    }

    override fun doTick(ms: Long) {
        elapsed += ms

        var t = elapsed - fadeInTime
        if (t < 0) {
            // f runs from 0 to 1; at 1500 ms it is 0.5, giving 0.875 of scale and the midpoint
            // between startX and endX.
            val f = 1 + t / fadeInTime
            val s = scale * (minScale + (maxScale - minScale) * f)
            movieClip.scaleX = if (flipped) -s else s
            movieClip.scaleY = s
            movieClip.x = startX + (endX - startX) * f
            movieClip.alpha = min(1f, f)
            return
        }

        t -= randomDelay
        if (t < 0) return

        t -= fadeOutTime
        if (t < 0) {
            val bf = 1f
            // f again runs from 0 to 1, but size, alpha and x reverse, ending at minScale,
            // transparent and back at startX.
            val f = bf + t / fadeOutTime
            val s = scale * (minScale + (maxScale - minScale) * (bf - f))
            movieClip.scaleX = if (flipped) -s else s
            movieClip.scaleY = s
            movieClip.x = endX + (startX - endX) * (f)
            movieClip.alpha = min(1f, bf - f)
            return
        }

        finish()
    }

    companion object {
        val waitRange = FloatRange(2000f, 60000f)
        val manSounds = arrayOf("man_gasp-01", "man_gasp-02")
        val womanSounds = arrayOf("woman_hmm-01", "woman_hmm-02", "woman_hmm-03", "woman_hmm-04")
    }
}
