/*
 * Shows smoke puffs at a set position that emit only during fire periods. doInit draws a random
 * schedule of three on/off periods, drives a TimeOfDayMonitor with it over the context time, and
 * builds the SmokeParticle. Both lateinit fields are only filled there, so init must come before
 * attach. Attaching adds the smoke and listens to the monitor. Every monitor change, play change
 * and weather update ends in updatePlayState, which switches emission and play together.
 */
package yo.lib.mp.gl.landscape.parts

import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.core.time.TimeOfDayEntry
import rs.core.time.TimeOfDayMonitor
import rs.lib.mp.pixi.FrameSequenceTexture
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.smoke.Smoke
import yo.lib.mp.gl.landscape.parts.smoke.SmokeParticle

class FireSmokePart(size: Float, name: String? = "smoke") : LandscapePart(name) {
    /**
     * width and height hold the unscaled position given to setPosition, and are multiplied by the
     * vector scale when placed.
     */
    private var width = 0f
    private var height = 0f
    lateinit var smoke: Smoke
    private lateinit var fireMonitor: TimeOfDayMonitor
    private var events: List<TimeOfDayEntry>? = null
    private val monitorListener = object : ObjectEventListener<TimeOfDayEntry> {

        override fun onEvent(value: TimeOfDayEntry) {
            updatePlayState()
        }
    }

    init {
        super.setDistance(size)
    }

    private fun updateSmoke() {
        var ws = context.windSpeed
        // A NaN wind counts as 0 and a NaN temperature as 10. alwaysOn forces the intensity input
        // to -20.
        if (ws.isNaN()) ws = 0f
        var se = context.weather.temperature.value
        if (se.isNaN()) se = 10f
        if (alwaysOn) {
            se = -20f
        }
        smoke.setIntensity(se)
        updateColor()
        // setWindSpeed is only called when the smoke's target wind speed differs.
        if (smoke.getTargetWindSpeed() != ws) smoke.setWindSpeed(ws)
        updatePlayState()
    }

    private fun updateColor() {
        var colorTransform = smoke.requestColorTransform()
        context.findColorTransform(colorTransform, getDistance())
        smoke.applyColorTransform()
    }

    private val isFireOn: Boolean
        private get() {
            // The fire is on while playing in an "on" monitor period. alwaysOn or the debug config
            // turn it on even when paused.
            if (isPlay() && fireMonitor.getState() == "on") return true
            return alwaysOn || CoreConfig.debug
        }

    // three random fire periods: morning, afternoon and evening
    private fun createEvents() {
        val events = ArrayList<TimeOfDayEntry>()
        // Each period lasts at least half an hour: a morning start between 7 and 9 ends by 10, and
        // a start of 8.2 ends between 8.7 and 10. Afternoon starts 13–15 and ends by 16, evening
        // starts 17–21 and ends by 23.
        var ts = RandomUtils.nextFloat(7f, 9f)
        var te = RandomUtils.nextFloat(ts + 0.5f, 10f)
        events.add(TimeOfDayEntry(ts, "on"))
        events.add(TimeOfDayEntry(te, "off"))
        ts = RandomUtils.nextFloat(13f, 15f)
        te = RandomUtils.nextFloat(ts + 0.5f, 16f)
        events.add(TimeOfDayEntry(ts, "on"))
        events.add(TimeOfDayEntry(te, "off"))
        ts = RandomUtils.nextFloat(17f, 21f)
        te = RandomUtils.nextFloat(0.5f + ts, 23f)
        events.add(TimeOfDayEntry(ts, "on"))
        events.add(TimeOfDayEntry(te, "off"))
        this.events = events
    }

    private fun updatePlayState() {
        val isFireOn = isFireOn
        // Nothing changes when play already matches. Otherwise emission is switched before play is
        // set.
        if (smoke.isPlay() == isFireOn) return
        if (!isFireOn) {
            smoke.setEmitting(false)
        }
        if (isFireOn) {
            smoke.setEmitting(true)
        }
        smoke.setPlay(isFireOn)
    }

    override fun doInit() {
        // The schedule is kept across re-initialization, so the same fire periods repeat.
        if (events == null) {
            createEvents()
        }
        fireMonitor = TimeOfDayMonitor()
        fireMonitor.setEvents(events!!)
        fireMonitor.setMoment(context.time)
        val spriteTree = YoStage.instance.sceneController.landscapeShareTask.getSpriteTree()
        val atlas = (spriteTree.getDisplayObject("Puff2") as FrameSequenceTexture).subTextures
        // The smoke stays still until updatePlayState plays it.
        val smoke = SmokeParticle(atlas)
        val scale = getVectorScale()
        smoke.x = width * scale
        smoke.y = height * scale
        this.smoke = smoke
    }

    override fun onDispose() {
        // Skips the lateinit fields when doInit never ran.
        if (!isInitialized) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun doDetach() {
        getContainer().removeChild(smoke)
        fireMonitor.onChange.remove(monitorListener)
    }

    override fun doContextChange(delta: ContextDelta) {
        // A light-only change just recolors, while weather or full changes redo intensity, color,
        // wind and play state.
        if (!delta.allChanged && !delta.weatherChanged) {
            if (delta.lightChanged) updateColor()
            return
        }
        updateSmoke()
    }

    override fun doPlay(play: Boolean) {
        updatePlayState()
    }

    fun setPosition(x: Float, y: Float) {
        width = x
        height = y
        if (isAttached) {
            val scale = getVectorScale()
            smoke.x = x * scale
            smoke.y = y * scale
        }
    }

    override fun doAttach() {
        getContainer().addChild(smoke)
        fireMonitor.onChange.add(monitorListener)
        updateSmoke()
    }

    companion object {
        private var alwaysOn = false
        fun spawn(parent: LandscapePart, x: Float, y: Float, scale: Float) {
            // Simplified landscapes get no smoke.
            if (Landscape.isSimplified()) return
            val smoke = FireSmokePart(scale)
            smoke.setPosition(x, y)
            parent.add(smoke)
        }
    }
}
