/*
 * Moves one sprite horizontally across a window at constant speed and finishes once it passes the
 * far side. doStart widens startX..endX by half the clip width each way, so the sprite starts and
 * ends off the span. It begins at the left end for positive speed and the right end otherwise.
 */
package yo.nativeland.shared.town.house.window

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.script.Script

class WindowSlider(private val parent: DisplayObjectContainer) : Script() {
    lateinit var movieClip: DisplayObject
    var startX = 0f
    var endX =  100f
    var speed = 1f

    private var minX = 0f
    private var maxX = 0f
    private var x = 0f
    override fun doFinish() {
        if (!parent.isDisposed) {
            parent.removeChild(movieClip)
        }
    }

    override fun doStart() {
        minX = startX - DisplayUtils.getWidth(movieClip) / 2
        maxX = endX + DisplayUtils.getWidth(movieClip) / 2
        x = if (speed > 0f) minX else maxX
        movieClip.x = x
        parent.addChild(movieClip)
    }

    override fun doTick(ms: Long) {
        // Speed is in units per second: 20 over a 50 ms tick moves 1 unit, and any overshoot is
        // clamped to the end before finishing.
        val dx = ms.toFloat() * speed / 1000
        x += dx
        var done = false

        if (dx > 0) {
            if (x > maxX) {
                x = maxX
                done = true
            }
        } else {
            if (x < minX) {
                x = minX
                done = true
            }
        }

        movieClip.x = x
        if (done) finish()
    }
}
