/*
 * Controls window lights and a smoke effect on the part's display object. doInit builds a
 * time-of-day monitor for sleep hours, a date-change monitor, the switch timer and a FireSmoke
 * child, so it must run before the other callbacks. The lights container shows only at night
 * outside the "sleep" period, tinted from the context's light transform. While it shows and the
 * part plays, each timer tick toggles every window at random and rearms the timer. Each date
 * change rebuilds the sleep hours, and doDetach and onDispose undo the wiring.
 */
package yo.nativeland.classic

import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.core.time.DateChangeMonitor
import rs.core.time.RsTimer
import rs.core.time.TimeOfDayMonitor
import rs.core.time.TimeOfDayEntry
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.village.FireSmoke

class WindowLightsLandscape(id: String) : LandscapePart(id) {
    
    companion object {
        /**
         * randomizeWindowLights walks every number in every group, so each listed window gets its
         * own coin flip and the grouping does not change the outcome.
         */
        private val windowGroups: Array<IntArray> = arrayOf(
            intArrayOf(1), intArrayOf(2), intArrayOf(6), intArrayOf(3, 4, 5)
        )
    }

    private lateinit var switchLightTimer: RsTimer
    private lateinit var dateChangeMonitor: DateChangeMonitor
    private lateinit var sleepMonitor: TimeOfDayMonitor
    private val dateChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateSleepPeriods()
        }
    }
    private val sleepListener = object : ObjectEventListener<TimeOfDayEntry> {
        override fun onEvent(value: TimeOfDayEntry) {
            updateLightsVisibility()
        }
    }
    private val lightColor = ColorUtil.createColorTransform()
    /**
     * Re-rolling and then rearming keeps the windows switching for as long as the lights stay
     * visible.
     */
    private val switchLightListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            randomizeWindowLights()
            startSwitchLightTimer()
        }
    }

    private fun startSwitchLightTimer() {
        // Random delay between one and three minutes
        val delta = 60f
        // Delay in milliseconds is 60 + r*120 seconds for r in [0,1), truncated to whole seconds;
        // r = 0.5 gives 120 s, so 120000 ms.
        this.switchLightTimer.delay = ((delta + Random.nextDouble() * 2 * delta).toLong() * 1000)
        // Cancelling first lets the new delay take effect, and updateSwitchLightTimerState then
        // starts the timer only when the part plays and the lights are visible.
        this.switchLightTimer.cancel()
        this.updateSwitchLightTimerState()
    }

    private fun randomizeWindowLights() {
        val lights = (requireDob() as DisplayObjectContainer).getChildByName("lights_mc") as DisplayObjectContainer
        for (windows in windowGroups) {
            for (windowNumber in windows) {
                val visible = Random.nextDouble() < 0.5
                // The !! throws if a listed window number has no matching child in lights_mc.
                val window = lights.getChildByNameOrNull("window${windowNumber}_mc")!!
                window.isVisible = visible
            }
        }
    }

    private fun refreshBody() {
        this.updateBodyAndLights()
    }

    private fun updateBodyAndLights() {
        val groundType = GroundType.getGroundType(context)
        val body = container.getChildByName("body_mc")
        context.findColorTransform(body.requestColorTransform(), 700f, groundType)
        body.applyColorTransform()
        // Light visibility is refreshed after the body tint so the windows follow the same context
        // change.
        this.updateLightsVisibility()
    }

    private fun updateSleepPeriods() {
        val sleepStartHour: Float
        val sleepEndHour: Float
        // A live clock sleeps from 2:00 to 10:00, any other from 23:30 to 7:00; the start entry is
        // tagged "sleep" and the end entry carries an empty tag.
        if (context.momentModel.clock.isLive) {
            sleepStartHour = 2f
            sleepEndHour = 10f
        } else {
            sleepStartHour = 23.5f
            sleepEndHour = 7f
        }
        val periods = mutableListOf<TimeOfDayEntry>()
        periods.add(TimeOfDayEntry(sleepStartHour, "sleep"))
        periods.add(TimeOfDayEntry(sleepEndHour, ""))
        sleepMonitor.periods = periods
    }

    override fun doPlay(suspended: Boolean) {
        this.updateSwitchLightTimerState()
    }

    private fun updateSwitchLightTimerState() {
        // When lights_mc is missing, the play state alone decides whether the timer runs.
        var visibleForUpdate = this.isPlay
        val lights = (requireDob() as DisplayObjectContainer).getChildByNameOrNull("lights_mc") as DisplayObjectContainer?
        if (lights != null) {
            visibleForUpdate = visibleForUpdate && lights.isVisible
        }
        if (visibleForUpdate) {
            this.switchLightTimer.start()
        } else {
            this.switchLightTimer.stop()
        }
    }

    private fun updateLightsVisibility() {
        val night: Boolean = context.sky.isNight()
        val lights = (requireDob() as DisplayObjectContainer).getChildByName("lights_mc") as DisplayObjectContainer
        // When the lights are hidden, the timer stops and no tint is computed.
        val visible = night && sleepMonitor.currentTag != "sleep"
        if (visible != lights.isVisible) {
            lights.isVisible = visible
        }
        if (!visible) {
            switchLightTimer.stop()
            return
        }
        this.updateSwitchLightTimerState()
        context.findColorTransform(lightColor, 700f, "light")
        for (l in 0 until lights.children.size) {
            val window = lights.getChildAt(l)
            val transform = window.requestColorTransform()
            // Each window starts from the same base color, multiplied by the light transform
            // computed once above for all windows.
            ColorUtil.setColor(transform, 16772989)
            ColorUtil.multiply(transform, lightColor, transform)
            window.applyColorTransform()
        }
    }

    override fun doInit() {
        val moment = context.momentModel.clock
        sleepMonitor = TimeOfDayMonitor(moment)
        dateChangeMonitor = DateChangeMonitor(moment)
        // This initial 1000 ms delay is replaced by startSwitchLightTimer on attach.
        val timer = RsTimer(1000L, 1)
        timer.tickEvent.add(switchLightListener)
        switchLightTimer = timer
        val fire = FireSmoke(700f)
        fire.x = 153f
        fire.y = 0f
        add(fire)
    }

    override fun doAttach() {
        this.updateSleepPeriods()
        this.sleepMonitor.onChange.add(this.sleepListener)
        this.dateChangeMonitor.dateChanged.add(this.dateChangeListener)
        this.refreshBody()
        this.randomizeWindowLights()
        this.startSwitchLightTimer()
    }
    
    /**
     * The listeners are unhooked and the timer stopped, but the monitors keep running until
     * onDispose stops them.
     */
    override fun doDetach() {
        this.sleepMonitor.onChange.remove(this.sleepListener)
        this.switchLightTimer.stop()
        this.dateChangeMonitor.dateChanged.remove(this.dateChangeListener)
    }

    override fun onDispose() {
        // Monitors and the tick listener are released only when they were created.
        if(!this::switchLightTimer.isInitialized) {
            return
        }
        sleepMonitor.stop()
        dateChangeMonitor.stop()
        switchLightTimer.tickEvent.remove(switchLightListener)
    }

    /**
     * A full change re-rolls the windows and recolors; a light change only recolors, keeping the
     * current window pattern.
     */
    override fun doContextChange(delta: ContextDelta) {
        if(delta.allChanged) {
            this.randomizeWindowLights()
            this.refreshBody()
        } else if(delta.lightChanged) {
            this.updateBodyAndLights()
        }
    }
}
