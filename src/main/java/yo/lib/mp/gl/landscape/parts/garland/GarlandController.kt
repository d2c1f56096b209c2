/*
 * Drives a set of garland bulbs built from the children of parent. The parent is shown only when
 * the monitor reports active and the colour transform is flagged ready, or in debug mode. The
 * ticker listener is attached only while shown, enabled, and style is 1 or 4; each tick refreshes
 * elapsed and updates every bulb. Styles 1 and 3 give random palette colours, 2 and 4 white, and 2
 * and 3 never animate. Bulbs are built lazily on the first updateBulbs and read dimFactor and
 * colour only then, so setDimFactor and setStyle must come before that. Bulbs read the public
 * timing fields on each update.
 */
package yo.lib.mp.gl.landscape.parts.garland

import kotlin.math.floor
import kotlin.random.Random
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.time.TimeController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.monitor.LandscapeMonitor

class GarlandController(private val parent: DisplayObjectContainer, private val ticker: TimeController) {
    private var monitor: LandscapeMonitor? = null
    private var visibleFlag: Boolean = false
    private var onScreen = false
    private var running: Boolean = false
    private var colorTransformed: Boolean = false
    private var bulbs: MutableList<GarlandBulb>? = null

    @JvmField
    var elapsed: Long = 0

    private var startTime: Long = 0

    @JvmField
    var period = 3500f

    @JvmField
    var maxAlpha = 1f

    @JvmField
    var flickerAmount = 1f
    private var dimFactor = 1f

    @JvmField
    var threshold = 0.5f

    @JvmField
    var intensity = 0.6f

    private var style = 1

    private val updateListener = ObjectEventListener<Any?> { updateActiveState() }

    private val tickListener = ObjectEventListener<Long> { onTick() }

    init {
        parent.isVisible = false
        parent.isInteractive = false
    }

    /**
     * Each bulb gets its colour and dimFactor scale once here; later style or dim changes do not
     * reach built bulbs.
     */
    private fun createBulb(dob: DisplayObject): GarlandBulb {
        val color = pickRandomColor()
        val bulb = GarlandBulb(this, dob, color)
        bulb.setScale(dimFactor)
        dob.isVisible = true
        return bulb
    }

    private fun pickRandomColor(): Int {
        // Index is floor(6 * random), so 0 to 5 over the six-entry palette.
        val r = floor(PALETTE.size * Random.nextFloat()).toInt()
        when (style) {
            1, 3 -> return PALETTE[r]
            4, 2 -> return 0xffffff
            else -> severe("unexpected style value, style=" + style)
        }
        // Reached only after severe reports an unknown style; white is the fallback.
        return 0xffffff
    }

    private fun onTick() {

        if (style == 3 || style == 2) return

        updateElapsed()
        updateBulbs()
    }

    private fun updateBulbs() {

        // Styles 2 and 3 show the bulbs without animation
        if (style == 3 || style == 2) {
            elapsed = 0
        }
        var bulbs = this.bulbs
        if (bulbs == null) {
            bulbs = ArrayList<GarlandBulb>()

            val n = parent.children.size
            for (i in 0 until n) {
                // Every child of parent is cast to a container, so each must be one.
                val dob = parent.getChildAt(i) as DisplayObjectContainer
                dob.isVisible = true
                bulbs.add(createBulb(dob))
            }
            this.bulbs = bulbs
        }

        var i = 0

        while (i < bulbs.size) {
            val bulb = bulbs[i]
            bulb.update()
            i++
        }
    }

    private fun updateElapsed() {
        // Elapsed is the app timer divided by CoreConfig.timeScale, less startTime, truncated to
        // Long.
        elapsed = ((App.getTimer()) / CoreConfig.timeScale - startTime).toLong()
    }

    private fun updateTimerListening() {
        // The tick listener is added or removed only when this result changes, so it is never
        // added twice.
        val running = onScreen && visibleFlag && (style == 1 || style == 4)
        if (this.running == running) return

        this.running = running

        if (running) {
            ticker.events.addListener(tickListener)
        } else {
            ticker.events.removeListener(tickListener)
        }
    }

    private fun updateActiveState() {
        val colorReady = colorTransformed || CoreConfig.debug
        val monitor = checkNotNull(this.monitor)
        val onScreen_ = colorReady && monitor.isActive()
        // Visibility and timer changes run only on a transition, so repeated monitor events cost
        // nothing.
        if (this.onScreen == onScreen_) return

        this.onScreen = onScreen_

        parent.isVisible = onScreen_
        if (onScreen_) {
            // Bulbs are drawn at once on becoming visible, without waiting for the next tick.
            updateElapsed()
            updateBulbs()
        }
        updateTimerListening()
    }

    fun dispose() {
        setMonitor(null)
        // The tick listener is removed directly; running keeps its value.
        ticker.events.removeListener(tickListener)
    }

    /**
     * Only bulbs built after this call use the new scale.
     */
    fun setDimFactor(dim: Float) {
        this.dimFactor = dim
    }

    fun setMonitor(monitor: LandscapeMonitor?) {
        // A monitor that is already set gets its listener removed; null (at dispose) stops there
        if (this.monitor != null) {
            this.monitor!!.onChange.removeListener(updateListener)
        }
        if (monitor == null) return

        this.monitor = monitor
        if (monitor != null) {
            val changeSignal = monitor.onChange
            changeSignal?.addListener(updateListener)
        }

        updateActiveState()
    }

    fun setEnabled(enabled: Boolean) {
        if (visibleFlag == enabled) return
        visibleFlag = enabled

        updateTimerListening()
    }

    fun setStyle(style: Int) {
        this.style = style
    }

    /**
     * The flag decides, with the monitor, whether the garland may be shown; the landscape part
     * passes whether the sky is at night.
     */
    fun setColorTransform(t: FloatArray?, colorTransformed: Boolean) {
        this.parent.setColorTransform(t)
        this.colorTransformed = colorTransformed
        updateActiveState()
    }

    companion object {
        private val PALETTE = intArrayOf(0xffffff, 0xfff600, 0x0091ff, 0x42ff61, 0xffa422, 0xff3434)
    }


}
