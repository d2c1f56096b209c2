/*
 * Draws smoke rising from a village fire that burns only at set hours of the day. doInit builds a
 * time-of-day monitor that switches between "on" and "off", and the smoke particle. The monitor's
 * change events are listened to only between doAttach and doDetach, and they call updatePlayState,
 * which empties the particle and refills it when the fire turns on. Weather changes go to
 * updateSmoke, which sets intensity, wind and color; light-only changes recolor the smoke. smoke
 * and fireMonitor are lateinit and are assigned only in doInit, so the attach, play and context
 * methods rely on it having run first.
 */
package yo.lib.mp.gl.landscape.parts.village

import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.time.TimeOfDayMonitor
import rs.core.time.TimeOfDayEntry
import rs.lib.mp.pixi.FrameSequenceTexture
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.smoke.SmokeParticle

class FireSmoke(scale: Float) : LandscapePart("smoke") {
    private lateinit var smoke: SmokeParticle

    private lateinit var fireMonitor: TimeOfDayMonitor

    /** Where the smoke rises in the part's container, in vector units. */
    var x = 0f
    var y = 0f

    /** The smoke's place along the house ([x]). */
    var xOffset: Float
        get() = x
        set(value) {
            x = value
        }

    /** The smoke's height on the house ([y]). */
    var zOffset: Float
        get() = y
        set(value) {
            y = value
        }

    private val monitorListener = object : ObjectEventListener<TimeOfDayEntry> {
        override fun onEvent(value: TimeOfDayEntry) {
            updatePlayState()
        }
    }

    init {
        setScale(scale)
    }

    /**
     * True when the monitor's current value is "on", and always true when the debug config is on,
     * whatever the hour.
     */
    private val isFireOn: Boolean
        get() = fireMonitor.value == "on" || DEBUG

    override fun doInit() {
        fireMonitor = TimeOfDayMonitor().apply {
            val ranges = listOf( // hours at which the fire turns on and off
                TimeOfDayEntry(7f, "on"),
                TimeOfDayEntry(10f, "off"),
                TimeOfDayEntry(14f, "on"),
                TimeOfDayEntry(16.083f, "off"),
                TimeOfDayEntry(19f, "on"),
                TimeOfDayEntry(20f, "off"),
            )
            setSchedule(ranges)
            // Starts the monitor at the landscape's current time so its first value matches the
            // moment shown.
            setMoment(getContext().time)
        }

        val yostage = YoStage.instance
        val sprites: SpriteTree = yostage.sceneController.landscapeShareTask.getSpriteTree()
        // The puff frames come from the "Puff2" frame sequence in the shared landscape sprite
        // tree; the cast throws if that object is of another type.
        val smokeParticle = SmokeParticle((sprites.getDisplayObject("Puff2") as FrameSequenceTexture).subTextures)
        val e0 = getVectorScale()
        smokeParticle.scaleX = e0
        smokeParticle.scaleY = e0
        // x and y are in vector units and are scaled here into container units, e.g. x = 10 at
        // vector scale 2 puts the particle at 20; they are read only here, so they must be set
        // before doInit.
        smokeParticle.x = x * e0
        smokeParticle.y = y * e0
        smoke = smokeParticle
    }

    override fun doAttach() {
        getContainer().addChild(smoke)
        fireMonitor.onChange.addListener(monitorListener)
        // updateSmoke calls setPlay only when the running state has to change, so the next line
        // applies the play flag in every case.
        updateSmoke()
        smoke.setPlay(isPlay() && isFireOn)
    }

    override fun doPlay(isPlay: Boolean) {
        // The smoke plays only while the part plays and the fire is on.
        smoke.setPlay(isPlay && isFireOn)
    }

    override fun doDetach() {
        // The container may be another season page by now: the smoke leaves the one it is on.
        smoke.removeFromParent()
        fireMonitor.onChange.removeListener(monitorListener)
    }

    override fun onDispose() {
        // If doInit never ran, the lateinit fields are unassigned and touching them would throw.
        if (isInitialized) {
            fireMonitor.dispose()
            smoke.dispose()
        }
    }

    override fun doContextChange(delta: ContextDelta) {
        // A weather or full change rebuilds the intensity, wind and color; a light-only change
        // just recolors.
        if (delta.allChanged || delta.weatherChanged) {
            updateSmoke()
        } else if (delta.lightChanged) {
            updateColorTransform()
        }
    }

    private fun updateSmoke() {
        var windSpeed = getContext().windSpeed
        // A missing wind speed is treated as calm air.
        if (windSpeed.isNaN()) windSpeed = 0f

        // The smoke's intensity is the air temperature (colder air, denser smoke).
        var temperature = getContext().weather.temperature.value
        // Unknown temperature falls back to 10; debug builds always use 5.
        if (temperature.isNaN()) temperature = 10f

        if (CoreConfig.debug) {
            temperature = 5f
        }

        smoke.setIntensity(temperature)
        updateColorTransform()

        // Puffs are rebuilt only when the wind speed differs from the particle's target, e.g.
        // target 3 and new speed 3 leaves the puffs in place.
        val rebuild = if (smoke.getTargetWindSpeed() == windSpeed) {
            false
        } else {
            smoke.setWindSpeed(windSpeed)
            true
        }
        // With the fire off there is nothing to respawn; updatePlayState below settles the running
        // state.
        if (isFireOn && rebuild) {
            smoke.recyclePuffs()
            smoke.populate()
        }
        updatePlayState()
    }

    private fun updateColorTransform() {
        // In winter the tint is looked up for a snow surface, otherwise for ground.
        val surfaceId = if ("winter" == getContext().momentEvent.getSeasonId()) "snow" else "ground"
        // The transform is filled in place by the context for this part's distance, then applied
        // to the particle.
        val colorTransform = smoke.requestColorTransform()
        getContext().findColorTransform(colorTransform, getDistance(), surfaceId)
        smoke.applyColorTransform()
    }

    private fun updatePlayState() {
        val ok = isFireOn
        // Nothing to do when the running state already matches the fire; otherwise the old puffs
        // are cleared, and new ones are spawned only when the fire turns on.
        if (smoke.isRunning() == ok) return
        smoke.recyclePuffs()
        if (ok) smoke.populate()
        smoke.setPlay(isPlay() && ok)
    }

    companion object {
        /**
         * Read once, when the class loads.
         */
        private val DEBUG = CoreConfig.debug
    }
}
