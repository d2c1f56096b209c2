/*
 * Animates one cat shadow peeking up into a window. doStart places it at a random x below view,
 * and each doTick raises it over fadeInTime, holds it for a random pause, then lowers it over
 * fadeOutTime and finishes. The owner must set movieClip, the bounds and hiddenY/shownY before
 * start, and doFinish removes the clip unless the parent is disposed.
 */
package yo.nativeland.shared.town.house.window

import rs.core.random.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.script.Script

class WindowCat(private val parent: DisplayObjectContainer) : Script() {
    lateinit var movieClip: DisplayObject
    var hiddenY = 0f
    var shownY = 0f
    var left = 0f
    var right = 100f

    private var elapsed = 0f
    private var fadeInTime = 100f
    private var fadeOutTime = 100f
    private var pauseDelay = 0f

    override fun doFinish() {
        if (!parent.isDisposed) {
            parent.removeChild(movieClip)
        }
    }

    override fun doStart() {
        elapsed = 0f
        pauseDelay = RandomUtils.randomFloatIn(WindowIntervals.getIntervalRange())
        // x stays a quarter of the clip width inside each bound.
        var left = left + DisplayUtils.getWidth(movieClip) / 4
        var right = right - DisplayUtils.getWidth(movieClip) / 4
        movieClip.x = RandomUtils.randomBetween(left, right)
        movieClip.y = hiddenY
        parent.addChild(movieClip)
    }

    override fun doTick(ms: Long) {
        elapsed += ms
        var t = elapsed - fadeInTime
        if (t < 0) {
            // The factor t/fadeInTime + 1 runs from 0 to 1; at elapsed 50 ms it is 0.5, halfway
            // up.
            movieClip.y = hiddenY + (shownY - hiddenY) * (t / fadeInTime + 1)
            return
        }

        t -= pauseDelay
        if (t < 0) {
            movieClip.y = shownY
            return
        }

        t -= fadeOutTime
        if (t < 0) {
            // The same factor now lowers the clip from shownY back to hiddenY.
            movieClip.y = shownY - (shownY - hiddenY) * (t / fadeOutTime + 1)
            return
        }

        finish()
    }

    companion object {

        val sprites = arrayOf("cat-01")
    }
}
