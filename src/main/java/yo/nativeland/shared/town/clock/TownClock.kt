/*
 * Runs the hour and minute hands of a clock container, and plays its chimes and a cuckoo on tap.
 * The clock counts as active only while it is visible and its time source is live; only then does
 * a one-second RsTimer poll the time, and updateHands passes a reading to the handles only when
 * the whole minute has changed. Visibility also switches the chime sound on and off.
 */
package yo.nativeland.shared.town.clock

import rs.core.event.ObjectEventListener
import rs.core.time.Moment
import rs.core.time.RsTimer
import rs.core.time.TimeController
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.core.Landscape
import yo.nativeland.shared.town.sound.ChimeController

class TownClock(landscape: Landscape, container: DisplayObjectContainer) {

    private val context = landscape.context
    val ticker: TimeController = context.renderer.ticker
    val timeSource: Moment = context.time
    private val container: DisplayObjectContainer = container
    private val timer = RsTimer(1000L)
    private val sound = ChimeController(context.soundManager, context)
    private var visible: Boolean = false
    private var active: Boolean = false
    /**
     * Index of the last minute forwarded to the handles, as milliseconds divided by 60000; a time
     * of 125000 ms gives 2.
     */
    private var lastMinute: Long = 0L
    private val handles = ArrayList<ClockHandle>()
    private val touch = TapListener()

    private val timeListener = ObjectEventListener<Moment> { updateState() }

    private val handleListener = ObjectEventListener<RsTimer> {
        updateHands(timeSource.getLocalTimeMs())
    }

    private val touchListener = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            onTouch()
        }
    }

    init {
        timeSource.changeEvent.addListener(timeListener)
        handles.add(ClockHandle(this, "hours", container.getChildByName("hour_handle")))
        handles.add(ClockHandle(this, "minutes", container.getChildByName("minute_handle")))
        container.isInteractive = true
        touch.attach(container, touchListener)
        updateState()
    }

    fun dispose() {
        touch.detach()
        timeSource.changeEvent.removeListener(timeListener)
        var i = 0
        var n = this.handles.size
        while (i < n) {
            this.handles.get(i++).dispose()
        }
        // The timer listener is attached only while active, so it is removed only then.
        if (active) {
            timer.tickEvent.removeListener(handleListener)
            timer.stop()
        }
        sound.dispose()
    }

    fun setVisible(value: Boolean) {
        if (this.visible == value) return
        sound.setEnabled(value)
        this.visible = value
        updateState()
    }

    fun refreshHands() {
        // Within the same minute this forwards nothing, because updateHands compares against
        // lastMinute.
        if (active) {
            updateHands(timeSource.getLocalTimeMs())
        }
    }

    private fun onTouch() {
        sound.playCuckoo()
    }

    private fun updateHands(t: Long) {
        val m = (t / 60000.0).toLong()
        if (this.lastMinute != m) {
            this.lastMinute = m
            var i = 0
            val n = handles.size
            while (i < n) {
                handles.get(i++).onTimeChanged(t)
            }
        }
    }

    private fun updateState() {
        var active = timeSource.isLive() && visible
        // Only a change of activity does work, so repeated calls keep a single timer listener.
        if (this.active == active) return
        this.active = active
        this.timer.isRunning = active
        if (active) {
            this.timer.tickEvent.addListener(handleListener)
            // Hands are updated at once rather than waiting up to a second for the first tick.
            this.updateHands(timeSource.getLocalTimeMs())
        } else {
            this.timer.tickEvent.removeListener(handleListener)
        }
    }
}
