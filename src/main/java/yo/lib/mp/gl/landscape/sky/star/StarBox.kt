/*
 * Spawns shooting stars at random intervals and keeps the live ones in a list so their alpha and
 * scale come from the box and all can be removed on dispose. onActiveChanged attaches the spawn
 * listener and onValidatedChanged runs the timer, so stars appear only while both hold.
 */
package yo.lib.mp.gl.landscape.sky.star

import kotlin.random.Random
import rs.core.FloatRange
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.severe
import rs.core.time.RsTimer
import rs.lib.mp.color.Color2
import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild

class StarBox(sky: SkyBase): SkyChild(sky) {
    private var starScale = 1.0f
    private val stars = ArrayList<Star>()
    private val delayTimer = RsTimer(1000)
    private val tmpColor = Color2()

    private val starListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            // Width is NaN before layout; the delay is rearmed either way.
            if (!width.isNaN()) {
                spawnStar()
            }
            resetDelay()
        }
    }

    private fun resetDelay() {
        // Delay in milliseconds, normally 10 000 to 40 000.
        var delay =  (RandomUtils.getFloat(FloatRange(10f, 40f)) * 1000).toLong()
        // occasionally delay for a very short time
        delay = if (Random.nextFloat() < 0.01) (RandomUtils.getFloat(FloatRange(0f, 200f))).toLong() else delay
        delayTimer.delay = delay
        delayTimer.start()
    }

    fun spawnStar() {
        Star(this).start()
    }

    fun registerStar(star: Star) {
        val height = height
        // Stars fade with the mist cover at the box's height.
        star.alpha = 1.0f - skyModel.mistCover.getAlphaColor(height, tmpColor).alpha
        star.scaleX = starScale
        star.scaleY = starScale
        stars.add(star)
    }

    fun unregisterStar(star: Star) {
        val index = stars.indexOf(star)
        if(index == -1) {
            severe("Star not found")
            return
        }
        stars.removeAt(index)
    }

    override fun doBeforeChildrenDispose() {
        // removeStar unregisters the star and shrinks the list, so index 0 is taken once per entry
        // present at the start.
        stars.size.downTo(1).forEach {
            stars[0].removeStar()
        }
    }

    override fun onValidatedChanged(value: Boolean) {
        if(delayTimer.isRunning() == value) return
        delayTimer.setRunning(value)
    }

    override fun onActiveChanged(value: Boolean) {
        if (value) {
            delayTimer.tickEvent.add(starListener)
            return
        }
        delayTimer.tickEvent.remove(starListener)
    }
}
